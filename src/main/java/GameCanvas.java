/*
 * Runs a tile-map role-playing game on a full-screen canvas. A background thread started by the
 * constructor calls update() in a loop; update() advances whichever mode gameState selects and
 * then paces itself with waitFrame(), whose repaint() leads to paint() drawing the same mode. Map
 * walking, NPC dialogue, the stage loading screen, the wipe into battle and save/load to a record
 * store are handled here, while the title screen, board view, battle screen, item menu and quest
 * manager are reached through shared static fields. Key presses go through keyPressed to onKey,
 * which routes by gameState; on the map they only set moveStart or open menus, and updateMove on
 * the game thread acts on them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, GameConstants {
	public static boolean inTalk = false;
	private boolean showdialog = false;
	/**
	 * Mode switch read by update(), paint() and onKey(): 0 is the map, 1 hands painting and keys
	 * to menuView, 3 to battleView, 5 is stage loading and 7 the wipe into battle, while 2, 4 and
	 * 6 draw the HUD with one of playerState's paint methods. setState() keeps the previous value
	 * in prevGameState.
	 */
	public static byte gameState;
	public static byte prevGameState;
	public static int playerY;
	public static int playerX;
	public static int stage = 0;
	/**
	 * Direction code requested by the held key (1 up, 2 down, 3 left, 4 right, 0 none); onCommand
	 * sets it, keyReleased clears it, and updateMove reads it only between tiles.
	 */
	private byte moveStart;
	static TitleScreen menuView;
	public static BoardView mapView;
	public static BattleScreen battleView;
	private AnimatedSprite fontImages;
	public static QuestManager eventHandler;
	public static GameData gameData;
	public static ItemMenu playerState;
	private boolean dialogDisplay = false;
	private boolean isTwinkle = false;
	public int dir;
	private byte talkIndex;
	static Image hudImage;
	static Image barImage;
	static Image talkFrameImage;
	static AnimatedSprite levelImages;
	private Image winImage;
	private boolean showingWin = false;
	private AnimatedSprite talkHeads;
	static Image talkBgImage;//对话框背景 npc的那些
	private AnimatedSprite characters;
	private byte[] stageEnemies;
	/**
	 * Marker table filled by loadStage: three bytes per marker id (id, x, y) at index (id-1)*3.
	 */
	public static byte[] stageMarks;
	static int mapWidth;
	static int mapHeight;
	private int encounterCount;
	private int markerCount;
	/**
	 * Marker id whose stored position loadStage puts the player on; 0 or a negative value keeps
	 * playerX and playerY as they are, which is how a loaded save keeps its position.
	 */
	public static int spawnPoint;
	public static int money = 0;
	public static boolean inEvent = false;
	/**
	 * Counts down from 10 to 0 in state 5, one loading case per update; setState(5) resets it to
	 * 10.
	 */
	private int loadStep = 10;
	private RecordStore rs;
	public Vector prompt;
	/**
	 * Paints left for the top message; drawMessage shows it while above 0 and drops the text on
	 * reaching 0.
	 */
	public int messageTimer;
	public int promptHeight;
	/**
	 * Number of text lines per page; showText sets it, and drawLines, scrollText and
	 * advanceDialogue page by it.
	 */
	public int promptCoord;
	/**
	 * Index of the first line of prompt on the current page.
	 */
	public int viewCanvasY;
	private String message;
	private static Random random = new Random();
	public static int moveDir;
	/**
	 * Frames left in the current one-tile step: startMove sets 4 and each walking frame subtracts
	 * 1, so a tile takes four update calls.
	 */
	public int movePos;
	public static boolean walking = false;
	/**
	 * Walking frames until the next random encounter; it starts at 0, so the first walking frame
	 * drives it below 0 and draws a fresh count.
	 */
	private int encounterSteps;
	private byte tileBase;
	private byte tileItem;
	private byte tileEvent;
	private int targetX;
	private int targetY;
	private int talkHeadCell;
	public static boolean inBattle = false;
	private long frameStartTime;
	private long frameEndTime;
	private long frameElapsed;
	private GameMIDlet midlet;
	private Thread gameThread;
	public static boolean running = true;
	public static AnimatedSprite softKey;
	private int tick;
	public static boolean missionBlink = false;
	static int missionTimer;
	public static boolean gameStarted = false;
	public static boolean fightPending = false;
	public static boolean initmap = false;
	public static boolean stageChange = false;
	private boolean hideSoftKey = false;
	private boolean hidden = false;
	private String[] talks;
	/**
	 * While true, the state-5 loader holds loadStep where it is and repeats the current case each
	 * frame.
	 */
	public static boolean loadPaused = false;
	/**
	 * Set when a stage finishes loading; blocks FIRE tile checks on the map until update has
	 * counted cooldownTimer past 100.
	 */
	static boolean inputCooldown = false;
	private int cooldownTimer;
	static boolean preloading = false;
	private Image missionImage = null;
	static boolean showMenuKey = true;
	/**
	 * Set when a marker under the player answers startQuest with type 4; the next FIRE press
	 * repeats that call and clears the flag.
	 */
	static boolean pendingAction = false;
	private AnimatedSprite dingSprite;
	private AnimatedSprite effect0Sprite;
	private AnimatedSprite effect1Sprite;
	private AnimatedSprite effect2Sprite;
	private Image flashImage;
	private boolean effectPlaying = false;
	private int effectFrame = 0;
	/**
	 * Fight-map image number per stage, read when the battle background is loaded.
	 */
	public static int battleBackgrounds[]= {5,5,1,1,3,3,3,2,3,4,4,4,1};
	/**
	 * One entry per stage: map image numbers (the first for sprites[0], an optional second for
	 * sprites[1]), Scene image numbers for sprites[2] to [5] indexed into sceneLayout, and image
	 * numbers for sprites[6] and [7] indexed into npcLayout. For stage 0 that is map1, Scene0,
	 * Scene1, Scene11 and images 2 and 3.
	 */
	static int stageResources[][][]= {{{1},{0,1,11},{2,3}},{{0},{2,3,10,11},{0,1}},{{2},{5,6,1,11},new int[0]},{{2},{5,6,1,11},new int[0]},{{3},{4,11},new int[0]},{{3},{4,11},new int[0]},{{3},{4},new int[0]},{{3,4},{4,7,11},new int[0]},{{3},{4},new int[0]},{{0},{8,9,11},new int[0]},{{0},{10},new int[0]},{{0,5},{8,11},new int[0]},{{2},{5,6,1,11},new int[0]}};
	static int[] edgeTileStages= {1,1,1,1,0,0,0,0,0,1,0,1,1};
	/**
	 * Rows are indexed by Scene image number; the first two values go to the AnimatedSprite
	 * constructor and the next two to setOffset.
	 */
	static int[][] sceneLayout= {{30,45,16,37,8},{30,44,15,36,12},{30,60,15,52,10},{30,66,15,58,13},{30,44,15,36,5},{30,68,15,60,4},{30,37,15,29,5},{30,68,15,60,4},{30,68,15,60,8},{30,30,15,22,5},{30,47,15,39,6},{30,37,15,29,18}};
	/**
	 * Same layout as sceneLayout, indexed by the plain-numbered sprite images.
	 */
	static int npcLayout[][]= {{30,100,15,92,7},{30,30,15,22,2},{30,46,15,38,7},{30,49,15,41,3}};
	/**
	 * Cleared while a dialogue is being set up and during the battle wipe; keyPressed drops every
	 * key while it is false.
	 */
	static boolean inputEnabled=true;
	private static int transitionStep= 0;
	// Set by update() once it has loaded the asset of transitionStep; paint() waits for it to step
	// transitionStep on.
	private static volatile boolean transitionStepLoaded= false;
	/**
	 * Number of sine table entries, one per degree.
	 */
	public static int FRAMES = 360;
	public static int HALFPI;
	public static int QUARTERPI;
	public static short[] sinTable = null;
	int barOffsetA= 0;
	int barOffsetB= 0;
	int barOffsetC= 0;
	static MusicPlayer musicPlayer;
	static boolean musicEnabled=true;
	/**
	 * Eleven screen points used by drawEffect: 0 to 4 for the moving ding sprite, 5 for effect0, 6
	 * to 9 for effect1 and 10 for effect2.
	 */
	private static int[][] effectPositions= {{182,53},{170,53},{158,62},{152,74},{152,87},{133,65},{143,82},{130,78},{116,74},{112,70},{100,56}};

	/**
	 * Builds the text UI and title screen before starting the game thread, since update() and
	 * paint() in state 1 use menuView straight away.
	 */
	public GameCanvas(GameMIDlet midlet) {
		initTextUi();
		menuView = new TitleScreen(this);
		dir = 0;
		tick = 0;
		messageTimer = 0;
		promptCoord = 0;
		viewCanvasY = 0;
		moveDir = 0;
		movePos = 0;
		walking = false;
		gameState = 1;
		frameStartTime = 0;
		frameEndTime = 0;
		frameElapsed = 0;
		this.midlet = midlet;
		gameThread = null;
		gameThread = new Thread(this);
		gameThread.start();
	}
	protected void showNotify() {
		hidden = false;
	}

	protected void hideNotify() {
		hidden = true;
	}

	/**
	 * Runs on the game thread. The inner loop calls update() only while the canvas is shown, as
	 * hideNotify and showNotify flip hidden. releaseResources sets hidden and clears running,
	 * which ends both loops; the midlet is then destroyed and running is set back to true.
	 */
	public void run() {
		initSinTable();
		startMusic();
		while (running) {
			while (!hidden) {
				update();
			}
		}
		releaseResources();
		midlet.notifyDestroyed();
		running = true;
	}

	/**
	 * Measures only the time spent in the repaint() request and sleeps for the rest of time_ms, so
	 * with 100 ms asked and 30 ms spent it sleeps 70 ms; if repaint took longer it returns at
	 * once.
	 */
	public void waitFrame(long time_ms, boolean la){
		frameStartTime = System.currentTimeMillis();
		repaint();
		frameEndTime = System.currentTimeMillis();
		frameElapsed = frameEndTime - frameStartTime;
		if (frameElapsed < time_ms) {
			try {
				Thread.sleep(time_ms - frameElapsed);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Translates a key into onKey codes: soft keys pass through, and arrow keys or keypad 2, 4, 6,
	 * 8 and 5 become Canvas UP, LEFT, RIGHT, DOWN and FIRE. Any other key is dropped.
	 */
	protected void keyPressed(int i) {
		if (!inputEnabled) {
			return;
		}
		int gameAction = toGameKey(i);
		if (gameAction == SOFT_KEY_CONFIRM) {
			onKey(SOFT_KEY_CONFIRM);
			return;
		}
		if (gameAction == SOFT_KEY_BACK) {
			onKey(SOFT_KEY_BACK);
			return;
		}
		switch (gameAction) {
		case Canvas.UP://方向键
		case DIGIT_2:
			onKey(Canvas.UP);
			break;

		case Canvas.LEFT:
		case DIGIT_4:
			onKey(Canvas.LEFT);
			break;

		case Canvas.RIGHT:
		case DIGIT_6:
			onKey(Canvas.RIGHT);
			break;

		case Canvas.DOWN:
		case DIGIT_8:
			onKey(Canvas.DOWN);
			break;

		case Canvas.FIRE:
		case DIGIT_5:
			onKey(Canvas.FIRE);
			break;

		default:
			break;
		}
	}

	/**
	 * Digits, both soft keys, code 8, # and * are returned as raw key codes; only other keys go
	 * through getGameAction, so a digit reaches keyPressed as DIGIT_n whatever game action the
	 * device gives it.
	 */
	int toGameKey(int keyCode) {
		int gameAction;
		if((keyCode >= DIGIT_0 && keyCode <= DIGIT_9) ||
				keyCode == SOFT_KEY_BACK ||
				keyCode == SOFT_KEY_CONFIRM ||
				keyCode == 8 ||
				keyCode == Canvas.KEY_POUND ||
				keyCode == Canvas.KEY_STAR ){
			gameAction = keyCode;
		}
		else{
			gameAction = getGameAction(keyCode);
		}
		return gameAction;
	}

	/**
	 * Every release sends 0, which on the map clears moveStart, so walking stops at the next tile
	 * boundary.
	 */
	public void keyReleased(int i) {
		onKey(0);
	}

	/**
	 * New-game defaults; spawnPoint 3 makes loadStage place the player on marker 3. eventHandler,
	 * playerState and battleView must already exist.
	 */
	public void resetGame() {
		money = 0;
		moveStart = 0;
		playerY = 8;
		playerX = 8;
		stage = 0;
		spawnPoint = 3;
		eventHandler.loadData();
		playerState.reset();
		battleView.init();
		hideSoftKey = false;
		gameStarted = true;
	}

	public void initTextUi() {
		talkIndex = 0;
		promptHeight = GameConstants.FONT_DEFAULT.getHeight();
		prompt = new Vector();
		softKey = new AnimatedSprite(loadImage("/images/softkey.png"), 12, 10);
	}

	public void loadImages() {
		barImage = loadImage("/images/talk1.png");
		hudImage = loadImage("/images/talk.png");
		talkFrameImage = loadImage("/images/talk2.png");

		levelImages = new AnimatedSprite(loadImage("/images/level.png"), 3,  5);
	}

	public void initData() {
		gameData = new GameData();
		mapView = new BoardView(this);
	}

	public void loadHud() {
		fontImages = new AnimatedSprite(
				loadImage("/images/fonts.png"), 8, 10);
		playerState = new ItemMenu(this);
		
		missionImage= loadImage("/images/Mission.png");
	}

	/**
	 * Four animations of four frames, one per direction code 1 to 4 (drawPlayer uses dir-1), each
	 * alternating its first cell with the other two, e.g. 0,1,0,2.
	 */
	public void initPlayerSprite() {
		characters = new AnimatedSprite(18, 33);
		characters.setFrames(new byte[][] { { 0, 1, 0, 2 }, { 3, 4, 3, 5 },
				{ 6, 7, 6, 8 }, { 9, 10, 9, 11 } }, new byte[] { 1, 1, 1, 1 });
		characters.setImage(loadImage("/images/player.png"));
	}

	void initManagers() {
		eventHandler = new QuestManager(this);
		battleView = new BattleScreen(this);
	}

	/**
	 * One step of the game thread for the current gameState; each branch ends in waitFrame, which
	 * sets the frame rate of that mode.
	 */
	public void update() {
		switch (gameState) {
		case 0:
			// While an event runs and the player stands between tiles with no effect or text on
			// screen, the quest manager advances it instead of normal movement.
			if (movePos == 0 && inEvent && !effectPlaying && !inTalk && !showdialog) {
				eventHandler.advanceResults(QuestManager.activeQuestId);
				break;
			}
			// effectFrame runs 1 to 28 at 200 ms each, then the effect sprites are dropped.
			if (effectPlaying) {
				effectFrame++;
				if (effectFrame > 28) {
					effectPlaying = false;
					effectFrame = 0;
					clearEffects();
				}
				waitFrame(200, true);
				break;
			}
			if (!inTalk && !showdialog) {
				updateMove();
			}
			// About 100 map frames of 100 ms pass before the cooldown ends.
			if (inputCooldown) {
				if (cooldownTimer > 100) {
					inputCooldown = false;
					cooldownTimer = 0;
				}
				cooldownTimer++;
			}
			if (walking) {
				waitFrame(100, true);
			} else {
				waitFrame(100, false);
			}
			break;

		case 1:
			// After the game-over image has shown for more than 100 frames, the title screen
			// assets are reloaded and its state reset.
			if (TitleScreen.screenState == 8
					&& TitleScreen.frameCounter > 100) {
				menuView.loadMenuAssets();
				TitleScreen.screenState = 0;
				TitleScreen.inSubMenu = false;
				menuView.snapshotImage = null;
				TitleScreen.frameCounter = 0;
			}
			waitFrame(50, false);
			break;

		case 3:
			battleView.update();
			waitFrame(60, false);
			break;

		case 5:
			// 每帧载入一步资源，loadStep 从 10 递减到 0
			if (preloading) {
				switch (loadStep) {
				case 0:
					preloading = false;
					gameState = 0;
					break;
				case 1:
					characters.setPosition(112, 95);
					break;
				case 2:
					if (characters == null) {
						initPlayerSprite();
					}
					break;
				case 3:
					if (stageResources[stage][2].length > 1) {
						BoardView.sprites[7] = new AnimatedSprite(loadImage("/images/"
								+ stageResources[stage][2][1] + ".png"), npcLayout[stageResources[stage][2][1]][0],npcLayout[stageResources[stage][2][1]][1]);
						BoardView.sprites[7].setOffset(npcLayout[stageResources[stage][2][1]][2],npcLayout[stageResources[stage][2][1]][3]);

					}
					break;
				case 4:
					if (stageResources[stage][2].length > 0) {
						BoardView.sprites[6] = new AnimatedSprite(loadImage("/images/"
								+ stageResources[stage][2][0] + ".png"), npcLayout[stageResources[stage][2][0]][0],npcLayout[stageResources[stage][2][0]][1]);
						BoardView.sprites[6].setOffset(npcLayout[stageResources[stage][2][0]][2],npcLayout[stageResources[stage][2][0]][3]);

					}
					break;
				case 5:
					if (stageResources[stage][1].length > 3) {
						BoardView.sprites[5] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][3] + ".png"), sceneLayout[stageResources[stage][1][3]][0],sceneLayout[stageResources[stage][1][3]][1]);
						BoardView.sprites[5].setOffset(sceneLayout[stageResources[stage][1][3]][2],sceneLayout[stageResources[stage][1][3]][3]);

					}
					break;
				case 6:
					if (stageResources[stage][1].length > 2) {
						BoardView.sprites[4] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][2] + ".png"), sceneLayout[stageResources[stage][1][2]][0],sceneLayout[stageResources[stage][1][2]][1]);
						BoardView.sprites[4].setOffset(sceneLayout[stageResources[stage][1][2]][2],sceneLayout[stageResources[stage][1][2]][3]);

					}
					break;
				case 7:
					if (stageResources[stage][1].length > 1) {
						BoardView.sprites[3] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][1] + ".png"), sceneLayout[stageResources[stage][1][1]][0],sceneLayout[stageResources[stage][1][1]][1]);
						BoardView.sprites[3].setOffset(sceneLayout[stageResources[stage][1][1]][2],sceneLayout[stageResources[stage][1][1]][3]);

					}
					break;
				case 8:
					BoardView.sprites[2] = new AnimatedSprite(loadImage("/images/Scene"
							+ stageResources[stage][1][0] + ".png"), sceneLayout[stageResources[stage][1][0]][0],sceneLayout[stageResources[stage][1][0]][1]);
					BoardView.sprites[2].setOffset(sceneLayout[stageResources[stage][1][0]][2],sceneLayout[stageResources[stage][1][0]][3]);

					break;
				case 9:
					BoardView.sprites[0] = new AnimatedSprite(loadImage("/images/map"
							+ stageResources[stage][0][0] + ".png"), 30, 16);
					if (stageResources[stage][0].length > 1) {
						BoardView.sprites[1] = new AnimatedSprite(loadImage(
								"/images/map" + stageResources[stage][0][1] + ".png"),
								30, 24);
						BoardView.sprites[1].setOffset(0, 0);
					}
					break;
				default:
					break;
				}
			} else if (!fightPending) {
				switch (loadStep) {
				case 0:
					if (TitleScreen.soundOn){
						playMusic();
					}
					gameState = 0;
					stageChange = false;
					inputCooldown = true;
					break;
				case 1:
					mapView.offsetX = -6;
					mapView.offsetY = 0;
					mapView.resetBuffers();
					characters.setPosition(112, 95);
					break;
				case 2:
					if (stageChange || initmap) {
						// Stage-entry events run only when the stage changed or initmap asked for
						// them, and initmap is consumed here.
						eventHandler.triggerAutoResults();
						initmap = false;
					}
					if (characters == null) {
						initPlayerSprite();
					}
					break;
				case 3:
					resetMove();
					// resetMove comes first so no step carries into the new map; loadMap also
					// fills the marker table and may move the player to spawnPoint.
					loadMap(stage);
					mapView.computeCellIndices();
					break;
				case 4:
					if (stageResources[stage][2].length > 0) {
						BoardView.sprites[6] = new AnimatedSprite(loadImage("/images/"
								+ stageResources[stage][2][0] + ".png"), npcLayout[stageResources[stage][2][0]][0],npcLayout[stageResources[stage][2][0]][1]);
						BoardView.sprites[6].setOffset(npcLayout[stageResources[stage][2][0]][2],npcLayout[stageResources[stage][2][0]][3]);

					}
					if (stageResources[stage][2].length > 1) {
						BoardView.sprites[7] = new AnimatedSprite(loadImage("/images/"
								+ stageResources[stage][2][1] + ".png"), npcLayout[stageResources[stage][2][1]][0],npcLayout[stageResources[stage][2][1]][1]);
						BoardView.sprites[7].setOffset(npcLayout[stageResources[stage][2][1]][2],npcLayout[stageResources[stage][2][1]][3]);

					}
					break;
				case 5:
					if (stageResources[stage][1].length > 3) {
						
						BoardView.sprites[5] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][3] + ".png"), sceneLayout[stageResources[stage][1][3]][0],sceneLayout[stageResources[stage][1][3]][1]);
						BoardView.sprites[5].setOffset(sceneLayout[stageResources[stage][1][3]][2],sceneLayout[stageResources[stage][1][3]][3]);

					}
					break;
				case 6:
					if (stageResources[stage][1].length > 2) {
						BoardView.sprites[4] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][2] + ".png"), sceneLayout[stageResources[stage][1][2]][0],sceneLayout[stageResources[stage][1][2]][1]);
						BoardView.sprites[4].setOffset(sceneLayout[stageResources[stage][1][2]][2],sceneLayout[stageResources[stage][1][2]][3]);
					}
					break;
				case 7:
					if (stageResources[stage][1].length > 1) {
						BoardView.sprites[3] = new AnimatedSprite(loadImage("/images/Scene"
								+ stageResources[stage][1][1] + ".png"), sceneLayout[stageResources[stage][1][1]][0],sceneLayout[stageResources[stage][1][1]][1]);
						BoardView.sprites[3].setOffset(sceneLayout[stageResources[stage][1][1]][2],sceneLayout[stageResources[stage][1][1]][3]);
					}
					break;
				case 8:
					BoardView.sprites[2] = new AnimatedSprite(loadImage("/images/Scene"
							+ stageResources[stage][1][0] + ".png"), sceneLayout[stageResources[stage][1][0]][0],sceneLayout[stageResources[stage][1][0]][1]);
					BoardView.sprites[2].setOffset(sceneLayout[stageResources[stage][1][0]][2],sceneLayout[stageResources[stage][1][0]][3]);
					break;
				case 9:
					BoardView.sprites[0] = new AnimatedSprite(loadImage("/images/map"
							+ stageResources[stage][0][0] + ".png"), 30, 16);
					if (stageResources[stage][0].length > 1) {
						BoardView.sprites[1] = new AnimatedSprite(loadImage(
								"/images/map" + stageResources[stage][0][1] + ".png"),
								30, 24);
						BoardView.sprites[1].setOffset(0, 0);
					}
					break;
				case 10:
					menuView.releaseMenuAssets();
					mapView.releaseSprites();
				
					break;
				default:
					break;
				}
			}
			// The decrement comes after the switch, so each step runs on the frame it is reached;
			// at 0 it stops, and case 0 leaves state 5.
			if (!loadPaused && loadStep > 0) {
				loadStep--;
			}
			waitFrame(30, false);
			break;
		case 7:
			// The cases without break fall through on purpose, so some frames load two or three
			// assets at once. For example, case 4 creates the hero sprite and case 5 then sets its
			// frames and offset in the same call. transitionStep is advanced by drawTransition in
			// paint, only after this has run its index once, so no index is skipped or loaded twice.
			switch (transitionStepLoaded ? -1 : transitionStep) {
			case 0:
				inputEnabled = false;
				characters = null;
				mapView.releaseSprites();
			case 1:
				battleView.background = loadImage("/images/fight_map"
						+ battleBackgrounds[stage] + ".png");
				break;
			case 2:
				BattleScreen.menuIcon = loadImage("/images/warmenu.png");
			case 3:
				BattleScreen.skillIcons = new AnimatedSprite(loadImage("/images/skill.png"),
						23, 23);
				break;
			case 4:
				battleView.heroSprite = new AnimatedSprite(loadImage("/images/fight.png"), 22, 33);
			case 5:
				battleView.heroSprite.setFrames(
						new byte[][] { { 0, 1, 1, 1, 1, 2, 2, 2 },
								{ 0, 1, 1, 1, 1, 1, 2, 2 } }, new byte[] { 1,
								2 });
				battleView.heroSprite.setOffset(11, 33);
				break;
			case 6:
				battleView.effectSprites[0] = new AnimatedSprite(loadImage(
						"/images/Sorcery0.png"), 22, 47);
				battleView.effectSprites[0].setOffset(11, 47);
				break;
			case 7:
				battleView.effectSprites[1] = new AnimatedSprite(loadImage(
						"/images/Sorcery1.png"), 50, 55);
				battleView.effectSprites[1].setOffset(25, 55);
				break;
			case 8:
				battleView.effectSprites[2] = new AnimatedSprite(loadImage(
						"/images/Sorcery2.png"), 30, 28);
				battleView.effectSprites[2].setOffset(15, 35);
				break;
			case 9:
				// Sorcery3 and Sorcery4 load only when the matching skill slot is 1.
				if (playerState.skills[3] == 1) {
					battleView.effectSprites[3] = new AnimatedSprite(loadImage(
							"/images/Sorcery3.png"), 60, 60);
					battleView.effectSprites[3].setOffset(30, 60);
				}
			case 10:
				if (playerState.skills[5] == 1) {
					battleView.effectSprites[4] = new AnimatedSprite(loadImage(
							"/images/Sorcery4.png"), 18, 42);
					battleView.effectSprites[4].setOffset(9, 42);
				}
				break;
			case 11:
				battleView.enemySprite = new AnimatedSprite(
						battleView.enemyLayout[battleView.enemyType][0],battleView.enemyLayout[battleView.enemyType][1]);
			case 12:
				battleView.enemySprite.nextFrame(
						battleView.enemyFrames[battleView.enemyType],(byte) 1);
				battleView.enemySprite.setOffset(battleView.enemyLayout[battleView.enemyType][0]/2,
						battleView.enemyLayout[battleView.enemyType][1]);
			case 13:
				battleView.enemySprite.setImage(loadImage("/images/Enemy"
						+ battleView.enemyType + ".png"));
				break;
			case 14:
				// battleMode picks extra sprites: any value above 0 loads the combo icon, and 5
				// also loads the Enemy9 sprite.
				if (BattleScreen.battleMode > 0) {
					battleView.comboIcon = new AnimatedSprite(loadImage(
							"/images/monster.png"), 49, 13);
				}
				break;
			case 15:
				if (BattleScreen.battleMode == 5) {
					BattleScreen.bossSprite = new AnimatedSprite(loadImage(
							"/images/Enemy9.png"), 20, 37);
				}
				break;
			case 16:
				BattleScreen.hitIcon = new AnimatedSprite(
						loadImage("/images/ji.png"), 49, 13);
				break;
			case 17:
				BattleScreen.menuIcons = new AnimatedSprite(loadImage(
						"/images/warmenu1.png"), 49, 13);
				break;
			case 18:
				menuView.spriteSheet = loadImage("/images/menu8.png");
				break;
			default:
				break;
			}
			// Set after every index, including 19 to 39 where nothing loads, so paint keeps
			// stepping until 40.
			transitionStepLoaded = true;
			waitFrame(30, false);
			break;
		default:
			waitFrame(30, false);
			break;
		}
	}

	/**
	 * Stretches talkFrameImage across the 240-wide bar by clipping: the left and right 22 px are
	 * drawn as they are, image columns 27 to 76 fill x 95 to 144, and fifteen 5-px strips repeat
	 * image columns 22 to 26 on the left (x 22 to 96) and 78 to 82 on the right (x 145 to 219).
	 */
	void drawBottomBar(Graphics g) {
		g.setClip(0, 256, 22, 64);
		g.drawImage(talkFrameImage, 0, 256, Graphics.LEFT | Graphics.TOP);
		g.setClip(218, 256, 22, 64);
		g.drawImage(talkFrameImage, 240, 256, Graphics.RIGHT | Graphics.TOP);
		g.setClip(95, 256, 50, 64);
		g.drawImage(talkFrameImage, 68, 256, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 15; i++) {
			g.setClip(i * 5 + 22, 256, 5, 64);
			g.drawImage(talkFrameImage, i * 5, 256, Graphics.LEFT | Graphics.TOP);
			g.setClip(145 + i * 5, 256, 5, 64);
			g.drawImage(talkFrameImage, 67 + i * 5, 256, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the NPC talk box: bar, background, speaker head from talkHeadCell, the current page of
	 * prompt, and a page arrow that moves one pixel each paint. Setting moveStart to 0 drops any
	 * held direction while talk is on screen.
	 */
	void drawTalk(Graphics g) {
		drawBottomBar(g);
		g.setClip(0, 0, 240, 320);
		g.drawImage(talkBgImage, 0, 248, Graphics.LEFT | Graphics.TOP);//200+48
		talkHeads.drawCell(g, 4, 251, talkHeadCell);

		g.setClip(0, 0, 240, 320);
		drawLines(g, 35, 265);
		if (isTwinkle) {
			menuView.scrollArrows.drawCell(g, 220, 305, 1);
		} else {
			menuView.scrollArrows.drawCell(g, 220, 306, 1);
		}
		isTwinkle = !isTwinkle;
		moveStart = 0;
	}

	/**
	 * Leaves the win screen for the title screen with its assets reloaded.
	 */
	void endMessage() {
		menuView.loadMenuAssets();
		TitleScreen.screenState = 0;
		TitleScreen.inSubMenu = false;
		gameState = 1;
		tick = 0;
		winImage = null;
		showingWin = false;
		inEvent = false;
		clearText();
	}

	/**
	 * Draws the mode chosen by gameState. In state 0, talk comes first, then the centred text or
	 * win image, and only then the map; the top message is drawn over every mode except during
	 * talk.
	 */
	public void paint(Graphics g) {
		g.setFont(GameConstants.FONT_DEFAULT);
		switch (gameState) {

		case 0:
			if (inTalk) {
				if (talkHeads == null) {
					talkHeads = new AnimatedSprite(loadImage(
							"/images/talkHead.png"), 23, 22);
				}
				if (talkBgImage == null) {
					talkBgImage = loadImage("/images/NPCtalk.png");
				}
				drawTalk(g);

			} else if (showdialog) {
				// tick counts paints of the win image; past 80 it returns to the title, and FIRE
				// in onKey can end it once past 20.
				if (showingWin) {
					
					g.drawImage(winImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					tick++;
					if (tick > 80) {
						endMessage();
					}
				}
				else{
					drawCenteredText(g);
				}
			} else {
				drawGame(g);
				drawBlink(g);
				
				if (effectPlaying) {
					drawEffect(g);
				}
			}
			break;

		case 1:
			menuView.paint(g);
			break;

		case 2:
			drawHud(g);
			playerState.paint(g);
			break;

		case 3:
			battleView.paint(g);
			break;

		case 4:
			drawHud(g);
			playerState.paintItems(g);
			break;

		case 5:
			drawLoading(g, loadStep, 10, true);
			break;

		case 6:
			drawHud(g);
			playerState.paintEquipment(g);
			break;
		case 7:
			drawTransition(g);
			break;
		default:
			break;
		}
		if (!inTalk) {
			drawMessage(g);
		}
	}

	/**
	 * Called once per paint while in state 7. transitionStep counts from 0 to 40, one step for each
	 * update() that has loaded its battle asset, and so also selects which asset update() loads
	 * next. At 40 it re-enables input and switches to the battle state.
	 */
	private static void drawTransition(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0,240,320);
		
		if (transitionStepLoaded) {
			transitionStep++;
			transitionStepLoaded = false;
		}

		if (transitionStep >= 40) {
			transitionStep = 40;
		}
		// From step 2 on, the wipe draws; step 1 normally loaded the background, which is loaded
		// here if it is still null.
		if (transitionStep > 1) {
			if (battleView.background == null) {
				battleView.background = loadImage("/images/fight_map"
						+ battleBackgrounds[stage] + ".png");
			}
			drawWipe(g, transitionStep, 40, 0, battleView.background, 0, 0, 4);
		}
		if (transitionStep >= 40) {
			inputEnabled = true;
			transitionStep = 0;
			fightPending = false;
			gameState = 3;
		}
	}

	/**
	 * Draws the fight map one row at a time (or one column when m is not 0), each clipped to a
	 * band whose width grows with j/k and shifted sideways by a sine wave. The wave's amplitude py
	 * shrinks to 0 as j reaches k. For example, with a 240-wide image, k=40 and j=20: the band is
	 * 120 wide and the amplitude is 240*20/160 = 30 px. The image drawn is always
	 * battleView.background, whatever image is passed.
	 */
	private static void drawWipe(Graphics g, int j, int k, int m, Image image,
			int x, int y, int step) {
		int iw, ih, dy, py, p, n, dpw, w;

		if (m == 0) {
			iw = image.getWidth();
			ih = image.getHeight();
		} else {
			iw = image.getHeight();
			ih = image.getWidth();
		}

		// w is the centre of the band across the row and dpw the band width.
		w = iw / 2;

		dpw = iw * j / k;

		py = iw * (k - j) / (k * 4);

		// n is the starting angle, which moves with the wipe's progress; p is the degrees added
		// per row, e.g. 360*4/320 = 4 for a 320-row image with step 4, so the wave repeats every
		// 90 rows.
		n = (360 * j / k);
		p = (360 * step / ih);
		for (int i = 0; i < ih; i++, n += p) {
			// py is at most iw/4 and sin is at most 1024, so shifting right by 10 turns the
			// product back into pixels.
			dy = py * sin(n) >> 10;
			if (m == 0) {
				g.setClip(x + w - dpw / 2 + dy, y + i, dpw, 1);
				g.drawImage(battleView.background, (x + dy), y, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setClip(x + i, y + w - dpw / 2 + dy, 1, dpw);
				g.drawImage(battleView.background, x, (y + dy), Graphics.LEFT | Graphics.TOP);

			}
		}

	}

	/**
	 * Takes degrees; j is reduced mod 360 first, so 370 gives the 10-degree entry.
	 */
	public final static short sin(int j) {
		j = j % 360;
		return sinTable[j];
	}

	// 定点正弦表，1024 表示 1.0
	public final static void initSinTable() {
		HALFPI=FRAMES >>1;
		QUARTERPI=HALFPI>>1;

		sinTable=new short[FRAMES];

		int AC=FRAMES *10000/2/31415;
		int buffer=1024*AC;
		int acc=0;
		int j;
		for(j=0;j <FRAMES;++j) {
				int value=acc/AC;
				sinTable[j] =(short)value;
				buffer-=value;
				acc+=buffer/AC;
		}
		// The recurrence only approximates, so 180 and 270 degrees are pinned to exactly 0 and
		// -1024.
		sinTable[180]=0;
		sinTable[270]=-1024;
	}

	/**
	 * Draws right soft-key cell 3 every frame, and left cell 0 when hideSoftKey is off and
	 * showMenuKey is on. During missionBlink the left key and mission image show in alternate
	 * 10-frame blocks until missionTimer passes 100.
	 */
	void drawBlink(Graphics g) {
		if (!missionBlink&&!hideSoftKey&&showMenuKey) {
			drawSoftKeys(g, 0, -1);
		}
		drawSoftKeys(g, -1, 3);
		if (missionBlink) {
			if (missionTimer  / 10 % 2 == 0) {
				drawSoftKeys(g, 0, -1);
				g.drawImage(missionImage, 115, 75, Graphics.LEFT | Graphics.TOP);
			}
			missionTimer++;
			if (missionTimer>100) {
				missionBlink = false;
				missionTimer = 0;
			}
		}
	}

	public void drawGame(Graphics g) {
		mapView.drawFrame(g);
		drawPlayer(g);
		drawHud(g);
		// The location name is drawn only outside state 1 and while the title screen is not in
		// state 9.
		if (gameState != 1
				&& TitleScreen.screenState != 9) {
			menuView.drawOutlinedText(g, 120, 298,
					GameData.locationNames[stage], 0x3732F5, 0xffffff, Graphics.HCENTER | Graphics.TOP);
	
		}

	}

	/**
	 * HUD bars fill from the bottom: the clip height is the percentage of the bar, and the offset
	 * moves its top down by the rest. At 50 percent the 21-px bar is clipped to 10 px, starting 11
	 * px down.
	 */
	void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(hudImage,0,234, Graphics.LEFT | Graphics.TOP);
		// BattleScreen.stage is drawn with the level-digit sprite (flag false).
		drawNumber(g, BattleScreen.stage, 120, 262, 2, 0, false);
		
		barOffsetB= 21-(21 * battleView.getStatPercent(0) / 100);
		g.setClip(30, 253+barOffsetB, 20, 21 * battleView.getStatPercent(0) / 100);
		g.drawImage(barImage, -12, 253, Graphics.LEFT | Graphics.TOP);
		barOffsetC= 21-(21 * battleView.getStatPercent(1) / 100);
		g.setClip(190, 253+barOffsetC, 20, 21 * battleView.getStatPercent(1) / 100);
		g.drawImage(barImage, 210, 253, Graphics.RIGHT | Graphics.TOP);
		
		barOffsetA= 30-(30 * battleView.getExpPercent() / 100);
		g.setClip(99, 235+barOffsetA, 42, 30 * battleView.getExpPercent() / 100);
		g.drawImage(barImage, 99, 235, Graphics.LEFT | Graphics.TOP);
		
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The bar is (j-i)*50/j px long out of 50: with 10 steps and loadStep 4 it is 30 px, reaching
	 * 50 at 0.
	 */
	private void drawLoading(Graphics g, int i, int j, boolean flag) {//加载中的横线动画
		if (flag) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
		}
		g.setColor(0xE504F9);
		if (stageChange) {
			g.drawString("前往 “" + GameData.locationNames[stage] + "”", 120, 60,
					Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("载入中....", 120, 90, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0x0082FF);
		g.drawRect(94, 129, 52, 5);
		g.setColor(0xFF7800);
		g.drawLine(95, 132, 95 + (j - i) * 50 / j, 132);
		g.setColor(0xFFC000);
		g.drawLine(95, 131, 95 + (j - i) * 50 / j, 131);
		
		g.setColor(0x7E3C01);
		g.drawRect(95, 130, (j - i) * 50 / j, 3);
	}

	/**
	 * Sets up the talk sprites and script with input off, so no key lands mid-setup, then shows
	 * the first entry. Each script entry starts with a two-digit head cell number followed by the
	 * text.
	 */
	public void startDialogue(byte dialogueId) {
		inputEnabled = false;
		dialogDisplay = false;
		inTalk = false;
		talks = null;
		talkHeads = new AnimatedSprite(loadImage("/images/talkHead.png"), 23, 22);
		talkBgImage = loadImage("/images/NPCtalk.png");
		talks = GameData.dialogueScripts[dialogueId];
		dialogDisplay = true;
		inTalk = true;
		talkIndex = 0;
		advanceDialogue();
		inputEnabled = true;
	}

	/**
	 * Pages forward within the current entry, moves to the next entry once its last page is shown,
	 * and ends the dialogue after the last entry. With one line per page, an entry wrapped into
	 * three lines takes three presses: two remove one line each, and the third clears and loads
	 * the next entry.
	 */
	private void advanceDialogue() {
		if (inTalk) {
			if (prompt.size() > promptCoord) {
				for (int i = 0; i < promptCoord; i++) {
					prompt.removeElementAt(0);
				}
				return;
			} else {
				clearText();
			}
		}
		if (talkIndex < talks.length) {
			String s = talks[talkIndex];
			talkHeadCell = Integer.parseInt(s.substring(0, 2));
			// Wrapped to 190 px, one line per page.
			showText(s.substring(2, s.length()), 190, 1);
			talkIndex++;
		} else {
			dialogDisplay = false;
			inTalk = false;
			talkHeads = null;
			talkBgImage = null;
			talkIndex = 0;
			clearText();
		}
	}

	/**
	 * A negative index skips that side; left cells are drawn at x 2 and right cells at x 226.
	 */
	public void drawSoftKeys(Graphics g, int i, int j) {
		if (i >= 0) {
			softKey.drawCell(g, 2, 308, i);
		}
		if (j >= 0) {
			softKey.drawCell(g, 226, 308, j);
		}
	}

	/**
	 * With flag set, j is drawn with the font sprite, sign dropped, padded in front with cell 10
	 * of row ini up to k digits; each row holds 11 cells and digit d uses cell d+11*ini, so j=7,
	 * k=3, ini=0 draws two pad cells then cell 7. Without flag it uses levelImages, where digits 1
	 * to 9 are cells 0 to 8 and 0 is cell 9, so j=20 draws cells 1 and 9.
	 */
	public void drawNumber(Graphics g, int j, int fx, int fy, int k, int ini, boolean flag) {//显示数字
		if(flag){
			String s = String.valueOf(Math.abs(j));
			if (s.length() < (j < 0 ? k - 1 : k)) {
				for (int l = 0; l < k - s.length(); l++) {
					fontImages.drawCell(g, fx, fy, 10+11*ini);
					fx = fx + 8;
				}
			}
			for (int i1 = 0; i1 < s.length(); i1++) {
				int j1 = s.charAt(i1) - 48;
				fontImages.drawCell(g, fx +  8 * i1 , fy, j1+11*ini);
			}
		}
		else{
			if (j >= 10) {
				levelImages.drawCell(g, fx - 4, fy, j / 10 - 1);
				if (j % 10 == 0) {
					levelImages.drawCell(g, fx, fy, 9);
				} else {
					levelImages.drawCell(g, fx, fy, j % 10 - 1);
				}
			} else {
				levelImages.drawCell(g, fx - 2, fy, j - 1);
			}
		}
	}
	/**
	 * Stops music, gives the collector a moment, then sets the flags that end run()'s loops.
	 */
	public void releaseResources() {
		closeMusic();
		sleepAndGc(40);
		hidden = true;
		running = false;
	}

	/**
	 * Builds the single save record. The field order is the file format: ints for position, stage,
	 * money and experience, then bytes for level, menu mode and sound, then the stat, item,
	 * equipment, quest and skill arrays, and finally the extra-slot flag.
	 */
	private byte[] serializeGame() throws IOException {//保存用
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		dataoutputstream.writeInt(playerX);
		dataoutputstream.writeInt(playerY);
		dataoutputstream.writeInt(stage);
		dataoutputstream.writeInt(money);
		dataoutputstream.writeInt(BattleScreen.expGained);
		dataoutputstream.writeByte(BattleScreen.stage);
		dataoutputstream.writeByte(ItemMenu.hintIndex);
		if(TitleScreen.soundOn){
			dataoutputstream.writeByte(1);
		}
		else{
			dataoutputstream.writeByte(0);
		}
		
		for (int i = 0; i < battleView.stats.length; i++) {
			dataoutputstream.writeInt(battleView.stats[i]);
		}
		for (int i = 0; i < playerState.itemCounts.length; i++) {
			dataoutputstream.writeInt(playerState.itemCounts[i]);
		}
		for (int i = 0; i < playerState.equipped.length; i++) {
			dataoutputstream.writeInt(playerState.equipped[i]);
		}
		// Quest bytes are written raw, so their count is the array length, and deserializeGame
		// reads them back into the same array.
		dataoutputstream.write(QuestManager.quests);
		for (int i = 0; i < playerState.skills.length; i++) {
			dataoutputstream.writeInt(playerState.skills[i]);
		}
		if(TitleScreen.extraSlotUnlocked){
			dataoutputstream.writeByte(1);
		}
		else{
			dataoutputstream.writeByte(0);
		}
		bytearrayoutputstream.close();
		dataoutputstream.close();

		return bytearrayoutputstream.toByteArray();
	}

	/**
	 * Reads fields in exactly the order serializeGame writes them; array lengths come from the
	 * current arrays, so those arrays must have the sizes they had at save time.
	 */
	private void deserializeGame(byte[] record) throws IOException {
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
				record);
		DataInputStream datainputstream = new DataInputStream(
				bytearrayinputstream);

		playerX = datainputstream.readInt();
		playerY = datainputstream.readInt();
		stage = datainputstream.readInt();
		money = datainputstream.readInt();
		BattleScreen.expGained = datainputstream.readInt();
		BattleScreen.stage = datainputstream.readByte();
		ItemMenu.hintIndex = datainputstream.readByte();
		if(datainputstream.readByte()==1){
			TitleScreen.soundOn=true;
		}
		else{
			TitleScreen.soundOn=false;
		}
		for (int i = 0; i < battleView.stats.length; i++) {
			battleView.stats[i] = datainputstream.readInt();
		}
		for (int i = 0; i < playerState.itemCounts.length; i++) {
			playerState.itemCounts[i] = datainputstream.readInt();
		}
		for (int i = 0; i < playerState.equipped.length; i++) {
			playerState.equipped[i] = datainputstream.readInt();
		}
		datainputstream.read(QuestManager.quests);
		for (int i = 0; i < playerState.skills.length; i++) {
			playerState.skills[i] = datainputstream.readInt();
		}
		if(datainputstream.readByte()==1){
			TitleScreen.extraSlotUnlocked=true;
		}
		else{
			TitleScreen.extraSlotUnlocked=false;
		}

		// A negative spawnPoint stops loadStage from moving the player, so the saved position is
		// kept.
		spawnPoint = -1;

		bytearrayinputstream.close();
		datainputstream.close();
	}

	/**
	 * Keeps one save in record 1. An empty store has next ID 1, so addRecord creates record 1;
	 * after that, record 1 is overwritten. Errors are only printed.
	 */
	public void saveGame() {//保存游戏接口
		try {
			rs = RecordStore.openRecordStore("GameRecord", true);

			byte[] record = serializeGame();
			if (rs.getNextRecordID() == 1)//刚新建游戏时next为1
				rs.addRecord(record, 0, record.length);//把数据存进去
			else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();

			rs = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns true if a save exists (and, for non-zero i, was read into the game); returns false
	 * for an empty store or any exception.
	 */
	public boolean loadGame(int i) {//游戏存档读取接口
		try {
			rs = RecordStore.openRecordStore("GameRecord", true);

			if (rs.getNextRecordID() == 1) {// no game data
				rs.closeRecordStore();
				rs = null;
				return false;
			}
			
			// Passing 0 only checks whether a save exists; either way the store is closed again.
			if (i != 0) {
				deserializeGame(rs.getRecord(1));
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Shown at the top for 50 paints by drawMessage.
	 */
	public void showMessage(String s) {//重要物品左上角显示
		messageTimer = 50;
		message = s;
	}

	private void drawMessage(Graphics g) {
		if (messageTimer > 0) {
			if (message != null) {
				g.setColor(0xA4DC58);
				g.drawString(message, 64, 1, Graphics.HCENTER | Graphics.TOP);
			}
			messageTimer--;
			if (messageTimer == 0) {
				message = null;
			}
		}
	}

	/**
	 * Appends s, wrapped to i pixels, to prompt rather than replacing it, starts at the first page
	 * with j1 lines per page, and turns on talk mode.
	 */
	public void showText(String s, int i, int j1) {
		viewCanvasY = 0;
		promptCoord = j1;
		if (s != null) {
			wrapText(s, i);
		}
		inTalk = true;
	}

	public void drawTextBox(Graphics g) {
		g.setColor(0x0084FF);
		g.fillRect(0, 272, 240, 48);
		g.setColor(0x344657);
		g.drawRect(1, 273, 238, 46);
		g.setColor(0x399DFA);
		g.drawRect(2, 274, 236, 44);
	}

	/**
	 * Draws one page: promptCoord lines from viewCanvasY, or fewer on the last page, spaced
	 * promptHeight+1 apart starting at (i+6, j).
	 */
	public void drawLines(Graphics g, int i, int j) {
		g.setFont(GameConstants.FONT_DEFAULT);
		g.setColor(0);//纯黑色
		for (int i1 = viewCanvasY; i1 < (prompt.size() - viewCanvasY >= promptCoord ? promptCoord
				+ viewCanvasY
				: prompt.size()); i1++) {
			g.drawString((String) prompt.elementAt(i1), 6 + i, j
					+ (promptHeight + 1) * (i1 - viewCanvasY), 0);//文字内容坐标
		}
	}

	/**
	 * Map sprites are released before the full-screen win image loads; paint then shows it through
	 * showdialog.
	 */
	public void showWin() {
		mapView.releaseSprites();
		winImage = loadImage("/images/win.png");
		showingWin = true;
		showdialog = true;
	}

	/**
	 * Lines at 20-px spacing from y 70, on black.
	 */
	private void drawCenteredText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		for (int i = 0; i < prompt.size(); i++) {
			g.drawString((String) prompt.elementAt(i), 120, 70 + i * 20,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * An i of 1 pages forward if lines remain beyond this page; -1 pages back, stopping at 0.
	 */
	public void scrollText(int i) {
		if (prompt.size() - viewCanvasY > promptCoord && i == 1) {
			viewCanvasY += promptCoord;
		}
		if (viewCanvasY > 0 && i == -1) {
			viewCanvasY -= promptCoord;
			if (viewCanvasY < 0) {
				viewCanvasY = 0;
			}
		}
	}

	/**
	 * Splits s into prompt lines at each "/n" marker and wherever the next character would make
	 * the line wider than i pixels; the leftover becomes the last line. For "ab/ncd" it adds "ab"
	 * then "cd". When the first j characters are too wide, the line takes j-1 of them and the next
	 * line starts at character j-1.
	 */
	public void wrapText(String s, int i) {
		int j = 1;
		do {
			if (j > s.length()) {
				break;
			}
			// j is reset to 0 after each cut and incremented at the end of the pass, so the next
			// pass tests the new s from one character.
			if (j > 1 && s.substring(j - 2, j).equals("/n")) {
				String s1 = s.substring(0, j - 2);
				prompt.addElement(s1);
				s = s.substring(j);
				j = 0;
			}
			if (j != 0 && GameConstants.FONT_DEFAULT.stringWidth(s.substring(0, j)) > i) {
				String s2 = s.substring(0, j - 1);
				prompt.addElement(s2);
				s = s.substring(j - 1);
				j = 0;
			}
			j++;
		} while (true);
		if (s.length() > 0) {
			prompt.addElement(s);
		}
	}

	/**
	 * Also ends the centred-text screen.
	 */
	public void clearText() {
		prompt.removeAllElements();
		showdialog = false;
	}

	/**
	 * Returns null when reading the image throws an IOException, so callers receive a null image
	 * rather than an error.
	 */
	public static Image loadImage(String pathname) {
		Image image = null;
		try {
			image = Image.createImage(pathname);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return image;
	}

	/**
	 * Hints the collector, then pauses i ms.
	 */
	public static void sleepAndGc(int i) {
		System.gc();
		try {
			Thread.sleep(i);
		} catch (Exception exception) {
		}
	}

	/**
	 * Inclusive range: randomRange(25, 50) gives 25 + randomInt(26), a value from 25 to 50.
	 */
	public static int randomRange(int i, int j) {
		return i + randomInt(j - i + 1);
	}

	/**
	 * Value 0 to i-1 from the shared Random; 0 when i is 0 or less.
	 */
	public static int randomInt(int i) {
		if (i <= 0) {
			return 0;
		} else {
			return Math.abs(random.nextInt()) % i;
		}
	}

	/**
	 * True for i of the 100 possible values, so chance(30) is true about 30 percent of the time.
	 */
	public static boolean chance(int i) {
		return randomInt(100) < i;
	}

	/**
	 * Map file layout: a width byte, a height byte, then three bytes per cell (base, item,
	 * effect), column by column. Each column is stored from its highest y index down, so k counts
	 * down from mapHeight-1. topLayer is cleared here, and loadStage then fills it with marker
	 * ids.
	 */
	private void loadMap(int i) {
		try {
			InputStream inputstream = getClass().getResourceAsStream(
					"/data/map" + i + ".map");
			mapWidth = (byte) inputstream.read();
			mapHeight = (byte) inputstream.read();
			BoardView.baseLayer = null;
			BoardView.effectLayer = null;
			BoardView.itemLayer = null;
			BoardView.topLayer = null;
			BoardView.baseLayer = new byte[mapWidth][mapHeight];
			BoardView.effectLayer = new byte[mapWidth][mapHeight];
			BoardView.itemLayer = new byte[mapWidth][mapHeight];
			BoardView.topLayer = new byte[mapWidth][mapHeight];
			for (int j = 0; j < mapWidth; j++) {
				int k = mapHeight;
				for (int i1 = 0; i1 < mapHeight; i1++) {
					k--;
					BoardView.baseLayer[j][k] = (byte) inputstream.read();
					BoardView.itemLayer[j][k] = (byte) inputstream.read();
					BoardView.effectLayer[j][k] = (byte) inputstream.read();
					BoardView.topLayer[j][k] = 0;
				}
			}
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		loadStage(i);
	}

	/**
	 * stageMarks holds 3 bytes (id, x, y) per marker, stored at slot id-1, so it has room for 14
	 * markers with ids 1 to 14. Each marker id is also written into topLayer at its x, y
	 * position.
	 */
	private void loadStage(int i) {
		if (stageMarks != null) {
			stageMarks = null;
		}
		stageMarks = new byte[42];
		byte[] points = GameData.stagePoints[i];
		markerCount = GameData.stagePoints[i].length / 3;
		for (int j = 0; j < markerCount; j++) {
			// Example: marker bytes {2, 5, 7} put id 2 at topLayer[5][7] and in stageMarks[3..5];
			// spawnPoint 2 would then place the player at 5, 7.
			BoardView.topLayer[points[j * 3 + 1]][points[j * 3 + 2]] = points[j * 3];
		}
		for (int k = 0; k < markerCount; k++) {
			for (int i1 = 0; i1 < 3; i1++) {
				stageMarks[(points[k * 3] - 1) * 3 + i1] = points[k * 3 + i1];
			}
		}
		markerCount= 14;
		if (spawnPoint > 0) {
			playerX = stageMarks[(spawnPoint - 1) * 3 + 1];
			playerY = stageMarks[(spawnPoint - 1) * 3 + 2];
		}
		// Encounter table for the stage; an empty one means walking never starts a battle.
		stageEnemies = GameData.stageEncounters[i];
		encounterCount = stageEnemies.length;
	}

	/**
	 * A dir outside 1 to 4 keeps the last animation.
	 */
	private void drawPlayer(Graphics g) {
		if (dir > 0 && dir < 5) {
			characters.setAnimation(dir - 1);
		}
		characters.paint(g);
		mapView.drawCounters(g);
	}

	/**
	 * Direction codes 1 to 4 are up, down, left and right; each call makes one tryMove step in
	 * that direction.
	 */
	private void moveStep(int i) {
		dir = i;
		switch (i) {
		case 1:
			tryMove(2, -1, 0, -1);
			break;

		case 2:
			tryMove(-2, 1, 0, 1);
			break;

		case 3:
			tryMove(-2, -1, -1, 0);
			break;

		case 4:
			tryMove(2, 1, 1, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Shifts the map view by (-2i, -2j) each call. The tile coordinates change by (k, l) only on
	 * the call where the view's offsetY is exactly 4 or -4, and the view's cell indices are then
	 * rebuilt for the new tile.
	 */
	private void tryMove(int i, int j, int k, int l) {
		mapView.shift(-i * 2, -j * 2);
		if (mapView.offsetY == 4 || mapView.offsetY == -4) {
			playerX += k;
			playerY += l;
			mapView.computeCellIndices();
			mapView.moveStep(k, l);
		}
	}

	/**
	 * Loads the looping background tune once at startup; playMusic starts it later.
	 */
	private void startMusic() {
		musicPlayer = new MusicPlayer();
		if(!musicPlayer.isLoaded()){
			musicPlayer.load("/sounds/mightsword0.mid");
			musicPlayer.setLoop(-1);
		}
	}
	/**
	* 播放
	 */
	public final static void playMusic() {
		if (!musicEnabled) {
			return;
		}
		musicPlayer.play();
	}

	static final void closeMusic() {
		if (!musicEnabled) {
			return;
		}
		musicPlayer.close();
	}
	/**
	* 停止
	 */
	final static void stopMusic() {
		musicPlayer.stop();
	}

	/**
	 * Moves the player to tile i, j on the calling thread, vertical first and then horizontal,
	 * four 50-ms steps per tile. It uses moveStep directly, so checkTile and encounters are not
	 * involved, and each loop ends only once tryMove has changed playerY or playerX enough.
	 */
	public void walkTo(int i, int j) {
		walking = true;
		BoardView.unusedFlag = false;
		while (j < playerY) {
			for (int k = 4; k > 0; k--) {
				moveStep(1);
				waitFrame(50, true);
			}
		}
		while (j > playerY) {
			for (int l = 4; l > 0; l--) {
				moveStep(2);
				waitFrame(50, true);
			}
		}
		while (i < playerX) {
			for (int i1 = 4; i1 > 0; i1--) {
				moveStep(3);
				waitFrame(50, true);
			}
		}
		while (i > playerX) {
			for (int j1 = 4; j1 > 0; j1--) {
				moveStep(4);
				waitFrame(50, true);
			}
		}
		movePos = 0;
		walking = false;
		BoardView.unusedFlag = true;
	}

	/**
	 * Runs each map frame outside talk. Between tiles (movePos 4 or 0) it fires marker events
	 * under the player and decides whether to start a step; while walking it moves one frame and
	 * counts down encounters; when movePos reaches 0 the step ends.
	 */
	private void updateMove() {
		if (movePos == 4 | movePos == 0) {
			if (BoardView.topAt(playerX * mapHeight + playerY) > 0) {
				// Type 3 on the marker under the player: if it starts a quest, nothing else
				// happens this frame.
				if (eventHandler.startQuest(stage + 1, BoardView.topAt(playerX
						* mapHeight + playerY), 3)) {
					return;
				}
				if (!pendingAction && eventHandler.startQuest(stage + 1, BoardView.topAt(playerX
						* mapHeight + playerY), 4)) {
					pendingAction = true;
				}
			}
			if (moveStart != 0) {
				moveDir = moveStart;
				checkTile(moveDir);
				if (tileItem != 0) {
					walking = false;
				} else if (tileBase > 0 && moveDir == dir) {
					startMove();
				} else {
					walking = false;
				}
				dir = moveDir;
			}
		}
		if (walking) {
			moveStep(moveDir);
			encounterSteps--;
			movePos--;
			// Counts frames, not tiles: four per tile.
			if (encounterSteps == 0 && encounterCount > 0) {
				battleView.start(stageEnemies, true, (byte) 0);
			}
			if (encounterSteps < 0) {
				encounterSteps = randomRange(25, 50);
			}
		}
		if (movePos == 0) {
			characters.setFrameIndex(0);
			moveDir = 0;
			walking = false;
			BoardView.unusedFlag = true;
			// After a battle the held direction is cleared, so the player does not walk on before
			// a fresh key press.
			if (BattleScreen.disposed) {
				BattleScreen.disposed = false;
				moveStart = 0;			
			}
		}
	}
	private void startMove() {
		walking = true;
		BoardView.unusedFlag = false;
		movePos = 4;
		if (!gameStarted) {
			gameStarted = true;
		}
	}
	/**
	 * Left (3) gives -1 and right (4) gives +1; any other code gives 0.
	 */
	private int dxFromDir(int i) {
		if (i == 3) {
			return -1;
		}
		return i != 4 ? 0 : 1;
	}

	/**
	 * Up (1) gives -1 and down (2) gives +1; any other code gives 0.
	 */
	private int dyFromDir(int i) {
		if (i == 1) {
			return -1;
		}
		return i != 2 ? 0 : 1;
	}

	/**
	 * Sets targetX, targetY and the tile fields for the neighbour in direction i. Off the map it
	 * clears movement, and a marker under the player then starts startQuest type 2. On the map, a
	 * marker on a tile that has an item starts type 1 unless an event is running.
	 */
	private void checkTile(int i) {
		targetX = playerX + dxFromDir(i);
		targetY = playerY + dyFromDir(i);
		if (targetX < 0 || targetX >= mapWidth
				|| targetY < 0 || targetY >= mapHeight) {
		
			resetMove();
			if (BoardView.topAt(playerX * mapHeight + playerY) > 0) {
				if (!inEvent) {
					eventHandler.startQuest(stage + 1, BoardView.topAt(playerX
							* mapHeight + playerY), 2);
				}
				return;
			}
		} else {
			tileBase = BoardView.baseAt(targetX * mapHeight + targetY);
			tileItem = BoardView.itemAt(targetX * mapHeight + targetY);
			tileEvent = BoardView.topAt(targetX * mapHeight + targetY);
			if (tileEvent > 0 && tileItem != 0 && !inEvent) {
				eventHandler.startQuest(stage + 1, tileEvent, 1);
			}
		}
	}

	/**
	 * FIRE check on the tile being faced; startQuest type 1 is called here only while the player
	 * is standing still.
	 */
	private void checkEvent() {
		checkTile(dir);
		if (movePos == 0 && tileItem > 0 && tileEvent > 0 && !inEvent) {
			eventHandler.startQuest(stage + 1, tileEvent, 1);
		}
	}

	public void resetMove() {
		movePos = 0;
		walking = false;
		tileBase = 0;
		tileItem = 0;
		tileEvent = 0;
		moveStart = 0;
	}

	/**
	 * Map-mode keys: the soft keys leave for title-screen states 6 or 9 unless an event runs (and,
	 * for confirm, unless walking); directions set moveStart; FIRE either finishes a pending
	 * type-4 marker or checks the faced tile.
	 */
	private void onCommand(int key) {
		switch (key) {
		case SOFT_KEY_BACK:
			if (gameState != 1 && !inEvent) {
				showMenuKey = false;
				waitFrame(30, false);
				TitleScreen.screenState = 6;
				gameState = 1;
				
				messageTimer = 0;
			}

			break;

		case SOFT_KEY_CONFIRM:
			if (!walking && !inEvent) {
				TitleScreen.cursor = 0;
				TitleScreen.screenState = 9;
				if (missionBlink) {
					TitleScreen.cursor= 5;
				}
				else{
					TitleScreen.cursor = 0;
				}
				
				TitleScreen.slotImage = loadImage("/images/menu9.png");
				menuView.spriteSheet = loadImage("/images/menu8.png");
				clearText(); 
				missionBlink = false;
				missionTimer = 0;
				missionBlink = false;
				missionTimer = 0;
				gameState = 1;
			}
			break;

		case Canvas.UP:
			moveStart = 1;
			break;

		case Canvas.LEFT:
			moveStart = 3;
			break;

		case Canvas.RIGHT:
			moveStart = 4;
			break;

		case Canvas.DOWN:
			moveStart = 2;
			break;
		case Canvas.FIRE:
			if (pendingAction&&eventHandler.startQuest(stage + 1, BoardView.topAt(playerX
					* mapHeight + playerY), 4)) {
				pendingAction = false;
			}
			else{
				if (!inEvent && !inputCooldown) {
					checkEvent();
				}
			}
			break;
		default:
			break;
		}
		// Key 0 comes from keyReleased.
		if (key == 0) {
			moveStart = 0;
		}
	}
	/**
	 * Routes a key to the handler of the current mode. On the map an open dialogue takes all keys
	 * first, with DOWN or RIGHT paging on and FIRE closing it; then the centred-text or win
	 * screen, which only accepts FIRE.
	 */
	public void onKey(int key) {
		switch (gameState) {
		case 0:
			if (dialogDisplay) {
				if (key == Canvas.DOWN
						|| key == Canvas.RIGHT) {
					advanceDialogue();
				}
				if (key == Canvas.FIRE) {
					dialogDisplay = false;
					inTalk = false;
					talkIndex = 0;
					talkHeads = null;
					talkBgImage = null;
					clearText();
				}
				break;
			}
			if (showdialog) {
				if (key == Canvas.FIRE) {
					if (showingWin && tick > 20) {
						endMessage();
					}
				}
				break;
			}
			onCommand(key);
			break;

		case 1:
			menuView.keyPressed(key);
			break;

		case 2:
			playerState.handleCommand(key);
			break;

		case 3:
			battleView.handleKey(key);
			break;

		case 4:
		case 6:
			playerState.handleKey(key);
			break;
		default:
			break;
		}
	}
/**
 * Loads the effect sprites and starts the effect; update counts effectFrame, and clearEffects
 * drops the sprites after frame 28.
 */
public void loadEffects() {
	effectPlaying = true;
	dingSprite = new AnimatedSprite(loadImage("/images/Ding.png"), 18,
			17);
	effect0Sprite = new AnimatedSprite(loadImage("/images/Effect0.png"),
			64, 55);
	effect1Sprite = new AnimatedSprite(loadImage("/images/Effect1.png"), 30,
			12);
	effect2Sprite = new AnimatedSprite(loadImage("/images/Effect2.png"), 64,
			30);
	flashImage = loadImage("/images/Effect3.png");
	}

	/**
	 * effectFrame counts the frames of the effect shown in update, and effectPositions gives the
	 * screen positions for each stage of the effect.
	 */
	private void drawEffect(Graphics g) {
		// Frames 5 to 9 move the ding sprite through points 0 to 4; frames 10 to 14 bob effect0
		// and ding by 0, 2, 4, 2 and 0 px while effect1 steps through points 6 to 8; from 15 on,
		// ding rests at point 4.
		if (effectFrame >= 5) {
			if (effectFrame < 10) {
				dingSprite.drawCell(g,  effectPositions[effectFrame - 5][0],  effectPositions[effectFrame - 5][1], 0);
			} else if (effectFrame < 15) {
				if (effectFrame == 10) {
					effect0Sprite.drawCell(g, effectPositions[5][0], effectPositions[5][1], 0);
					dingSprite.drawCell(g, effectPositions[4][0], effectPositions[4][1], 1);
				} else if (effectFrame == 11) {
					effect0Sprite.drawCell(g, effectPositions[5][0], effectPositions[5][1] - 2, 2);
					dingSprite.drawCell(g, effectPositions[4][0],effectPositions[4][1] - 2, 1);
				} else if (effectFrame == 12) {
					effect0Sprite.drawCell(g, effectPositions[5][0], effectPositions[5][1] - 4, 0);
					dingSprite.drawCell(g, effectPositions[4][0], effectPositions[4][1] - 4, 1);
					effect1Sprite.drawCell(g, effectPositions[6][0],effectPositions[6][1], 0);
				} else if (effectFrame == 13) {
					effect0Sprite.drawCell(g, effectPositions[5][0], effectPositions[5][1] - 2, 2);
					dingSprite.drawCell(g, effectPositions[4][0],effectPositions[4][1] - 2, 1);
					effect1Sprite.drawCell(g, effectPositions[7][0], effectPositions[7][1], 1);
				} else if (effectFrame == 14) {
					effect0Sprite.drawCell(g, effectPositions[5][0], effectPositions[5][1], 1);
					dingSprite.drawCell(g, effectPositions[4][0], effectPositions[4][ 1], 1);
					effect1Sprite.drawCell(g, effectPositions[8][0], effectPositions[8][1], 2);
				}
			} else {
				if (effectFrame == 15) {
					effect1Sprite.drawCell(g, effectPositions[9][0], effectPositions[9][1], 3);
				}
				dingSprite.drawCell(g, effectPositions[4][0], effectPositions[4][1], 0);
			}
		}
		// effect2 cycles cells 0 to 2, switching to cells 3 to 5 from frame 14.
		if (effectFrame > 13 && effectFrame < 40) {
			effect2Sprite.drawCell(g, effectPositions[10][0],effectPositions[10][1], effectFrame % 3 + 3);
		} else {
			effect2Sprite.drawCell(g, effectPositions[10][0],effectPositions[10][1], effectFrame % 3);
		}
		if (effectFrame > 10) {
			drawFlash(g, effectFrame - 10);
		}
	}

	/**
	 * Three 53-px bands of flashImage (image rows 106, 53 and 0 onward, all shown at y 2 to 54)
	 * slide in from the right 16 px per frame, each starting one frame after the last: at i = 1
	 * the first band is clipped from x 160, and at i = 11 from x 0. Frames 14 and 15 show
	 * full-width bands, and later frames show none.
	 */
	private void drawFlash(Graphics g, int i) {
		if (i < 12) {
			g.setClip((11 - i) * 16, 2, 240, 53);
			g.drawImage(flashImage, 0, -104, Graphics.LEFT | Graphics.TOP);
		}
		if (i > 1 && i < 13) {
			g.setClip((12 - i) * 16, 2, 240, 53);
			g.drawImage(flashImage, 0, -51, Graphics.LEFT | Graphics.TOP);
		}
		if (i > 2 && i < 14) {
			g.setClip((13 - i) * 16, 2, 240, 53);
			g.drawImage(flashImage, 0, 2, Graphics.LEFT | Graphics.TOP);
		}
		if (i == 14) {
			g.setClip(0, 2, 240, 53);
			g.drawImage(flashImage, 0, -51, Graphics.LEFT | Graphics.TOP);
		}
		if (i == 15) {
			g.setClip(0, 2, 240, 53);
			g.drawImage(flashImage, 0, -104, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void clearEffects() {
		effectPlaying = false;
		dingSprite = null;
		effect0Sprite = null;
		effect1Sprite = null;
		effect2Sprite = null;
		flashImage = null;
	}

	/**
	 * Changes mode and runs its entry work; prevGameState lets state 1 show the game-over image
	 * after a battle and lets state 5 tell a return to the map from a new or loaded game.
	 */
	public void setState(byte state) {
		prevGameState = gameState;
		gameState = state;
		switch (gameState) {
		case 0:
			TitleScreen.screenState = 0;
			break;

		case 1:
			if (prevGameState == 3) {
				menuView.snapshotImage = loadImage("/images/gameover.png");
				TitleScreen.screenState = 8;
				inEvent = false;
				return;
			}
			break;

		case 2:
			playerState.cursor = 0;
			playerState.scrollTop = 0;
			playerState.onEnter();
			break;

		case 3:
			return;

		case 4:
			playerState.resetList();
			break;

		case 5:
			// Reset before the early returns, so every entry to loading starts at step 10.
			loadStep = 10;
			if (preloading) {
				return;
			}
			if (fightPending) {
				return;
			}
			if (TitleScreen.mapSelected) {
				TitleScreen.screenState = 0;
				TitleScreen.cursor = 0;
				movePos = 0;
				TitleScreen.mapSelected = false;
				resetMove();
				break;
			}
			if (prevGameState == 0) {//回游戏
				movePos = 0;
				resetMove();
				break;
			}
			if (prevGameState == 1) {
				// Loading a save: resetGame's defaults are overwritten by loadGame, and
				// recalcStats then works from the loaded values.
				if (TitleScreen.enteringGame) {
					resetGame();
					loadGame(1);
					battleView.recalcStats();
					running = true;
					loadPaused = false;
					break;
				}
				resetGame();
				running = true;
				// New-game extras; dir 2 faces the player down.
				playerState.addCount(20, 2);
				playerState.addCount(0, 1);
				dir = 2;
			}
			break;

		case 6:
			playerState.refreshList();
			break;

		case 7:
			inputEnabled = false;
			break;

		default:
			break;
		}

	}

}
