/*
 * Acts as the MIDlet entry point and a shared toolbox of static helpers for the rest of the game.
 * Startup shows the single GameCanvas, fetches the three system fonts and may restart its music.
 * The static methods translate raw key codes, draw random numbers, do bit and distance arithmetic,
 * and fill GameMain's image arrays from packed resources. PropertyFile indexes a text resource by
 * line so that seekKey, nextLine and the value getters can walk key=value records. A successful
 * seekKey must come before any getter, since the getters read the currentLine and valueOffset set
 * there.
 */
package syterix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EnginF extends MIDlet {

    /**
     * Set by the constructor; startApp and exit reach the MIDlet through it, and exit sets it back
     * to null.
     */
    static EnginF instance;

    /**
     * Created once when the class loads, so every startApp shows the same canvas.
     */
    static GameCanvas gameScreen = new GameCanvas();

    public static final int FONT_SIZE_LARGE = 16;
    public static final int FONT_SIZE_MEDIUM = 18;
    public static final int FONT_SIZE_SMALL = 12;

    public static Font largeFont;
    public static Font mediumFont;
    public static Font smallFont;

    // Positions of the entries in codeKeys / codeValues
    public static final int KEY_NONE = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_SOFT_RIGHT = 5;
    public static final int KEY_SOFT_LEFT = 6;
    public static final int KEY_FIRE = 7;
    public static final int KEY_NUM2 = 8;
    public static final int KEY_NUM8 = 9;
    public static final int KEY_NUM4 = 10;
    public static final int KEY_NUM6 = 11;
    public static final int KEY_NUM5 = 12;
    public static final int KEY_STAR = 13;
    public static final int KEY_POUND = 14;
    public static final int KEY_NUM1 = 15;
    public static final int KEY_NUM3 = 16;
    public static final int KEY_NUM7 = 17;
    public static final int KEY_NUM9 = 18;
    public static final int KEY_NUM0 = 19;

    /**
     * Raw key codes. mapCode searches them in order and returns the codeValues entry at the same
     * position, so a code listed twice would only ever match its first slot.
     */
    public static int codeKeys[] = {0, -1, -6, -2, -5, -22, -21, -20, 50, 56, 52, 54, 53, 42, 35, 49, 51, 55, 57, 48};
    /**
     * Several slots share a value, so different raw codes act alike: -1 at slot 1 and 50 at slot 8
     * both give 2.
     */
    public static int codeValues[] = {0, 2, 4, 1, 3, 5, 6, 7, 2, 4, 1, 3, 7, 8, 9, 10, 11, 12, 13, 14};

    static Random random = new Random();

    public EnginF() {
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(instance).setCurrent(gameScreen);
        // The fonts are fetched again on every start, so the three static fields are set once the
        // first start has run.
        loadFonts();
        // Resume the music when returning to a screen that plays it
        if ((GameCanvas.screen == GameCanvas.STATE_GAME && GameCanvas.soundEnabled && ((GameMain.gameState != 20) && (GameMain.gameState != 21) && (GameMain.gameState != 8))) || (GameCanvas.screen == GameCanvas.STATE_HELP && GameCanvas.screenArg == 2 && GameCanvas.soundEnabled)) {
            GameCanvas.musicPlayer.start();
        }
        GameCanvas.resetKeys();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Tells the platform the MIDlet is finished. instance is cleared last because destroyApp and
     * notifyDestroyed are called through it.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Linear search over codeKeys. An unknown code gives 0, the same result as the code in slot 0.
     */
    public static int mapCode(int code) {
        for (int i = 0; i < codeKeys.length; ++i) {
            if (codeKeys[i] == code) {
                return codeValues[i];
            }
        }
        return 0;
    }

    public static void loadFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Clearing the sign bit makes the operand nonnegative, so the result lies in 0 to limit - 1.
     * For example, a draw of -5 becomes 2147483643, and with limit 10 the result is 3. A limit of
     * 0 throws ArithmeticException.
     */
    public static int randomInt(int limit) {
        return (random.nextInt() & 2147483647) % limit;
    }

    /**
     * bitOrd is meant to be 0 to 31 here and in the helpers below; Java uses only the low five
     * bits of a shift count, so 32 acts as 0.
     */
    public static int setBit(int data, int bitOrd) {
        return data | (1 << bitOrd);
    }

    public static int clearBit(int data, int bitOrd) {
        return data & ~(1 << bitOrd);
    }

    public static int toggleBit(int data, int bitOrd) {
        return data ^ (1 << bitOrd);
    }

    public static boolean isBitSet(int data, int bitOrd) {
        return (data & (1 << bitOrd)) != 0;
    }

    public static int abs(int data) {
        return data > 0 ? data : -data;
    }

    /**
     * Both axis gaps must be strictly below their limits: objX 10, playerX 14 and playerProxX 4
     * give a gap of 4, which is not near.
     */
    public static boolean isNear(int objX, int objY, int playerX, int playerY, int playerProxX, int playerProxY) {
        return (abs(objX - playerX) < playerProxX && abs(objY - playerY) < playerProxY);
    }

    public static void loadPngImage(String resourceName, int index) {
        try {
            DataInputStream dataInputStream = new DataInputStream(random.getClass().getResourceAsStream(resourceName));
            // The leading short is the full PNG length, but the stream holds only the middle, size
            // - 12 bytes. With size 100 the loop reads indexes 4 to 91, which is 88 bytes, and the
            // last eight slots are set below.
            short size = dataInputStream.readShort();
            byte[] imgData = new byte[size];
            // The resource lacks the PNG signature and the IEND trailer; put them back
            imgData[0] = (byte) 137;
            imgData[1] = (byte) 80;
            imgData[2] = (byte) 78;
            imgData[3] = (byte) 71;
            for (int i = 4; i < size - 8; ++i) {
                imgData[i] = dataInputStream.readByte();
            }
            imgData[size - 8] = (byte) 73;
            imgData[size - 7] = (byte) 69;
            imgData[size - 6] = (byte) 78;
            imgData[size - 5] = (byte) 68;
            imgData[size - 4] = (byte) 174;
            imgData[size - 3] = (byte) 66;
            imgData[size - 2] = (byte) 96;
            imgData[size - 1] = (byte) 130;
            // The new image replaces whatever GameMain.images held at index. On an IOException the
            // slot is left as it was and the error is ignored.
            GameMain.images[index] = Image.createImage(imgData, 0, imgData.length);
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Replaces GameMain.floorImages with a fresh array before reading, so earlier tiles are gone
     * even if reading fails. Images sit back to back with no length fields, and
     * floorImageSizes[tileset][i] tells how many bytes each one takes. Slot 0 is never loaded and
     * stays null.
     */
    public static void loadImageSet(String resourceName, int size, int tileset) {
        GameMain.floorImages = new Image[size];
        try {
            DataInputStream dataInputStream = new DataInputStream(random.getClass().getResourceAsStream(resourceName));
            for (int i = 1; i < size; ++i) {
                byte[] imgData = new byte[GameMain.floorImageSizes[tileset][i]];
                for (int j = 0; j < GameMain.floorImageSizes[tileset][i]; ++j) {
                    imgData[j] = dataInputStream.readByte();
                }
                GameMain.floorImages[i] = Image.createImage(imgData, 0, imgData.length);
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Like loadImageSet but starts at slot 0. A slot whose objectImageSizes entry is 0 reads no
     * bytes and stays null, so the stream holds only the nonempty images, in order.
     */
    public static void loadImageSubset(String resourceName, int num, int tileset) {
        GameMain.objectImages = new Image[num];
        try {
            DataInputStream dataInputStream = new DataInputStream(random.getClass().getResourceAsStream(resourceName));
            for (int i = 0; i < num; ++i) {
                if (GameMain.objectImageSizes[tileset][i] == 0) {
                    continue;
                }
                byte[] imgData = new byte[GameMain.objectImageSizes[tileset][i]];
                for (int j = 0; j < GameMain.objectImageSizes[tileset][i]; ++j) {
                    imgData[j] = dataInputStream.readByte();
                }
                GameMain.objectImages[i] = Image.createImage(imgData, 0, imgData.length);
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    public static char[] readCharArray(String fileName) {
        try {
            DataInputStream dataInputStream = new DataInputStream(random.getClass().getResourceAsStream(fileName));
            // The leading short counts bytes and each char takes two, so a header of 10 yields 5
            // chars. Any failure is printed and null is returned.
            int length = dataInputStream.readShort() / 2;
            char[] cArray = new char[length];
            for (int i = 0; i < length; ++i) {
                cArray[i] = dataInputStream.readChar();
            }
            dataInputStream.close();
            return cArray;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }

    /**
     * Keeps a whole text in memory together with the start offset of each line; currentLine and
     * valueOffset mark the record the getters read.
     */
    public static class PropertyFile {

        public static final String TXT_EXTENSION = "txt";
        private static final char KEY_SEPARATOR = '=';
        private static final char LINE_SEPARATOR = '\n';
        private char[] text;
        private int[] lineOffsets;
        private int lineCount;
        private int currentLine;
        private int valueOffset;

        /**
         * From the jar, the first short gives the byte count and each byte becomes one char;
         * otherwise readCharArray supplies two-byte chars. Any exception is swallowed, which can
         * leave the fields partly set.
         */
        public void load(String fileName, boolean useJar) {
            try {
                if (useJar) {
                    System.out.println(fileName);
                    DataInputStream dataInputStream = new DataInputStream(random.getClass().getResourceAsStream(fileName));
                    int size = dataInputStream.readShort();
                    byte[] buffer = new byte[size];
                    dataInputStream.readFully(buffer, 0, size);
                    dataInputStream.close();
                    text = new char[size];
                    for (int i = 0; i < size; ++i) {
                        text[i] = (char) buffer[i];
                    }
                } else {
                    text = readCharArray(fileName);
                }
                int length = text.length;
                int i = 0;
                int offset = 0;
                lineCount = 0;
                while (i < length) {
                    if (text[i++] == LINE_SEPARATOR) {
                        ++lineCount;
                    }
                }
                // Holds one offset per line start plus one just past the last newline. For the
                // text A=1 CR LF B=2 CR LF, the newlines at 4 and 9 give lineCount 2 and offsets
                // 0, 5, 10.
                lineOffsets = new int[lineCount + 1];
                lineOffsets[0] = 0;
                i = 1;
                while (offset < length) {
                    if (text[offset++] == LINE_SEPARATOR) {
                        lineOffsets[i++] = offset;
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Compares the part of each line before its first '=' with key, ignoring case. Lines
         * without '=' are passed over and the first match wins. Text after the final newline is
         * never searched, since only lineCount lines are scanned.
         */
        public boolean seekKey(String key) {
            boolean found = false;
            int i = 0;
            String upperKey = key.toUpperCase();
            while (i < lineCount && !found) {
                int index = lineOffsets[i];
                while (text[index] != KEY_SEPARATOR && text[index] != LINE_SEPARATOR) {
                    index++;
                }
                if (text[index] == KEY_SEPARATOR) {
                    found = (upperKey.compareTo(new String(text, lineOffsets[i], index - lineOffsets[i]).toUpperCase()) == 0);
                }
                i++;
            }
            if (found) {
                // i was already advanced past the matching line, so step back one.
                currentLine = i - 1;
                valueOffset = lineOffsets[currentLine];
            }
            return found;
        }

        /**
         * Returns the whole line with its key but without its last two chars, which for a CR LF
         * ending are the terminator.
         */
        public String getRawLine() {
            int start = valueOffset;
            int length = (lineOffsets[currentLine + 1] - start) - 2;
            return new String(text, start, length);
        }

        /**
         * Starts after the first '=' on the current line, or at the line start when it has none,
         * and drops the last two chars. For A=1 CR LF at offset 0 with the next line at 5, start
         * is 2 and length is 5 - 2 - 2 = 1, giving 1.
         */
        public String getValue() {
            int index = valueOffset;
            int start = valueOffset;
            while (text[index] != KEY_SEPARATOR && text[index] != LINE_SEPARATOR) {
                index++;
            }
            if (text[index] == KEY_SEPARATOR) {
                start = index + 1;
            }
            int length = (lineOffsets[currentLine + 1] - start) - 2;
            return new String(text, start, length);
        }

        /**
         * Throws NumberFormatException when the value is not a plain decimal integer, for example
         * when stray spaces remain.
         */
        public int getInt() {
            return Integer.parseInt(getValue());
        }

        /**
         * Splits the raw line, key included, on '|', so the first field keeps its key prefix.
         * sepOrd holds -1, each bar position and the length: for N=a|b it is -1, 3, 5, which gives
         * N=a and b. Adjacent bars give empty strings.
         */
        public String[] getValues() {
            String line = getRawLine();
            int length = line.length();
            char[] cArray = line.toCharArray();
            int numSep = 0;
            for (int i = 0; i < length; ++i) {
                if (cArray[i] == '|') {
                    ++numSep;
                }
            }
            int[] sepOrd = new int[numSep + 2];
            sepOrd[0] = -1;
            sepOrd[numSep + 1] = length;
            int j = 1;
            int i = 0;
            while (i < length) {
                if (cArray[i] == '|') {
                    sepOrd[j] = i;
                    ++j;
                }
                ++i;
            }
            String[] values = new String[numSep + 1];
            i = 0;
            while (i < numSep + 1) {
                values[i] = String.valueOf(line.toCharArray(), sepOrd[i] + 1, sepOrd[i + 1] - sepOrd[i] - 1);
                ++i;
            }
            return values;
        }

        /**
         * Moves to the next line whatever it holds, so the getters then read that line. At the
         * last counted line it stays put and returns false.
         */
        public boolean nextLine() {
            if (currentLine == lineCount - 1) {
                return false;
            }
            valueOffset = lineOffsets[++currentLine];
            return true;
        }
    }
}
