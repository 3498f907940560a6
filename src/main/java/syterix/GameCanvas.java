/*
 * A full-screen MIDP Canvas runs a small screen state machine (logo, menu, game, help, info)
 * driven by its own GameLoop thread. Each tick the loop calls updateState, then asks for a repaint
 * that paint dispatches on the same screen value. Key callbacks map codes through EnginF.mapCode
 * and record them in keyDown and in a circular queue of (type, code) pairs. A release also sets an
 * action bit through actionStates, and update routines read those bits. In play, GameMain takes
 * over updating and rendering.
 */
package syterix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas 
{
    public GameLoop gameLoop;
    /**
     * The current STATE_* value; updateState, enterState and paint all switch on it.
     */
    public static int screen = 0;
    /**
     * This is the argument given to setState. Help and info treat 1 as meaning "opened from the
     * menu".
     */
    public static int screenArg = 0;
    /**
     * Counts loop ticks; logo timing, label colour cycling and arrow bobbing read it.
     */
    public static int frame = 0;
    public static Graphics graphics;
    static int bgColor = 0xffffff;
    public static final int STATE_LOGO = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_INFO = 4;
    static Image faceImage;
    static Image uiImage;
    public static SoundPlayer musicPlayer;
    public static boolean soundEnabled;
    public static boolean running;
    /**
     * Receives one (type, code) pair per popKeyPair call while drainKeyEvents empties the queue.
     */
    public static int[] keyPair = new int[3];
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public static final int MAX_MENU_INDEX = 7;
    /**
     * This is the target length of a tick in milliseconds, about 7 ticks per second, until
     * setFrameRate changes the loop's delay.
     */
    public static final int frameDelayMs = 142;
    public static boolean alive;
    /**
     * True only while the loop thread is inside its repaint request, so paint calls made at other
     * times draw nothing.
     */
    public static boolean painting = false;
    public static boolean saveAvailable = false;
    /**
     * Indexed by frame % 3, so the selected menu label changes colour every tick.
     */
    static final int[] palette = { 0x36FF00, 0xFCFF00, 0x00FCFF };
    static int menuIndex;

    /**
     * Both arrays are indexed by the code from EnginF.mapCode, so mapped codes must stay below 19.
     * keyDownTime holds the frame of the first press.
     */
    public static boolean[] keyDown = new boolean[19];
    public static int[] keyDownTime = new int[19];
    
    /**
     * menuIndex only takes values 0 to 5; entry 6 is the sound-off text that is drawn in place of
     * entry 2.
     */
    static String[] menuLabels = {
            "开始游戏",
            "继续游戏",
            "音效：开",
            "游戏帮助",
            "游戏关于",
            "退出游戏",
            "音效：关"
    };

    /**
     * Passed to GameMain.changeState on entering play. Menu item 0 sets 1, item 1 sets 2, and
     * leaving help when it was not opened from the menu sets 3.
     */
    public static int gameMode = 1;
    static final int MAX_ITEMS = 8;
    private static int helpPage;
    
    private static int infoPage;
    public static final int ACTION_COUNT = 30;
    
    private static int saveSlot;
    
    /**
     * Maps an action index to a mapped key code. Each screen fills it with setActionState, and
     * releaseAction searches it.
     */
    private static int[] actionStates;
    /**
     * Bitmask with one bit per action index. A key release sets a bit, and the end of each update
     * tick clears the mask.
     */
    private static int actionFlags;
    public static final int EVENT_PRESS = 1;
    public static final int EVENT_RELEASE = 2;
    private static final int QUEUE_LEN = 128;
    
    /**
     * Circular buffer holding an event type followed by a key code, two slots per event. Equal
     * read and write positions mean the queue is empty.
     */
    private static int[] eventQueue;
    
    private static int queueReadPos;
    private static int queueWritePos;
    /**
     * Receives the oldest pairs that pushKeyEvent drops when the queue is full.
     */
    private static int[] scratchPair;
    
    static 
    {
        musicPlayer = new SoundPlayer(-1);
        soundEnabled = true;
        running = true;

        actionStates = new int[ACTION_COUNT];
        actionFlags = 0;
        eventQueue = new int[QUEUE_LEN];
        queueReadPos = 0;
        queueWritePos = 0;
        scratchPair = new int[3];

    }

    /**
     * The logo state is entered before the loop thread starts, so the first tick runs the logo
     * loader while frame is still 0.
     */
    public GameCanvas() 
    {
        alive = true;
        setFullScreenMode(true);
        setState(STATE_LOGO, 0);
        gameLoop = new GameLoop(this);
        gameLoop.start();
    }

    /**
     * Runs the new screen's entry routine at once, on the calling thread, before the next update.
     */
    public static void setState(int state, int arg) 
    {
        screen = state;
        screenArg = arg;
        enterState();
    }

    public static void enterState() 
    {
        switch(screen) 
        {
            case STATE_LOGO:
                initNone();
                break;

            case STATE_MENU:
                loadMenuAssets();
                break;

            case STATE_GAME:
                enterGame();
                break;

            case STATE_HELP:
                initHelp();
                break;

            case STATE_INFO:
                initInfo();
                break;
        }
    }

    /**
     * The flags are cleared after the screen update, so an action set by a release is seen only by
     * the next update.
     */
    public static void updateState() 
    {
        switch(screen) 
        {
            case STATE_LOGO:
                loadLogoImages();
                break;

            case STATE_MENU:
                updateMenu();
                break;

            case STATE_GAME:
                updatePlay();
                break;

            case STATE_HELP:
                updateHelp();
                break;

            case STATE_INFO:
                updateInfo();
                break;
        }
        clearActions();
    }

    /**
     * keyDownTime is set only when a key changes from up to down, so repeated press callbacks for
     * a held key keep the first frame.
     */
    protected void keyPressed(int keyCode) 
    {
    	int code = EnginF.mapCode(keyCode);
    	// 事件压入队列等待更新
        pushKeyEvent(EVENT_PRESS, code);
        
        //标记按下
        if (!keyDown[code]) 
        {
            keyDown[code] = true;
            keyDownTime[code] = frame;
        }
    }

    /**
     * A release both queues an event for play and sets the action bound to this code for the menu,
     * help and info screens.
     */
    protected void keyReleased(int keyCode) 
    {
    	int code = EnginF.mapCode(keyCode);
        pushKeyEvent(EVENT_RELEASE, code);
        keyDown[code] = false;
        releaseAction(code);
    }

    /**
     * The Graphics is stored statically so the draw helpers can reach it, and it is cleared once
     * the screen is drawn.
     */
    protected void paint(Graphics graphics) 
    {

        if(!painting) 
        {
            return;
        }
           
        GameCanvas.graphics = graphics;
        switch(screen) 
        {
            case STATE_LOGO:
                drawLogo();
                break;

            case STATE_MENU:
                drawMenu();
                break;

            case STATE_GAME:
                drawPlay();
                break;

            case STATE_HELP:
                drawHelp();
                break;

            case STATE_INFO:
                drawInfo();
                break;
        }
        GameCanvas.graphics = null;
        System.gc();
    }

    static void initNone() {
    }

    /**
     * Steps through the splash by frame count. It loads logo1 at frame 0 and logo3 at frame 8,
     * then at frame 12 loads the UI sheet and switches to the menu. At 142 ms a tick, that is
     * about 1.1 s and 0.6 s of display. Frame is not reset here, so this timing depends on the
     * logo state beginning at frame 0.
     */
    private static void loadLogoImages() 
    {
        if(frame == 0) 
        {
            faceImage = null;
            System.gc();
            
            try 
            {
                faceImage = Image.createImage("/res/logo1.png");
                return;
            }
            catch(Exception exception) 
            {
                System.err.println(exception.toString());
            }
            return;
        }
        
        if(frame == 8) 
        {
            faceImage = null;
            System.gc();
            try 
            {
                faceImage = Image.createImage("/res/logo3.png");
                return;
            }
            catch(Exception exception1) 
            {
                System.err.println(exception1.toString());
            }
            return;
        }
        
        if(frame == 12) 
        {
            // faceImage is set to null so that loadMenuAssets, which loads the background only
            // when the field is null, loads face.png. The menu is entered even if ui2.png fails to
            // load.
            faceImage = null;
            System.gc();
            
            try 
            {
                uiImage = Image.createImage("/res/ui2.png");
            }
            catch(Exception exception2) 
            {
                System.err.println(exception2.toString());
            }
            setState(STATE_MENU, 0);
        }
    }

    private static void drawLogo() 
    {
        drawImageClipped(faceImage, 0, 0, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Binds menu actions 5, 6 and 2 to mapped codes 1, 3 and 5. A save record found by
     * GameMain.loadMapRecord enables the continue item.
     */
    private static void loadMenuAssets() 
    {
        setActionState(5, 1);
        setActionState(6, 3);
        setActionState(2, 5);
        try 
        {
            if(faceImage == null)
                faceImage = Image.createImage("/res/face.png");
            
        }
        catch(Exception exception) 
        {
            System.err.println(exception.toString());
        }
        if(GameMain.loadMapRecord())
            saveAvailable = true;
         else
            saveAvailable = false;
    }

    public static void updateMenu() 
    {
    	// Empties the queue and held keys each tick because the menu reads only action bits.
    	resetKeys();
        // Movement wraps between items 0 and 5: action 6 on item 5 goes to 0, and action 5 on item
        // 0 goes to 5.
        if (isActionSet(6)) 
        {
            if (menuIndex == 5) 
            {
                menuIndex = 0;
			} 
            else 
            {
                if (menuIndex < 5) 
                {
                    menuIndex++;
                }
            }
		} 
        else if (isActionSet(5)) 
        {
            if (menuIndex == 0) 
            {
                menuIndex = 5;
			} 
            else 
            {
                if (menuIndex > 0) 
                {
                    menuIndex--;
                }                
            }
        } 
        else if (isActionSet(2)) 
        {
            switch (menuIndex) 
            {
            case 0:
                gameMode = 1;
                // The menu background is released before play so the game can use that memory.
                faceImage = null;
                System.gc();
                setState(STATE_GAME, 1);
                break;
            case 1:
                // Without a save record this item does nothing.
                if (saveAvailable) 
                {
                    gameMode = 2;
                    faceImage = null;
                    System.gc();
                    setState(STATE_GAME, 1);
				}
                break;
            case 2:
                // Only the flag changes here; drawMenu chooses the matching label.
                soundEnabled = !soundEnabled;
                break;
            case 3:
                setState(STATE_HELP, 1);
                break;
            case 4:
                setState(STATE_INFO, 1);
                break;
            case 5:
                // Clearing running stops the loop from repainting; the loop keeps ticking while
                // alive stays true.
                running = false;
                EnginF.exit();
                break;
            default:
				break;
            }
        }
	}

    /**
     * Draws only the selected label, at (56,180) inside the strip from y 170 to 204. Anchor 20 is
     * TOP|LEFT. The continue label turns grey when no save exists.
     */
    private static void drawMenu() {
        drawImageClipped(faceImage, 0, 0, 0, 0, screenWidth, screenHeight );
        graphics.setFont(EnginF.smallFont);//setClip之前设置，
        
        graphics.setClip(0, 170, screenWidth, 34);
        graphics.setColor(palette[frame % 3]);
        if (menuIndex == 2) 
        {
            if (soundEnabled) 
                graphics.drawString(
                        menuLabels[menuIndex], 
                        56 , 
                        180 , 
                        20
                        );
            else
                graphics.drawString(
                        menuLabels[6], 
                        56 , 
                        180 , 
                        20
                        );
			} 
        else if (menuIndex == 1 ) 
        {
            if (!saveAvailable) 
            {
                graphics.setColor(0xB6B6B6);
			}
            graphics.drawString(
                                menuLabels[menuIndex], 
                                56 , 
                                180 , 
                                20
                                );
		} 
        else 
        {
            graphics.drawString(
                        menuLabels[menuIndex], 
                        56 , 
                        180 , 
                        20
                        );
        }
    }

    private static void enterGame() 
    {
    	// Clears queued and held keys so that menu input does not carry into play.
    	resetKeys();
         
        GameMain.changeState(gameMode);
    }
    
    private static void updatePlay() 
    {
        if (!drainKeyEvents()) 
        {
            return;
        }
        
        GameMain.updateState();
    }

    private static void drawPlay() 
    {
        GameMain.renderAll();
    }

    /**
     * Binds actions 0, 1 and 3 to mapped codes 2, 4 and 6 for previous page, next page and back.
     * initInfo uses the same bindings.
     */
    private static void initHelp() 
    {
        helpPage = 0;
        setActionState(0, 2);
        setActionState(1, 4);
        setActionState(3, 6);
    }

    /**
     * Pages run from 0 to 7, matching the eight text blocks in drawHelp. Back goes to the menu
     * when screenArg is 1; otherwise it enters play with gameMode 3.
     */
    private static void updateHelp() 
    {
    	resetKeys();
        if (isActionSet(0) && helpPage > 0) 
        {
            helpPage--;
        }
        if (isActionSet(1) && helpPage < 7) 
        {
            helpPage++;
        }
        if (isActionSet(3)) 
        {
            if (screenArg == 1) 
            {
                setState(STATE_MENU, 3);
			} 
            else 
            {
                gameMode = 3;
                setState(STATE_GAME, 3);
            }
        }
    }

    private static void drawHelp() 
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFBBB06);
        graphics.fillRect(0, 0, screenWidth, screenHeight );
        graphics.setColor(0x3C0008);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        // Lines are placed 19 px apart starting at y 5, so nine lines end at y 157, above the back
        // label at screenHeight - 19 = 185.
        String[][] texts = new String[][] 
        {
                { 
                  "[故事背景]", 
                  "  人类在库姆特行星",
                  "的研究基地突然和地",
                  "球的通讯中断，连续",
                  "一个星期没有联络上",
                  "，那里的一个军用基",
                  "地以同样没有任何的",
                  "信息。地球联邦政府",
                  "决定派人到库姆岛上"
             },
                {
                 "进行侦查，看看究竟",
                 "发生了什么事情。地",
                 "球联邦派出了星河战",
                 "队的特战队员代号“",
                 "炎雷”的科特上尉。",
                 "[游戏玩法]",
                 "  玩家扮演科特上尉",
                 "运用自己的智慧和力",
                 "量，在外星上取得有"
              },
                {
                 "价值的情报，安全的",
                 "返回地球联邦。",
                 "游戏中玩家可以使用",
                 "多种武器装备：",
                 "激光剑：原始装备，",
                 "刚开始游戏就配备，",
                 "用于近距离攻击。",
                 "手枪：原始配备，子",
                 "弹量无限，威力比较"
                },
                {
                 "小。",
                 "激光枪：在基地武器",
                 "提供机上获取。",
                 "弹药可以从打开的武",
                 "器箱中取得。威力较",
                 "大。最大带弹量是99",
                 "发。",
                 "激光炮：在基地武器",
                 "提供机上获取。"
                 },
                 {
                 "弹药可以从打开的武",
                 "器箱中取得。威力很",
                 "大。最大带弹量是40",
                 "发。",
                 "定时炸弹：原始配备",
                 "，但是可以从打的武",
                 "器箱中补充。",
                 "对自身没有伤害。",
                 "[按键信息]"
                 },
                 {
                 "方向/数字2846键：",
                 "控制上下左右移动。",
                 "上下方向键：菜单项",
                 "上下选取/翻页。",
                 "左右方向键：开机界",
                 "面菜单的选取。",
                 "右软键：确定。",
                 "/游戏中调出主菜单",
                 "/对话翻页。"
                 },
                 {
                 "左软键：返回。",
                 "数字键5/中键：激光",
                 "剑攻击/对话翻页。",
                 "数字键9：安放定时",
                 "炸弹。",
                 "数字键7：发射激光",
                 "炮攻击。",
                 "数字键3：发射激光",
                 "枪子弹。"
                 },
                 {
                 "数字键1：发射手枪",
                 "子弹。",
                 "数字键0：触发和机",
                 "器人对话，触发武器",
                 "机。"
                 }
                };
        String[] lines = texts[helpPage];
        graphics.setFont(EnginF.smallFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for( int i = 0; i < lines.length; i++) 
        {
            drawText(lines[i], 10, 5 + 19 * i, bgColor);
        }
        drawText("返回", 7, screenHeight - 18 - 1, bgColor);
        // The arrows are 12×7 cells of uiImage. The cell at source y 7 marks a later page and the
        // cell at y 0 an earlier page. frame % 2 shifts each by one pixel to make it bob.
        if (helpPage < 7) 
        {
            drawImageClipped(uiImage, screenWidth /2 + 10, screenHeight - 12 - frame % 2
                    , 0, 7, 12, 7);
        }
        if (helpPage > 0) {
            drawImageClipped(uiImage, screenWidth /2 - 20
                    , screenHeight - 12 + frame % 2, 0, 0, 12, 7);
        }
    }

    private static void initInfo() {
        infoPage = 0;
        setActionState(0, 2);
        setActionState(1, 4);
        setActionState(3, 6);
    }

    /**
     * Has two pages, 0 and 1. Back returns to the menu only when screenArg is 1 and does nothing
     * otherwise.
     */
    private static void updateInfo() 
    {
    	resetKeys();
        if (isActionSet(0) && infoPage > 0) 
        {
            infoPage--;
        }
        if (isActionSet(1) && infoPage < 1) 
        {
            infoPage++;
        }
        if (isActionSet(3)) 
        {
            if (screenArg == 1) 
            {
                setState(STATE_MENU, 4);
			}
        }
    }

    /**
     * Uses the same layout as drawHelp, with text starting at x 5 and y 8.
     */
    private static void drawInfo() 
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFBBB06);
        graphics.fillRect(0, 0, screenWidth, screenHeight );
        graphics.setColor(0x3C0008);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        String[][] texts = 
            new String[][] {
                { 
                  "应用名称：", 
                  "星际之虫族入侵", 
                  "版本号：v1.0",
                  "发行商：", 
                  "示例发行商出品",
                  "客服电话：", 
                  "000-00000000",
                  "Email:",
                  "help@publisher.example"
             },
                {
                 "开发商：", 
                 "示例开发工作室",
                 "联系电话：", 
                 "000-00000001"}
            };
        String[] lines = texts[infoPage];
        graphics.setFont(EnginF.smallFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < lines.length; i++) 
        {
            drawText(lines[i], 5, 8 + 19 * i, bgColor);
        }
        drawText("返回", 7, screenHeight - 18 - 1, bgColor);
        
        if (infoPage < 1) 
        {
            drawImageClipped(uiImage, screenWidth /2 + 10
                    , screenHeight - 12 - frame % 2, 0, 7, 12, 7);
        }
        if (infoPage > 0) 
        {
            drawImageClipped(uiImage, screenWidth /2 - 20
                    , screenHeight - 12 + frame % 2, 0, 0, 12, 7);
        }
    }

    /**
     * The colour stays set on the shared Graphics after the call; anchor 20 places the text by its
     * top-left corner.
     */
    public static void drawText(String text, int x, int y, int color) 
    {
        graphics.setColor( color );
        graphics.drawString( text, x, y, 20 );
    }

    /**
     * From the queue, only releases reach GameMain; queued presses are popped and ignored. If
     * GameMain.onKey accepts a release, draining stops there: later events stay queued for the
     * next tick and the held-key pass is skipped. Otherwise each held code from 1 to 4 is sent as
     * a press on every tick.
     */
    private static boolean drainKeyEvents() 
    {
        while (queueSize() > 0) 
        {
            popKeyPair(keyPair);
            if (keyPair[0] == EVENT_RELEASE) 
            {
                if( GameMain.onKey(
                            EVENT_RELEASE, 
                            keyPair[1]
                            ) 
                    ) 
                {
                    return true;
                }
            }
        }

        for(int i = 1; i <= 4; i++) 
        {
            if(keyDown[i]) 
            {
                GameMain.onKey(
                        EVENT_PRESS, 
                        i
                        );
            }
        }
        return true;
    }

    /**
     * Cuts a width×height region from a sprite sheet. The clip is set to the destination rectangle
     * and the whole image is drawn shifted, so source point (offsetX, offsetY) lands at (x, y).
     * For example, offset (0,7) with size 12×7 shows rows 7 to 13. The clip stays set afterwards,
     * which is why the draw routines reset it before drawing the full screen.
     */
    public static final void drawImageClipped(
            Image image,
            int x,
            int y,
            int offsetX,
            int offsetY,
            int width,
            int height
            ) 
    {
        graphics.setClip(x, y, width, height);
        if(image != null) 
        {
            graphics.drawImage(
                    image,
                    x - offsetX,
                    y - offsetY,
                    20
                    );
        }
        else
        {
        	// A null image only prints a marker line, and nothing is drawn.
        	System.out.println("gmimage{{{{{");
        }
    }

    public static void clearActions() 
    {
        actionFlags = 0;
    }
    
    public static boolean isActionSet(int action) 
    {
        // Action indexes must stay below 32 to fit in the int mask; ACTION_COUNT is 30.
        return (actionFlags & 1 << action) != 0;
    }

    public static void setAction(int action) 
    {
        actionFlags |= 1 << action;
    }

    public static void setActionState(int action, int state) 
    {
        actionStates[action] = state;
    }

    /**
     * Sets the lowest action index bound to this code. Entries never assigned stay 0, so a code of
     * 0 matches the lowest unbound action. Bindings made by earlier screens stay until they are
     * overwritten or cleared by clearActionStates.
     */
    private static void releaseAction(int action) 
    {
        int i;

        for (i = 0;i < ACTION_COUNT;i++) 
        {
        	if (actionStates[i] == action) 
            {
                break;
            }
		}
        if (i != ACTION_COUNT)
        	setAction(i);
    }

    public static void clearActionStates() 
    {
        for (int i = 0;i < ACTION_COUNT;i++) 
        {
        	actionStates[i] = 0;
		}
    }

    /**
     * Synchronized with the queue methods because key callbacks push events from the UI thread
     * while the loop thread reads them.
     */
    public static synchronized void resetKeys() 
    {
        queueReadPos = 0;
        queueWritePos = 0;
        for (int i = 0; i < 19; i++) 
        {
            keyDown[i] = false;
        }
    }

    public static synchronized int queueSize() 
    {
        // Adding QUEUE_LEN keeps the result non-negative after wrap-around. Example: write 2 and
        // read 126 gives (2 + 128 - 126) % 128 = 4 slots, which is two events.
        return (queueWritePos + QUEUE_LEN - queueReadPos) % QUEUE_LEN;
    }

    /**
     * Does not check for an empty queue; callers check queueSize first.
     */
    public static synchronized void popKeyPair(int[] pair) 
    {
        pair[0] = eventQueue[queueReadPos];
        queueReadPos = (queueReadPos + 1) % QUEUE_LEN;
        pair[1] = eventQueue[queueReadPos];
        queueReadPos = (queueReadPos + 1) % QUEUE_LEN;
    }

    public static synchronized void pushKeyEvent(int type, int code) 
    {
        int needed = 2;
        // The oldest pairs are dropped until the new pair fits. The size is always even, so after
        // a push the queue holds at most 126 slots (63 events) and never reaches 128, which would
        // read as empty.
        while (queueSize() + needed > 127) 
        {
            popKeyPair(scratchPair);
        }

        eventQueue[queueWritePos] = type;
        queueWritePos = (queueWritePos + 1) % QUEUE_LEN;
        eventQueue[queueWritePos] = code;
        queueWritePos = (queueWritePos + 1) % QUEUE_LEN;
    }

    //Game_Thread
    public static class GameLoop extends Thread
    {
        private long frameDelay;
		private long lastFrameTime;
        /**
         * Milliseconds between the start of the previous tick and the latest clock reading.
         */
        public long elapsedMs;
        private final GameCanvas canvas;

        public GameLoop(GameCanvas canvas) 
        {
            this.canvas = canvas;
            frameDelay = frameDelayMs;
            lastFrameTime = 0;
            elapsedMs = 1;
        }

        /**
         * Rounds to the nearest millisecond: 30 fps gives (1000 + 15) / 30 = 33 ms.
         */
        public void setFrameRate(int fps) 
        {
            frameDelay = (1000 + fps / 2) / fps;
        }

        /**
         * Sleeps in 5 ms steps until the next tick is due within 5 ms. The first tick runs at once
         * because lastFrameTime starts at 0. Each tick then updates, paints and advances frame
         * until alive becomes false.
         */
        public void run()
        {
            while (alive) 
            {
                long now = 0;
                long wait = 0;
            
                try 
                {
                    do 
                    
                    {
                        if (wait > 5) 
                        {
                            Thread.sleep(5);
                        }
                        now = System.currentTimeMillis();
                        elapsedMs = now - lastFrameTime;
                        wait = frameDelay - elapsedMs;
                    } while (wait > 5);
                } 
                catch (Exception exception) 
                {
                }
                lastFrameTime = now;
                updateState();
                // serviceRepaints blocks until paint returns, so painting stays true for the whole
                // paint and is cleared only afterwards.
                painting = true;
                if (running) 
                {
                    canvas.repaint(0,0,screenWidth, screenHeight);
                    canvas.serviceRepaints();
                }
                
                painting = false;
                frame++;

            }
        }
    }
 

}
