/*
 * Runs the in-game side of a tile-based action game from static state. loadLevelImages reads a map
 * text resource into the bit-packed mapData grid, spawns the player and monsters as Actor objects
 * and loads their images. After that, updateState advances one frame according to gameState, and
 * renderAll draws the screen for the same gameState. During play each frame runs monster AI, then
 * actor, projectile and bomb updates, then the item and teleport check on the cell ahead of the
 * player, and finally the camera. Progress lives in two record stores: the map record must be
 * restored before the level loads and the game record after it, because the game record writes
 * into arrays sized by the map.
 */
package syterix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so there is a single game world; Actor is the only type here with
 * per-instance state.
 */
public class GameMain {
    /**
     * These copies take the canvas size seen when this class is initialised; the drawing code
     * below reads GameCanvas.screenWidth and screenHeight directly.
     */
    public static final int SCREEN_WIDTH = GameCanvas.screenWidth;
    public static final int SCREEN_HEIGHT = GameCanvas.screenHeight;    // 屏幕高度
    /**
     * Pixel size of one map cell; every pixel-to-cell conversion divides by it and every
     * cell-to-pixel conversion multiplies by it, e.g. pixel x 100 lies in column 6, whose centre
     * is 104.
     */
    public static final int TILE_SIZE = 16;
    public static final int TILE_PIXELS = 16;
    /**
     * Slot 0 is left null, slot 1 is the player and slots 2 up are monsters in the order the map
     * scan meets them, so every monster loop starts at index 2.
     */
    public static Actor[] actors;
    /**
     * Parallel to actors: 1 means the actor is updated, drawn, collided and saved as live; a
     * monster's entry drops to 0 when its death animation ends.
     */
    public static int[] actorActive;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int roleCount = 0;
    public static int npcCount = 0;
    static int boxCount = 0;
    /**
     * Row i is {state, centre x, centre y} for box i; row 0 stays empty because box index 0 in a
     * cell means no box. State 1 is intact and blocks movement, 2 means opened during the current
     * frame (drawn with the second image), 3 means opened earlier and is no longer drawn.
     */
    public static int[][] boxStates;
    /**
     * Each element is an int[9]: kind, direction, value, speed, phase, x, y, attack mode and
     * animation counter; phase 3 is flying, 2 and 1 are impact frames and 0 marks the entry for
     * removal.
     */
    public static Vector effects = new Vector(3, 1);
    /**
     * Each element is an int[5]: world x, world y, the number shown, its age in updates, and the
     * prefix choice handed to drawNumber as align.
     */
    public static Vector floatTexts = new Vector(3, 1);
    /**
     * Each element is an int[4]: world x, world y, fuse timer and phase, where phase 5 is the lit
     * fuse, 4 to 1 are explosion frames and 0 marks it for removal.
     */
    public static Vector bombs = new Vector(3, 1);
    /**
     * Progress of loadLevelImages from 0 to 10; the loading screen draws a bar loadStage * 15
     * pixels wide, and updateState treats 10 as done and sets it back to 0.
     */
    public static int loadStage = 0;
    /**
     * Count of cells holding an item, raised when a box or a dead monster drops one and lowered on
     * pickup; saveGame recounts it from mapData so the saved count matches the saved pairs.
     */
    public static int pickupCount = 0;
    public static Image[] boxImages = new Image[2];
    /**
     * Row of tileOffsets used by drawTileImage; each map case in loadLevelImages sets it to the
     * tileset whose images it loaded.
     */
    public static int tilesetIndex = 0;
    /**
     * After the player reaches level n, nextExp becomes expTable[n]; e.g. from level 0 (nextExp
     * 20) reaching 25 points moves to level 1 with nextExp 70. expTable[20] also caps experience
     * gains in Actor.update.
     */
    static final int[] expTable = {0, 70, 140, 240, 360, 480, 600, 800, 1000, 1300,
            1700, 2200, 2800, 3400, 4100, 4800, 5600, 6400, 7200, 8000, 9999};
    public static Image backImage = null;
    /**
     * Index 0 unlocks skill type 1, fed by resources[0]; index 1 unlocks skill type 2, fed by
     * resources[1]. endTalk sets them, and they also widen which items an opened box can drop.
     */
    public static int[] skillFlags = new int[2];
    /**
     * Index 0 holds uses of skill type 1 (pickups cap it at 99), index 1 uses of skill type 2 (cap
     * 40), index 2 bombs (a pickup adds one only while below 20); drawHud prints all three.
     */
    public static int[] resources = new int[3];
    static Image[] updImages = new Image[2];
    /**
     * Set to 1 when a kind-61 monster dies; on map 11 teleports 1 and 2 lead to the ending state
     * only while it is 1.
     */
    public static int hasDisk = 0;
    /**
     * Set to 1 by endTalk once NPC 9 is in state 2; on map 14 teleports 3 to 5 refuse to work
     * until then.
     */
    public static int gateOpen = 0;
    /**
     * Map rows store one character per cell, and indexOfChar turns a character into its position
     * here. The table is a contiguous ASCII run starting at '/', so the value is the character
     * code minus that of '/': '0' gives 1, 'A' gives 18 and '_' gives 48, the box code.
     */
    public static final String CHAR_TABLE_STRING = "/0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnop";
    public static final char[] CHAR_TABLE = CHAR_TABLE_STRING.toCharArray();
    /**
     * Slots as loaded below: 0-4 role0..role4 sheets, 5 daoflash, 6 fire (used by drawFire), 7-13
     * enemy0..enemy6 per map, 14/17/19/20 ui sheets, 15/16 small and large digit strips, 18 blood,
     * 21/22 effect sheets. Column 6 of spriteFrames indexes this array.
     */
    public static Image[] images = new Image[23];
    /**
     * Only each row's length is read in this class, as the image count passed to
     * EnginF.loadImageSet for tileset n.
     */
    public static final int[][] floorImageSizes = new int[][]{
            {0, 154, 148, 154, 142, 122, 158, 158, 161, 163, 163, 156, 146, 167, 150, 163, 189, 128, 147, 334, 244, 316, 141, 167, 129, 146, 111, 111, 97, 84, 151, 148}
            , {0, 167, 237, 233, 362, 362, 444, 411, 613, 603, 246, 248, 247, 254, 206, 213, 237, 240, 151, 148, 228, 111, 111}
            , {0, 214, 215, 225, 222, 168, 159, 168, 219, 200, 204, 134, 132, 158, 140, 183, 194, 159, 190, 186, 192, 194, 204, 205, 206}
            , {0, 84, 155, 162, 166, 177, 181, 181, 182, 186, 186, 188, 191, 192, 203, 206, 210, 215, 217, 221, 224, 227, 237, 240, 247, 257}
    };
    public static Image[] floorImages = new Image[1];
    public static Image[] objectImages = new Image[1];
    /**
     * As with floorImageSizes, only each row's length is read here, as the count given to
     * EnginF.loadImageSubset for tileset n.
     */
    public static int[][] objectImageSizes = new int[][]{{150, 181, 182, 173, 201, 177, 173, 163, 135, 128, 164, 150, 167, 494, 198, 184, 190, 182, 467, 472, 487, 330, 339, 120, 971, 322, 376, 269, 288, 265, 279, 315, 319, 272, 295, 297, 327}, {206, 222, 207, 302, 315, 193, 179, 217, 286, 264, 269, 184, 175, 118}, {289, 744, 310, 299, 236, 238, 298, 234, 237, 612, 212, 219, 208, 201, 208}, {178, 190, 214, 216, 222, 232, 233, 234, 234, 239, 260, 262, 262, 270, 278, 295, 295, 342, 342, 528}};
    /**
     * tileOffsets[tileset][id] is the point of object image id that drawTileImage places on the
     * cell centre, where id is the object code minus 1. An anchor y of 24 or 40 on a 16-pixel cell
     * lets a tall image rise above its own cell. Each tileset row must cover every object code its
     * maps use.
     */
    public static int[][][] tileOffsets = new int[][][]{{{8, 24}, {8, 24}, {8, 24}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8},
            {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 24}, {8, 29}, {8, 15}, {8, 24}, {8, 16}, {8, 24}, {8, 24}, {8, 24}, {8, 24},
            {8, 24}, {8, 24}, {8, 24}, {8, 8}, {8, 9}}, {{8, 19}, {7, 7}, {6, 7}, {8, 24}, {8, 24}, {8, 8}, {8, 8}, {8, 8}, {8, 24}, {8, 8}, {8, 8}, {8, 24}, {8, 24}, {8, 24}}
            , {{8, 17}, {8, 46}, {8, 13}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 10}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}}, {{8, 24}, {8, 24}, {8, 8}, {8, 24},
            {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 8}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 24}, {8, 40}, {8, 40}, {8, 40}}};
    /**
     * Each row is {source x, source y, width, height, anchor x, anchor y, images[] slot};
     * drawSpriteGroup puts the anchor, with its y reduced by 4, on the actor's position. Row 0 is
     * never drawn because frame 0 returns early.
     */
    static final int[][] spriteFrames = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 22, 35, 11, 27, 0}, {22, 0, 22, 37, 11, 29, 0},
            {44, 0, 21, 35, 10, 27, 0}, {65, 0, 22, 37, 11, 29, 0}, {0, 35, 20, 34, 10, 26, 0},
            {20, 37, 20, 38, 11, 26, 0}, {40, 35, 19, 34, 10, 26, 0}, {59, 37, 20, 38, 11, 26, 0},
            {0, 1, 31, 35, 19, 27, 1}, {31, 0, 25, 37, 13, 29, 1}, {56, 0, 30, 35, 18, 27, 1},
            {86, 0, 25, 37, 13, 29, 1}, {0, 37, 25, 37, 12, 29, 1}, {25, 38, 30, 35, 12, 27, 1},
            {55, 37, 25, 37, 12, 29, 1}, {80, 37, 31, 35, 12, 27, 1}, {36, 0, 22, 37, 11, 29, 2},
            {58, 0, 22, 37, 11, 29, 2}, {0, 0, 18, 37, 9, 29, 2}, {18, 0, 18, 37, 9, 29, 2}, {16, 66, 25, 36, 13, 28, 3},
            {0, 66, 16, 46, 8, 38, 3}, {0, 33, 39, 33, 20, 25, 3}, {0, 0, 40, 33, 20, 25, 3}, {0, 40, 35, 34, 17, 26, 4},
            {35, 40, 33, 38, 16, 30, 4}, {0, 0, 34, 40, 14, 32, 4}, {34, 0, 34, 40, 20, 32, 4}, {41, 0, 35, 27, 9, 22, 5},
            {39, 27, 38, 17, 16, 32, 5}, {0, 23, 39, 23, 16, 34, 5}, {0, 0, 39, 23, 25, 32, 5}, {3, 3, 14, 13, 10, 0, 6},
            {3, 3, 14, 13, 6, 46, 6}, {3, 3, 14, 13, -14, 19, 6}, {3, 3, 14, 13, 27, 19, 6}, {64, 15, 5, 13, 5, 1, 6},
            {50, 16, 5, 13, 1, 49, 6}, {53, 0, 13, 5, -13, 15, 6}, {38, 0, 13, 5, 31, 15, 6}, {55, 14, 9, 16, 7, 1, 6},
            {41, 14, 9, 16, 3, 51, 6}, {52, 5, 16, 9, -15, 18, 6}, {36, 5, 16, 9, 33, 18, 6}, {0, 0, 22, 22, 11, 14, 7},
            {22, 3, 27, 19, 14, 11, 7}, {0, 0, 22, 25, 11, 17, 8}, {22, 0, 22, 25, 11, 17, 8}, {0, 0, 22, 25, 11, 14, 8},
            {22, 0, 22, 25, 11, 14, 8}, {0, 0, 24, 28, 12, 19, 9}, {24, 0, 24, 28, 12, 19, 9}, {0, 0, 21, 29, 11, 19, 10},
            {21, 0, 21, 29, 11, 19, 10}, {0, 2, 21, 19, 11, 10, 11}, {21, 0, 24, 22, 12, 10, 11}, {0, 2, 28, 21, 14, 13, 12},
            {28, 0, 26, 23, 13, 15, 12}, {0, 0, 54, 38, 27, 25, 13}, {0, 38, 52, 46, 26, 36, 13}, {0, 0, 18, 21, 9, 10, 22},
            {18, 0, 27, 30, 13, 15, 22}};
    /**
     * spriteGroups[group][frame] lists the spriteFrames rows drawn for one animation frame, later
     * rows over earlier ones. Group 0 serves the player and group k serves monster kind 54 + k,
     * e.g. kind 55 uses group 1. Two-row entries such as {25, 29} overlay a second piece on the
     * body.
     */
    public static final int[][][] spriteGroups = {
            {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10},
                    {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19},
                    {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28},
                    {25, 29}, {26, 30},
                    {27, 31}, {28, 32}, {21, 33},
                    {22, 34}, {23, 35}, {24, 36}, {21, 37},
                    {22, 38}, {23, 39}, {24, 40}, {21, 41},
                    {22, 42}, {23, 43}, {24, 44}},
            {{0}, {45}, {46}, {45, 61}, {45, 62}}, {{0}, {47}, {48}, {47, 61}, {48, 61},
            {47, 62}, {48, 62}, {49}, {50}}, {{0}, {51}, {52}, {51, 61}, {52, 61}, {51, 62}, {52, 62}},
            {{0}, {53}, {54}, {53, 61}, {54, 61}, {53, 62}, {54, 62}},
            {{0}, {55}, {56}, {55, 61}, {56, 61}, {55, 62}, {56, 62}}, {{0}, {57}, {58}, {57, 61}, {57, 62}},
            {{0}, {59}, {60}}
    };
    /**
     * Rows are {source x, source y, width, height, anchor x, anchor y} in images[6]; drawObjects
     * picks the row from the effect's attack mode, direction and phase.
     */
    public static final int[][] fireRects = {{4, 18, 4, 4, 2, 2}, {10, 16, 8, 8, 4, 4}, {0, 0, 12, 3, 6, 2},
            {0, 3, 3, 12, 2, 6}, {18, 0, 8, 21, 4, 10}, {26, 0, 8, 21, 4, 10},
            {21, 24, 21, 8, 10, 4}, {0, 24, 21, 8, 10, 4}, {3, 3, 14, 13, 7, 7}};
    /**
     * One int per cell, row-major, at y * mapWidth + x. The bits are packed as 0-4 floor, 5-10
     * object, 11-14 NPC id, 15-18 teleport id, 19-23 box index, 24-28 a further field, and 29-31
     * item, with the accessors below reading and writing each field.
     */
    public static int[] mapData;
    /**
     * Codes from the object pass of a map file: 1-45 are drawn objects, 46 teleport, 47 exit and
     * 48 box, all stored in the object field. 49-53 place NPCs, 54 the player and 55-68 monsters,
     * and those spawn entities instead of writing an object tile.
     */
    public static final int TILE_EXIT = 47;
    public static final int TILE_BOX = 48;
    public static final int TILE_TELEPORT = 46;
    public static final int TILE_NPC_MIN = 49;
    public static final int TILE_NPC_MAX = 53;
    public static final int TILE_PLAYER = 54;
    public static final int TILE_MONSTER_MIN = 55;
    public static final int TILE_MONSTER_MAX = 68;
    /**
     * Only holds a Graphics while renderAll runs, which sets it first and nulls it at the end, so
     * every helper that draws through it must be reached from renderAll.
     */
    static Graphics graphics;
    /**
     * Incremented once per updateState in every state and reset to 0 on new games and map changes;
     * it times the walk cycle, the 40-frame transition, the 130-frame intro and the player's
     * attack cooldown.
     */
    static int frameCounter;
    /**
     * The camera rectangle in world pixels: cameraX and cameraTop are its left and top, and
     * cameraRight and cameraBottom add screenWidth and screenHeight - 48. updateCamera derives all
     * four from the player.
     */
    public static int cameraX;
    public static int cameraRight;
    public static int cameraTop;
    public static int cameraBottom;
    /**
     * Selects both the update and the render branch: 1 play, 2 dialogue, 5 intro, 6 pause menu, 7
     * menu panel, 8 death, 9 ending, 20 load level, 21 load level then restore a save, 23
     * transition animation before loading.
     */
    public static int gameState;
    public static DialogScript dialog;
    public static boolean talking;
    static String message;
    /**
     * level indexes expTable, expPoints accumulates from kills, and nextExp is the threshold that
     * updateMonsters checks to level up.
     */
    static int level;
    static int expPoints;
    static int nextExp;
    /**
     * The player's health and attack live here instead of in actors[1]; monster hits subtract from
     * playerHp directly, and melee damage uses attackPower.
     */
    static int playerHp = 100;
    static int attackPower = 15;
    static int maxHp = 100;
    static Image foodImage = null;
    /**
     * Row = monster kind minus 55, columns in setStats order: hp, max hp, attack, defense, speed,
     * bar colour, chase range width and height, exp reward, hit box width and height. The first
     * four and the reward get the player's level added at load, e.g. row 0 at level 3 gives hp 43,
     * attack 8, defense 6, reward 8.
     */
    final static int[][] actorTemplates = {
            {40, 40, 5, 3, 2, 0, 40, 40, 5, 12, 12}, {60, 60, 5, 4, 2, 0, 40, 40, 7, 12, 12},
            {80, 80, 6, 3, 2, 0, 42, 42, 10, 12, 12}, {90, 90, 6, 4, 2, 0, 42, 42, 15, 12, 12},
            {90, 90, 8, 4, 2, 0, 34, 34, 15, 12, 12}, {100, 100, 8, 4, 2, 0, 37, 37, 17, 12, 12}, {1000, 1000, 15, 5, 6, 0, 50, 50, 6, 20, 20}
    };
    public static Image[] introImages = new Image[2];
    /**
     * selectedMap is the map being or about to be loaded; previousMap is the one just left, which
     * picks the entry cell in loadLevelImages and the scroll direction in drawLoading.
     */
    static int selectedMap = 0;
    static int previousMap = 0;
    /**
     * Counts the two frames in which renderAll slides the dialogue panel up before drawDialog
     * takes over; callers of startTalk and drawDialog's end path set it back to 0.
     */
    static int talkFrame = 0;
    static final String[] introLines = new String[]{" 人类在库姆特行星的", "研究基地突然和地球", "的通讯中断，连续一", "个星期没有联络上，",
            "那里的一个军用基地", "也同样没有任何的信", "息。地球联邦政府决", "定派人到库姆岛上进", "行侦查，看看究竟发",
            "生了什么事情。地球", "联邦派出了星河战队", "的特战队员代号“炎", "雷”的科特上尉。"};
    static String[] menuTexts = new String[]{"继 续", "状 态", "存 档", "读 档", "音 效", "帮 助", "退 出"};
    static int menuIndex = 0;
    public static String[] soundTexts = new String[]{"开启音效", "关闭音效"};
    public static int soundChoice = 0;
    /**
     * The NPC id (npcData column 3) whose script DialogScript plays and whose quest state endTalk
     * advances; renderAll skips the dialogue when it is 0.
     */
    static int talkNpc;
    /**
     * When true, the next drawDialog fetches a fresh page and restarts typing; startTalk sets it,
     * and so do actions 5 and 7 while in the dialogue state.
     */
    static boolean textReset = true;
    static String[] dialogLines = new String[2];
    /**
     * Characters revealed so far on each dialogue line, compared against lineLengths to decide
     * when the second line starts and when the continue arrow appears.
     */
    static int[] typedCounts = new int[]{0, 0};
    static int[] lineLengths = new int[]{0, 0};
    /**
     * Subtracted from most map, sprite and object draw positions, shifting the drawn scene against
     * the camera.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Colours for monster health bars, indexed by the bar colour column of actorTemplates.
     */
    static final int[] barColors = {16711680, 459262, 982274};
    /**
     * Row i is {centre x, centre y, npcImages slot, NPC id, visible flag}; drawObjects shows only
     * rows whose flag is 1.
     */
    public static int[][] npcData;
    /**
     * Maps an NPC id to its npcImages slot, so two ids can share a picture, as ids 6 and 7 both
     * use slot 6.
     */
    static final int[] npcImageMap = {0, 1, 2, 3, 4, 5, 6, 6, 8, 3, 10, 11};
    public static Image[] npcImages = new Image[12];
    static final int BACK_TILE_HEIGHT = 80;
    /**
     * Counts player updates since the player was last hurt; monsters deal contact damage only
     * while it is above 8, which gives a short invulnerability window.
     */
    public static int hitCount = 0;
    /**
     * Chosen by onKey just before the player enters state 7, and read by Actor.update to pick the
     * projectile's damage, speed and offsets.
     */
    public static int skillType = 0;
    /**
     * showMapName announces a name only when mapId differs from lastMapId; starting at -1 makes
     * the first map always announce.
     */
    static int lastMapId = -1;
    static int mapId = 0;
    static final String[] areaNames = {"帝都", "库贝特", "库希姆村庄", "密林", "平原", "森林", "湿地", "地狱洞窟", "米希神殿",
            "皇宫秘道", "狂者之塔底层", "狂者之塔顶层"};
    /**
     * The top banner stays visible while showMessage is true; drawMessage counts drawn frames in
     * messageTimer and hides the banner after 16.
     */
    static boolean showMessage = false;
    static int messageTimer = 0;

    /**
     * Linear search through CHAR_TABLE returning the matching position, e.g. '0' gives 1. A
     * character not in the table returns 0, the same as '/', so it loads as an empty cell.
     */
    public static int indexOfChar(char ch) {
        int length = CHAR_TABLE.length;
        for (int i = 0; i < length; ++i) {
            if (ch == CHAR_TABLE[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Draws value one decimal digit at a time from a digit strip. The small style uses images[15],
     * 5-pixel glyphs placed 6 apart, with align ignored. The large style first draws a 7-pixel
     * prefix glyph at x - 7, taken from source x 70 when align is 1 and 77 otherwise, then 7-pixel
     * glyphs 7 apart. Example: small 305 at x 10 draws glyphs at 10, 16 and 22 from source x 15, 0
     * and 25. The value must not be negative: Integer.parseInt("-") would throw
     * NumberFormatException.
     */
    public static void drawNumber(int x, int y, int value, boolean small, int align) {
        String s = Integer.toString(value);
        int len = s.length();
        int[] digits = new int[len];
        if (small) {
            for (int i = 0; i < len; i++) {
                digits[i] = Integer.parseInt(s.substring(i, i + 1));
                GameCanvas.drawImageClipped(images[15], x + i * 6, y, digits[i] * 5, 0, 5, 7);
            }
            return;
        }
        if (align == 1) {
            GameCanvas.drawImageClipped(images[16], x - 7, y, 70, 0, 7, 8);
        } else {
            GameCanvas.drawImageClipped(images[16], x - 7, y, 77, 0, 7, 8);
        }
        for (int i = 0; i < len; i++) {
            digits[i] = Integer.parseInt(s.substring(i, i + 1));
            GameCanvas.drawImageClipped(images[16], x + i * 7, y, digits[i] * 7, 0, 7, 8);
        }
    }

    // 地图格数据按位打包，以下为各字段的读写
    static int getFloorTile(int v) {
        // Bits 0-4, so 0..31; the floor pass of loadLevelImages writes the raw character index
        // here.
        return v & 0x1f;
    }

    static int getObjectTile(int v) {
        // Bits 5-10, so 0..63; e.g. a cell holding 0x600 gives 48, a box. 0 means no object.
        return v >> 5 & 0x3f;
    }

    static int clearObjectTile(int v) {
        // 0xfffff81f has exactly bits 5-10 cleared, so every other field is kept.
        return v & 0xfffff81f;
    }

    static int setObjectTile(int v, int type) {
        // Clears the field and then adds the shifted code, which equals OR only while type fits in
        // 6 bits; a larger value would carry into the NPC field. Example: setObjectTile(3, 46) = 3
        // + 1472 = 1475.
        return (v & 0xfffff81f) + (type << 5);
    }

    static int getNpcId(int v) {
        // Bits 11-14, so 0..15; 0 means no NPC, and canMoveTo treats any non-zero id as a wall.
        return v >> 11 & 0xf;
    }

    static int setNpcId(int v, int npc) {
        // Same clear-then-add rule: the id must be 0..15, or it carries into the teleport field.
        return (v & 0xffff87ff) + (npc << 11);
    }

    static int getTeleportId(int v) {
        // Bits 15-18; loadLevelImages numbers teleports from 1 in scan order, so 0 means the cell
        // is not a numbered teleport.
        return v >> 15 & 0xf;
    }

    static int setTeleportId(int v, int id) {
        // The id must be 0..15, or the addition spills into the box index field.
        return (v & 0xfff87fff) + (id << 15);
    }

    static int getBoxIndex(int v) {
        // Bits 19-23, so 1..31 are usable boxStates rows and 0 means no box.
        return v >> 19 & 0x1f;
    }

    static int setBoxIndex(int v, int index) {
        // The index must fit in 5 bits, or the addition carries into bits 24 and up.
        return (v & 0xff07ffff) + (index << 19);
    }

    static int getTileBits4(int v) {
        // Bits 24-28, a 5-bit field; setTileBits4 clears the same bits before adding.
        return v >> 24 & 0x1f;
    }

    static int setTileBits4(int v, int bits) {
        // 0xe0ffffff clears bits 24-28 only; values above 31 carry into the item field.
        return (v & 0xe0ffffff) + (bits << 24);
    }

    static int getItem(int v) {
        // Bits 29-31; the shift is arithmetic, so a cell with bit 31 set is negative, but the & 7
        // drops the sign copies and the result stays 0..7. Codes 1-4 are the pickups handled in
        // updateState.
        return v >> 29 & 0x7;
    }

    static int setItem(int v, int item) {
        // Keeps bits 0-28 and adds item << 29; passing 0 removes the item, and codes above 3 set
        // bit 31 and make the int negative, which getItem still reads correctly.
        return (v & 0x1fffffff) + (item << 29);
    }

    /**
     * Puts player progress and quest flags back to new-game values and creates the shared
     * DialogScript on first use. It leaves the map and actors untouched, because loadLevelImages
     * rebuilds those. nextExp starts at 20 instead of expTable[0], which is 0.
     */
    public static void resetState() {
        if (dialog == null)
            dialog = new DialogScript();
        dialog.resetNpcStates();
        talking = false;
        level = 0;
        expPoints = 0;
        nextExp = 20;
        maxHp = 100;
        playerHp = 100;
        attackPower = 15;
        pickupCount = 0;
        hasDisk = 0;
        gateOpen = 0;
        for (int i = 0; i < skillFlags.length; i++)
            skillFlags[i] = 0;
        // The player starts with two bombs in resources[2]; both skill counters stay 0 until
        // endTalk unlocks the skills.
        resources[0] = 0;
        resources[1] = 0;
        resources[2] = 2;
    }

    /**
     * Loads one picture per NPC into the slot named by its npcData image column, so it must run
     * after the map scan fills npcData. NPCs sharing a slot load the same file twice. Any
     * IOException ends the loop silently and leaves the remaining slots null. Only the map cases
     * in loadLevelImages that call it get NPC pictures.
     */
    public static void loadNpcImages() {
        try {
            for (int i = 0; i < npcCount; i++) {
                int imgIndex = npcData[i][2];
                npcImages[imgIndex] = Image.createImage("/res/n" + imgIndex + ".png");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Builds everything for selectedMap in one synchronous call. It loads the shared images once,
     * parses the map file into mapData, boxStates, npcData and actors, reads the map's dialogue
     * lines, loads the tileset, places the player by previousMap, then loads enemy sheets, the
     * background and the music. loadStage advances through 1, 2, 3, 4, 6, 8, 9 and 10, and each
     * repaint asks the canvas to redraw the progress bar in between.
     */
    public static void loadLevelImages() {
        int i;
        // GameCanvas.painting stays true for the whole load and is cleared at the end; the repaint
        // calls request the state-20/21 loading screen so the bar reflects loadStage.
        GameCanvas.painting = true;
        loadStage = 1;
        EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        i = 0;
        try {
            // Shared images load only while their slot is null, so they survive map changes;
            // resetImages clears none of these slots. One IOException skips the rest of this block
            // and leaves the later slots null.
            while (i < 5) {
                if (images[i] == null) {
                    images[i] = Image.createImage("/res/role" + i + ".png");
                }
                i++;
            }
            if (images[5] == null) {
                images[5] = Image.createImage("/res/daoflash.png");
            }
            if (images[6] == null) {
                images[6] = Image.createImage("/res/fire.png");
            }
            if (images[21] == null) {
                images[21] = Image.createImage("/res/effect.png");
            }
            if (images[22] == null) {
                images[22] = Image.createImage("/res/eff.png");
            }
            if (boxImages[0] == null) {
                boxImages[0] = Image.createImage("/res/box1.png");
            }
            if (boxImages[1] == null) {
                boxImages[1] = Image.createImage("/res/box2.png");
            }
            if (images[14] == null) images[14] = Image.createImage("/res/ui.png");
            if (images[17] == null) images[17] = Image.createImage("/res/ui1.png");
            if (images[19] == null) images[19] = Image.createImage("/res/ui3.png");
            if (images[20] == null) images[20] = Image.createImage("/res/ui4.png");
            if (images[15] == null) images[15] = Image.createImage("/res/num.png");
            if (images[16] == null) images[16] = Image.createImage("/res/num1.png");
            if (images[18] == null) images[18] = Image.createImage("/res/blood.png");
            if (foodImage == null) foodImage = Image.createImage("/res/food.png");
            for (int count = 0; count < 2; count++) {
                if (updImages[count] == null)
                    updImages[count] = Image.createImage("/res/upd" + count + ".png");
            }
        } catch (IOException ignored) {
        }
        loadStage = 2;
        EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Entry k becomes true when monster kind 55 + k appears, so after the scan only the enemy
        // sheets a map needs are loaded into images[7 + k].
        boolean[] enemyTypeFlag = new boolean[]{false, false, false, false, false, false, false};
        // box and tele start at 1 because 0 means none in their packed fields; mon starts at 2
        // because slots 0 and 1 are reserved; start is the NPC id offset chosen per map below.
        int b = 0;
        int box = 1;
        int tele = 1;
        int start = 2;
        int npc = 0;
        int mon = 2;
        // An NPC tile becomes id (code - 49) + start, e.g. on map 2 (start 4) code 51 gives id 6.
        // Maps without a case keep start 2.
        switch (selectedMap) {
            case 0:
                start = 1;
                break;
            case 1:
                start = 2;
                break;
            case 2:
                start = 4;
                break;
            case 3:
                start = 6;
                break;
            case 6:
                start = 7;
                break;
            case 7:
                start = 9;
                break;
            case 8:
                start = 11;
                break;
            case 12:
                start = 5;
                break;
        }
        EnginF.PropertyFile mapFile = new EnginF.PropertyFile();
        mapFile.load("/res/map" + selectedMap + ".txt", true);

        // WT and HT give the grid size in cells; mapData gets one int per cell.
        mapFile.seekKey("WT");
        mapWidth = mapFile.getInt();

        mapFile.seekKey("HT");
        mapHeight = mapFile.getInt();
        mapData = new int[mapHeight * mapWidth];

        // ROLE is the actor array size, including slot 0 and the player slot, so it must be at
        // least 2 plus the number of monster cells. Each slot from 1 gets a fresh inactive Actor
        // whose index equals its slot, which a dying monster uses to clear its own actorActive
        // entry.
        mapFile.seekKey("ROLE");
        roleCount = mapFile.getInt();
        actors = new Actor[roleCount];
        actorActive = new int[roleCount];
        for (b = 1; b < roleCount; b++) {
            actorActive[b] = 0;
            actors[b] = new Actor();
            actors[b].index = b;
        }

        // npcData is only reallocated when the map has NPCs; with NPC 0 the old array stays, but
        // npcCount 0 keeps every loop from reading it.
        mapFile.seekKey("NPC");
        npcCount = mapFile.getInt();
        if (npcCount != 0)
            npcData = new int[npcCount][5];

        mapFile.seekKey("BOX");
        boxCount = mapFile.getInt();
        // The count is raised by one so row 0 stays empty and boxes occupy rows 1..BOX, all
        // starting intact. Example: BOX 3 gives boxCount 4 and rows 1 to 3. With BOX 0, boxCount
        // stays 0 and no box loop runs.
        if (boxCount != 0) {
            boxCount++;
            boxStates = new int[boxCount][3];
            for (b = 1; b < boxCount; b++) {
                boxStates[b][0] = 1;
            }
        }

        // After DT come mapHeight floor rows and then mapHeight object rows, one character per
        // cell; each row must have at least mapWidth characters or c[r] throws.
        mapFile.seekKey("DT");
        // 第一遍读地面层，第二遍读物体层
        for (int pass = 0; pass < 2; pass++) {
            // b starts at the row's first cell and advances with r, so it always equals a *
            // mapWidth + r.
            for (int a = 0; a < mapHeight; a++) {
                mapFile.nextLine();
                char[] c = mapFile.getRawLine().toCharArray();
                b = a * mapWidth;
                int d = 0;
                for (int r = 0; r < mapWidth; r++, b++) {
                    d = indexOfChar(c[r]);
                    switch (pass) {
                        case 0:
                            // The floor pass assigns the whole int, wiping values left from an
                            // earlier map, so the object pass can add its fields to a zero base.
                            mapData[b] = d;
                            break;
                        case 1:
                            // Codes up to 48 become the object field, with 0 stored as empty.
                            // Teleports and boxes also get sequential ids in row-major scan order,
                            // so the teleport nearest the top-left corner is 1. The destination
                            // checks in updateState rely on this numbering, so moving a teleport
                            // character in a map file can change where it leads.
                            if (d <= TILE_BOX) {
                                mapData[b] = setObjectTile(mapData[b], d);
                                if (d == TILE_TELEPORT) {
                                    mapData[b] = setTeleportId(mapData[b], tele);
                                    tele++;
                                } else if (d == TILE_BOX) {
                                    // The box's centre is kept in boxStates for the melee hit test
                                    // in Actor.update, which then turns it back into the cell
                                    // index.
                                    mapData[b] = setBoxIndex(mapData[b], box);
                                    boxStates[box][1] = (tileCenterX(r));
                                    boxStates[box][2] = (tileCenterY(a));
                                    box++;
                                }
                            } else if (d >= TILE_NPC_MIN && d <= TILE_NPC_MAX) {
                                // NPC cells get no object code; they block movement through the
                                // NPC id field, and each NPC starts visible.
                                int n = d - TILE_NPC_MIN + start;
                                mapData[b] = setNpcId(mapData[b], n);
                                npcData[npc][0] = (tileCenterX(r));
                                npcData[npc][1] = (tileCenterY(a));
                                npcData[npc][2] = (npcImageMap[n]);
                                npcData[npc][3] = (n);
                                npcData[npc][4] = (1);
                                npc++;
                            } else if (d >= TILE_MONSTER_MIN && d <= TILE_MONSTER_MAX) {
                                // code - 54 maps kinds 55..61 to flags 0..6; kinds 62..68 set no
                                // flag, so no enemy sheet is loaded for them.
                                switch (d - TILE_PLAYER) {
                                    case 1:
                                        enemyTypeFlag[0] = true;
                                        break;
                                    case 2:
                                        enemyTypeFlag[1] = true;
                                        break;
                                    case 3:
                                        enemyTypeFlag[2] = true;
                                        break;
                                    case 4:
                                        enemyTypeFlag[3] = true;
                                        break;
                                    case 5:
                                        enemyTypeFlag[4] = true;
                                        break;
                                    case 6:
                                        enemyTypeFlag[5] = true;
                                        break;
                                    case 7:
                                        enemyTypeFlag[6] = true;
                                        break;
                                }
                                // The monster spawns at its cell centre facing direction 1, with
                                // template row code - 55 plus the player's current level. Monsters
                                // therefore scale with the level at load time, not at spawn time.
                                actors[mon].init(d, tileCenterX(r), tileCenterY(a), 1);
                                actors[mon].setStats(actorTemplates[d - TILE_MONSTER_MIN][0] + level, actorTemplates[d - TILE_MONSTER_MIN][1] + level,
                                        actorTemplates[d - 55][2] + level, actorTemplates[d - 55][3] + level, actorTemplates[d - 55][4],
                                        actorTemplates[d - 55][5], actorTemplates[d - 55][6], actorTemplates[d - 55][7], actorTemplates[d - 55][8] + level,
                                        actorTemplates[d - 55][9], actorTemplates[d - 55][10]);
                                actorActive[mon] = 1;
                                mon++;
                            } else if (d == TILE_PLAYER) {
                                // A player tile places actor 1; the per-map switch below may still
                                // move it to an entry point.
                                actors[1].init(d, tileCenterX(r), tileCenterY(a), 1);
                                actorActive[1] = 1;
                            }
                            break;
                    }
                }

            }
        }
        loadStage = 3;
        EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The talk file is only read for maps with NPCs; DTLength gives the line count, and the
        // lines after sTalk replace the previous map's DialogScript.lines.
        if (npcCount != 0) {
            mapFile.load("/res/talk" + selectedMap + ".txt", false);

            //读talk
            mapFile.seekKey("DTLength");
            int length = mapFile.getInt();
            DialogScript.lines = new String[length];
            mapFile.seekKey("sTalk");
            for (i = 0; i < length; i++) {
                mapFile.nextLine();
                DialogScript.lines[i] = mapFile.getValue();
            }
        }
        loadStage = 3;
        // Each case loads the map's NPC pictures (only maps with NPC cases), the floor and object
        // images of one tileset with counts taken from the size tables, and sets tilesetIndex. It
        // then picks the entry point from previousMap, e.g. map 1 entered from map 0 puts the
        // player at cell (13, 7), pixel (216, 120), facing 4. When no branch matches, the player
        // keeps the position from the map file.
        switch (selectedMap) {
            case 0:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m0.txt", floorImageSizes[0].length, 0);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d0.txt", objectImageSizes[0].length, 0);
                tilesetIndex = 0;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 0) {
                    actors[1].init(TILE_PLAYER, tileCenterX(8), tileCenterY(11), 2);
                } else if (previousMap == 1) {
                    actors[1].init(TILE_PLAYER, tileCenterX(6), tileCenterY(9), 2);
                }
                break;
            case 1:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m0.txt", floorImageSizes[0].length, 0);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d0.txt", objectImageSizes[0].length, 0);
                tilesetIndex = 0;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                loadStage = 8;
                if (previousMap == 0) {
                    actors[1].init(TILE_PLAYER, tileCenterX(13), tileCenterY(7), 4);
                } else if (previousMap == 2) {
                    actors[1].init(TILE_PLAYER, tileCenterX(4), tileCenterY(15), 2);
                }
                break;
            case 2:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m1.txt", floorImageSizes[1].length, 1);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d1.txt", objectImageSizes[1].length, 1);
                tilesetIndex = 1;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 1) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(5), 4);
                } else if (previousMap == 12) {
                    actors[1].init(TILE_PLAYER, tileCenterX(8), tileCenterY(16), 2);
                }
                break;
            case 3:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m0.txt", floorImageSizes[0].length, 0);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d0.txt", objectImageSizes[0].length, 0);
                tilesetIndex = 0;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 12) {
                    actors[1].init(TILE_PLAYER, tileCenterX(4), tileCenterY(11), 2);
                }
                break;
            case 4:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m2.txt", floorImageSizes[2].length, 2);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d2.txt", objectImageSizes[2].length, 2);
                tilesetIndex = 2;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 12) {
                    actors[1].init(TILE_PLAYER, tileCenterX(9), tileCenterY(3), 4);
                } else if (previousMap == 13) {
                    actors[1].init(TILE_PLAYER, tileCenterX(9), tileCenterY(16), 2);
                }
                break;
            case 5:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m2.txt", floorImageSizes[2].length, 2);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d2.txt", objectImageSizes[2].length, 2);
                tilesetIndex = 2;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 6) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(7), 3);
                } else if (previousMap == 14) {
                    actors[1].init(TILE_PLAYER, tileCenterX(21), tileCenterY(9), 1);
                }
                break;
            case 6:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m0.txt", floorImageSizes[0].length, 0);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d0.txt", objectImageSizes[0].length, 0);
                tilesetIndex = 0;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 13) {
                    actors[1].init(TILE_PLAYER, tileCenterX(21), tileCenterY(6), 4);
                } else if (previousMap == 7) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(6), 4);
                } else if (previousMap == 5) {
                    actors[1].init(TILE_PLAYER, tileCenterX(21), tileCenterY(18), 4);
                }
                break;
            case 7:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m0.txt", floorImageSizes[0].length, 0);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d0.txt", objectImageSizes[0].length, 0);
                tilesetIndex = 0;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 6) {
                    actors[1].init(TILE_PLAYER, tileCenterX(7), tileCenterY(10), 2);
                }
                break;
            case 8:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m3.txt", floorImageSizes[3].length, 3);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d3.txt", objectImageSizes[3].length, 3);
                tilesetIndex = 3;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 14) {
                    actors[1].init(TILE_PLAYER, tileCenterX(20), tileCenterY(7), 4);
                } else if (previousMap == 9) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(11), 3);
                }
                break;
            case 9:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m3.txt", floorImageSizes[3].length, 3);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d3.txt", objectImageSizes[3].length, 3);
                tilesetIndex = 3;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 8) {
                    actors[1].init(TILE_PLAYER, tileCenterX(11), tileCenterY(7), 3);
                } else if (previousMap == 10) {
                    actors[1].init(TILE_PLAYER, tileCenterX(11), tileCenterY(19), 3);
                }
                break;
            case 10:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m3.txt", floorImageSizes[3].length, 3);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d3.txt", objectImageSizes[3].length, 3);
                tilesetIndex = 3;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 9) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(10), 3);
                } else if (previousMap == 11) {
                    actors[1].init(TILE_PLAYER, tileCenterX(21), tileCenterY(4), 1);
                }
                break;
            case 11:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m1.txt", floorImageSizes[1].length, 1);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d1.txt", objectImageSizes[1].length, 1);
                tilesetIndex = 1;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 10) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(11), 2);
                }
                break;
            case 12:
                loadNpcImages();
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m1.txt", floorImageSizes[1].length, 1);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d1.txt", objectImageSizes[1].length, 1);
                tilesetIndex = 1;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 2) {
                    actors[1].init(TILE_PLAYER, tileCenterX(4), tileCenterY(5), 4);
                } else if (previousMap == 3) {
                    actors[1].init(TILE_PLAYER, tileCenterX(16), tileCenterY(5), 4);
                } else if (previousMap == 4) {
                    actors[1].init(TILE_PLAYER, tileCenterX(5), tileCenterY(16), 2);
                }
                break;
            case 13:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m2.txt", floorImageSizes[2].length, 2);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d2.txt", objectImageSizes[2].length, 2);
                tilesetIndex = 2;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 4) {
                    actors[1].init(TILE_PLAYER, tileCenterX(6), tileCenterY(3), 4);
                } else if (previousMap == 6) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(14), 3);
                }
                break;
            case 14:
                loadStage = 4;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSet("/res/m2.txt", floorImageSizes[2].length, 2);
                loadStage = 6;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                EnginF.loadImageSubset("/res/d2.txt", objectImageSizes[2].length, 2);
                tilesetIndex = 2;
                loadStage = 8;
                EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (previousMap == 5) {
                    actors[1].init(TILE_PLAYER, tileCenterX(3), tileCenterY(4), 3);
                } else if (previousMap == 8) {
                    actors[1].init(TILE_PLAYER, tileCenterX(9), tileCenterY(21), 2);
                }
                break;
        }
        // Marked active even if the map file had no player tile, since the entry branches above
        // may have placed it.
        actorActive[1] = 1;
        // Enemy sheets load only for kinds found in this map; resetImages dropped slots 7-13
        // before the change, so each map reloads its own.
        for (int b2 = 0; b2 < enemyTypeFlag.length; b2++) {
            if (enemyTypeFlag[b2]) {
                try {
                    images[b2 + 7] = Image.createImage("/res/enemy" + b2 + ".png");
                } catch (IOException e) {
                }
            }
        }

        // backImage is loaded fresh for the listed maps because resetImages nulled it; other maps
        // keep null, and drawBackground draws nothing for them.
        loadStage = 9;
        //绘制
        EnginF.gameScreen.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        //加载背景 图片
        if ((selectedMap == 0) || (selectedMap == 1) || (selectedMap == 6) || (selectedMap == 4) || (selectedMap == 13) ||
                (selectedMap == 5) || (selectedMap == 14)) {
            try {
                backImage = Image.createImage("/res/back1.png");
            } catch (IOException e) {
            }
        }
        // Timers restart from 0 for the new map, and the camera is computed now so the first play
        // frame is already centred on the player.
        frameCounter = 0;
        updateCamera();

        // 播放音乐
        if (GameCanvas.soundEnabled) {
            // Music is chosen by map group; soundMenuInput repeats the same grouping when sound is
            // turned back on, so the two lists must stay in step.
            if ((selectedMap == 0) || (selectedMap == 1) || (selectedMap == 3) || (selectedMap == 6) || (selectedMap == 7))
                GameCanvas.musicPlayer.playMidi("/res/indoor1.mid");
            else if ((selectedMap == 11) || (selectedMap == 2) || (selectedMap == 12))
                GameCanvas.musicPlayer.playMidi("/res/hole3.mid");
            else if ((selectedMap == 4) || (selectedMap == 5) || (selectedMap == 13) || (selectedMap == 14))
                GameCanvas.musicPlayer.playMidi("/res/forest4.mid");
            else if ((selectedMap == 8) || (selectedMap == 9) || (selectedMap == 10))
                GameCanvas.musicPlayer.playMidi("/res/hole4.mid");
        }
        // loadStage 10 is what updateState waits for; key state is reset only after all loading is
        // done.
        loadStage = 10;
        GameCanvas.painting = false;
        GameCanvas.resetKeys();
    }

    /**
     * Type 1 starts a new game on map 0 via the intro; type 2 continues from a save. Type 2
     * restores only the map record here, because loadLevelImages needs selectedMap. The rest of
     * the save is read in state 21 after the level exists, since loadGame writes into arrays the
     * level load creates.
     */
    public static void changeState(int type) {
        int i = 0;
        switch (type) {
            case 1:
                previousMap = 0;
                selectedMap = 0;
                resetState();
                initWorld();
                frameCounter = 0;
                gameState = 5;
                try {
                    for (i = 0; i < 2; i++) {
                        introImages[i] = Image.createImage("/res/intro" + i + ".png");
                    }
                } catch (IOException e) {
                }
                if (GameCanvas.soundEnabled) {
                    GameCanvas.musicPlayer.playMidi("/res/forest4.mid");
                }
                break;
            case 2:
                resetState();
                initWorld();
                frameCounter = 0;
                loadMapRecord();
                gameState = 21;
                break;
        }
    }

    /**
     * Frees the current map's images and queues the load of map, recording fromMap so the entry
     * point and transition can depend on it. The pairs 4↔13 and 5↔14 close the music now and go
     * straight to loading (state 20). Every other pair plays the 40-frame transition of state 23
     * first.
     */
    public static void enterMap(int fromMap, int map) {
        resetImages();
        previousMap = fromMap;
        selectedMap = map;
        frameCounter = 0;
        if ((selectedMap == 4 && previousMap == 13) || (selectedMap == 13 && previousMap == 4) || (selectedMap == 5 && previousMap == 14) || (selectedMap == 14 && previousMap == 5)) {
            if (GameCanvas.soundEnabled) {
                GameCanvas.musicPlayer.close();
            }
            gameState = 20;
        } else {
            gameState = 23;
        }
    }

    /**
     * Age starts at 0 and updateFloatTexts lifts and removes the entry; callers pass timer 1 for
     * pickups and 0 for damage, which selects drawNumber's prefix glyph.
     */
    public static void addFloatText(int x, int y, int value, int timer) {
        int[] floatText = new int[5];
        floatText[0] = (x);
        floatText[1] = (y);
        floatText[2] = (value);
        floatText[3] = (0);
        floatText[4] = (timer);
        floatTexts.addElement(floatText);
    }

    /**
     * Advances one logic frame for the current gameState; frameCounter is incremented at the end
     * in every state, including while loading.
     */
    public static void updateState() {
        switch (gameState) {
            case 1:
                // Action 2 opens the pause menu unless the player is in dying state 6; in the
                // frame that opens it, monsters and actors do not advance.
                if (GameCanvas.isActionSet(2)) {
                    if (actors[1].state != 6) gameState = 6;//弹出菜单
                } else {
                    // Monster AI runs before updateActors so the aiState each monster chooses is
                    // consumed in the same frame.
                    updateMonsters();
                    updateActors();
                    // The check below uses the cell one step ahead of the player in its facing
                    // direction (1 left, 2 up, 3 right, 4 down), e.g. a player at (100, 40) facing
                    // 3 is in cell (6, 2) and looks at (7, 2). canMoveTo keeps actors a cell away
                    // from the map edge, so this neighbour is always inside the grid.
                    int j = actors[1].posX;
                    int k = actors[1].posY;
                    int x1 = 0;
                    int y1 = 0;
                    if (actors[1].dir == 2) {
                        y1 = -1;
                    } else if (actors[1].dir == 1) {
                        x1 = -1;
                    } else if (actors[1].dir == 3) {
                        x1 = 1;
                    } else if (actors[1].dir == 4) {
                        y1 = 1;
                    }
                    int a = j / TILE_SIZE + x1;
                    int b = k / TILE_SIZE + y1;
                    int m = tileIndex(a, b);
                    int c = mapData[m];
                    // In talk pose (state 3), any NPC within 35 by 35 starts a conversation; the
                    // loop does not stop at the first, so with several in range the last one's id
                    // is used.
                    if (actors[1].state == 3) {
                        for (int j1 = 0; j1 < npcCount; j1++) {
                            if (EnginF.isNear(actors[1].posX, actors[1].posY, npcData[j1][0], npcData[j1][1],
                                    35, 35)) {
                                startTalk(npcData[j1][3]);
                                talkFrame = 0;
                            }
                        }
                    } else if (actors[1].state == 2) {
                        // While walking, pickups and teleports act on the cell ahead, because
                        // canMoveTo treats every object tile as a wall and the player never stands
                        // on one. Items: 1 adds a bomb below 20, 2 adds 20 to resources[0] capped
                        // at 99, 3 adds 10 to resources[1] capped at 40, 4 heals 20 capped at
                        // maxHp. Example: resources[0] 85 plus item 2 gives 99, while the floating
                        // text still shows 20.
                        if ((getItem(c) > 0) && (getItem(c) < 5)) {
                            switch (getItem(c)) {
                                case 1:
                                    if (resources[2] < 20) resources[2] += 1;
                                    addFloatText(tileCenterX(a), tileCenterY(b), 1, 1);
                                    break;
                                case 2:
                                    if ((resources[0] + 20) <= 99) resources[0] += 20;
                                    else resources[0] = 99;
                                    addFloatText(tileCenterX(a), tileCenterY(b), 20, 1);
                                    break;
                                case 3:
                                    if ((resources[1] + 10) <= 40) resources[1] += 10;
                                    else resources[1] = 40;
                                    addFloatText(tileCenterX(a), tileCenterY(b), 10, 1);
                                    break;
                                case 4:
                                    if ((playerHp + 10 * 2) <= maxHp) playerHp += 20;
                                    else playerHp = maxHp;
                                    addFloatText(tileCenterX(a), tileCenterY(b), 10 * 2, 1);
                                    break;
                            }
                            // The item is cleared in mapData itself, not in the local copy c, and
                            // the count drops to match.
                            mapData[m] = setItem(mapData[m], 0);
                            pickupCount -= 1;
                        }
                        // Each map maps its teleport ids, numbered in scan order at load, to a
                        // destination map; a few exits are conditional.
                        switch (selectedMap) {
                            case 0:
                                if ((getObjectTile(c) == TILE_TELEPORT) && ((getTeleportId(c) == 1) || (getTeleportId(c) == 2) || (getTeleportId(c) == 3)))
                                    enterMap(0, 1);
                                break;
                            case 1:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(1, 0);
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4)) {
                                        // Map 1's ids 3 and 4 require NPC 3's dialogue state to be
                                        // at least 2, which endTalk sets; otherwise a message
                                        // banner appears instead.
                                        if (DialogScript.getNpcState(3) >= 2) enterMap(1, 2);
                                        else {
                                            message = "先看看电脑讯息";
                                            showMessage = true;
                                            messageTimer = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1)) {
                                        enterMap(2, 1);
                                    } else if ((getTeleportId(c) == 2) || (getTeleportId(c) == 3)) {
                                        enterMap(2, 12);
                                    }
                                }
                                break;
                            case 3:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(3, 12);
                                    }
                                }
                                break;
                            case 4:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(4, 12);
                                    } else if ((getTeleportId(c) == 4) || (getTeleportId(c) == 5) || (getTeleportId(c) == 3)) {
                                        enterMap(4, 13);
                                    }
                                }
                                break;
                            case 5:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2) || (getTeleportId(c) == 3)) {
                                        enterMap(5, 6);
                                    } else if ((getTeleportId(c) == 4) || (getTeleportId(c) == 5)) {
                                        enterMap(5, 14);
                                    }
                                }
                                break;
                            case 6:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(6, 7);
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4)) {
                                        enterMap(6, 13);
                                    } else if ((getTeleportId(c) == 5) || (getTeleportId(c) == 6)) {
                                        enterMap(6, 5);
                                    }
                                }
                                break;
                            case 7:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2) || (getTeleportId(c) == 3)) {
                                        enterMap(7, 6);
                                    }
                                }
                                break;
                            case 8:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(8, 14);
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4)) {
                                        enterMap(8, 9);
                                    }
                                }
                                break;
                            case 9:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(9, 8);
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4) || (getTeleportId(c) == 5)) {
                                        enterMap(9, 10);
                                    }
                                }
                                break;
                            case 10:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2) || (getTeleportId(c) == 3)) {
                                        enterMap(10, 11);
                                    } else if ((getTeleportId(c) == 5) || (getTeleportId(c) == 4)) {
                                        enterMap(10, 9);
                                    }
                                }
                                break;
                            case 11:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        // Map 11's ids 1 and 2 switch to the ending state only
                                        // once hasDisk is 1; otherwise walking into them does
                                        // nothing.
                                        if (hasDisk == 1)
                                            gameState = 9;
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4)) {
                                        enterMap(11, 10);
                                    }
                                }
                                break;
                            case 12:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if (getTeleportId(c) == 1) {
                                        enterMap(12, 2);
                                    } else if ((getTeleportId(c) == 2)) {
                                        //要密钥
                                        if (DialogScript.getNpcState(10) >= 2) enterMap(12, 3);
                                        else {
                                            message = "没有带密匙";
                                            showMessage = true;
                                            messageTimer = 0;
                                        }
                                    } else if ((getTeleportId(c) == 3) || (getTeleportId(c) == 4)) {
                                        enterMap(12, 4);
                                    }
                                }
                                break;
                            case 13:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2) || (getTeleportId(c) == 3)) {
                                        enterMap(13, 4);
                                    } else if ((getTeleportId(c) == 4) || (getTeleportId(c) == 5) || (getTeleportId(c) == 6) || (getTeleportId(c) == 7)) {
                                        enterMap(13, 6);
                                    }
                                }
                                break;
                            case 14:
                                if (getObjectTile(c) == TILE_TELEPORT) {
                                    if ((getTeleportId(c) == 1) || (getTeleportId(c) == 2)) {
                                        enterMap(14, 5);
                                    } else if ((getTeleportId(c) == 4) || (getTeleportId(c) == 5) || (getTeleportId(c) == 3)) {
                                        if (gateOpen == 1) enterMap(14, 8);
                                        else {
                                            message = "前面危险";
                                            showMessage = true;
                                            messageTimer = 0;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // The camera is updated last so it follows the position the actors just
                    // reached.
                    showMapName();
                    updateFloatTexts();
                    updateCamera();
                }
                break;
            case 5:
                waitIntro();
                break;
            case 6:
                menuInput();
                break;
            case 7:
                soundMenuInput();
                break;
            // On death the player returns to map 0 with full health through a direct load;
            // previousMap 0 picks map 0's entry cell (8, 11). Level, experience and quest flags
            // are kept.
            case 8:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.musicPlayer.close();
                }
                resetImages();
                previousMap = 0;
                selectedMap = 0;
                playerHp = maxHp;
                gameState = 20;
                break;
            case 9:
                updateEnding();
                break;
            // loadLevelImages runs to completion inside this call and ends with loadStage 10, so
            // play resumes in the same frame.
            case 20:
                loadLevelImages();
                if (loadStage == 10) {
                    gameState = 1;
                    loadStage = 0;
                }
                break;
            // Same as state 20, then restores the saved game into the freshly built level; a
            // failed read closes the music and returns to the main menu.
            case 21:
                loadLevelImages();
                if (loadStage == 10) {
                    gameState = 1;
                    loadStage = 0;
                    if (!loadGame()) {
                        if (GameCanvas.soundEnabled)
                            GameCanvas.musicPlayer.close();
                        GameCanvas.setState(GameCanvas.STATE_MENU, 2);
                    }
                }
                break;
            // Waits 40 frames while drawLoading animates, then closes the music and starts the
            // load.
            case 23:
                if (frameCounter >= 40) {
                    if (GameCanvas.soundEnabled) {
                        GameCanvas.musicPlayer.close();
                    }
                    gameState = 20;
                }
                break;
        }
        frameCounter += 1;
    }

    /**
     * Leaves the intro on action 2 or after 130 frames (changeState reset the counter), freeing
     * both intro images before map 0 loads.
     */
    public static void waitIntro() {
        int i = 0;
        if ((GameCanvas.isActionSet(2)) || (frameCounter > 130)) {
            for (i = 0; i < 2; i++) {
                introImages[i] = null;
            }
            System.gc();
            if (GameCanvas.soundEnabled) {
                GameCanvas.musicPlayer.close();
            }
            gameState = 20;
        }
    }

    /**
     * Draws the intro: a strip of introImages[0] copies 16 pixels apart, shifted by (frameCounter
     * % 8) * 2 so it scrolls 0 to 14 pixels and wraps every 8 frames, with i starting at -1 to
     * fill the left gap. The story lines are 19 pixels apart, rise 2 pixels per frame and are
     * clipped to the band between y 112 and the skip label.
     */
    public static void drawIntro() {
        int i = 0;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0xffffff);
        for (i = -1; i < 11; i++) {
            graphics.drawImage(introImages[0], i * 16 + (frameCounter % 8) * 2, 0, 20);
        }
        graphics.drawImage(introImages[1], 55, 33, 20);
        graphics.setFont(EnginF.smallFont);
        graphics.drawString("略过", GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 21 + 3, 20);
        graphics.setClip(0, 112, GameCanvas.screenWidth, GameCanvas.screenHeight - 21 + 3 - 112);
        for (i = 0; i < introLines.length; i++) {
            graphics.drawString(introLines[i], 10, GameCanvas.screenHeight - 21 + 3 - frameCounter * 2 + 19 * i, 20);
        }
    }

    /**
     * Drops map-specific images (NPC, floor, object, enemy slots 7-13, background) and clears
     * effects, floating texts and bombs, then asks the VM to collect. Shared images in other slots
     * remain, so the next load skips them. pickupCount is zeroed because the grid is about to be
     * rebuilt.
     */
    public static void resetImages() {
        int i = 0;
        for (i = 0; i < npcImages.length; i++) {
            npcImages[i] = null;
        }
        for (i = 0; i < floorImages.length; i++) {
            floorImages[i] = null;
        }
        for (i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
        }
        for (i = 7; i < 14; i++) {
            images[i] = null;
        }
        backImage = null;
        pickupCount = 0;
        effects.removeAllElements();
        floatTexts.removeAllElements();
        bombs.removeAllElements();
        System.gc();
    }

    /**
     * Pause menu input: actions 0 and 1 move through the seven items with wrap-around, action 2
     * runs the item and action 3 resumes play. Items 1 and 4 both open state 7, whose content
     * depends on menuIndex.
     */
    public static void menuInput() {
        if (GameCanvas.isActionSet(0)) {
            menuIndex -= 1;
            if (menuIndex < 0) {
                menuIndex = (menuTexts.length - 1);
            }
        } else if (GameCanvas.isActionSet(1)) {
            menuIndex += 1;
            if (menuIndex > (menuTexts.length - 1)) {
                menuIndex = 0;
            }
        } else if (GameCanvas.isActionSet(2)) {
            switch (menuIndex) {
                case 0:
                    gameState = 1;
                    break;
                case 1:
                    gameState = 7;
                    break;
                case 2:
                    // The && means the game record is written only after the map record succeeded;
                    // a successful pair enables the load item.
                    if (saveMapRecord() && saveGame()) {
                        message = "存档成功！";
                        GameCanvas.saveAvailable = true;
                    } else {
                        message = "存档失败！";
                    }
                    showMessage = true;
                    messageTimer = 0;
                    break;
                case 3:
                    // Load works only once a save exists; it frees the map, stops the music and
                    // rebuilds through changeState(2).
                    if (GameCanvas.saveAvailable) {
                        resetImages();
                        if (GameCanvas.soundEnabled)
                            GameCanvas.musicPlayer.close();
                        menuIndex = 0;
                        changeState(2);
                    }
                    break;
                case 4:
                    gameState = 7;
                    if (GameCanvas.soundEnabled) {
                        soundChoice = 0;
                    } else {
                        soundChoice = 1;
                    }
                    break;
                case 5:
// 帮助
                    GameCanvas.setState(GameCanvas.STATE_HELP, 2);
                    break;
                case 6:
// 退出游戏
                    resetImages();
// 恢复菜单选中项为第一项
                    menuIndex = 0;
// 清理资源图片
                    for (int b = 0; b < 23; b++) {
                        images[b] = null;
                    }
// 释放图像对象
                    System.gc();
                    if (GameCanvas.soundEnabled) {
// 关闭声音
                        GameCanvas.musicPlayer.close();
                    }
                    GameCanvas.setState(GameCanvas.STATE_MENU, 2);
                    break;
            }
        } else if (GameCanvas.isActionSet(3)) {
            gameState = 1;
            menuIndex = 0;
        }
    }

    public static void drawFrame() {
        drawWorld();
        drawObjects();
        drawHud();
    }

    /**
     * Draws the pause menu over the frozen scene: items 21 pixels apart from y 15, the selected
     * one yellow, except that the load item gets a separate colour while no save exists, plus a
     * bottom bar made of three 59-pixel images.
     */
    public static void drawMenu() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int a = 0; a < 3; a++) {
            graphics.drawImage(images[20], a * 59, GameCanvas.screenHeight - 20, 20);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(EnginF.smallFont);
        graphics.setColor(0xffffff);
        graphics.drawString("确定", GameCanvas.screenWidth - 35, GameCanvas.screenHeight - 18, 20);
        graphics.drawString("返回", 5, GameCanvas.screenHeight - 18, 20);
        GameCanvas.drawImageClipped(images[17], 0, 0, 0, 0, 16, 16);
        GameCanvas.drawImageClipped(images[17], 44, 0, 16, 0, 16, 16);
        GameCanvas.drawImageClipped(images[17], 0, GameCanvas.screenHeight - 20 - 16, 0, 16, 16, 16);
        GameCanvas.drawImageClipped(images[17], 44, GameCanvas.screenHeight - 20 - 16, 16, 16, 16, 16);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16, 248, 128);
        graphics.fillRect(4, 7, 52, GameCanvas.screenHeight - 20 - 15);
        graphics.setColor(0, 32, 24);
        graphics.fillRect(5, 8, 50, GameCanvas.screenHeight - 20 - 17);
        for (int c = 0; c < menuTexts.length; c++) {
            if (c == menuIndex) {
                if (menuIndex == 3) {
                    if (GameCanvas.saveAvailable) {
                        graphics.setColor(0xffff00);
                    } else {
                        graphics.setColor(11974326);
                    }
                } else {
                    graphics.setColor(0xffff00);
                }
                graphics.drawString(menuTexts[c], 10, c * 21 + 15, 20);
            } else {
                graphics.setColor(0xffffff);
                graphics.drawString(menuTexts[c], 10, c * 21 + 15, 20);
            }
        }
    }

    /**
     * Action 3 always returns to the menu. When opened from the sound item (menuIndex 4), actions
     * 0 and 1 each flip soundChoice between its two values, and action 2 applies it: choice 1
     * stops music and disables sound, choice 0 enables it and starts the map's music only if it
     * was off. Opened from the status item, action 2 just returns.
     */
    public static void soundMenuInput() {
        if (GameCanvas.isActionSet(3)) {
            gameState = 6;
        }
        if (menuIndex == 4) {
            if (GameCanvas.isActionSet(2)) {
                if (soundChoice == 1) {
                    if (GameCanvas.soundEnabled)
                        GameCanvas.musicPlayer.close();
                    GameCanvas.soundEnabled = false;
                } else {
                    if (!GameCanvas.soundEnabled) {
                        if ((selectedMap == 0) || (selectedMap == 1) || (selectedMap == 3) || (selectedMap == 6) || (selectedMap == 7))
                            GameCanvas.musicPlayer.playMidi("/res/indoor1.mid");
                        else if ((selectedMap == 11) || (selectedMap == 2) || (selectedMap == 12))
                            GameCanvas.musicPlayer.playMidi("/res/hole3.mid");
                        else if ((selectedMap == 4) || (selectedMap == 5) || (selectedMap == 13) || (selectedMap == 14))
                            GameCanvas.musicPlayer.playMidi("/res/forest4.mid");
                        else if ((selectedMap == 8) || (selectedMap == 9) || (selectedMap == 10))
                            GameCanvas.musicPlayer.playMidi("/res/hole4.mid");
                    }
                    GameCanvas.soundEnabled = true;
                }
            } else if (GameCanvas.isActionSet(0)) {
                if (soundChoice == 0) {
                    soundChoice = 1;
                } else {
                    soundChoice -= 1;
                }
            } else if (GameCanvas.isActionSet(1)) {
                if (soundChoice == 1) {
                    soundChoice = 0;
                } else {
                    soundChoice += 1;
                }
            }
        } else if (GameCanvas.isActionSet(2)) {
            gameState = 6;
        }
    }

    /**
     * Panel beside the menu: for the status item it shows a four-frame walk of images[0] (the same
     * regions as spriteFrames rows 1-4) above level, health, attack and experience; otherwise it
     * lists the two sound choices with the current one in yellow.
     */
    public static void drawInfo() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16, 248, 128);
        graphics.fillRect(55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight - 20);
        graphics.setColor(0, 32, 24);
        graphics.fillRoundRect(56, 2, GameCanvas.screenWidth - 53, GameCanvas.screenHeight - 20 - 4, 5, 5);
        graphics.setFont(EnginF.smallFont);
        graphics.setColor(0xffffff);
        if (menuIndex != 1) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int i = 0; i < 2; i++) {
                graphics.setColor(0xffffff);
                graphics.drawString(soundTexts[i], 65, 50 + (i * 30), 20);
                if (soundChoice == i) {
                    graphics.setColor(0xffff00);
                    graphics.drawString(soundTexts[i], 65, 50 + (i * 30), 20);
                }
            }
        } else {
            if (frameCounter % 4 == 0) {
                GameCanvas.drawImageClipped(images[0], 65, 10, 0, 0, 22, 35);
            } else if (frameCounter % 4 == 1) {
                GameCanvas.drawImageClipped(images[0], 65, 10, 22, 0, 22, 37);
            } else if (frameCounter % 4 == 2) {
                GameCanvas.drawImageClipped(images[0], 65, 10, 44, 0, 21, 35);
            } else {
                GameCanvas.drawImageClipped(images[0], 65, 10, 65, 0, 22, 37);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawString("等级：" + level, 62, 50, 20);
            graphics.drawString("生命：" + playerHp + "/" + maxHp, 62, 70, 20);
            graphics.drawString("攻击：" + attackPower, 62, 90, 20);
            graphics.drawString("经验：" + expPoints + "/" + nextExp, 62, 110, 20);
        }
    }

    /**
     * Called before each new or loaded game: clears input state, then binds action pairs through
     * GameCanvas.setActionState, which interprets the numbers.
     */
    public static void initWorld() {
        resetScreen();
        GameCanvas.setActionState(0, 2);
        GameCanvas.setActionState(1, 4);
        GameCanvas.setActionState(2, 5);
        GameCanvas.setActionState(3, 6);
        GameCanvas.setActionState(5, 1);
        GameCanvas.setActionState(6, 3);
        GameCanvas.setActionState(8, 9);
        GameCanvas.setActionState(9, 8);
    }

    /**
     * Draws the screen for the current gameState. graphics is borrowed from GameCanvas for the
     * duration of this call and set back to null at the end.
     */
    public static void renderAll() {
        graphics = GameCanvas.graphics;
        switch (gameState) {
            case 1:
                drawWorld();
                drawObjects();
                drawFloatTexts();
                drawHud();
                drawMessage();
                break;
            case 2:
                // The first two calls after startTalk slide the HUD images up 24 pixels each;
                // later calls hand over to drawDialog. drawDialog also decides when the
                // conversation ends, returning -1, after which endTalk applies the story effects.
                // That part of the game logic therefore runs on the render path.
                if (talkFrame < 2) {
                    drawWorld();
                    drawObjects();
                    drawHud();
                    graphics.setClip(0, GameCanvas.screenHeight - 68, GameCanvas.screenWidth, 68);
                    graphics.drawImage(images[19], 0, GameCanvas.screenHeight - 16 - (talkFrame * 24), 20);
                    graphics.drawImage(images[14], 0, GameCanvas.screenHeight - (talkFrame * 24), 20);
                    graphics.setColor(82, 16, 16);
                    graphics.fillRect(5, GameCanvas.screenHeight - (talkFrame * 24) + 4, GameCanvas.screenWidth - 10, 42);
                    talkFrame += 1;
                } else {
                    if ((talking) && (talkNpc != 0)) {
                        talking = (drawDialog(2) != -1);
                        if (!talking) {
                            endTalk();
                        }
                    }
                }
                break;
            case 5:
                drawIntro();
                break;
            case 6:
                drawFrame();
                drawMenu();
                drawMessage();
                break;
            case 7:
                drawFrame();
                drawInfo();
                drawMenu();
                break;
            case 9:
                drawEnding();
                break;
            case 20:
            case 21:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.setFont(EnginF.smallFont);
                graphics.drawString("加载数据...", 20, GameCanvas.screenHeight / 2, 20);
                graphics.setColor(0xff0000);
                // The progress bar grows 15 pixels per loadStage, reaching 150 at stage 10.
                graphics.fillRect(15, GameCanvas.screenHeight / 2 + 20, loadStage * 15, 3);
                break;
            case 23:
                drawLoading();
                break;
        }
        graphics = null;
    }

    /**
     * Transition screen of state 23: a column of seven 32-pixel tiles at x 48, with updImages[1]
     * moving 3 pixels per frame. For the listed (previous, next) pairs it moves down from y 10,
     * otherwise up from y 150, covering 120 pixels in the 40 frames the state lasts.
     */
    public static void drawLoading() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int a = 0; a < 7; a++) {
            graphics.drawImage(updImages[0], 48, a * 32, 20);
        }
        if (((previousMap == 0) && (selectedMap == 1)) || ((previousMap == 1) && (selectedMap == 2))
                || ((previousMap == 2) && (selectedMap == 12)) || ((previousMap == 4) && (selectedMap == 12))
                || ((previousMap == 12) && (selectedMap == 3)) || ((previousMap == 13) && (selectedMap == 6))
                || ((previousMap == 5) && (selectedMap == 6)) || ((previousMap == 6) && (selectedMap == 7))
                || ((previousMap == 14) && (selectedMap == 8)) || ((previousMap == 8) && (selectedMap == 9))
                || ((previousMap == 9) && (selectedMap == 10)) || ((previousMap == 10) && (selectedMap == 11)))
            graphics.drawImage(updImages[1], 74, frameCounter * 3 + 10, 20);
        else
            graphics.drawImage(updImages[1], 74, 150 - frameCounter * 3, 20);
    }

    /**
     * Only action 3 leaves the ending, freeing images, stopping the music and returning to the
     * main menu.
     */
    public static void updateEnding() {
        if (GameCanvas.isActionSet(3)) {
            resetImages();
            if (GameCanvas.soundEnabled) GameCanvas.musicPlayer.close();
            GameCanvas.setState(GameCanvas.STATE_MENU, 2);
        }
    }

    public static void drawEnding() {
        String[] content = new String[]{"  科特发现了敌人的", "秘密并艰难的从敌人", "的包围中经过浴血奋", "战带回了关于敌人珍",
                "贵的信息。人类研究", "出其弱点后将把这些", "贪婪的侵略者赶出库", "姆特行星。"};
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0xffffff);
        graphics.setFont(EnginF.smallFont);
        for (int a = 0; a < content.length; a++) {
            graphics.drawString(content[a], 10, 5 + a * 19, 20);
        }
        graphics.drawString("结束", 7, GameCanvas.screenHeight - 18, 0);
    }

    /**
     * Applies the result of the conversation with talkNpc, based on the dialogue state it had
     * during the talk. Mostly state 1 moves to 2. Talking to NPC 3 also moves NPC 2 to 2, and NPC
     * 6 also moves NPC 9 to 2, so NPC 9's next talk opens the gate. Which lines play in each state
     * is up to DialogScript.
     */
    public static void endTalk() {
        switch (talkNpc) {
            case 1:
                switch (DialogScript.getNpcState(1)) {
                    case 1:
                        DialogScript.setNpcState(1, 2);
                        break;
                }
                break;
            case 2:
                switch (DialogScript.getNpcState(2)) {
                    case 1:
                        DialogScript.setNpcState(2, 2);
                        break;
                }
                break;
            case 3:
                switch (DialogScript.getNpcState(3)) {
                    case 1:
                        DialogScript.setNpcState(3, 2);
                        DialogScript.setNpcState(2, 2);
                        break;
                }
                break;
            case 4:
                switch (DialogScript.getNpcState(4)) {
                    case 1:
                        // The flag check makes the grant one-time: the first talk sets
                        // resources[0] to 20 outright instead of adding, and later talks change
                        // nothing.
                        if (skillFlags[0] == 0) {
                            skillFlags[0] = 1;
                            resources[0] = 20;
                        }
                        break;
                }
                break;
            case 6:
                switch (DialogScript.getNpcState(6)) {
                    case 1:
                        DialogScript.setNpcState(6, 2);
                        DialogScript.setNpcState(9, 2);
                        break;
                }
                break;
            case 8:
                switch (DialogScript.getNpcState(8)) {
                    case 1:
                        if (skillFlags[1] == 0) {
                            skillFlags[1] = 1;
                            resources[1] = 6;
                        }
                        break;
                }
                break;
            case 9:
                switch (DialogScript.getNpcState(9)) {
                    case 2:
                        gateOpen = 1;
                        break;
                }
                break;
            case 10:
                switch (DialogScript.getNpcState(10)) {
                    case 1:
                        DialogScript.setNpcState(10, 2);
                        break;
                }
                break;
        }
    }

    /**
     * Draws the map and dialogue box and reveals one more character per call, with count as the
     * page size (2). On a reset it restarts typing and pulls up to count lines, stopping early at
     * the end marker. It returns -1 when a shown line is the end marker, after restoring control
     * (state 1, aiState 0 so the talk pose from aiState 5 is not re-entered, gameState 1), and
     * returns 0 otherwise.
     */
    public static int drawDialog(int count) {
        drawWorld();
        drawObjects();
        graphics.setClip(0, GameCanvas.screenHeight - 68, GameCanvas.screenWidth, 68);
        graphics.drawImage(images[19], 0, GameCanvas.screenHeight - 68, 20);
        graphics.drawImage(images[14], 0, GameCanvas.screenHeight - 52, 20);
        graphics.setColor(82, 16, 16);
        graphics.fillRect(5, GameCanvas.screenHeight - 44, GameCanvas.screenWidth - 10, 42);
        graphics.setClip(0, GameCanvas.screenHeight - 48, GameCanvas.screenWidth, 48);
        graphics.setFont(EnginF.smallFont);
        if (textReset) {
            typedCounts[0] = 0;
            typedCounts[1] = 0;
            for (int a = 0; a < count; a++) {
                dialogLines[a] = DialogScript.nextLine(talkNpc);
                if (dialogLines[a].equals(DialogScript.endMarker)) {
                    break;
                }
            }
            lineLengths[0] = dialogLines[0].length();
            lineLengths[1] = dialogLines[1].length();
        }
        if (typedCounts[1] == 0) {
            count = 1;
        }
        if (typedCounts[0] < lineLengths[0]) {
            typedCounts[0] += 1;
        } else if (typedCounts[0] == lineLengths[0]) {
            count = 2;
        }
        if ((count == 2) && (typedCounts[1] < lineLengths[1])) {
            typedCounts[1] += 1;
        }
        for (int a = 0; a < count; a++) {
            // The end check runs per shown line, so a page whose first line is the marker ends the
            // conversation on its first call.
            if (dialogLines[a].equals(DialogScript.endMarker)) {
                actors[1].state = 1;
                actors[1].setAiState(0);
                talkFrame = 0;
                gameState = 1;
                textReset = false;
                return -1;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.drawSubstring(dialogLines[a], 0, typedCounts[a], 9, GameCanvas.screenHeight - 46 + 22 * a + 1, 20);
            graphics.setColor(0xffffff);
            graphics.drawSubstring(dialogLines[a], 0, typedCounts[a], 8, GameCanvas.screenHeight - 46 + 22 * a, 20);
            // Once the second line is complete a continue arrow is drawn, bobbing by one pixel
            // every two frames.
            if (typedCounts[1] == lineLengths[1]) {
                if ((frameCounter % 4) < 2) {
                    GameCanvas.drawImageClipped(GameCanvas.uiImage, 150, GameCanvas.screenHeight - 10, 0, 7, 12, 7);
                } else {
                    GameCanvas.drawImageClipped(GameCanvas.uiImage, 150, GameCanvas.screenHeight - 9, 0, 7, 12, 7);
                }
            }
        }
        textReset = false;
        return 0;
    }

    /**
     * Enters dialogue state with a fresh page; the caller resets talkFrame so the slide-in
     * animation replays.
     */
    public static void startTalk(int n) {
        talkNpc = n;
        gameState = 2;
        talking = true;
        textReset = true;
    }

    /**
     * Tiles backImage in 59-pixel columns and BACK_TILE_HEIGHT rows: two rows for maps 0, 1, 5, 6
     * and 13, one row for 4 and 14, and nothing elsewhere.
     */
    static void drawBackground() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((selectedMap == 0) || (selectedMap == 1) || (selectedMap == 6) || (selectedMap == 5) || (selectedMap == 13)) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 2; b++) {
                    graphics.drawImage(backImage, a * 59, b * BACK_TILE_HEIGHT, 20);
                }
            }
        } else if ((selectedMap == 4) || (selectedMap == 14)) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 1; b++) {
                    graphics.drawImage(backImage, a * 59, b * BACK_TILE_HEIGHT, 20);
                }
            }
        }
    }

    /**
     * Fills the screen black, then draws the floor of every visible cell. Rows run from cameraTop
     * / 16 up to the ceiling of cameraBottom / 16, exclusive; columns run from cameraX / 16 to
     * cameraRight / 16 inclusive. A cell's top-left lands at x * 16 - cameraX because the centre
     * minus 8 is its corner, e.g. with cameraX 20 column 1 starts at -4. Floor code 0 is skipped
     * and stays black.
     */
    static void drawTiles() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int y = cameraTop / TILE_SIZE; y < (cameraBottom + TILE_SIZE - 1) / TILE_SIZE; y++) {
            int i = y * mapWidth + cameraX / TILE_SIZE;
            int drawY = toScreenY(tileCenterY(y)) - 8;
            for (int x = cameraX / TILE_SIZE; x <= cameraRight / TILE_SIZE; x++) {
                int tileType = getFloorTile(mapData[i]);
                int drawX = toScreenX(tileCenterX(x)) - 8;
                if (tileType > 0) {
                    graphics.drawImage(floorImages[tileType], drawX - offsetX, drawY - offsetY, 20);
                }
                i++;
            }
        }
    }

    public static void drawWorld() {
        drawBackground();
        drawTiles();
    }

    /**
     * Draws the bottom HUD: the level and the three resource counters in small digits, then a
     * health bar 68 pixels wide at x 98 whose lost part is painted black. Example: 50 of 100
     * covers 34 pixels starting at x 132.
     */
    public static void drawHud() {
        graphics.setClip(0, GameCanvas.screenHeight - 68, GameCanvas.screenWidth, 68);
        graphics.drawImage(images[19], 0, GameCanvas.screenHeight - 68, 20);
        graphics.drawImage(images[14], 0, GameCanvas.screenHeight - 52, 20);
        graphics.setFont(EnginF.smallFont);
        drawNumber(67, GameCanvas.screenHeight - 52 + 13, level, true, 0);
        drawNumber(77, GameCanvas.screenHeight - 52 + 32, resources[0], true, 0);
        drawNumber(116, GameCanvas.screenHeight - 52 + 32, resources[1], true, 0);
        drawNumber(155, GameCanvas.screenHeight - 52 + 32, resources[2], true, 0);
        graphics.setColor(0);
        graphics.setClip(0, GameCanvas.screenHeight - 48, GameCanvas.screenWidth, 48);
        graphics.fillRect(98 + (playerHp * 68) / maxHp, GameCanvas.screenHeight - 52 + 14, 68 - (playerHp * 68) / maxHp, 7);
    }

    /**
     * One step of boxes, projectiles, bombs and nearby actors, in that order.
     */
    public static void updateActors() {
        int b = 0;
        // Boxes opened last frame move from 2 to 3, so each opened box shows its open image for
        // exactly one frame before vanishing.
        for (b = 1; b < boxCount; b++) {
            if (boxStates[b][0] == 2) boxStates[b][0] = 3;
        }
        // A flying projectile first moves its speed in pixels along its direction (1 left, 2 up, 3
        // right, 4 down), then tests for hits, then tests the view and the cell it is in.
        for (b = 0; b < effects.size(); b++) {
            int[] tempEffect = (int[]) effects.elementAt(b);
            if (tempEffect[4] == 3) {
                switch (tempEffect[1]) {
                    case 1:
                        tempEffect[5] = (tempEffect[5] - tempEffect[3]);
                        break;
                    case 2:
                        tempEffect[6] = (tempEffect[6] - tempEffect[3]);
                        break;
                    case 3:
                        tempEffect[5] = (tempEffect[5] + tempEffect[3]);
                        break;
                    case 4:
                        tempEffect[6] = (tempEffect[6] + tempEffect[3]);
                        break;
                }
                // Player shots (modes 1-3) hit the first live monster in its hit box that is not
                // already hurt or dying; the shot turns into impact phase 2 and skips the wall
                // test.
                if (tempEffect[7] <= 3) {
                    boolean canhit = false;
                    for (int q = 2; q < roleCount; q++) {
                        if ((actorActive[q] == 1) && (EnginF.isNear(tempEffect[5], tempEffect[6], actors[q].posX, actors[q].posY,
                                actors[q].hitW, actors[q].hitH)) && (actors[q].state != 5) && (actors[q].state != 6)) {
                            canhit = true;
                            tempEffect[4] = 2;
                            actors[q].state = 5;
                            int attack = 0;
                            // Damage depends on the mode, not on the value field: 10, 40 or 80
                            // minus defense, e.g. mode 2 against defense 4 deals 36; subClamp
                            // keeps it at 0 or more.
                            if (tempEffect[7] == 1) {
                                attack = subClamp(10, actors[q].defense);
                            } else if (tempEffect[7] == 2) {
                                attack = subClamp(40, actors[q].defense);
                            } else if (tempEffect[7] == 3) {
                                attack = subClamp(40 * 2, actors[q].defense);
                            }
                            actors[q].hp = subClamp(actors[q].hp, attack);
                            addFloatText(actors[q].posX - 15, actors[q].posY - 15, attack, 0);
                            break;
                        }
                    }
                    if (canhit) {
                        continue;
                    }
                } else if ((tempEffect[7] >= 4)) {
                    // Monster shots (mode 4 and up) hurt the player within 16 by 16 unless it is
                    // hurt, dying, attacking or shooting, dealing the shot's value field in full.
                    if (EnginF.isNear(tempEffect[5], tempEffect[6], actors[1].posX, actors[1].posY, 16, 16) && actors[1].state != 5
                            && actors[1].state != 6 && actors[1].state != 4 && actors[1].state != 7) {
                        actors[1].state = 5;
                        playerHp = subClamp(playerHp, tempEffect[2]);
                        addFloatText(actors[1].posX - 15, actors[1].posY - 15, tempEffect[2], 0);
                        tempEffect[4] = 2;
                        continue;
                    }
                }
                // A shot leaving the camera rectangle is removed at once. Inside it, an intact box
                // hit by a player shot opens, drops an item and stops the shot; any other object
                // tile removes the shot without impact frames; opened boxes and empty cells let it
                // pass, and monster shots pass boxes.
                if ((tempEffect[5] < cameraX) || (tempEffect[5] > cameraRight) || (tempEffect[6] < cameraTop)
                        || (tempEffect[6] > cameraBottom)) {
                    tempEffect[4] = 0;
                } else {
                    int a = tileIndex(tempEffect[5] / TILE_SIZE, tempEffect[6] / TILE_SIZE);
                    int c = getObjectTile(mapData[a]);
                    if (c > 0) {
                        if (c == TILE_BOX) {
                            if ((tempEffect[7] < 4) && (boxStates[getBoxIndex(mapData[a])][0] == 1)) {
                                tempEffect[4] = 2;
                                boxStates[getBoxIndex(mapData[a])][0] = 2;
                                int id = 1;
                                // Drop choice: item 1 by default, EnginF.randomInt(2) + 1 with
                                // skill 1 unlocked, EnginF.randomInt(3) + 1 with both unlocked,
                                // and 1 with only skill 2; updateState turns each code into a
                                // refill.
                                if ((skillFlags[0] == 1) && (skillFlags[1] == 1)) {
                                    id = EnginF.randomInt(3) + 1;
                                } else {
                                    if (skillFlags[0] == 1) {
                                        id = EnginF.randomInt(2) + 1;
                                    } else {
                                        if (skillFlags[1] == 1) {
                                            id = 1;
                                        }
                                    }
                                }
                                mapData[a] = setItem(mapData[a], id);
                                pickupCount += 1;
                            }
                        } else {
                            tempEffect[4] = 0;
                        }
                    }
                }
            } else if ((tempEffect[4] == 1) || (tempEffect[4] == 2)) {
                // Impact frames count down 2, 1, 0 one per update, after which the entry is
                // removed.
                tempEffect[4] -= 1;
            }
        }
        // Removal runs as a separate pass so indices do not shift during the update loop; the
        // index only advances when nothing was removed at it.
        b = 0;
        while (b < effects.size()) {
            int[] tempEffect = (int[]) effects.elementAt(b);
            if (tempEffect[4] == 0) {
                effects.removeElementAt(b);
            } else {
                b += 1;
            }
        }
        // Phase 5 counts the fuse up. On the update that sees 40, the bomb switches to phase 4 and
        // hits every live monster within 70 by 70 that is not hurt or dying for 200 minus defense
        // (e.g. 195 against defense 5). Phases 4 to 1 then count down one per update. Bombs never
        // hurt the player, because the loop starts at slot 2.
        for (b = 0; b < bombs.size(); b++) {
            int[] tempBomb = (int[]) bombs.elementAt(b);
            if (tempBomb[3] == 5) {
                if (tempBomb[2] == 40) {
                    tempBomb[3] = 4;
                    for (int q = 2; q < roleCount; q++) {
                        if (actorActive[q] == 1) {
                            if ((EnginF.isNear(tempBomb[0], tempBomb[1], actors[q].posX, actors[q].posY,
                                    70, 70)) && (actors[q].state != 5) && (actors[q].state != 6)) {
                                actors[q].state = 5;
                                int attack = subClamp(200, actors[q].defense);
                                actors[q].hp = subClamp(actors[q].hp, attack);
                                addFloatText(actors[q].posX - 15, actors[q].posY - 15, attack, 0);
                            }
                        }
                    }
                }
                tempBomb[2] += 1;
            } else {
                tempBomb[3] -= 1;
            }
        }
        b = 0;
        while (b < bombs.size()) {
            int[] tempBomb = (int[]) bombs.elementAt(b);
            if (tempBomb[3] == 0) {
                bombs.removeElementAt(b);
            } else {
                b += 1;
            }
        }
        // Only actors within 16 pixels outside the camera rectangle are updated, the same margin
        // updateMonsters uses, so distant actors stay frozen.
        for (b = 1; b < roleCount; b++) {
            if (actorActive[b] == 1) {
                if ((actors[b].posX > (cameraX - 16)) && (actors[b].posX < (cameraRight + 16)) && (actors[b].posY > (cameraTop - 16))
                        && (actors[b].posY < (cameraBottom + 16))) {
                    actors[b].update();
                }
            }
        }
    }

    /**
     * Each call ages every text by one and lifts it 10 pixels; at age 6 it is removed, so a text
     * rises 60 pixels over six play frames.
     */
    public static void updateFloatTexts() {
        for (int b = 0; b < floatTexts.size(); b++) {
            int[] tempText = (int[]) floatTexts.elementAt(b);
            if (tempText[3] < 6) {
                tempText[3] += 1;
                tempText[1] -= 10;
            }
        }
        int b = 0;
        while (b < floatTexts.size()) {
            int[] tempText = (int[]) floatTexts.elementAt(b);
            if (tempText[3] == 6) {
                floatTexts.removeElementAt(b);
                continue;
            }
            b += 1;
        }
    }

    //绘制游戏内的物体
    static void drawObjects() {
        // Draws world entities in row order so anything anchored in a lower row covers what is
        // above it. For each row it draws NPCs, actors, effects and bombs whose position falls in
        // that row, then the object tiles and items of the row. Rows extend 3 past the view bottom
        // (capped at mapHeight) and columns start 3 left of the view (capped at 0), so tall or
        // wide images anchored just outside still show.
        int startRow = cameraTop / TILE_SIZE;
        int endRow = (cameraBottom + TILE_SIZE - 1) / TILE_SIZE;
        int lastRow;
        if (endRow + 3 > mapHeight) {
            lastRow = mapHeight;
        } else {
            lastRow = endRow + 3;
        }
        for (int y = startRow; y < lastRow; y++) {
            // An NPC is drawn only while visible and with its centre strictly inside the camera's
            // x range; each picture slot has its own offset, some with a label coloured from
            // GameCanvas.palette cycling every frame, and slots without a case are not drawn.
            for (int c = 0; c < npcCount; c++) {
                if ((npcData[c][4] == 1) && (npcData[c][0] > cameraX) && (npcData[c][0] < cameraRight)
                        && (npcData[c][1] < (y + 1) * TILE_SIZE) && (npcData[c][1] >= y * TILE_SIZE)) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    switch (npcData[c][2]) {
                        case 1:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 10 - offsetX), toScreenY(npcData[c][1]) - 25 - offsetY, 20);
                            break;
                        case 2:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 11 - offsetX), toScreenY(npcData[c][1]) - 18 - offsetY, 20);
                            break;
                        case 3:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 8 - offsetX), toScreenY(npcData[c][1]) - 24 - offsetY, 20);
                            graphics.setColor(GameCanvas.palette[frameCounter % 3]);
                            graphics.drawString("电脑", toScreenX(npcData[c][0] - 15 - offsetX), toScreenY(npcData[c][1]) - 40 - offsetY, 20);
                            break;
                        case 4:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 8 - offsetX), toScreenY(npcData[c][1]) - 17 - offsetY, 20);
                            graphics.setColor(GameCanvas.palette[frameCounter % 3]);
                            graphics.drawString("枪", toScreenX(npcData[c][0] - 10 - offsetX), toScreenY(npcData[c][1]) - 30 - offsetY, 20);
                            break;
                        case 5:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 18 - offsetX), toScreenY(npcData[c][1]) - 20 - offsetY, 20);
                            break;
                        case 6:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 14 - offsetX), toScreenY(npcData[c][1]) - 15 - offsetY, 20);
                            break;
                        case 8:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 8 - offsetX), toScreenY(npcData[c][1]) - 13 - offsetY, 20);
                            graphics.setColor(GameCanvas.palette[frameCounter % 3]);
                            graphics.drawString("炮", toScreenX(npcData[c][0] - 10 - offsetX), toScreenY(npcData[c][1]) - 30 - offsetY, 20);
                            break;
                        case 10:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 8 - offsetX), toScreenY(npcData[c][1]) - 15 - offsetY, 20);
                            break;
                        case 11:
                            graphics.drawImage(npcImages[npcData[c][2]], toScreenX(npcData[c][0] - 20 - offsetX), toScreenY(npcData[c][1]) - 20 - offsetY, 20);
                            break;
                    }
                }
            }
            // Actors draw in the row containing their y, when inside the camera's x range and
            // above cameraBottom.
            for (int b = 1; b < roleCount; b++) {
                if ((actorActive[b] == 1) && (actors[b].posY < (y + 1) * TILE_SIZE) && (actors[b].posY >= y * TILE_SIZE)) {
                    if ((actors[b].posX > cameraX) && (actors[b].posX < cameraRight) && (actors[b].posY < cameraBottom)) {
                        actors[b].draw();
                    }
                }
            }
            // Effect art by mode: 1 alternates fireRects 0 and 1 while flying and shows no impact;
            // 2 uses row 2 or 3 by axis and row 8 on impact; 3 uses rows 4-7 by direction, then
            // two impact frames from images[21]; 4 alternates two images[13] frames, then impact
            // frames. The counter in column 8 advances here, so these animations follow rendering.
            for (int b = 0; b < effects.size(); b++) {
                int[] tempEffect = (int[]) effects.elementAt(b);
                if ((tempEffect[6] < (y + 1) * TILE_SIZE) && (tempEffect[6] >= y * TILE_SIZE) && (tempEffect[5] > cameraX)
                        && (tempEffect[5] < cameraRight)) {
                    if (tempEffect[7] == 1) {
                        if (tempEffect[4] == 3) {
                            tempEffect[8] += 1;
                            drawFire(tempEffect[8] % 2, tempEffect[5], tempEffect[6]);
                        }
                    } else if (tempEffect[7] == 2) {
                        if (tempEffect[4] == 3) {
                            switch (tempEffect[1]) {
                                case 1:
                                case 3:
                                    drawFire(2, tempEffect[5], tempEffect[6]);
                                    break;
                                case 2:
                                case 4:
                                    drawFire(3, tempEffect[5], tempEffect[6]);
                                    break;
                            }
                        } else if (tempEffect[4] == 2) {
                            drawFire(8, tempEffect[5], tempEffect[6]);
                        }
                    } else if (tempEffect[7] == 3) {
                        if (tempEffect[4] == 3) {
                            switch (tempEffect[1]) {
                                case 1:
                                    drawFire(7, tempEffect[5], tempEffect[6]);
                                    break;
                                case 2:
                                    drawFire(5, tempEffect[5], tempEffect[6]);
                                    break;
                                case 3:
                                    drawFire(6, tempEffect[5], tempEffect[6]);
                                    break;
                                case 4:
                                    drawFire(4, tempEffect[5], tempEffect[6]);
                                    break;
                            }
                        } else if (tempEffect[4] == 2) {
                            GameCanvas.drawImageClipped(images[21], toScreenX(tempEffect[5] - 12), toScreenY(tempEffect[6] - 16), 12, 0, 24, 32);
                        } else if (tempEffect[4] == 1) {
                            GameCanvas.drawImageClipped(images[21], toScreenX(tempEffect[5] - 15), toScreenY(tempEffect[6] - 16), 37, 0, 30, 32);
                        }
                    } else if (tempEffect[7] == 4) {
                        if (tempEffect[4] == 3) {
                            tempEffect[8]++;
                            if (tempEffect[8] % 2 == 0) {
                                GameCanvas.drawImageClipped(images[13], toScreenX(tempEffect[5] - 7), toScreenY(tempEffect[6] - 7), 0, 84, 15, 15);
                            } else {
                                GameCanvas.drawImageClipped(images[13], toScreenX(tempEffect[5] - 5), toScreenY(tempEffect[6] - 5), 37, 84, 11, 11);
                            }
                        } else if (tempEffect[4] == 2) {
                            GameCanvas.drawImageClipped(images[13], toScreenX(tempEffect[5] - 5), toScreenY(tempEffect[6] - 5), 37, 84, 11, 11);
                        } else if (tempEffect[4] == 1) {
                            GameCanvas.drawImageClipped(images[13], toScreenX(tempEffect[5] - 11), toScreenY(tempEffect[6] - 11), 15, 84, 22, 23);
                        }
                    }
                }
            }
            // A lit bomb blinks between two foodImage frames by fuse parity; phases 4 to 1 show
            // four explosion frames from images[21].
            for (int b = 0; b < bombs.size(); b++) {
                int[] tempBomb = (int[]) bombs.elementAt(b);
                if ((tempBomb[1] < (y + 1) * TILE_SIZE) && (tempBomb[1] >= y * TILE_SIZE) && (tempBomb[0] > cameraX)
                        && (tempBomb[0] < cameraRight)) {
                    if (tempBomb[3] == 5) {
                        if (tempBomb[2] % 2 == 0) {
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tempBomb[0] - 8), toScreenY(tempBomb[1] - 6), 0, 14, 17, 13);
                        } else {
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tempBomb[0] - 8), toScreenY(tempBomb[1] - 6), 17, 14, 17, 13);
                        }
                    } else if (tempBomb[3] == 4) {
                        GameCanvas.drawImageClipped(images[21], toScreenX(tempBomb[0] - 6), toScreenY(tempBomb[1] - 14), 0, 2, 12, 28);
                    } else if (tempBomb[3] == 3) {
                        GameCanvas.drawImageClipped(images[21], toScreenX(tempBomb[0] - 12), toScreenY(tempBomb[1] - 16), 12, 0, 24, 32);
                    } else if (tempBomb[3] == 2) {
                        GameCanvas.drawImageClipped(images[21], toScreenX(tempBomb[0] - 15), toScreenY(tempBomb[1] - 16), 37, 0, 30, 32);
                    } else if (tempBomb[3] == 1) {
                        GameCanvas.drawImageClipped(images[21], toScreenX(tempBomb[0] - 16), toScreenY(tempBomb[1] - 16), 67, 0, 33, 32);
                    }
                }
            }
            int firstCol = cameraX / TILE_SIZE;
            int lastCol = cameraRight / TILE_SIZE;
            int startCol;
            if (firstCol - 3 < 0) {
                startCol = 0;
            } else {
                startCol = firstCol - 3;
            }
            // i starts at the row's first drawn column and advances with c. Codes 1-45 draw via
            // drawTileImage with id code - 1, boxes draw by state, and teleport and exit codes
            // draw nothing; an item is drawn over whatever the cell holds.
            int i = y * mapWidth + startCol;
            for (int c = startCol; c <= lastCol; c++) {
                int tempDir = getObjectTile(mapData[i]);
                if ((tempDir > 0) && (tempDir <= 0x2d)) {
                    drawTileImage(tempDir - 1, tileCenterX(c), tileCenterY(y), tilesetIndex);
                } else if (tempDir == TILE_BOX) {
                    if (boxStates[getBoxIndex(mapData[i])][0] == 1) {
                        GameCanvas.drawImageClipped(boxImages[0], toScreenX(tileCenterX(c) - 8), toScreenY(tileCenterY(y) - 8), 0, 0, 15, 16);
                    } else if (boxStates[getBoxIndex(mapData[i])][0] == 2) {
                        GameCanvas.drawImageClipped(boxImages[1], toScreenX(tileCenterX(c) - 8), toScreenY(tileCenterY(y) - 8), 0, 0, 15, 16);
                    }
                }
                if (getItem(mapData[i]) > 0) {
                    switch (getItem(mapData[i])) {
                        case 1:
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tileCenterX(c) - 8), toScreenY(tileCenterY(y) - 6), 0, 14, 17, 13);
                            break;
                        case 2:
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tileCenterX(c) - 9), toScreenY(tileCenterY(y) - 6), 0, 0, 19, 12);
                            break;
                        case 3:
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tileCenterX(c) - 9), toScreenY(tileCenterY(y) - 7), 19, 0, 18, 14);
                            break;
                        case 4:
                            GameCanvas.drawImageClipped(foodImage, toScreenX(tileCenterX(c) - 4), toScreenY(tileCenterY(y) - 7), 37, 0, 9, 15);
                            break;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Draws each floating number with the large digits at its world position converted to the
     * screen; column 4 picks the prefix glyph.
     */
    public static void drawFloatTexts() {
        for (int b = 0; b < floatTexts.size(); b++) {
            int[] tempText = (int[]) floatTexts.elementAt(b);
            drawNumber(toScreenX(tempText[0]), toScreenY(tempText[1]), tempText[2], false, tempText[4]);
        }
    }

    /**
     * Centres the player in the view above the 48-pixel bottom strip, then clamps so the outermost
     * ring of cells is never shown. The low clamp runs before the high one, so on a map narrower
     * than the view the high clamp wins. Example: screen width 176, mapWidth 30, player x 400
     * gives 312, clamped to 29 * 16 - 176 = 288, with cameraRight 464.
     */
    static void updateCamera() {
        cameraTop = (actors[1].posY - (GameCanvas.screenHeight - 48) / 2);
        cameraX = (actors[1].posX - GameCanvas.screenWidth / 2);
        if (cameraTop < 16) {
            cameraTop = 16;
        }
        if (cameraX < 16) {
            cameraX = 16;
        }
        if (cameraTop + GameCanvas.screenHeight - 48 > (mapHeight - 1) * TILE_SIZE) {
            cameraTop = (mapHeight - 1) * TILE_SIZE - GameCanvas.screenHeight + 48;
        }
        if (cameraX + GameCanvas.screenWidth > (mapWidth - 1) * TILE_SIZE) {
            cameraX = (mapWidth - 1) * TILE_SIZE - GameCanvas.screenWidth;
        }
        cameraBottom = cameraTop + GameCanvas.screenHeight - 48;
        cameraRight = cameraX + GameCanvas.screenWidth;
    }

    /**
     * AI for monsters within 16 pixels of the view. aiTick advances and a monster at 0 health
     * enters dying state 6, which Actor.update animates. Kinds 55-60 chase or wander and hurt on
     * contact; other kinds only track vertically and attack every 10th tick. Afterwards the
     * player's death or level-up is checked.
     */
    public static void updateMonsters() {
        for (int q = 2; q < roleCount; q++) {
            if (actorActive[q] == 1) {
                if ((actors[q].posX > (cameraX - 16)) && (actors[q].posX < (cameraRight + 16)) && (actors[q].posY > (cameraTop - 16))
                        && (actors[q].posY < (cameraBottom + 16))) {
                    actors[q].aiTick += 1;
                    int a = actors[q].kind - 54;
                    if (actors[q].hp <= 0) {
                        actors[q].state = 6;
                    } else if ((a >= 1) && (a <= 6)) {
                        // A monster chases when the player is within its range or within 3 updates
                        // after it recovered from a hit (cooldownTick restarts at 0 then), so a
                        // struck monster pursues briefly even from afar. It steps along the axis
                        // with the larger gap, ties going vertical. Example: monster (100, 100),
                        // player (150, 120): gap 50 against 20, so it steps right.
                        if (EnginF.isNear(actors[1].posX, actors[1].posY, actors[q].posX, actors[q].posY,
                                actors[q].rangeW, actors[q].rangeH) || (actors[q].cooldownTick < 3)) {
                            if ((actors[q].posX <= actors[1].posX) && (actors[q].posY <= actors[1].posY)) {
                                if (EnginF.abs(actors[q].posX - actors[1].posX) > EnginF.abs(actors[q].posY - actors[1].posY)) {
                                    actors[q].aiState = 4;
                                } else {
                                    actors[q].aiState = 2;
                                }
                            } else if ((actors[q].posX <= actors[1].posX) && (actors[q].posY > actors[1].posY)) {
                                if (EnginF.abs(actors[q].posX - actors[1].posX) > EnginF.abs(actors[q].posY - actors[1].posY)) {
                                    actors[q].aiState = 4;
                                } else {
                                    actors[q].aiState = 1;
                                }
                            } else if ((actors[q].posX > actors[1].posX) && (actors[q].posY <= actors[1].posY)) {
                                if (EnginF.abs(actors[q].posX - actors[1].posX) > EnginF.abs(actors[q].posY - actors[1].posY)) {
                                    actors[q].aiState = 3;
                                } else {
                                    actors[q].aiState = 2;
                                }
                            } else if ((actors[q].posX > actors[1].posX) && (actors[q].posY > actors[1].posY)) {
                                if (EnginF.abs(actors[q].posX - actors[1].posX) > EnginF.abs(actors[q].posY - actors[1].posY)) {
                                    actors[q].aiState = 3;
                                } else {
                                    actors[q].aiState = 1;
                                }
                            }
                        } else if (actors[q].aiTick % 50 < 2) {
                            // Otherwise it wanders on a 50-tick cycle of aiTick: up at 0-1, left
                            // at 4, right at 13-14, down at 21-22, right at 26-27, up at 34, idle
                            // the rest. The random start of aiTick keeps monsters out of step.
                            actors[q].aiState = 1;
                        } else if ((actors[q].aiTick % 50 > 3) && (actors[q].aiTick % 50 < 5)) {
                            actors[q].aiState = 3;
                        } else if ((actors[q].aiTick % 50 > 12) && (actors[q].aiTick % 50 < 15)) {
                            actors[q].aiState = 4;
                        } else if ((actors[q].aiTick % 50 > 20) && (actors[q].aiTick % 50 < 23)) {
                            actors[q].aiState = 2;
                        } else if ((actors[q].aiTick % 50 > 25) && (actors[q].aiTick % 50 < 28)) {
                            actors[q].aiState = 4;
                        } else if ((actors[q].aiTick % 50 > 33) && (actors[q].aiTick % 50 < 35)) {
                            actors[q].aiState = 1;
                        } else {
                            actors[q].aiState = 0;
                        }
                        // Contact damage needs at least 9 player updates since the last hurt and a
                        // distance within 15 by 15; the player takes the monster's full attack
                        // (the player has no defense), and the monster holds still for the frame.
                        if (hitCount > 8) {
                            if ((EnginF.isNear(actors[1].posX, actors[1].posY, actors[q].posX, actors[q].posY, 15, 15)) && (actors[1].state != 6) && (actors[1].state != 4)
                                    && (actors[1].state != 5) && (actors[1].state != 7)) {
                                actors[1].state = 5;
                                playerHp = subClamp(playerHp, actors[q].attack);
                                addFloatText(actors[1].posX - 15, actors[1].posY - 15, actors[q].attack, 0);
                                actors[q].aiState = 0;
                            }
                        }
                    } else {
                        // These kinds only step vertically, and only when the vertical gap is at
                        // least the horizontal one; otherwise aiState stays as update left it
                        // after the last step, which is 0.
                        if ((actors[q].posX <= actors[1].posX) && (actors[q].posY <= actors[1].posY)) {
                            if (EnginF.abs(actors[q].posX - actors[1].posX) <= EnginF.abs(actors[q].posY - actors[1].posY)) {
                                actors[q].aiState = 2;
                            }
                        } else if ((actors[q].posX <= actors[1].posX) && (actors[q].posY > actors[1].posY)) {
                            if (EnginF.abs(actors[q].posX - actors[1].posX) <= EnginF.abs(actors[q].posY - actors[1].posY)) {
                                actors[q].aiState = 1;
                            }
                        } else if ((actors[q].posX > actors[1].posX) && (actors[q].posY <= actors[1].posY)) {
                            if (EnginF.abs(actors[q].posX - actors[1].posX) <= EnginF.abs(actors[q].posY - actors[1].posY)) {
                                actors[q].aiState = 2;
                            }
                        } else if ((actors[q].posX > actors[1].posX) && (actors[q].posY > actors[1].posY)) {
                            if (EnginF.abs(actors[q].posX - actors[1].posX) <= EnginF.abs(actors[q].posY - actors[1].posY)) {
                                actors[q].aiState = 1;
                            }
                        }
                        // Every 10th tick the attack intent is set, which Actor.update turns into
                        // a volley for kind 61; contact range here is 30 by 15.
                        if ((actors[q].aiTick % 10) == 0) {
                            actors[q].aiState = 6;
                        }
                        if (hitCount > 8) {
                            if ((EnginF.isNear(actors[1].posX, actors[1].posY, actors[q].posX, actors[q].posY, 30,
                                    15)) && (actors[1].state != 6) && (actors[1].state != 4) && (actors[1].state != 5)
                                    && (actors[1].state != 7)) {
                                actors[1].state = 5;
                                playerHp = subClamp(playerHp, actors[q].attack);
                                addFloatText(actors[1].posX - 15, actors[1].posY - 15, actors[q].attack, 0);
                                actors[q].aiState = 0;
                            }
                        }
                    }
                }
            }
        }
        // Runs once after all monsters: at 0 health the player starts dying. Otherwise at most one
        // level is gained per frame, raising maxHp by 5, refilling health and adding 2 attack,
        // e.g. level 0 with 25 points becomes level 1 with 105 health and nextExp 70.
        if (playerHp <= 0) {
            actors[1].state = 6;
        } else if (expPoints >= nextExp) {
            level += 1;
            nextExp = expTable[level];
            playerHp = (maxHp += 5);
            attackPower = (attackPower + 2);
            message = "升到第" + level + "级";
            showMessage = true;
            messageTimer = 0;
        }
    }

    /**
     * Queues a projectile in flight phase 3. For player shots the damage comes from attackmode in
     * updateActors; for monster shots value is the damage dealt.
     */
    public static void addEffect(int kind, int dir, int value, int speed, int attackmode, int x, int y) {
        int[] effect = new int[9];
        effect[0] = kind;
        effect[1] = dir;
        effect[2] = value;
        effect[3] = speed;
        effect[4] = 3;
        effect[7] = attackmode;
        effect[8] = 0;
        effect[5] = x;
        effect[6] = y;
        effects.addElement(effect);
    }

    /**
     * A new bomb starts with fuse 0 in phase 5; updateActors explodes it on the update that finds
     * the fuse at 40.
     */
    public static void addBomb(int x, int y) {
        int[] bomb = new int[4];
        bomb[0] = x;
        bomb[1] = y;
        bomb[2] = 0;
        bomb[3] = 5;
        bombs.addElement(bomb);
    }

    /**
     * Subtraction floored at 0, e.g. (10, 15) gives 0; all damage and health math goes through it,
     * so health never goes negative and defense above attack means no damage.
     */
    public static int subClamp(int a, int b) {
        if ((a - b) > 0) {
            return a - b;
        }
        return 0;
    }

    /**
     * During play, directional actions set a one-step intent; attack, skills and bomb need more
     * than 4 frames since the last one. Skills also need their flag and a charge, spent on the
     * press. Action 14 requests the talk pose. In dialogue, actions 5 and 7 turn the page. It
     * always returns true.
     */
    public static boolean onKey(int key, int action) {
        switch (gameState) {
            case 1:
                switch (action) {
                    case 1:
                        actors[1].aiState = 3;
                        break;
                    case 2:
                        actors[1].aiState = 1;
                        break;
                    case 3:
                        actors[1].aiState = 4;
                        break;
                    case 4:
                        actors[1].aiState = 2;
                        break;
                    case 7:
                        // For the player, cooldownTick stores the frame of the last accepted
                        // attack; e.g. an attack at frame 100 allows the next at frame 105.
                        if (actors[1].cooldownTick + 4 < frameCounter) {
                            actors[1].aiState = 6;
                            actors[1].cooldownTick = frameCounter;
                        }
                        break;
                    case 10:
                        if (actors[1].cooldownTick + 4 < frameCounter) {
                            skillType = 0;
                            actors[1].aiState = 7;
                            actors[1].cooldownTick = frameCounter;
                        }
                        break;
                    case 11:
                        if (actors[1].cooldownTick + 4 < frameCounter) {
                            if (skillFlags[0] == 1) {
                                if (resources[0] > 0) {
                                    skillType = 1;
                                    actors[1].aiState = 7;
                                    resources[0] -= 1;
                                    actors[1].cooldownTick = frameCounter;
                                }
                            }
                        }
                        break;
                    case 12:
                        if (actors[1].cooldownTick + 4 < frameCounter) {
                            if (skillFlags[1] == 1) {
                                if (resources[1] > 0) {
                                    skillType = 2;
                                    actors[1].aiState = 7;
                                    resources[1] -= 1;
                                    actors[1].cooldownTick = frameCounter;
                                }
                            }
                        }
                        break;
                    case 13:
                        if (actors[1].cooldownTick + 4 < frameCounter) {
                            if (resources[2] > 0) {
                                actors[1].aiState = 8;
                                resources[2] -= 1;
                                actors[1].cooldownTick = frameCounter;
                            }
                        }
                        break;
                    case 14:
                        actors[1].aiState = 5;
                        break;
                }
                break;
            case 2:
                if ((action == 5) || (action == 7)) {
                    textReset = true;
                }
                break;
        }
        return true;
    }

    /**
     * Centre pixel of a column, e.g. column 3 gives 56; tileCenterY is the same for rows.
     */
    public static int tileCenterX(int a) {
        return a * TILE_SIZE + TILE_SIZE / 2;
    }

    public static int tileCenterY(int b) {
        return b * TILE_SIZE + TILE_SIZE / 2;
    }

    /**
     * Row-major index with no bounds check; callers must keep 0 <= a < mapWidth and 0 <= b <
     * mapHeight.
     */
    public static int tileIndex(int a, int b) {
        return b * mapWidth + a;
    }

    /**
     * World to screen by subtracting the camera's left edge; toScreenY subtracts cameraTop.
     */
    public static int toScreenX(int x) {
        return x - cameraX;
    }

    public static int toScreenY(int y) {
        return y - cameraTop;
    }

    /**
     * Frame 0 draws nothing and serves as the blink frame for hurt and dying. Otherwise each part
     * of the group looks up its spriteFrames row and draws that source rectangle so the anchor,
     * with y reduced by 4, sits on (x, y). Example: group 0 frame 17 uses row {36, 0, 22, 37, 11,
     * 29, 2}, drawing images[2] region (36, 0, 22, 37) at world (x - 11, y - 25).
     */
    static void drawSpriteGroup(int frameIndex, int x, int y, int groupIndex) {
        if (frameIndex == 0) {
            return;
        }
        for (int i = 0; i < spriteGroups[groupIndex][frameIndex].length; i++) {
            int w = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][2];
            int h = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][3];
            int sx = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][0];
            int sy = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][1];
            int pw = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][4];
            // The 4-pixel lift applies to every sprite part, which shifts all characters up
            // relative to their anchors.
            int ph = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][5] - 4;
            int img = spriteFrames[spriteGroups[groupIndex][frameIndex][i]][6];
            GameCanvas.drawImageClipped(images[img], toScreenX(x - pw) - offsetX, toScreenY(y - ph) - offsetY, sx, sy, w, h);
        }
    }

    /**
     * Draws fireRects row index from images[6] with its anchor on the world point, e.g. row 8
     * draws a 14 by 13 impact centred 7 pixels left and up.
     */
    static void drawFire(int index, int x, int y) {
        int sx = fireRects[index][0];
        int sy = fireRects[index][1];
        int w = fireRects[index][2];
        int h = fireRects[index][3];
        int px = fireRects[index][4];
        int py = fireRects[index][5];
        GameCanvas.drawImageClipped(images[6], toScreenX(x - px), toScreenY(y - py), sx, sy, w, h);
    }

    /**
     * id is the object code minus 1; the tileset row's anchor aligns objectImages[id] with the
     * cell centre before converting to screen.
     */
    static void drawTileImage(int id, int x, int y, int tileset) {
        int px = tileOffsets[tileset][id][0];
        int py = tileOffsets[tileset][id][1];
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(objectImages[id], toScreenX(x - px) - offsetX, toScreenY(y - py) - offsetY, 20);
    }

    /**
     * Reads previousMap and selectedMap from record 1 of the map store. Opening with create set to
     * false throws when the store does not exist; the catch returns false and leaves both fields
     * as they were.
     */
    static boolean loadMapRecord() {
        RecordStore store = null;
        DataInputStream din = null;
        try {
            store = RecordStore.openRecordStore("magicmap", false);
            if (store == null) {
                return false;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            din = new DataInputStream(bin);
            previousMap = din.readInt();
            selectedMap = din.readInt();
            din.close();
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Restores the game record in exactly the order saveGame wrote it. The monster and box loops
     * use the current roleCount and boxCount, so the level loaded from the map record must be the
     * one that was saved. Bombs are appended to the list resetImages emptied, and items go back
     * into mapData by cell index. Any exception, such as reading past a short record, returns
     * false, possibly after some fields were already overwritten.
     */
    static boolean loadGame() {
        RecordStore store = null;
        DataInputStream din = null;
        try {
            store = RecordStore.openRecordStore("magicShu", false);
            if (store == null) {
                return false;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            din = new DataInputStream(bin);
            level = din.readInt();
            expPoints = din.readInt();
            nextExp = din.readInt();
            playerHp = din.readInt();
            maxHp = din.readInt();
            attackPower = din.readInt();
            actors[1].posX = din.readInt();
            actors[1].posY = din.readInt();
            hasDisk = din.readInt();
            gateOpen = din.readInt();
            for (int a = 0; a < skillFlags.length; a++) {
                skillFlags[a] = din.readInt();
            }
            for (int a = 0; a < resources.length; a++) {
                resources[a] = din.readInt();
            }
            // DialogScript states are restored from id 1, matching the ids saveGame wrote.
            for (int a = 1; a < DialogScript.NPC_COUNT; a++) {
                DialogScript.setNpcState(a, din.readInt());
            }
            for (int a = 2; a < roleCount; a++) {
                actors[a].posX = din.readInt();
                actors[a].posY = din.readInt();
                actors[a].aiTick = din.readInt();
                actors[a].dir = din.readInt();
                actors[a].expReward = din.readInt();
                actors[a].attack = din.readInt();
                actors[a].hp = din.readInt();
                actors[a].maxHp = din.readInt();
                actors[a].defense = din.readInt();
                actorActive[a] = din.readInt();
            }
            for (int a = 1; a < boxCount; a++) {
                boxStates[a][0] = din.readInt();
            }
            int count = din.readInt();
            for (int a = 0; a < count; a++) {
                int[] bomb = new int[4];
                for (int c = 0; c < bomb.length; c++) {
                    bomb[c] = din.readInt();
                }
                bombs.addElement(bomb);
            }
            // pickupCount is both restored and used as the number of (cell index, item) pairs that
            // follow.
            pickupCount = din.readInt();
            for (int a = 0; a < pickupCount; a++) {
                int i = din.readInt();
                mapData[i] = GameMain.setItem(mapData[i], din.readInt());
            }
            din.close();
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Writes previousMap and selectedMap, creating the store if needed. The first record added to
     * a new store gets id 1, so overwriting record 1 afterwards keeps one record that
     * loadMapRecord reads.
     */
    public static boolean saveMapRecord() {
        RecordStore store = null;
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outBuffer);
        try {
            store = RecordStore.openRecordStore("magicmap", true);
            dataOut.writeInt(previousMap);
            dataOut.writeInt(selectedMap);
            byte[] recordData = outBuffer.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, recordData, 0, recordData.length);
            } else {
                store.addRecord(recordData, 0, recordData.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    dataOut.close();
                    outBuffer.close();
                    store.closeRecordStore();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }

    /**
     * Layout: level, experience, nextExp, health, max health, attack, player x and y, hasDisk,
     * gateOpen, two skill flags, three resources, NPC states, ten ints per monster slot, box
     * states, bomb count with four ints each, then item count with cell/item pairs. loadGame must
     * read the same order.
     */
    public static boolean saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outBuffer);
        try {
            store = RecordStore.openRecordStore("magicShu", true);
            dataOut.writeInt(level);
            dataOut.writeInt(expPoints);
            dataOut.writeInt(nextExp);
            dataOut.writeInt(playerHp);
            dataOut.writeInt(maxHp);
            dataOut.writeInt(attackPower);
            dataOut.writeInt(actors[1].posX);
            dataOut.writeInt(actors[1].posY);
            dataOut.writeInt(hasDisk);
            dataOut.writeInt(gateOpen);
            for (int b = 0; b < skillFlags.length; b++) {
                dataOut.writeInt(skillFlags[b]);
            }
            for (int b = 0; b < resources.length; b++) {
                dataOut.writeInt(resources[b]);
            }
            for (int b = 1; b < DialogScript.NPC_COUNT; b++) {
                dataOut.writeInt(DialogScript.getNpcState(b));
            }
            for (int b = 2; b < roleCount; b++) {
                dataOut.writeInt(actors[b].posX);
                dataOut.writeInt(actors[b].posY);
                dataOut.writeInt(actors[b].aiTick);
                dataOut.writeInt(actors[b].dir);
                dataOut.writeInt(actors[b].expReward);
                dataOut.writeInt(actors[b].attack);
                dataOut.writeInt(actors[b].hp);
                dataOut.writeInt(actors[b].maxHp);
                dataOut.writeInt(actors[b].defense);
                dataOut.writeInt(actorActive[b]);
            }
            for (int b = 1; b < GameMain.boxCount; b++) {
                dataOut.writeInt(boxStates[b][0]);
            }
            dataOut.writeInt(bombs.size());
            for (int b = 0; b < bombs.size(); b++) {
                int[] bomb = (int[]) bombs.elementAt(b);
                for (int c = 0; c < bomb.length; c++) {
                    dataOut.writeInt(bomb[c]);
                }
            }
            // The item count is rebuilt from the grid so the written count always equals the pairs
            // written after it.
            pickupCount = 0;
            for (int i = 0; i < mapWidth * mapHeight; i++) {
                if (getItem(mapData[i]) > 0) {
                    pickupCount += 1;
                }
            }
            dataOut.writeInt(pickupCount);
            for (int i = 0; i < mapWidth * mapHeight; i++) {
                if (getItem(mapData[i]) > 0) {
                    dataOut.writeInt(i);
                    dataOut.writeInt(getItem(mapData[i]));
                }
            }
            byte[] recordData = outBuffer.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, recordData, 0, recordData.length);
            } else {
                store.addRecord(recordData, 0, recordData.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    dataOut.close();
                    outBuffer.close();
                    store.closeRecordStore();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }

    /**
     * Clears action bindings and key state through GameCanvas; initWorld calls it before binding
     * the game's actions.
     */
    public static void resetScreen() {
        GameCanvas.clearActions();
        GameCanvas.resetKeys();
    }

    /**
     * Records the current mapId so showMapName does not repeat the banner on later frames.
     */
    public static void announceMap() {
        showMessage = true;
        lastMapId = mapId;
        messageTimer = 0;
    }

    /**
     * Called every play frame; it shows the map's name once whenever mapId changes. lastMapId is
     * not reset on loads, so returning to a map with the same mapId shows no banner.
     */
    public static void showMapName() {
        switch (selectedMap) {
            case 0:
                mapId = 0;
                if (mapId != lastMapId) {
                    message = "基地降落点";
                    announceMap();
                }
                break;
            case 1:
                mapId = 1;
                if (mapId != lastMapId) {
                    message = "基地管控室";
                    announceMap();
                }
                break;
            case 2:
                mapId = 2;
                if (mapId != lastMapId) {
                    message = "基地隧道";
                    announceMap();
                }
                break;
            case 3:
                mapId = 3;
                if (mapId != lastMapId) {
                    message = "进入密林";
                    announceMap();
                }
                break;
            case 4:
                mapId = 4;
                if (mapId != lastMapId) {
                    message = "星球地表";
                    announceMap();
                }
                break;
            case 5:
                mapId = 5;
                if (mapId != lastMapId) {
                    message = "盆地地表";
                    announceMap();
                }
                break;
            case 6:
                mapId = 6;
                if (mapId != lastMapId) {
                    message = "科研基地走廊";
                    announceMap();
                }
                break;
            case 7:
                mapId = 7;
                if (mapId != lastMapId) {
                    message = "博士的办公室";
                    announceMap();
                }
                break;
            case 8:
                mapId = 8;
                if (mapId != lastMapId) {
                    message = "地下通道";
                    announceMap();
                }
                break;
            case 9:
                mapId = 9;
                if (mapId != lastMapId) {
                    message = "地下洞穴";
                    announceMap();
                }
                break;
            case 10:
                mapId = 10;
                if (mapId != lastMapId) {
                    message = "素姆老巢";
                    announceMap();
                }
                break;
            case 11:
                mapId = 11;
                if (mapId != lastMapId) {
                    message = "地下隧道";
                    announceMap();
                }
                break;
            case 12:
                mapId = 11;
                if (mapId != lastMapId) {
                    message = "基地隧道";
                    announceMap();
                }
                break;
            case 13:
                mapId = 13;
                if (mapId != lastMapId) {
                    message = "星球地表";
                    announceMap();
                }
                break;
            case 14:
                mapId = 14;
                if (mapId != lastMapId) {
                    message = "盆地地表";
                    announceMap();
                }
                break;
        }
    }

    /**
     * Draws the banner in a black 20-pixel band at the top with the message centred by its width.
     * The timer advances only while the banner is drawn, in play and menu frames, and the banner
     * hides once it passes 15.
     */
    public static void drawMessage() {
        if (showMessage) {
            GameMain.graphics.setClip(0, 0, GameCanvas.screenWidth, 20);
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, GameCanvas.screenWidth, 20);
            GameMain.graphics.setFont(EnginF.smallFont);
            GameMain.graphics.setColor(0xffffff);
            GameMain.graphics.drawString(message,
                    GameCanvas.screenWidth / 2 - (EnginF.smallFont.stringWidth(message)) / 2, 1, 20);
            messageTimer++;
        }
        if (messageTimer > 15) {
            showMessage = false;
        }
    }

    /**
     * One character: position in world pixels, combat stats, the intent aiState set by AI or keys,
     * and the state it is executing. Each update turns the intent into a state and movement, then
     * runs a per-kind animation and state machine. States: 1 idle, 2 walking, 3 talk pose, 4
     * attacking, 5 hurt, 6 dying, 7 shooting, 8 placing a bomb.
     */
    public static class Actor {
        /**
         * States 4 to 7 are busy: update ignores new intents until the per-kind code sets the
         * state back to 1.
         */
        public int state;
        int posX;
        int posY;
        int hp;
        int maxHp;
        int attack;
        int defense;
        int barColor;
        int rangeW;
        int rangeH;
        int expReward;
        int hitW;
        int hitH;
        int index;
        /**
         * spriteFrame is a frame number in the actor's spriteGroups group, with 0 drawing nothing;
         * animStep counts steps in attack, hurt and death sequences and is set back to 0 when one
         * ends.
         */
        int spriteFrame;
        int animStep;
        /**
         * Starts random in init and grows by one per AI update; it drives the wander cycle and the
         * walk frame of some monsters.
         */
        int aiTick;
        public int kind;
        public int dir;
        public int moveSpeed;
        /**
         * For the player it stores the frame of the last attack (see onKey); for monsters it
         * counts updates since they recovered from a hit.
         */
        int cooldownTick;
        /**
         * Intent codes: 0 none, 1 up, 2 down, 3 left, 4 right, 5 talk, 6 attack, 7 shoot, 8 bomb;
         * movement and action intents are cleared once acted on.
         */
        private int aiState = 0;
        final public static int CELL_SIZE = 16;
        final public static int CELL_STEP = 16;

        //生成角色的初始化函数
        public void init(int kind, int x, int y, int dir) {
            // Resets position, facing and animation for a spawn; stats are left alone, so monsters
            // also need setStats, and player stats live in GameMain. moveSpeed 7 is the player's
            // step, which setStats replaces for monsters.
            this.state = 1;
            this.kind = kind;
            this.posX = x;
            this.posY = y;
            this.dir = dir;
            this.moveSpeed = 7;
            this.spriteFrame = 0;
            this.aiTick = EnginF.randomInt(100);
        }

        /**
         * Copies one actorTemplates row, already adjusted for level by loadLevelImages, in column
         * order.
         */
        public void setStats(int hp, int maxHp, int attack, int defense, int moveSpeed, int barColor, int rangeW, int rangeH, int expReward, int hitW, int hitH) {
            this.hp = hp;
            this.maxHp = maxHp;
            this.attack = attack;
            this.defense = defense;
            this.moveSpeed = moveSpeed;
            this.barColor = barColor;
            this.rangeW = rangeW;
            this.rangeH = rangeH;
            this.expReward = expReward;
            this.hitW = hitW;
            this.hitH = hitH;
        }

        /**
         * One update of this actor: a kind-61 attack intent first, then the intent-to-state
         * switch, then the per-kind state machine.
         */
        public void update() {
            // For kind 61 the attack intent becomes state 4 before the busy check, and the kind-61
            // branch below fires the volley in the same update.
            if (this.kind == 61 && this.aiState == 6) {
                this.state = 4;
                this.aiState = 0;
            }
            // Movement intents clear after one step, so continuous walking needs aiState set again
            // before each update, by keys or AI.
            if ((this.state != 5) && (this.state != 6) && (this.state != 4) && (this.state != 7)) {
                switch (this.aiState) {
                    case 0:
                        this.state = 1;
                        break;
                    // After stepping up, a blocked result (2) tries a side step chosen by
                    // findOpenDir. The side step keeps facing, because tryMove takes the facing
                    // from aiState, which still says up. A turn (result 1) never side-steps.
                    case 1:
                        this.state = 2;
                        if (tryMove(0, -1) == 2) {
                            switch (findOpenDir()) {
                                case 1:
                                    tryMove(1, 0);
                                    break;
                                case 2:
                                    tryMove(-1, 0);
                                    break;
                            }
                        }
                        this.aiState = 0;
                        break;
                    case 2:
                        this.state = 2;
                        if (tryMove(0, 1) == 2) {
                            switch (findOpenDir()) {
                                case 1:
                                    tryMove(1, 0);
                                    break;
                                case 2:
                                    tryMove(-1, 0);
                                    break;
                            }
                        }
                        this.aiState = 0;
                        break;
                    case 3:
                        this.state = 2;
                        if (tryMove(-1, 0) == 2) {
                            switch (findOpenDir()) {
                                case 1:
                                    tryMove(0, -1);
                                    break;
                                case 2:
                                    tryMove(0, 1);
                                    break;
                            }
                        }
                        this.aiState = 0;
                        break;
                    case 4:
                        this.state = 2;
                        if (tryMove(1, 0) == 2) {
                            switch (findOpenDir()) {
                                case 1:
                                    tryMove(0, -1);
                                    break;
                                case 2:
                                    tryMove(0, 1);
                                    break;
                            }
                        }
                        this.aiState = 0;
                        break;
                    // The talk pose persists because aiState 5 is not cleared here; drawDialog
                    // sets aiState back to 0 when the conversation ends.
                    case 5:
                        this.state = 3;
                        break;
                    case 6:
                        this.state = 4;
                        this.aiState = 0;
                        break;
                    case 7:
                        this.state = 7;
                        this.aiState = 0;
                        break;
                    case 8:
                        this.state = 8;
                        this.aiState = 0;
                        break;
                }
            }
            // Player animation: frames per state and facing as listed in spriteGroups group 0.
            if (this.kind == 54) {
                switch (this.state) {
                    case 1:
                    case 3:
                        switch (this.dir) {
                            case 1:
                                this.spriteFrame = 20;
                                break;
                            case 2:
                                this.spriteFrame = 18;
                                break;
                            case 3:
                                this.spriteFrame = 19;
                                break;
                            case 4:
                                this.spriteFrame = 17;
                                break;
                        }
                        break;
                    // The walk cycle follows frameCounter % 4: facing 1 uses frames 13-16, 2 uses
                    // 5-8, 3 uses 9-12 and 4 uses 1-4.
                    case 2:
                        if (GameMain.frameCounter % 4 == 0) {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 13;
                                    break;
                                case 2:
                                    this.spriteFrame = 5;
                                    break;
                                case 3:
                                    this.spriteFrame = 9;
                                    break;
                                case 4:
                                    this.spriteFrame = 1;
                                    break;
                            }
                        } else if (GameMain.frameCounter % 4 == 1) {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 14;
                                    break;
                                case 2:
                                    this.spriteFrame = 6;
                                    break;
                                case 3:
                                    this.spriteFrame = 10;
                                    break;
                                case 4:
                                    this.spriteFrame = 2;
                                    break;
                            }
                        } else if (GameMain.frameCounter % 4 == 2) {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 15;
                                    break;
                                case 2:
                                    this.spriteFrame = 7;
                                    break;
                                case 3:
                                    this.spriteFrame = 11;
                                    break;
                                case 4:
                                    this.spriteFrame = 3;
                                    break;
                            }
                        } else {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 16;
                                    break;
                                case 2:
                                    this.spriteFrame = 8;
                                    break;
                                case 3:
                                    this.spriteFrame = 12;
                                    break;
                                case 4:
                                    this.spriteFrame = 4;
                                    break;
                            }
                        }
                        break;
                    // Melee lasts three updates: step 1 hits boxes and monsters in front within an
                    // n by m zone (45 by 20 when facing sideways, 20 by 45 when facing up or
                    // down), step 2 shows the follow-through frame and step 3 returns to idle.
                    case 4:
                        int n = 0;
                        int m = 0;
                        this.animStep++;
                        if (this.animStep == 1) {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 32;
                                    n = 45;
                                    m = 20;
                                    // Only intact boxes on the facing side and inside the zone
                                    // open; e.g. facing left, a box whose centre x is beyond the
                                    // player's is skipped. Opened boxes drop items like shot
                                    // boxes.
                                    for (int j = 1; j < GameMain.boxCount; j++) {
                                        if ((GameMain.boxStates[j][1] > this.posX) || (!EnginF.isNear(this.posX, this.posY, GameMain.boxStates[j][1], GameMain.boxStates[j][2], n, m)) || (GameMain.boxStates[j][0] != 1)) {
                                            continue;
                                        }
                                        int b = GameMain.tileIndex(GameMain.boxStates[j][1] / TILE_SIZE, GameMain.boxStates[j][2] / TILE_SIZE);
                                        GameMain.boxStates[j][0] = 2;
                                        int id = 1;
                                        if ((GameMain.skillFlags[0] == 1) && (GameMain.skillFlags[1] == 1)) {
                                            id = (EnginF.randomInt(3) + 1);
                                        } else if (GameMain.skillFlags[0] == 1) {
                                            id = (EnginF.randomInt(2) + 1);
                                        } else if (GameMain.skillFlags[1] == 1) {
                                            id = 1;
                                        }
                                        GameMain.mapData[b] = GameMain.setItem(GameMain.mapData[b], id);
                                        GameMain.pickupCount += 1;
                                    }
                                    break;
                                case 2:
                                    this.spriteFrame = 30;
                                    n = 20;
                                    m = 45;
                                    for (int j = 1; j < GameMain.boxCount; j++) {
                                        if ((GameMain.boxStates[j][2] > this.posY) || (!EnginF.isNear(this.posX, this.posY, GameMain.boxStates[j][1], GameMain.boxStates[j][2], n, m)) || (GameMain.boxStates[j][0] != 1)) {
                                            continue;
                                        }
                                        int b = GameMain.tileIndex(GameMain.boxStates[j][1] / TILE_SIZE, GameMain.boxStates[j][2] / TILE_SIZE);
                                        GameMain.boxStates[j][0] = 2;
                                        int id = 1;
                                        if ((GameMain.skillFlags[0] == 1) && (GameMain.skillFlags[1] == 1)) {
                                            id = (EnginF.randomInt(3) + 1);
                                        } else if (GameMain.skillFlags[0] == 1) {
                                            id = (EnginF.randomInt(2) + 1);
                                        } else if (GameMain.skillFlags[1] == 1) {
                                            id = 1;
                                        }
                                        GameMain.mapData[b] = GameMain.setItem(GameMain.mapData[b], id);
                                        GameMain.pickupCount += 1;
                                    }
                                    break;
                                case 3:
                                    this.spriteFrame = 31;
                                    n = 45;
                                    m = 20;
                                    for (int j = 1; j < GameMain.boxCount; j++) {
                                        if ((GameMain.boxStates[j][1] < this.posX) || (!EnginF.isNear(this.posX, this.posY, GameMain.boxStates[j][1], GameMain.boxStates[j][2], n, m)) || (GameMain.boxStates[j][0] != 1)) {
                                            continue;
                                        }
                                        int b = GameMain.tileIndex(GameMain.boxStates[j][1] / TILE_SIZE, GameMain.boxStates[j][2] / TILE_SIZE);
                                        GameMain.boxStates[j][0] = 2;
                                        int id = 1;
                                        if ((GameMain.skillFlags[0] == 1) && (GameMain.skillFlags[1] == 1)) {
                                            id = (EnginF.randomInt(3) + 1);
                                        } else if (GameMain.skillFlags[0] == 1) {
                                            id = (EnginF.randomInt(2) + 1);
                                        } else if (GameMain.skillFlags[1] == 1) {
                                            id = 3;
                                        }
                                        GameMain.mapData[b] = GameMain.setItem(GameMain.mapData[b], id);
                                        GameMain.pickupCount += 1;
                                    }
                                    break;
                                case 4:
                                    this.spriteFrame = 29;
                                    n = 20;
                                    m = 45;
                                    for (int j = 1; j < GameMain.boxCount; j++) {
                                        if ((GameMain.boxStates[j][2] < this.posY) || (!EnginF.isNear(this.posX, this.posY, GameMain.boxStates[j][1], GameMain.boxStates[j][2], n, m)) || (GameMain.boxStates[j][0] != 1)) {
                                            continue;
                                        }
                                        int b = GameMain.tileIndex(GameMain.boxStates[j][1] / TILE_SIZE, GameMain.boxStates[j][2] / TILE_SIZE);
                                        GameMain.boxStates[j][0] = 2;
                                        int id = 1;
                                        if ((GameMain.skillFlags[0] == 1) && (GameMain.skillFlags[1] == 1)) {
                                            id = (EnginF.randomInt(3) + 1);
                                        } else if (GameMain.skillFlags[0] == 1) {
                                            id = (EnginF.randomInt(2) + 1);
                                        } else if (GameMain.skillFlags[1] == 1) {
                                            id = 3;
                                        }
                                        GameMain.mapData[b] = GameMain.setItem(GameMain.mapData[b], id);
                                        GameMain.pickupCount += 1;
                                    }
                                    break;
                            }
                            // A monster is skipped if inactive, behind the player (facing up means
                            // its y must be at most the player's, and so on), or outside the zone
                            // unless it stands exactly on the player. Damage is attackPower minus
                            // defense, e.g. 15 against 3 deals 12.
                            for (int q = 2; q < GameMain.roleCount; q++) {
                                if ((GameMain.actorActive[q] != 1) || (((GameMain.actors[q].posY > this.posY) || (this.dir != 2)) && ((GameMain.actors[q].posY < this.posY) || (this.dir != 4)) && ((GameMain.actors[q].posX > this.posX) || (this.dir != 1)) && ((GameMain.actors[q].posX < this.posX) || (this.dir != 3))) ||
                                        ((!EnginF.isNear(this.posX, this.posY, GameMain.actors[q].posX, GameMain.actors[q].posY, n, m)) && ((GameMain.actors[q].posY != this.posY) || (GameMain.actors[q].posX != this.posX)))) {
                                    continue;
                                }
                                if ((GameMain.actors[q].state != 5) && (GameMain.actors[q].state != 6)) {
                                    GameMain.actors[q].state = 5;
                                    int attack = GameMain.subClamp(GameMain.attackPower, GameMain.actors[q].defense);
                                    GameMain.actors[q].hp = GameMain.subClamp(GameMain.actors[q].hp, attack);
                                    GameMain.addFloatText(GameMain.actors[q].posX - 15, GameMain.actors[q].posY - 15, GameMain.subClamp(GameMain.attackPower, GameMain.actors[q].defense), 0);
                                }
                            }

                        } else if (this.animStep == 2) {
                            switch (this.dir) {
                                case 1:
                                    this.spriteFrame = 28;
                                    break;
                                case 2:
                                    this.spriteFrame = 26;
                                    break;
                                case 3:
                                    this.spriteFrame = 27;
                                    break;
                                case 4:
                                    this.spriteFrame = 25;
                                    break;
                            }
                        } else if (this.animStep >= 3) {
                            this.animStep = 0;
                            this.state = 1;
                        }
                        break;
                    // Hurt lasts one update on the blank frame; zeroing hitCount starts the
                    // invulnerability count that updateMonsters checks.
                    case 5:
                        this.spriteFrame = 0;
                        GameMain.hitCount = 0;
                        this.state = 1;
                        break;
                    // Dying blinks: steps 1 and 3 show the idle frame, 2 and 4 are blank, and step
                    // 5 switches the game to death state 8.
                    case 6:
                        this.animStep++;
                        if (this.animStep < 5) {
                            if ((this.animStep == 3) || (this.animStep == 1)) {
                                switch (this.dir) {
                                    case 1:
                                        this.spriteFrame = 20;
                                        break;
                                    case 2:
                                        this.spriteFrame = 18;
                                        break;
                                    case 3:
                                        this.spriteFrame = 19;
                                        break;
                                    case 4:
                                        this.spriteFrame = 17;
                                        break;
                                }
                            } else {
                                this.spriteFrame = 0;
                            }
                        } else if (this.animStep > 4) {
                            this.animStep = 0;
                            GameMain.gameState = 8;
                        }
                        break;
                    // Shooting: step 1 spawns the projectile at an offset in front, with value,
                    // speed and mode (10, 8, 1), (40, 12, 2) or (80, 10, 3) by skillType; step 2
                    // shows the recoil frame and step 3 returns to idle.
                    case 7:
                        this.animStep++;
                        if (this.animStep == 1) {
                            if (GameMain.skillType == 0) {
                                switch (this.dir) {
                                    case 1:
                                        this.spriteFrame = 24;
                                        GameMain.addEffect(this.kind, this.dir, 10, 8, 1, this.posX - 20, this.posY - 7);
                                        break;
                                    case 2:
                                        this.spriteFrame = 22;
                                        GameMain.addEffect(this.kind, this.dir, 10, 8, 1, this.posX, this.posY - 30);
                                        break;
                                    case 3:
                                        GameMain.addEffect(this.kind, this.dir, 10, 8, 1, this.posX + 20, this.posY - 7);
                                        this.spriteFrame = 23;
                                        break;
                                    case 4:
                                        this.spriteFrame = 21;
                                        GameMain.addEffect(this.kind, this.dir, 10, 8, 1, this.posX, this.posY + 10);
                                        break;
                                }
                            } else if (GameMain.skillType == 1) {
                                switch (this.dir) {
                                    case 1:
                                        GameMain.addEffect(this.kind, this.dir, 40, 12, 2, this.posX - 18, this.posY - 8);
                                        this.spriteFrame = 36;
                                        break;
                                    case 2:
                                        GameMain.addEffect(this.kind, this.dir, 40, 12, 2, this.posX, this.posY - 30);
                                        this.spriteFrame = 34;
                                        break;
                                    case 3:
                                        GameMain.addEffect(this.kind, this.dir, 40, 12, 2, this.posX + 18, this.posY - 8);
                                        this.spriteFrame = 35;
                                        break;
                                    case 4:
                                        GameMain.addEffect(this.kind, this.dir, 40, 12, 2, this.posX, this.posY + 15);
                                        this.spriteFrame = 33;
                                        break;
                                }
                            } else if (GameMain.skillType == 2) {
                                switch (this.dir) {
                                    case 1:
                                        GameMain.addEffect(this.kind, this.dir, 80, 10, 3, this.posX - 25, this.posY - 9);
                                        this.spriteFrame = 44;
                                        break;
                                    case 2:
                                        GameMain.addEffect(this.kind, this.dir, 80, 10, 3, this.posX, this.posY - 35);
                                        this.spriteFrame = 42;
                                        break;
                                    case 3:
                                        GameMain.addEffect(this.kind, this.dir, 80, 10, 3, this.posX + 25, this.posY - 9);
                                        this.spriteFrame = 43;
                                        break;
                                    case 4:
                                        GameMain.addEffect(this.kind, this.dir, 80, 10, 3, this.posX, this.posY + 20);
                                        this.spriteFrame = 41;
                                        break;
                                }
                            }
                        } else if (this.animStep == 2) {
                            if (GameMain.skillType == 0) {
                                switch (this.dir) {
                                    case 1:
                                        this.spriteFrame = 24;
                                        break;
                                    case 2:
                                        this.spriteFrame = 22;
                                        break;
                                    case 3:
                                        this.spriteFrame = 23;
                                        break;
                                    case 4:
                                        this.spriteFrame = 21;
                                        break;
                                }
                            } else if (GameMain.skillType == 1) {
                                switch (this.dir) {
                                    case 1:
                                        this.spriteFrame = 24;
                                        break;
                                    case 2:
                                        this.spriteFrame = 22;
                                        break;
                                    case 3:
                                        this.spriteFrame = 23;
                                        break;
                                    case 4:
                                        this.spriteFrame = 21;
                                        break;
                                }
                            } else if (GameMain.skillType == 2) {
                                switch (this.dir) {
                                    case 1:
                                        this.spriteFrame = 40;
                                        break;
                                    case 2:
                                        this.spriteFrame = 38;
                                        break;
                                    case 3:
                                        this.spriteFrame = 39;
                                        break;
                                    case 4:
                                        this.spriteFrame = 37;
                                        break;
                                }
                            }
                        } else if (this.animStep >= 3) {
                            this.animStep = 0;
                            this.state = 1;
                        }
                        break;
                    // One bomb is placed 16 pixels ahead. State 8 is not busy, so the next
                    // update's empty intent returns the player to idle, and each bomb intent
                    // places exactly one bomb.
                    case 8:
                        switch (this.dir) {
                            case 1:
                                GameMain.addBomb(this.posX - 16, this.posY);
                                this.spriteFrame = 20;
                                break;
                            case 2:
                                this.spriteFrame = 18;
                                GameMain.addBomb(this.posX, this.posY - 16);
                                break;
                            case 3:
                                GameMain.addBomb(this.posX + 16, this.posY);
                                this.spriteFrame = 19;
                                break;
                            case 4:
                                this.spriteFrame = 17;
                                GameMain.addBomb(this.posX, this.posY + 16);
                                break;
                        }
                        break;
                }
                // Counts player updates; hurt resets it, and contact damage waits until it exceeds
                // 8.
                GameMain.hitCount++;
            } else if ((this.kind == 55) || (this.kind == 60)) {
                // Kinds 55 and 60 alternate walk frames 1 and 2 every two aiTicks. Hurt shows the
                // blank frame for one update, then recovers and zeroes cooldownTick, so
                // updateMonsters chases for the next 3 updates. Dying shows frames 3 and 4, then
                // grants experience and deactivates the monster.
                this.cooldownTick++;
                switch (this.state) {
                    case 1:
                    case 2:
                        if (this.aiTick % 4 < 2) {
                            this.spriteFrame = 1;
                        } else {
                            this.spriteFrame = 2;
                        }
                        break;
                    case 5:
                        this.animStep++;
                        if (this.animStep <= 1) {
                            this.spriteFrame = 0;
                        } else {
                            this.cooldownTick = 0;
                            this.animStep = 0;
                            this.state = 1;
                        }
                        break;
                    case 6:
                        this.animStep++;
                        if (this.animStep == 1) {
                            this.spriteFrame = 3;
                        } else if (this.animStep == 2) {
                            this.spriteFrame = 4;
                        } else {
                            // Experience is added only when the total stays below expTable[20]; a
                            // gain that would reach it is dropped whole, e.g. 9995 plus 8 stays
                            // 9995.
                            if (GameMain.expPoints + this.expReward < GameMain.expTable[20]) {
                                GameMain.expPoints = this.expReward + GameMain.expPoints;
                            }
                            GameMain.actorActive[this.index] = 0;
                            this.animStep = 0;
                            this.state = 1;
                            // When EnginF.randomInt(2) returns 1, a healing item (code 4) is
                            // placed in the monster's cell, replacing any item already there.
                            if (EnginF.randomInt(2) == 1) {
                                GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)] = GameMain.setItem(GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)], 4);
                                GameMain.pickupCount += 1;
                            }
                        }
                        break;
                }
            } else if ((this.kind >= 56) && (this.kind <= 59)) {
                // Kinds 56-59 have two facings: directions 1 and 4 use even frames and 2 and 3 odd
                // ones; only kind 56 alternates a second walk frame. Hurt and death follow the
                // same timing as kinds 55 and 60.
                this.cooldownTick++;
                switch (this.state) {
                    case 1:
                        switch (this.dir) {
                            case 1:
                            case 4:
                                this.spriteFrame = 2;
                                break;
                            case 2:
                            case 3:
                                this.spriteFrame = 1;
                                break;
                        }
                        break;
                    case 2:
                        if (this.kind == 56) {
                            if (this.aiTick % 4 < 2) {
                                switch (this.dir) {
                                    case 1:
                                    case 4:
                                        this.spriteFrame = 2;
                                        break;
                                    case 2:
                                    case 3:
                                        this.spriteFrame = 1;
                                        break;
                                }
                            } else {
                                switch (this.dir) {
                                    case 1:
                                    case 4:
                                        this.spriteFrame = 8;
                                        break;
                                    case 2:
                                    case 3:
                                        this.spriteFrame = 7;
                                        break;
                                }
                            }
                        } else {
                            switch (this.dir) {
                                case 1:
                                case 4:
                                    this.spriteFrame = 2;
                                    break;
                                case 2:
                                case 3:
                                    this.spriteFrame = 1;
                                    break;
                            }
                        }
                        break;
                    case 5:
                        this.animStep++;
                        if (this.animStep <= 1) {
                            switch (this.dir) {
                                case 1:
                                case 4:
                                    this.spriteFrame = 0;
                                    break;
                                case 2:
                                case 3:
                                    this.spriteFrame = 0;
                                    break;
                            }
                        } else {
                            this.cooldownTick = 0;
                            this.animStep = 0;
                            this.state = 1;
                        }
                        break;
                    case 6:
                        this.animStep++;
                        if (this.animStep == 1) {
                            switch (this.dir) {
                                case 1:
                                case 4:
                                    this.spriteFrame = 4;
                                    break;
                                case 2:
                                case 3:
                                    this.spriteFrame = 3;
                                    break;
                            }
                        } else if (this.animStep == 2) {
                            switch (this.dir) {
                                case 1:
                                case 4:
                                    this.spriteFrame = 6;
                                    break;
                                case 2:
                                case 3:
                                    this.spriteFrame = 5;
                                    break;
                            }
                        } else {
                            if (GameMain.expPoints + this.expReward < GameMain.expTable[20]) {
                                GameMain.expPoints = this.expReward + GameMain.expPoints;
                            }
                            GameMain.actorActive[this.index] = 0;
                            this.animStep = 0;
                            this.state = 1;
                            if (EnginF.randomInt(2) == 1) {
                                GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)] = GameMain.setItem(GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)], 4);
                                GameMain.pickupCount += 1;
                            }
                        }
                        break;
                }
            } else if (this.kind == 61) {
                // Kind 61 in state 4 fires four monster shots (mode 4, damage equal to its attack,
                // speed 8): two downward from 15 pixels either side, one left and one right, then
                // returns to idle in the same update. Its death also sets hasDisk once and shows a
                // banner.
                this.cooldownTick++;
                switch (this.state) {
                    case 1:
                        this.spriteFrame = 1;
                        break;
                    case 2:
                        this.spriteFrame = 2;
                        break;
                    case 4:
                        this.spriteFrame = 0;
                        GameMain.addEffect(this.kind, 4, this.attack, 8, 4, this.posX - 15, this.posY - 10);
                        GameMain.addEffect(this.kind, 4, this.attack, 8, 4, this.posX + 15, this.posY - 10);
                        GameMain.addEffect(this.kind, 1, this.attack, 8, 4, this.posX - 25, this.posY - 10);
                        GameMain.addEffect(this.kind, 3, this.attack, 8, 4, this.posX + 25, this.posY - 10);
                        this.state = 1;
                        break;
                    case 5:
                        this.animStep++;
                        if (this.animStep <= 3) {
                            this.spriteFrame = 1;
                        } else {
                            this.cooldownTick = 0;
                            this.animStep = 0;
                            this.state = 1;
                        }
                        break;
                    case 6:
                        this.animStep++;
                        if (this.animStep == 1) {
                            this.spriteFrame = 0;
                        } else if (this.animStep == 2) {
                            this.spriteFrame = 1;
                        } else {
                            if (GameMain.hasDisk == 0) {
                                GameMain.hasDisk = 1;
                                GameMain.message = "得到磁盘！！！";
                                GameMain.showMessage = true;
                                GameMain.messageTimer = 0;
                            }
                            if (GameMain.expPoints + this.expReward < GameMain.expTable[20]) {
                                GameMain.expPoints = this.expReward + GameMain.expPoints;
                            }
                            GameMain.actorActive[this.index] = 0;
                            this.animStep = 0;
                            this.state = 1;
                            if (EnginF.randomInt(2) == 1) {
                                GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)] = GameMain.setItem(GameMain.mapData[GameMain.tileIndex(this.posX / TILE_SIZE, this.posY / TILE_SIZE)], 4);
                                GameMain.pickupCount += 1;
                            }
                        }
                        break;
                }
            }
        }

        /**
         * The player draws from group 0; a monster draws from group kind - 54 plus a health bar 30
         * pixels wide scaled by hp / maxHp, e.g. 20 of 40 gives 15 pixels.
         */
        public void draw() {
            if (this.kind == 54) {
                GameMain.drawSpriteGroup(this.spriteFrame, this.posX, this.posY, 0);
            } else {
                GameMain.drawSpriteGroup(this.spriteFrame, this.posX, this.posY, (this.kind - 55) + 1);
                GameMain.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameMain.graphics.setColor(GameMain.barColors[this.barColor]);
                GameMain.graphics.fillRect(GameMain.toScreenX(this.posX - 15), GameMain.toScreenY(this.posY - 20), (this.hp * 30) / this.maxHp, 3);
            }
        }

        public int getAiState() {
            return aiState;
        }

        /**
         * drawDialog uses this to clear the talk intent when a conversation ends.
         */
        public void setAiState(int aiState) {
            this.aiState = aiState;
        }

        /**
         * Tests whether a 16 by 16 box centred on (x, y) may stand on the grid. The cell range is
         * widened by one cell on each side, and that outer ring only serves the bounds test, so
         * the box must stay a full cell away from the map edge. Only the inner cells are checked
         * for blockers. Example: (24, 24) checks cell (1, 1) alone; (30, 24) checks columns 1 and
         * 2. Other actors never block.
         */
        public boolean canMoveTo(int x, int y) {
            int i = (x - 8) / TILE_SIZE - 1;
            int j = (x + 8 - 1) / TILE_SIZE + 1;
            int a = (y - 8) / TILE_SIZE - 1;
            int b = (y + 8 - 1) / TILE_SIZE + 1;
            boolean isPlayer = this.kind == 54;
            if ((i < 0) || (j >= GameMain.mapWidth) || (a < 0) || (b >= GameMain.mapHeight)) {
                return false;
            }
            for (int cx = i; cx <= j; cx++) {
                for (int cy = a; cy <= b; cy++) {
                    // Blockers: any object tile except a box that is no longer intact, and any
                    // cell carrying an NPC id.
                    if ((cx > i) && (cx < j) && (cy > a) && (cy < b)) {
                        int tile = GameMain.mapData[GameMain.tileIndex(cx, cy)];
                        if (GameMain.getObjectTile(tile) > 0) {
                            if (GameMain.getObjectTile(tile) == TILE_BOX) {
                                if (GameMain.boxStates[GameMain.getBoxIndex(tile)][0] == 1) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                        if (GameMain.getNpcId(tile) > 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Probes the two cells diagonally ahead, one full cell off each way, and returns 1 or 2
         * for the first open one, or 0 when both are blocked. For horizontal facing, 1 means up
         * and 2 down; for vertical facing, 1 means right and 2 left, which is how update maps them
         * to a side step.
         */
        public int findOpenDir() {
            int alt = 0;
            switch (this.dir) {
                case 1:
                    if (canMoveTo(this.posX - 16, this.posY - 16)) {
                        alt = 1;
                    } else if (canMoveTo(this.posX - 16, this.posY + 16)) {
                        alt = 2;
                    }
                    break;
                case 2:
                    if (canMoveTo(this.posX + 16, this.posY - 16)) {
                        alt = 1;
                    } else if (canMoveTo(this.posX - 16, this.posY - 16)) {
                        alt = 2;
                    }
                    break;
                case 3:
                    if (canMoveTo(this.posX + 16, this.posY - 16)) {
                        alt = 1;
                    } else if (canMoveTo(this.posX + 16, this.posY + 16)) {
                        alt = 2;
                    }
                    break;
                case 4:
                    if (canMoveTo(this.posX + 16, this.posY + 16)) {
                        alt = 1;
                    } else if (canMoveTo(this.posX - 16, this.posY + 16)) {
                        alt = 2;
                    }
                    break;
            }
            return alt;
        }

        /**
         * Only acts while walking and returns -1 otherwise. It takes the facing from aiState, and
         * a step that changes facing only turns (returns 1). It then tests the position moved by
         * moveSpeed pixels, returning 2 if blocked, or moves and returns 0. Example: speed 7 from
         * (24, 24) moving right tests (31, 24).
         */
        public int tryMove(int dx, int dy) {
            boolean dirChanged = false;
            if (this.state != 2) {
                return -1;
            }
            switch (this.aiState) {
                case 1:
                    if (this.dir != 2) {
                        dirChanged = true;
                    }
                    this.dir = 2;
                    break;
                case 2:
                    if (this.dir != 4) {
                        dirChanged = true;
                    }
                    this.dir = 4;
                    break;
                case 3:
                    if (this.dir != 1) {
                        dirChanged = true;
                    }
                    this.dir = 1;
                    break;
                case 4:
                    if (this.dir != 3) {
                        dirChanged = true;
                    }
                    this.dir = 3;
                    break;
            }
            if (dirChanged) {
                return 1;
            }
            if (!canMoveTo(this.posX + dx * this.moveSpeed, this.posY + dy * this.moveSpeed)) {
                return 2;
            }
            this.posX += dx * this.moveSpeed;
            this.posY += dy * this.moveSpeed;
            return 0;
        }
    }
}
