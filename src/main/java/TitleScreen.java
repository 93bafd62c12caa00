/*
 * Drives the splash, title menu, in-game menu, settings, help, slot bar and map-select screens of
 * a 240x320 javax.microedition.lcdui game. paint dispatches on the static screenState and draws
 * the matching screen, unless overlayOpen is set, in which case a scrolling text overlay takes
 * over the whole frame. keyPressed sends keys to moveCursor, confirmSelection or the back
 * handling, and these change screenState, the shared static cursor and the overlay flags. Other
 * classes read and write that static state through GameCanvas, and this class drives GameCanvas
 * through setState, gameState and its text and save helpers. The splash state (-2) must run out
 * first, because it loads most of the images that the menu screens later draw, and only then moves
 * to menu state 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing GameConstants is what lets SCREEN_WIDTH, SCREEN_HEIGHT and the SOFT_KEY_* codes be
 * used here without qualification.
 */
public class TitleScreen implements GameConstants {
    /**
     * Four overlay texts: indices 0 to 2 are opened from the help list by cursor position, and
     * index 3 is opened by the about entry of the title menu.
     */
    private String[] helpTexts;
    /**
     * Menu cursor to restore when leaving a sub-screen. Entering a sub-screen stores the entry
     * that opened it (1 save, 2 sound, 3 help, 4 about), or the help item when a help text is
     * opened.
     */
    private byte savedCursor;
    /**
     * Selects which menu state 0 shows: true draws the in-game menu over the running game, false
     * draws the title start menu. It also changes how moveCursor, confirmSelection and the back
     * key treat state 0.
     */
    public static boolean inSubMenu;
    /**
     * Selected entry on whichever screen is active. It is shared by every screen, so each state
     * change resets or restores it explicitly.
     */
    public static byte cursor;
    /**
     * Counts splash frames from 60 down to 0; drawSplash chooses both its drawing phase and its
     * loading step from this value.
     */
    private byte splashTimer;
    /**
     * Current screen: -2 splash, 0 menu, 1 sound, 3 help list, 4, 5 saved notice, 6 paused, 7 map,
     * 8 snapshot, 9 slot bar, 11 end text; confirmSelection also handles 10. Menu entries that
     * start the game set -3, which paint does not draw.
     */
    public static byte screenState;
    private Image splashLogoTop;
    private Image splashLogoBottom;
    public Image gameBackground;
    public Image snapshotImage;
    /**
     * Sprites for the help list, in-game menu labels and their frames. They are created only at
     * splash steps 12 and 15, so drawing before then would hit null.
     */
    private AnimatedSprite helpSprite;
    private AnimatedSprite gameMenuSprite;
    private AnimatedSprite gameMenuFrameSprite;
    public Image menuBackground;
    public AnimatedSprite menuSprite;
    private AnimatedSprite menuSpriteFrame;
    /**
     * Cell 0 is the up arrow, shown while the text is scrolled down; cell 1 is the down arrow,
     * shown while more lines remain below.
     */
    public AnimatedSprite scrollArrows;
    public Image cursorImage;
    private GameCanvas canvas;
    /**
     * While true, paint draws only the text overlay, arrow keys scroll its text, and confirm is
     * ignored; only the back key closes it.
     */
    private boolean overlayOpen;
    /**
     * Flips on every start-menu paint so the two frame cells bob one pixel apart and back.
     */
    private boolean blinkToggle;
    private int blinkOffset;
    public static boolean soundOn;
    /**
     * 1 for the about overlay, 2 for a help overlay, 0 after closing. It decides which title is
     * drawn and which screen the back key returns to.
     */
    private int overlayType;
    public static boolean enteringGame;
    /**
     * Per-call change of fadeLevel; its sign flips at each end so the level bounces between 0 and
     * 255.
     */
    private int fadeStep;
    private int fadeLevel;
    public static int frameCounter;
    /**
     * Alternates 0 and 1 on each overlay paint, shifting the scroll arrows down one pixel on every
     * other frame.
     */
    private byte scrollToggle;
    /**
     * Adds a seventh slot to the slot bar, which is the map-select entry; a new game from the
     * title menu clears it.
     */
    public static boolean extraSlotUnlocked;
    public static Image slotImage;
    /**
     * Map-select images are static and are loaded on entering state 7 and set to null again when
     * it is left by either confirm or back.
     */
    private static Image chuanBackground;
    private static AnimatedSprite chuanSprite;
    private static AnimatedSprite chuanMarkerSprite;
    /**
     * Map-select destinations; the static block gives the column meaning. Only the first three
     * rows can be selected unless GameCanvas.stage is 10.
     */
    private static int[][] mapPositions;
    public static boolean mapSelected;
    /**
     * Source image for drawBubble; each bubble type clips a different region out of it.
     */
    public Image spriteSheet;
    private boolean loadPending;
    
    /**
     * Sets up a fresh title screen: cursor 0, a 60-frame splash and sound on, which overrides the
     * false set by the static block. Only the two splash logos are loaded here; everything else is
     * loaded by drawSplash as the timer runs down.
     */
    public TitleScreen(final GameCanvas canvas) {
        this.helpTexts = new String[] { "\u9b3c\u529b\u5e2e\u52a9\u9b3c\u738b\u5b97\u706d\u4e86\u53e6\u5916\u4e09\u4e2a\u9b54\u6559\u7684\u5e2e\u6d3e\uff0c\u56de\u5230\u9b3c\u738b\u5b97\u540e\uff0c\u9b3c\u738b\u5b97\u4e3b\u5f53\u5fc3\u4ed6\u529f\u9ad8\u76d6\u4e3b\uff0c\u8ba1\u5212\u7740\u8981\u9664\u6389\u4ed6\uff0c\u53ef\u662f\u9b3c\u529b\u5df2\u7ecf\u627e\u5230\u4e86\u5929\u4e66\uff0c\u5b66\u4f1a\u4e86\u5929\u706b\uff0c\u518d\u52a0\u4e0a\u6700\u540e\u5f97\u5230\u7684\u4e0d\u6b7b\u5370\u6cd5\uff0c\u81ea\u5df1\u5df2\u7ecf\u5e76\u975e\u4ed6\u7684\u5bf9\u624b\u4e86\u3002\u4e8e\u662f\u6545\u610f\u8bf4\u81ea\u5df1\u8981\u95ed\u5173\u517b\u4f24\uff0c\u6697\u5730\u91cc\u5374\u5f00\u59cb\u4fee\u70bc\u5357\u7586\u5deb\u672f\u3002\u5728\u9b3c\u738b\u95ed\u5173\u534a\u5e74\u540e\uff0c\u7ec8\u4e8e\u4fee\u70bc\u6210\u4e86\u6444\u9b42\u672f\uff0c\u5728\u51fa\u5173\u7684\u65f6\u5019\uff0c\u5c31\u53ec\u96c6\u4e86\u9752\u9f99\u3001\u767d\u864e\u3001\u6731\u96c0\u3001\u7384\u6b66\u56db\u5927\u5723\u4f7f\uff0c\u6444\u53d6\u4e86\u9b3c\u529b\u7684\u4e09\u9b42\u4e03\u9b44\uff0c\u5c01\u5370\u4e8e\u9b54\u6559\u5947\u5b9d\u4f0f\u9f99\u9f0e\u4e2d\u3002\u5f53\u767d\u72d0\u77e5\u9053\u8fd9\u4e2a\u6d88\u606f\u540e\uff0c\u60f3\u8d77\u9b3c\u529b\u66fe\u7ecf\u6551\u8fc7\u5979\uff0c\u5e76\u4e14\u5e2e\u52a9\u5979\u4eec\u6bcd\u5b50\u56e2\u805a\uff0c\u4e3a\u4e86\u62a5\u6069\uff0c\u767d\u72d0\u51b3\u5b9a\u53bb\u9b3c\u738b\u5b97\u62a2\u51fa\u4f0f\u9f99\u9f0e\uff0c\u6551\u6d3b\u9b3c\u529b", "\u5728\u672c\u6e38\u620f\u4e2d\uff0c\u767d\u72d0\u4e3a\u4e86\u6551\u6d3b\u9b3c\u529b\uff0c\u5c06\u4f1a\u627e\u5bfb\u8f6e\u56de\u73e0\uff0c\u5e76\u4e14\u6df1\u5165\u5357\u7586\uff0c\u627e\u5230\u5deb\u5e08\uff0c\u9b3c\u533b\u7b49\u4eba\uff0c\u6700\u540e\u6253\u8d25\u9b3c\u738b\uff0c\u593a\u5f97\u9b54\u6559\u5947\u5b9d\u4f0f\u9f99\u9f0e\uff0c\u5728\u5357\u7586\u5deb\u5e08\u7684\u8bf4\u660e\u4e0b\uff0c\u6551\u6d3b\u9b3c\u529b\uff01\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u4f1a\u9047\u5230\u4e0d\u540c\u7684NPC\uff0c\u63a5\u53d7\u5230\u4e0d\u540c\u7684\u4efb\u52a1\uff0c\u4e0d\u4f46\u53ef\u4ee5\u66f4\u5feb\u7684\u719f\u6089\u6e38\u620f\uff0c\u66f4\u53ef\u4ee5\u83b7\u5f97\u8d85\u70ab\u7684\u6280\u80fd\uff01", "\u65b9\u5411\u952e/\u6570\u5b57\u952e2\u30014\u30016\u30018\uff1a\u63a7\u5236\u4e3b\u89d2\u884c\u8d70/n\u786e\u5b9a\u952e/\u6570\u5b575\u952e\uff1a\u786e\u5b9a\uff0c\u8df3\u8fc7\u5bf9\u8bdd/n\u9009\u62e9\u5947\u95e8\u9041\u7532\u6280\u80fd\u540e\uff1a\u6309\u65b9\u5411\u952e\u9009\u62e9\u5730\u56fe\uff0c\u6309\u786e\u5b9a\u952e\u53ef\u4ee5\u76f4\u63a5\u98de\u5230\u8981\u53bb\u7684\u5730\u56fe/n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355/n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6682\u505c", "\u793a\u4f8b\u6e38\u620f/n\u5de5\u4f5c\u5ba4/n\u5ba2\u670d\u7535\u8bdd:/n000-00000000/n\u5ba2\u670d\u90ae\u7bb1:/nsupport@studio.example/n\u5236\u4f5c:\u793a\u4f8b\u56e2\u961f/nwww.studio.example" };
        this.gameMenuSprite = null;
        this.gameMenuFrameSprite = null;
        this.overlayOpen = false;
        this.fadeStep = 10;
        this.fadeLevel = 0;
        this.scrollToggle = 0;
        this.loadPending = false;
        TitleScreen.cursor = 0;
        this.splashTimer = 60;
        this.overlayOpen = false;
        this.canvas = canvas;
        // soundOn starts true here, so a fresh title screen plays music from splash step 35
        // onward.
        TitleScreen.soundOn = true;
        TitleScreen.inSubMenu = false;
        this.splashLogoBottom = GameCanvas.loadImage("/images/logo1.png");
        this.splashLogoTop = GameCanvas.loadImage("/images/logo0.png");
        GameCanvas.gameState = 1;
    }
    
    /**
     * Draws one frame for the current state. Any open overlay wins over screenState, and a black
     * clear is done first for most states.
     */
    public void paint(final Graphics g) {
        // The overlay draws the frame backdrop, a title, the canvas text lines and the scroll
        // arrows, then returns so the screen under it is not drawn.
        if (this.overlayOpen) {
            this.drawBackdrop(g);
            if (this.overlayType == 1) {
                this.drawOutlinedText(g, 120, 10, "\u5173  \u4e8e", 65280, 255, 17);
            }
            else {
                // For a help overlay, cursor still holds the help item that was opened, because
                // moveCursor scrolls text instead of moving the cursor while the overlay is open.
                // The title therefore reuses that item's help-list cell.
                this.helpSprite.drawCell(g, 95, 10, TitleScreen.cursor);
            }
            g.setColor(255, 255, 255);
            this.canvas.drawLines(g, 3, 35);
            this.canvas.drawSoftKeys(g, -1, 2);
            if (this.canvas.viewCanvasY > 0) {
                this.scrollArrows.drawCell(g, 115, 296 + this.scrollToggle, 0);
            }
            // The down arrow shows only when the number of lines after the scroll position,
            // prompt.size() minus viewCanvasY, is more than promptCoord.
            if (this.canvas.prompt.size() - this.canvas.viewCanvasY > this.canvas.promptCoord) {
                this.scrollArrows.drawCell(g, 115, 306 + this.scrollToggle, 1);
            }
            if (this.scrollToggle == 0) {
                this.scrollToggle = 1;
            }
            else {
                this.scrollToggle = 0;
            }
            return;
        }
        // Every state from -2 to 8 except 0 and 6 is cleared to black first. States 0 and 6 draw
        // over the existing game picture, and 9 and 11 draw without clearing.
        if (TitleScreen.screenState >= -2 && TitleScreen.screenState < 9 && TitleScreen.screenState != 6 && TitleScreen.screenState != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
        }
        switch (TitleScreen.screenState) {
            case -2: {
                this.drawSplash(g);
                break;
            }
            case 0: {
                if (TitleScreen.inSubMenu) {
                    this.drawSubMenu(g);
                    break;
                }
                this.drawStartMenu(g);
                break;
            }
            case 1: {
                this.drawSoundSettings(g);
                this.canvas.drawSoftKeys(g, -1, 2);
                break;
            }
            case 3: {
                this.drawHelp(g);
                break;
            }
            case 4: {
                // Clip and colour are left at 128x128 and this colour for the text drawn by
                // drawLines.
                g.setClip(0, 0, 128, 128);
                g.setColor(16770948);
                this.canvas.drawLines(g, 2, 15);
                break;
            }
            case 5: {
                this.drawBackdrop(g);
                this.drawOutlinedText(g, 120, 160, "\u4fdd \u5b58 \u6210 \u529f", 65280, 255, 17);
                break;
            }
            case 6: {
                g.setColor(255, 255, 255);
                this.drawOutlinedText(g, 120, 160, "\u6e38\u620f\u6682\u505c", 65280, 255, 17);
                break;
            }
            case 7: {
                this.drawChuanMap(g);
                break;
            }
            case 8: {
                g.setColor(0, 0, 0);
                // frameCounter counts the frames in which the snapshot screen was shown.
                ++TitleScreen.frameCounter;
                g.drawImage(this.snapshotImage, 0, 0, 20);
                this.canvas.drawSoftKeys(g, 0, -1);
                break;
            }
            case 9: {
                this.drawSlotSelect(g);
                break;
            }
            case 11: {
                this.canvas.drawLines(g, 5, 20);
                g.drawString("\u7ed3\u675f\u6e38\u620f", 64, 86, 17);
                this.canvas.drawSoftKeys(g, -1, 2);
                break;
            }
        }
    }
    
    /**
     * Draws centred text whose colour pulses. Each channel is scaled by fadeLevel, and the level
     * then moves by fadeStep and bounces at 0 and 255. The colour is set before the level changes.
     */
    public void drawFadingText(final Graphics g, final String text, final int x, final int y, final int r, final int gg, final int b) {
        // Channel math with r=255, gg=128, b=0 at level 100: red 100*255/255=100, green
        // 100*128/255=50, blue 0. The value is packed as 100*65536 + 50*256.
        g.setColor(this.fadeLevel * r / 255 * 65536 + this.fadeLevel * gg / 255 * 256 + this.fadeLevel * b / 255);
        this.fadeLevel += this.fadeStep;
        // From 0 the level steps 10, 20 ... 250, then 260 is clamped to 255 and the step becomes
        // -10, so the next values are 245, 235 and so on.
        if (this.fadeLevel >= 255) {
            this.fadeLevel = 255;
            this.fadeStep = -this.fadeStep;
        }
        else if (this.fadeLevel <= 0) {
            this.fadeLevel = 0;
            this.fadeStep = -this.fadeStep;
        }
        g.drawString(text, x, y, 17);
    }
    
    /**
     * Draws the running game and then six in-game menu rows 15 pixels apart. The selected row uses
     * frame cell 1 and label cell i*2+1, and the other rows use cells 0 and i*2.
     */
    private void drawSubMenu(final Graphics g) {
        this.canvas.drawGame(g);
        for (int i = 0; i < 6; ++i) {
            if (i == TitleScreen.cursor) {
                this.gameMenuFrameSprite.drawCell(g, 0, 15 * i, 1);
                this.gameMenuSprite.drawCell(g, 4, 2 + 15 * i, i * 2 + 1);
            }
            else {
                this.gameMenuFrameSprite.drawCell(g, 0, 15 * i, 0);
                this.gameMenuSprite.drawCell(g, 4, 2 + 15 * i, i * 2);
            }
        }
        this.canvas.drawSoftKeys(g, 1, 2);
    }
    
    /**
     * Draws the title menu with the label cell matching cursor. The frame cells above and below
     * the menu move one pixel apart on alternate frames.
     */
    private void drawStartMenu(final Graphics g) {
        if (this.blinkToggle) {
            this.blinkOffset = 0;
        }
        else {
            this.blinkOffset = 1;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.gameBackground, 0, 0, 20);
        g.drawImage(this.menuBackground, 148, 236, 20);
        this.menuSpriteFrame.drawCell(g, 152, 229 - this.blinkOffset, 0);
        this.menuSpriteFrame.drawCell(g, 152, 305 + this.blinkOffset, 1);
        this.menuSprite.drawCell(g, 140, 245, TitleScreen.cursor);
        this.blinkToggle = !this.blinkToggle;
        // Ends each title-menu frame with a call to GameCanvas.sleepAndGc(100).
        GameCanvas.sleepAndGc(100);
    }
    
    /**
     * Runs in three phases by timer: 60 to 41 shows the first logo on white and grows a white wipe
     * over it from 50 down; 40 to 21 shows the second logo; 20 to 1 shows the game background
     * while a white wipe shrinks away. Each value then triggers at most one loading step.
     */
    private void drawSplash(final Graphics g) {
        if (this.splashTimer > 40) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.splashLogoTop, 120, 160, 3);
            // Timer 50 to 41 gives wipe time 10 to 19 against maxTime 11, so the white blocks grow
            // to full size and hide the logo before the second phase starts.
            if (this.splashTimer < 51) {
                this.drawWipe(g, 16777215, 60 - this.splashTimer, 11, 0);
            }
        }
        else if (this.splashTimer > 20) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.splashLogoBottom, 120, 160, 3);
        }
        else if (this.splashTimer > 0) {
            g.drawImage(this.gameBackground, 120, 0, 17);
            // Timer 20 gives time 0, and direction 1 turns that into full-size white blocks. By
            // timer 1 (time 19) every row has shrunk to nothing, revealing the background loaded
            // at step 32.
            this.drawWipe(g, 16777215, 20 - this.splashTimer, 11, 1);
        }
        // Resources are loaded step by step while the splash counts down
        switch (this.splashTimer) {
            case 5: {
                this.canvas.initManagers();
                break;
            }
            case 10: {
                this.canvas.initPlayerSprite();
                break;
            }
            case 12: {
                this.helpSprite = new AnimatedSprite(GameCanvas.loadImage("/images/help.png"), 49, 14);
                this.scrollArrows = new AnimatedSprite(GameCanvas.loadImage("/images/scroll_arrows.png"), 9, 8);
                break;
            }
            case 15: {
                this.cursorImage = GameCanvas.loadImage("/images/menu5.png");
                this.gameMenuSprite = new AnimatedSprite(GameCanvas.loadImage("/images/game_menu.png"), 33, 11);
                this.gameMenuFrameSprite = new AnimatedSprite(GameCanvas.loadImage("/images/gamemenu.png"), 41, 15);
                break;
            }
            // The second logo is last drawn at timer 21, so dropping it at 18 cannot blank a
            // visible frame.
            case 18: {
                if (this.splashLogoBottom != null) {
                    this.splashLogoBottom = null;
                }
                GameCanvas.sleepAndGc(40);
                break;
            }
            case 21: {
                this.menuSpriteFrame = new AnimatedSprite(GameCanvas.loadImage("/images/menu4.png"), 10, 13);
                this.menuSprite = new AnimatedSprite(GameCanvas.loadImage("/images/menu0.png"), 21, 59);
                break;
            }
            case 25: {
                this.menuBackground = GameCanvas.loadImage("/images/menu1.png");
                break;
            }
            case 30: {
                this.canvas.loadHud();
                break;
            }
            case 32: {
                this.gameBackground = GameCanvas.loadImage("/images/game.png");
                break;
            }
            case 35: {
                GameCanvas.playMusic();
                break;
            }
            // The first logo is last drawn at timer 41, so it is dropped at 38.
            case 38: {
                if (this.splashLogoTop != null) {
                    this.splashLogoTop = null;
                }
                break;
            }
            case 45: {
                this.canvas.initData();
                break;
            }
            case 55: {
                this.canvas.loadImages();
                break;
            }
        }
        // splashTimer is a byte, so the decrement stops at 0 to keep it from going negative and
        // repeating the loading steps. On reaching 0 the title menu takes over with cursor 0.
        if (this.splashTimer > 0) {
            --this.splashTimer;
        }
        if (this.splashTimer == 0) {
            TitleScreen.screenState = 0;
            TitleScreen.cursor = 0;
        }
    }
    
    /**
     * Moves the cursor by direction, -1 or 1, and wraps within the current screen's item count.
     * While the overlay is open the text scrolls instead, and states not listed keep a count of 1,
     * which pins the cursor at 0.
     */
    private void moveCursor(final byte direction) {
        if (this.overlayOpen) {
            this.canvas.scrollText(direction);
            return;
        }
        int itemCount = 1;
        switch (TitleScreen.screenState) {
            case 9: {
                itemCount = 6;
                // Seven slots when the map entry is unlocked, six otherwise, matching what
                // drawSlotSelect draws.
                if (TitleScreen.extraSlotUnlocked) {
                    itemCount = 7;
                    break;
                }
                break;
            }
            case 1: {
                itemCount = 2;
                break;
            }
            case 0: {
                if (TitleScreen.inSubMenu) {
                    itemCount = 6;
                    break;
                }
                itemCount = 6;
                // loadGame(0) is called on every move of the title menu. A true result allows all
                // six entries, including entry 1, which confirmSelection only acts on when this
                // same call succeeds.
                if (this.canvas.loadGame(0)) {
                    // Wrap example: cursor 0 and direction -1 give (0 - 1 + 6) % 6 = 5, the last
                    // entry.
                    TitleScreen.cursor = (byte)((TitleScreen.cursor + direction + itemCount) % itemCount);
                    return;
                }
                 TitleScreen.cursor = (byte)((TitleScreen.cursor + direction + itemCount) % itemCount);
                // Without a save the second entry is skipped
                if (TitleScreen.cursor == 1 && direction == 1) {
                    TitleScreen.cursor++;
                }
                else if (TitleScreen.cursor == 1 && direction == -1) {
                    TitleScreen.cursor--;
                }
                return;
            }
            case 3: {
                itemCount = 3;
                break;
            }
            case 7: {
                itemCount = 3;
                // The fourth map row becomes selectable only when GameCanvas.stage is 10.
                if (GameCanvas.stage == 10) {
                     itemCount = 4;
                    break;
                }
                break;
            }
        }
        TitleScreen.cursor = (byte)((TitleScreen.cursor + direction + itemCount) % itemCount);
    }
    
    /**
     * Acts on the highlighted entry of the current screen. Confirm does nothing while an overlay
     * is open, and the sound screen (1) has no case here because the back key applies that choice.
     */
    private void confirmSelection() {
        if (this.overlayOpen) {
            return;
        }
        switch (TitleScreen.screenState) {
            case 9: {
                switch (TitleScreen.cursor) {
                    case 0: {
                        TitleScreen.screenState = 0;
                        TitleScreen.cursor = 0;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // Slots 1 to 5 map to pages 0 to 4 of the player state before the canvas
                        // switches to state 2. Slot 0 returns to the menu instead.
                        GameCanvas.playerState.page = (byte)(TitleScreen.cursor - 1);
                        this.canvas.setState((byte)2);
                        break;
                    }
                    case 6: {
                        TitleScreen.screenState = 7;
                        TitleScreen.cursor = 0;
                        // Entering the map screen loads its images here; drawChuanMap also reloads
                        // any that are null.
                        TitleScreen.chuanBackground = GameCanvas.loadImage("/images/chuan.png");
                        TitleScreen.chuanSprite = new AnimatedSprite(GameCanvas.loadImage("/images/chuan1.png"), 46, 16);
                        TitleScreen.chuanMarkerSprite = new AnimatedSprite(GameCanvas.loadImage("/images/chuan2.png"), 16, 14);
                        break;
                    }
                }
                break;
            }
            case 10: {
                TitleScreen.cursor = 0;
                this.canvas.clearText();
                GameCanvas.gameState = 0;
                break;
            }
            case 0: {
                if (TitleScreen.inSubMenu) {
                    switch (TitleScreen.cursor) {
                        case 0: {
                            TitleScreen.cursor = 0;
                            // Entry 0 of the in-game menu only sets gameState to 0 and leaves
                            // screenState as it is.
                            GameCanvas.gameState = 0;
                            break;
                        }
                        case 1: {
                            this.canvas.saveGame();
                            // The saved-notice state remembers entry 1, so confirm or back returns
                            // the cursor to the save entry.
                            TitleScreen.screenState = 5;
                            TitleScreen.cursor = 0;
                            this.savedCursor = 1;
                            break;
                        }
                        case 2: {
                            TitleScreen.screenState = 1;
                            // The sound screen opens with the cursor on the current setting: 0 for
                            // on, 1 for off.
                            if (TitleScreen.soundOn) {
                                TitleScreen.cursor = 0;
                            }
                            else {
                                TitleScreen.cursor = 1;
                            }
                            this.savedCursor = 2;
                            break;
                        }
                        case 3: {
                            TitleScreen.screenState = 3;
                            TitleScreen.cursor = 0;
                            this.savedCursor = 3;
                            break;
                        }
                        case 4: {
                            // Returning to the title menu from the game releases the map view's
                            // sprites and reloads the three menu images that a new game released.
                            GameCanvas.mapView.releaseSprites();
                            this.loadMenuAssets();
                            TitleScreen.cursor = 0;
                            TitleScreen.screenState = 0;
                            TitleScreen.inSubMenu = false;
                            break;
                        }
                        case 5: {
                            this.canvas.releaseResources();
                            break;
                        }
                    }
                    break;
                }
                switch (TitleScreen.cursor) {
                    case 0: {
                        // enterSubMenu must run before the menu images are released, since it
                        // switches the canvas out of the title menu that draws them.
                        this.enterSubMenu();
                        TitleScreen.extraSlotUnlocked = false;
                        ItemMenu.hintIndex = 0;
                        this.releaseMenuAssets();
                        break;
                    }
                    case 1: {
                        // Continue only does something when loadGame(0) succeeds. enteringGame is
                        // true only for the duration of setState(5), and the cursor is reset
                        // whether or not loading succeeded.
                        if (this.canvas.loadGame(0)) {
                            TitleScreen.enteringGame = true;
                            GameCanvas.initmap = true;
                            this.canvas.setState((byte)5);
                            TitleScreen.enteringGame = false;
                            TitleScreen.inSubMenu = true;
                            TitleScreen.screenState = -3;
                            TitleScreen.cursor = 0;
                        }
                        TitleScreen.cursor = 0;
                        break;
                    }
                    case 2: {
                        TitleScreen.screenState = 1;
                        if (TitleScreen.soundOn) {
                            TitleScreen.cursor = 0;
                        }
                        else {
                            TitleScreen.cursor = 1;
                        }
                        this.savedCursor = 2;
                        break;
                    }
                    case 3: {
                        TitleScreen.screenState = 3;
                        TitleScreen.cursor = 0;
                        this.savedCursor = 3;
                        break;
                    }
                    case 4: {
                        // The about overlay reuses helpTexts[3] and stores 4 so closing it returns
                        // to the about entry.
                        this.canvas.showText(this.helpTexts[3], 225, 11);
                        this.overlayOpen = true;
                        this.overlayType = 1;
                        TitleScreen.cursor = 0;
                        this.savedCursor = 4;
                        break;
                    }
                    case 5: {
                        this.canvas.releaseResources();
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Cursor is 0 to 2 here because moveCursor limits the help list to three items, so
                // only the first three help texts are reachable from this screen.
                this.canvas.showText(this.helpTexts[TitleScreen.cursor], 225, 11);
                this.overlayOpen = true;
                this.overlayType = 2;
                this.savedCursor = TitleScreen.cursor;
                break;
            }
            case 5: {
                TitleScreen.screenState = 0;
                TitleScreen.cursor = this.savedCursor;
                break;
            }
            case 11: {
                this.loadMenuAssets();
                TitleScreen.inSubMenu = false;
                TitleScreen.screenState = 0;
                TitleScreen.cursor = 0;
                this.canvas.clearText();
                break;
            }
            case 8: {
                this.loadMenuAssets();
                TitleScreen.screenState = 0;
                TitleScreen.inSubMenu = false;
                this.snapshotImage = null;
                TitleScreen.cursor = 0;
                break;
            }
            // Map confirm accepts rows 0 to 3; moveCursor already limits the cursor to the rows
            // allowed for the current stage.
            case 7: {
                switch (TitleScreen.cursor) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Columns 2 to 4 of the selected row are copied into spawnPoint, stage
                        // and dir. The map images are released before the state change because
                        // they are reloaded whenever state 7 is entered again.
                        GameCanvas.spawnPoint = TitleScreen.mapPositions[TitleScreen.cursor][2];
                        GameCanvas.stage = TitleScreen.mapPositions[TitleScreen.cursor][3];
                        GameCanvas.stageChange = true;
                        // Example: row 1 {137, 142, 6, 1, 4} sets spawnPoint 6, stage 1 and dir 4.
                        this.canvas.dir = TitleScreen.mapPositions[TitleScreen.cursor][4];
                        TitleScreen.chuanBackground = null;
                        TitleScreen.chuanSprite = null;
                        TitleScreen.chuanMarkerSprite = null;
                        TitleScreen.mapSelected = true;
                        this.canvas.setState((byte)5);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Marks the menu as the in-game one and hands control to canvas state 5. State -3 has no paint
     * case, so nothing of this class is drawn until the state changes again.
     */
    private void enterSubMenu() {
        TitleScreen.inSubMenu = true;
        TitleScreen.screenState = -3;
        this.canvas.setState((byte)5);
    }
    
    /**
     * Codes 1 and 2 move back a step, 5 and 6 move forward, and 8 or SOFT_KEY_CONFIRM confirm.
     * SOFT_KEY_BACK first closes an overlay, and when none is open it steps back out of the
     * current screen.
     */
    public void keyPressed(final int key) {
        switch (key) {
            case 1: 
            case 2: {
                this.moveCursor((byte)-1);
                break;
            }
            case 5: 
            case 6: {
                this.moveCursor((byte)1);
                break;
            }
            case SOFT_KEY_BACK: {
                // Closing the about overlay returns to the title menu and closing a help overlay
                // returns to the help list, each with the cursor that was stored when it opened.
                if (this.overlayOpen) {
                    if (this.overlayType == 1) {
                        TitleScreen.screenState = 0;
                        TitleScreen.cursor = this.savedCursor;
                    }
                    else if (this.overlayType == 2) {
                        TitleScreen.screenState = 3;
                        TitleScreen.cursor = this.savedCursor;
                    }
                    this.overlayType = 0;
                    GameCanvas.inTalk = false;
                    // Text and the overlay flag are kept when screenState is 8, so in that state
                    // the overlay stays open after back.
                    if (TitleScreen.screenState != 8) {
                        this.canvas.clearText();
                        this.overlayOpen = false;
                    }
                    break;
                }
                switch (TitleScreen.screenState) {
                    case 0: {
                        // Back on the in-game menu opens the slot bar with the first slot
                        // selected; back on the title menu is ignored.
                        if (TitleScreen.inSubMenu) {
                            TitleScreen.screenState = 9;
                            TitleScreen.cursor = 0;
                        }
                        break;
                    }
                    case 1: {
                        // The sound choice only takes effect here: cursor 0 turns sound on and
                        // starts music, anything else turns it off and stops music.
                        if (TitleScreen.cursor == 0) {
                            TitleScreen.soundOn = true;
                            GameCanvas.playMusic();
                        }
                        else {
                            TitleScreen.soundOn = false;
                            GameCanvas.stopMusic();
                        }
                        TitleScreen.screenState = 0;
                        TitleScreen.cursor = this.savedCursor;
                        break;
                    }
                    case 5: {
                        TitleScreen.screenState = 0;
                        TitleScreen.cursor = this.savedCursor;
                        break;
                    }
                    case 3: {
                        TitleScreen.screenState = 0;
                        // Cursor 3 is the help entry, so leaving help highlights the entry that
                        // opened it.
                        TitleScreen.cursor = 3;
                        break;
                    }
                    case 7: {
                        TitleScreen.chuanBackground = null;
                        TitleScreen.chuanSprite = null;
                        TitleScreen.chuanMarkerSprite = null;
                        TitleScreen.screenState = 9;
                        // Back from the map returns to slot 6, the map-select slot that opened it.
                        TitleScreen.cursor = 6;
                        break;
                    }
                    // Leaving the slot bar restarts music if enabled, drops the slot and bubble
                    // images, and hands control back with gameState 0.
                    case 9: {
                        TitleScreen.cursor = 0;
                        if (TitleScreen.soundOn) {
                            GameCanvas.playMusic();
                        }
                        TitleScreen.slotImage = null;
                        this.spriteSheet = null;
                        TitleScreen.screenState = 0;
                        GameCanvas.gameState = 0;
                        break;
                    }
                    case 6: {
                        if (TitleScreen.soundOn) {
                            GameCanvas.playMusic();
                        }
                        TitleScreen.cursor = 0;
                        GameCanvas.showMenuKey = true;
                        GameCanvas.gameState = 0;
                        break;
                    }
                }
                break;
            }
            case 8:
            case SOFT_KEY_CONFIRM: {
                this.confirmSelection();
                break;
            }
        }
    }
    
    /**
     * Draws the help list with one sprite cell per row 40 pixels apart, starting at y=60, and the
     * cursor image beside the selected row. Four rows are drawn although the cursor only reaches
     * three.
     */
    private void drawHelp(final Graphics g) {
        this.drawBackdrop(g);
        this.drawOutlinedText(g, 120, 20, "\u6e38  \u620f  \u5e2e  \u52a9", 65280, 255, 17);
        for (int i = 0; i < 4; ++i) {
            if (TitleScreen.cursor == i) {
                g.drawImage(this.cursorImage, 75, 60 + 40 * i, 20);
            }
            this.helpSprite.drawCell(g, 95, 60 + 40 * i, i);
        }
        this.canvas.drawSoftKeys(g, -1, 2);
    }
    
    /**
     * Draws both sound options, with the colour pair and the cursor image marking which one cursor
     * selects.
     */
    private void drawSoundSettings(final Graphics g) {
        this.drawBackdrop(g);
        this.drawOutlinedText(g, 120, 20, "\u58f0  \u97f3  \u8bbe  \u7f6e", 65280, 255, 17);
        switch (TitleScreen.cursor) {
            case 0: {
                this.drawOutlinedText(g, 120, 100, "\u58f0\u97f3  \u5f00", 10222847, 1382740, 17);
                this.drawOutlinedText(g, 120, 130, "\u58f0\u97f3  \u5173", 11000540, 3110777, 17);
                g.drawImage(this.cursorImage, 55, 102, 20);
                break;
            }
            case 1: {
                this.drawOutlinedText(g, 120, 100, "\u58f0\u97f3  \u5f00", 11000540, 3110777, 17);
                this.drawOutlinedText(g, 120, 130, "\u58f0\u97f3  \u5173", 10222847, 1382740, 17);
                g.drawImage(this.cursorImage, 55, 132, 20);
                break;
            }
        }
    }
    
    /**
     * Draws text with a one-pixel outline. Eight copies are offset into the surrounding ring in
     * outlineColor, then the text goes on top in fillColor at the given anchor.
     */
    public void drawOutlinedText(final Graphics g, final int x, final int y, final String text, final int outlineColor, final int fillColor, final int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Draws a row of 23-pixel slot cells centred on the screen over the running game, with a label
     * bubble beside the selected slot. The slot icons come from slotImage.
     */
    private void drawSlotSelect(final Graphics g) {
        this.canvas.drawGame(g);
        final int slotCount = TitleScreen.extraSlotUnlocked ? 7 : 6;
        // Centring: a 6-slot bar is 138 pixels wide and a 7-slot bar 161, and startX is half the
        // remaining width.
        final int startX = (SCREEN_WIDTH - slotCount * 23) / 2;
        for (int i = 0; i < slotCount; ++i) {
            ItemMenu.titleBanner2.drawCell(g, startX + 23 * i, 297, 0);
            if (TitleScreen.cursor == i) {
                // playerState.dirty flips after each draw, so the highlight cell appears on every
                // other frame and blinks.
                if (GameCanvas.playerState.dirty) {
                    ItemMenu.titleBanner2.drawCell(g, startX + 23 * i, 297, 1);
                }
                if (TitleScreen.cursor == 6) {
                    this.drawBubble(g, startX + 23 * i, 297, 3, ItemMenu.titleBanner, 6, 7, false);
                }
                else {
                    // Slots past the middle get bubble type 1, which opens to the left. With six
                    // slots the middle is 5/2=2, so slots 3 to 5 go left; with seven it is 6/2=3,
                    // so slots 4 and 5 go left. Slot 6 always takes the wide type 3.
                    this.drawBubble(g, startX + 23 * i, 297, (i > (TitleScreen.extraSlotUnlocked ? 6 : 5) / 2) ? 1 : 0, ItemMenu.titleBanner, i, 0, true);
                }
            }
        }
        GameCanvas.playerState.dirty = !GameCanvas.playerState.dirty;
        if (!TitleScreen.extraSlotUnlocked) {
            // The 138-pixel clip is exactly six 23-pixel cells, so the seventh icon in slotImage
            // stays hidden while the extra slot is locked.
            g.setClip(startX, 297, 138, 23);
        }
        g.drawImage(TitleScreen.slotImage, startX, 297, 20);
        this.canvas.drawSoftKeys(g, 1, 2);
    }
    
    /**
     * Draws a speech bubble out of clipped regions of spriteSheet. Types 0 and 2 sit right of the
     * anchor and types 1 and 3 left of it; 2 and 3 add a second 28-pixel body piece. Each type
     * also draws a 3x3 tail at (x+9, y-3) and sprite cells inside the body.
     */
    public void drawBubble(final Graphics g, final int x, final int y, final int type, final AnimatedSprite sprite, final int spriteIndex1, final int spriteIndex2, final boolean singleSprite) {
        switch (type) {
            case 0: {
                g.setClip(x + 11, y - 19, 29, 17);
                g.drawImage(this.spriteSheet, x + 11, y - 19, 20);
                g.setClip(x + 9, y - 3, 3, 3);
                // The image is placed 29 pixels left and 3 up so that the 3x3 clip shows the sheet
                // region just past the 29-pixel body, used as the tail.
                g.drawImage(this.spriteSheet, x + 9 - 29, y - 3, 20);
                sprite.drawCell(g, x + 13, y - 17, spriteIndex1);
                break;
            }
            case 1: {
                g.setClip(x - 19, y - 19, 29, 17);
                g.drawImage(this.spriteSheet, x - 19, y - 19, 20);
                g.setClip(x + 9, y - 3, 3, 3);
                // Left-facing bubbles place the sheet 6 pixels up instead of 3, so the tail clip
                // shows the piece 3 rows lower in the sheet.
                g.drawImage(this.spriteSheet, x + 9 - 29, y - 6, 20);
                sprite.drawCell(g, x - 17, y - 17, spriteIndex1);
                break;
            }
            case 2: {
                g.setClip(x + 11, y - 19, 29, 17);
                g.drawImage(this.spriteSheet, x + 11, y - 19, 20);
                g.setClip(x + 11 + 28, y - 19, 28, 17);
                g.drawImage(this.spriteSheet, x + 11 + 27, y - 19, 20);
                g.setClip(x + 9, y - 3, 3, 3);
                g.drawImage(this.spriteSheet, x + 9 - 29, y - 3, 20);
                sprite.drawCell(g, x + 13, y - 17, spriteIndex1);
                // singleSprite draws only spriteIndex1 in the wide bubble; otherwise spriteIndex2
                // fills the second body piece 27 pixels further on.
                if (!singleSprite) {
                    sprite.drawCell(g, x + 13 + 27, y - 17, spriteIndex2);
                    break;
                }
                break;
            }
            case 3: {
                g.setClip(x - 17 - 29, y - 19, 29, 17);
                g.drawImage(this.spriteSheet, x - 17 - 29, y - 19, 20);
                g.setClip(x - 18, y - 19, 28, 17);
                g.drawImage(this.spriteSheet, x - 19, y - 19, 20);
                g.setClip(x + 9, y - 3, 3, 3);
                g.drawImage(this.spriteSheet, x + 9 - 29, y - 6, 20);
                sprite.drawCell(g, x - 17 - 27, y - 17, spriteIndex1);
                if (!singleSprite) {
                    sprite.drawCell(g, x - 17, y - 17, spriteIndex2);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the map-select screen: background, then for each row in mapPositions a label cell and
     * a marker centred on that row's point. The selected row uses odd label cell i*2+1 and marker
     * cell 1.
     */
    private void drawChuanMap(final Graphics g) {
        if (TitleScreen.chuanBackground == null) {
            TitleScreen.chuanBackground = GameCanvas.loadImage("/images/chuan.png");
        }
        if (TitleScreen.chuanSprite == null) {
            TitleScreen.chuanSprite = new AnimatedSprite(GameCanvas.loadImage("/images/chuan1.png"), 46, 16);
        }
        if (TitleScreen.chuanMarkerSprite == null) {
            TitleScreen.chuanMarkerSprite = new AnimatedSprite(GameCanvas.loadImage("/images/chuan2.png"), 16, 14);
        }
        g.drawImage(TitleScreen.chuanBackground, 0, 0, 20);
        for (int i = 0; i < TitleScreen.mapPositions.length; ++i) {
            if (TitleScreen.cursor == i) {
                // The offsets centre the 46x16 label cell 25 pixels above the point, and the 16x14
                // marker is centred on the point by its -8/-7 offset.
                TitleScreen.chuanSprite.drawCell(g, TitleScreen.mapPositions[i][0] - 23, TitleScreen.mapPositions[i][1] - 25, i * 2 + 1);
                TitleScreen.chuanMarkerSprite.drawCell(g, TitleScreen.mapPositions[i][0] - 8, TitleScreen.mapPositions[i][1] - 7, 1);
            }
            else {
                TitleScreen.chuanSprite.drawCell(g, TitleScreen.mapPositions[i][0] - 23, TitleScreen.mapPositions[i][1] - 25, i * 2);
                TitleScreen.chuanMarkerSprite.drawCell(g, TitleScreen.mapPositions[i][0] - 8, TitleScreen.mapPositions[i][1] - 7, 0);
            }
        }
        this.canvas.drawSoftKeys(g, 1, -1);
    }
    
    private void drawBackdrop(final Graphics g) {
        this.drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    
    /**
     * Draws a bordered panel from talkFrameImage pieces over a filled interior. The side edges
     * repeat 18-pixel strips, the top and bottom edges repeat 5-pixel strips on both sides of a
     * 50-pixel centre piece, and the corners are 22x32. The clip is reset to the full screen at
     * the end.
     */
    public void drawFrame(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(14745593);
        // The interior fill is inset 7 pixels on the sides and 10 on top and bottom, so the border
        // pieces cover its edges.
        g.fillRect(x + 7, y + 10, width - 14, height - 20);
        // Side strip count: height 320 gives (320-46)/18+1 = 16 strips. Each clip starts 23 pixels
        // down while the image is drawn at the strip's top, so rows 23 to 40 of the image are
        // repeated.
        for (int rows = (height - 46) / 18 + 1, i = 0; i < rows; ++i) {
            g.setClip(x, y + 23 + i * 18, 10, 18);
            g.drawImage(GameCanvas.talkFrameImage, x, y + i * 18, 20);
            g.setClip(width + x - 10, y + 23 + i * 18, 10, 18);
            // Anchor 24 is TOP|RIGHT, so the image's right edge lines up with the panel's right
            // edge for the right-hand border pieces.
            g.drawImage(GameCanvas.talkFrameImage, width + x, y + i * 18, 24);
        }
        // Edge strip count: width 240 gives (240-94)/2/5+1 = 15 strips per side. These fill x 22
        // to 96 left of the centre piece, which spans 95 to 144, and x 145 to 219 right of it,
        // meeting the right corner at 218.
        for (int cols = (width - 44 - 50) / 2 / 5 + 1, j = 0; j < cols; ++j) {
            g.setClip(j * 5 + 22 + x, y + height - 32, 5, 32);
            // Bottom pieces draw the image 64 pixels above the panel bottom while clipping the
            // last 32, so the image's lower half supplies the bottom border.
            g.drawImage(GameCanvas.talkFrameImage, j * 5 + x, y + height - 64, 20);
            g.setClip(x + width / 2 + 25 + j * 5, y + height - 32, 5, 32);
            g.drawImage(GameCanvas.talkFrameImage, x + width / 2 - 53 + j * 5, y + height - 64, 20);
            g.setClip(j * 5 + 22 + x, y, 5, 32);
            g.drawImage(GameCanvas.talkFrameImage, j * 5 + x, y, 20);
            g.setClip(x + width / 2 + 25 + j * 5, y, 5, 32);
            g.drawImage(GameCanvas.talkFrameImage, x + width / 2 - 53 + j * 5, y, 20);
        }
        g.setClip(x, y, 22, 32);
        g.drawImage(GameCanvas.talkFrameImage, x, y, 20);
        g.setClip(width + x - 22, y, 22, 32);
        g.drawImage(GameCanvas.talkFrameImage, width + x, y, 24);
        g.setClip(x + width / 2 - 25, y, 50, 32);
        g.drawImage(GameCanvas.talkFrameImage, x + width / 2 - 25 - 27, y, 20);
        g.setClip(x, y + height - 32, 22, 32);
        g.drawImage(GameCanvas.talkFrameImage, x, y + height - 64, 20);
        g.setClip(width + x - 22, y + height - 32, 22, 32);
        g.drawImage(GameCanvas.talkFrameImage, width + x, y + height - 64, 24);
        g.setClip(x + width / 2 - 25, y + height - 32, 50, 32);
        g.drawImage(GameCanvas.talkFrameImage, x + width / 2 - 25 - 27, y + height - 64, 20);
        g.setClip(0, 0, 240, 320);
    }
    
    // Fills a 4x4 grid of blocks that grow (direction 0) or shrink (direction 1), each row a little later
    public void drawWipe(final Graphics g, final int color, final int time, final int maxTime, final int direction) {
        // 60x80 blocks in a 4x4 grid cover the full 240x320 screen.
        final int blockWidth = 60;
        final int blockHeight = 80;
        g.setColor(color);
        for (int grid = 0; grid < 4; ++grid) {
            // Each row starts 3 time units after the one above. Example with time 10 and maxTime
            // 11: row 0 uses t=10, giving 60*10/11=54 by 80*10/11=72, while row 3 uses t=1, giving
            // 5 by 7.
            int t = time - grid * 3;
            if (t < 0) {
                t = 0;
            }
            int width;
            int height;
            if (t >= maxTime) {
                width = blockWidth;
                height = blockHeight;
            }
            else {
                width = blockWidth * t / maxTime;
                height = blockHeight * t / maxTime;
            }
            // Direction 1 inverts the size, so the same time curve makes the blocks shrink from
            // full cells to nothing.
            if (direction == 1) {
                width = blockWidth - width;
                height = blockHeight - height;
            }
            // Centres the block inside its 60x80 cell horizontally and vertically.
            final int x = (blockWidth - width) / 2;
            final int y = grid * blockHeight + (blockHeight - height) / 2;
            for (int i = 0; i < 4; ++i) {
                g.fillRect(i * blockWidth + x, y, width, height);
            }
        }
    }
    
    /**
     * Restores the title-menu images after they were released. If any of the three is null, all
     * three are loaded again, including any that were still present. menuSpriteFrame is not
     * touched here.
     */
    public void loadMenuAssets() {
        if (this.gameBackground == null || this.menuBackground == null || this.menuSprite == null) {
            this.gameBackground = GameCanvas.loadImage("/images/game.png");
            this.menuBackground = GameCanvas.loadImage("/images/menu1.png");
            this.menuSprite = new AnimatedSprite(GameCanvas.loadImage("/images/menu0.png"), 21, 59);
        }
    }
    
    /**
     * Drops the three title-menu images while the game runs; loadMenuAssets must be called before
     * the title menu is drawn again.
     */
    public void releaseMenuAssets() {
        this.gameBackground = null;
        this.menuBackground = null;
        this.menuSprite = null;
    }
    
    static {
        TitleScreen.inSubMenu = false;
        // screenState starts at -2, so the first paint of a new title screen runs the splash.
        TitleScreen.screenState = -2;
        TitleScreen.soundOn = false;
        TitleScreen.frameCounter = 0;
        TitleScreen.extraSlotUnlocked = false;
        // Each row holds marker x, marker y, spawnPoint, stage and dir.
        TitleScreen.mapPositions = new int[][] { { 150, 50, 1, 2, 3 }, { 137, 142, 6, 1, 4 }, { 120, 274, 1, 4, 1 }, { 59, 154, 4, 11, 2 } };
        TitleScreen.mapSelected = false;
    }
}
