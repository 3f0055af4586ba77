/*
 * Runs a side-scrolling fighting game on a fixed 176 by 208 canvas as one state machine. A thread
 * started by the constructor loops once every frameDelay ms, runs the logic for the current state
 * code, and repaints synchronously, while keyPressed and onMenuAction move between states. Play
 * goes from logo and intro to the main menu, difficulty and character choice. It then alternates
 * scripted cutscenes (loadLevel with runSceneScript) with fighting stages (startStage,
 * updatePlayer, updateEnemy, updateActionStep) until a chapter story, the win screen or the
 * game-over screen. All sprites share the static sprites vector, and paint also advances counters,
 * including actionStep while the ground scrolls. Settings and one save slot are kept with
 * RecordStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop in run. MenuListener lets onMenuAction receive pause menu
 * choices once the constructor sets this canvas as Menu.listener.
 */
public class GameCanvas extends BaseCanvas implements Runnable, MenuListener {
    String label = "";
    /**
     * Two texts: entry 0 is shown from main menu entry 2 and from pause menu entry 3, and entry 1
     * from main menu entry 3. Both are wrapped at screenWidth - 35, 141 pixels, before display.
     */
    static final String[] helpTexts = {"- \u6309\u952e\u8bf4\u660e -\n\u4e0a\u65b9\u5411\u952e(2\u952e)\uff1a\u5411\u4e0a\u884c\u8d70\n\u5de6\u65b9\u5411\u952e(4\u952e)\uff1a\u5411\u5de6\u884c\u8d70\n\u53f3\u65b9\u5411\u952e(6\u952e)\uff1a\u5411\u53f3\u884c\u8d70\n\u4e0b\u65b9\u5411\u952e(8\u952e)\uff1a\u5411\u4e0b\u884c\u8d70\nOK\u952e(5\u952e)\uff1a\u653b\u51fb\u654c\u4eba\n1\u952e\uff1a\u91ca\u653e\u5fc5\u6740\u6280\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\u3001\u6253\u5f00\u6e38\u620f\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\uff0c\u6682\u505c\u6e38\u620f",
            "- 关    于 -\n示例游戏中国地区独家发行\n示例游戏是示例网旗下知名手机游戏品牌\n示例网(Nasdaq: XMPL)是中国手机娱乐先锋门户和中国领先的2.5G 无线增值服务提供商\nwww.publisher.example\n客服电话：000-00000000\nservice@publisher.example\n\n开发公司\n示例数码工作室\n官方网站\nwww.developer.example\n\n"};
    /**
     * Four chapter-end texts, indexed by chapter - 1 in showChapterStory before chapter is raised.
     * The leading newlines push the scrolling text down before it appears.
     */
    static final String[] storyTexts = {"\n\n\n\n\n\n\n\n        \u6b64\u6b21\u5931\u5229\uff0c\u660e\u519b\u4f24\u4ea13000\u4f59\u4eba\uff0c\u5927\u8d25\u800c\u5f52\u3002\u65e5\u519b\u524d\u950b\u76f4\u903c\u9e2d\u7eff\u6c5f\u7554\uff0c\u5927\u660e\u8fb9\u5173\u5c8c\u5c8c\u53ef\u5371\u3002\u6218\u62a5\u4f20\u6765\uff0c\u671d\u91ce\u9707\u60ca\u3002\u660e\u795e\u5b97\u6731\u7fca\u94a7\u51b3\u5fc3\u6d3e\u91cd\u5175\u6297\u502d\u63f4\u671d\u3002\n\n        \u660e\u519b\u7edf\u5e05\u674e\u5982\u677e\u51b3\u5b9a\u4ee5\u5047\u88c5\u8bae\u548c\u6765\u9ebb\u75f9\u65e5\u519b\uff0c\u7136\u540e\u4f3a\u673a\u7a81\u88ad\u5e73\u58e4\u3002\u7531\u4e8e\u65e5\u519b\u8865\u7ed9\u4e0d\u8db3\uff0c\u65e5\u5c06\u5c0f\u897f\u884c\u957f\u51b3\u5b9a\u540c\u610f\u8bae\u548c\u4ee5\u4e3a\u7f13\u5175\u4e4b\u8ba1\uff0c\u5e76\u6d3e\u51fa\u8fdc\u85e4\u53c8\u6b21\u90ce\u4e0e\u94c3\u6728\u91cd\u79c0\u7b49\u6b66\u58eb\u53bb\u660e\u519b\u5904\u5546\u8c08\u8bae\u548c\uff0c\u5b9e\u5219\u53bb\u67e5\u63a2\u660e\u519b\u5e95\u7ec6\u2026\u2026",
            "\n\n\n\n\n\n\n\n        \u8fdc\u85e4\u53c8\u6b21\u90ce\u7684\u9003\u8131\uff0c\u6253\u4e71\u4e86\u660e\u519b\u7684\u4f5c\u6218\u8ba1\u5212\uff0c\u660e\u519b\u7edf\u5e05\u674e\u5982\u677e\u51b3\u5b9a\u53d1\u52a8\u5927\u519b\u76f4\u51fb\u5e73\u58e4\u3002\n\n        \u65e5\u519b\u867d\u7136\u505a\u4e86\u6218\u6597\u51c6\u5907\uff0c\u4f46\u662f\u660e\u519b\u7684\u6025\u88ad\u8fd8\u662f\u8ba9\u4ed6\u4eec\u6709\u4e9b\u63aa\u624b\u4e0d\u53ca\u3002\u5e73\u58e4\u5df2\u88ab\u660e\u519b\u56e2\u56e2\u56f4\u4f4f\uff0c\u65e5\u519b\u5c06\u9886\u8fdc\u85e4\u53c8\u6b21\u90ce\u5b64\u6ce8\u4e00\u63b7\u6253\u7b97\u591c\u88ad\u660e\u8425\u2026\u2026",
            "\n\n\n\n\n\n\n\n        \u6b64\u6b21\u6218\u6597\uff0c\u660e\u519b\u5c06\u58eb\u65e0\u4e00\u4eba\u4f24\u4ea1\uff0c\u800c\u65e5\u519b\u7684\u591c\u88ad\u519b\u56e2\u51e0\u4e4e\u88ab\u660e\u519b\u5168\u6b7c\uff0c\u53ea\u6709100\u4f59\u4eba\u9003\u56de\u57ce\u5185\u3002\u65e5\u519b\u58eb\u6c14\u4f4e\u843d\uff0c\u5e73\u58e4\u57ce\u5185\u6b7b\u4e00\u6837\u7684\u5bc2\u9759\u3002\n\n        \u53cd\u89c2\u660e\u519b\u9635\u8425\uff0c\u660e\u519b\u5c06\u58eb\u58eb\u6c14\u5927\u632f\uff0c\u5404\u4e2a\u6469\u62f3\u64e6\u638c\uff0c\u51c6\u5907\u53d1\u52a8\u603b\u653b\u3002\u5929\u660e\u65f6\u5206\uff0c\u660e\u519b\u7edf\u5e05\u674e\u5982\u677e\u51b3\u5b9a\u4e8e\u53d1\u8d77\u603b\u653b\u2026\u2026",
            "\n\n\n\n\n\n\n\n        \u660e\u519b\u5c06\u58eb\u594b\u52c7\u6740\u654c\uff0c\u660e\u519b\u7edf\u5e05\u674e\u5982\u677e\u4eb2\u81ea\u4e34\u9635\u7763\u6218\uff0c\u5750\u4e0b\u6218\u9a6c\u4e2d\u5f39\u5012\u4e0b\u540e\u8fd8\u4e0d\u9000\u7f29\uff0c\u4ecd\u7ee7\u7eed\u6307\u6325\u4f5c\u6218\uff0c\u6700\u7ec8\u660e\u519b\u5927\u80dc\uff0c\u653b\u514b\u5e73\u58e4\u3002\n\n        \u6b64\u6218\u51fb\u6bd9\u4fd8\u864f\u65e5\u519b\u4e00\u4e07\u4f59\u4eba\uff0c\u800c\u660e\u519b\u4ec5\u4f24\u4ea1800\u4f59\u4eba\u3002\n\n\u65e5\u5c06\u5c0f\u897f\u884c\u957f\u4ed3\u7687\u9003\u7a9c\u2026\u2026"};
    /**
     * Current state code, read by run, paint and keyPressed. Codes used: 100 logo, 101 main menu,
     * 102 game over, 103 win, 104 character choice, 105 help text, 106 save message, 107 intro,
     * 108 fighting, 109 cutscene dialogue, 110 loading, 111 timed box, 112 pause menu, 114 special
     * attack, 115 cutscene, 116 chapter story, 117 difficulty, 118 paused, 119 weapon swap. State
     * -1 ends run and makes paint draw nothing.
     */
    static byte state;
    /**
     * State to go back to when leaving 105, 111 or 118, stored just before entering them. On
     * leaving 105, only the value 112 matters; any other value returns to the main menu.
     */
    byte prevState;
    /**
     * smallFont is set at the start of every paint, and wrapText measures with it. largeFont is
     * used only for the save message.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Thread gameThread;
    /**
     * Target frame length in ms, 75, about 13 frames a second. run sleeps for whatever is left of
     * it, and state 111 adds it to progress, so progressMax is a time in ms.
     */
    public static int frameDelay;
    /**
     * The constructor fixes the size at 176 by 208 instead of reading the canvas. Many positions
     * assume it, such as 88,104 for centred overlays and 176 in the intro.
     */
    public static int screenWidth;
    public static int screenHeight;
    static String blank = " ";
    static Random random = new Random();
    Menu dialog;
    /**
     * Record 1 of store ST. Byte 0 is the sound flag, 1 on and 0 off, and it also indexes
     * toggleImages to draw the on or off switch. On the first run the constructor writes 1 into
     * both bytes.
     */
    static byte[] saveData = new byte[2];
    static boolean spareFlag = false;
    static boolean ready = false;
    int bgOffsetX = -180;
    int bgOffsetY = -80;
    int stage = 1;
    int saveTimer = 0;
    /**
     * Shared list of everything drawn and updated. In fighting stages index 0 is the player, index
     * 1 the weapon overlay (arm), and enemies and the cart follow from 2, so enemy loops start at
     * 2. Cutscene scripts address fixed indexes that follow the spawn order in loadLevel.
     */
    static Vector sprites = new Vector();
    /**
     * Frames spent in the current state. run adds one each frame and paint adds one more while
     * loading; startLoading, startStage, loadLevel and startGame reset it. Fighting and cutscene
     * screens stay black while it is below 3, and throwCart uses its parity.
     */
    static int tick;
    static int globalTick;
    /**
     * Current cutscene step. run raises it by one per frame only while scenePaused is true. A step
     * that clears scenePaused therefore repeats each frame until its own motion sets it back.
     * Dialogue steps switch to state 109, where run leaves it untouched until the lines are read.
     */
    static int stepCounter;
    /**
     * Time in ms of the last press that started an attack. It is static, so the chain survives a
     * new stage.
     */
    static long lastKeyTime;
    /**
     * Position in the three-hit chain, 0 to 2, which selects actions 10, 12 and 14.
     */
    int comboCount;
    public int chapter = 1;
    public int level = 1;
    /**
     * Id of the enemy hit last, used by paint to find the enemy whose health bar is shown. It is
     * set back to 0 when any enemy finishes dying, which hides the bar.
     */
    static int targetId;
    Menu pauseMenu;
    Image pauseBg;
    Image pauseText;
    Image pausedImage;
    Menu progressMenu;
    String speaker;
    /**
     * Length in ms of the timed box of state 111. progress grows by frameDelay each frame and the
     * box closes once it reaches this value.
     */
    int progressMax;
    int progress;
    boolean notLoading = true;
    /**
     * Frames left of post-death blinking. loseLife sets 20 and respawnPlayer 40, and paint counts
     * it down in state 108, toggling the visibility of player and arm. canHit stays false until
     * paint sees the timer at 0, and enemyHitsPlayer does nothing meanwhile.
     */
    public static int attackTimer = 0;
    public static boolean canHit = true;
    /**
     * run keeps looping while this is true and state is not -1.
     */
    public boolean running2 = true;
    /**
     * Looping background MIDI created by the constructor. Pauses set its volume to 0 instead of
     * stopping it, so playback continues silently.
     */
    public SoundPlayer music = null;
    public SoundPlayer sfx = null;
    public boolean soundFlag = false;
    Image goIcon;
    Image nextIcon;
    /**
     * Frames left of the flashing go icon. run sets 30 when a pending wave is cleared, and paint
     * counts down.
     */
    int flashTimer = 0;
    Image hpBar;
    Image[] lifeIcons;
    Image typeIcons;
    Image portraitHead;
    Image[] loadImages;
    static Image logoImage;
    static Image mainImage;
    static Image titleImage;
    static Image menuText;
    static Image[] toggleImages;
    static Image[] characterIcons;
    static Image statsImage;
    static Image dialogBg;
    static Image overImage;
    static Image winImage;
    Menu mainMenu;
    Menu characterMenu;
    Sprite zcxPortrait;
    Sprite jianOverlay;
    Sprite zdsPortrait;
    Sprite qiangOverlay;
    int sceneTimer;
    /**
     * Captions for the first three intro panels. paint wraps each one at 141 pixels every time it
     * draws it.
     */
    static String[] introTexts = {"\u516c\u51431592\u5e74\uff0c\u65e5\u672c\u5927\u4e3e\u8fdb\u653b\u671d\u9c9c",
            "\u671d\u9c9c\u5168\u7ebf\u6e83\u8d25\uff0c\u502d\u5bc7\u5978\u6deb\u63a0\u593a\uff0c\u65e0\u6076\u4e0d\u505a",
            "\u660e\u519b\u5e94\u9080\u53d1\u52a8\u5927\u519b\u63f4\u671d\u6297\u502d,\u4e00\u573a\u5927\u6218\u5373\u5c06\u5f00\u59cb..."};
    Image[] introImages;
    Sprite introOverlay;
    int introTick;
    /**
     * Positions of the intro's moving pictures, slots 0 to 5. paint changes them on every call in
     * state 107, not once per frame.
     */
    int[] scrollOffsets = new int[12];
    int[] spareOffsets = new int[12];
    boolean scenePaused;
    Image[] movieImages;
    final int startLives = 2;
    /**
     * Index of the first of the two dialogue lines on screen. keyPressed moves it on in state 109.
     */
    int dialogIndex = 0;
    static String[] dialogLines;
    /**
     * Picture of the item on the ground, or null when there is none. thrownX and thrownY hold its
     * centre, and drawScrollingLayer moves thrownX with the ground.
     */
    Image thrownItem;
    int thrownX;
    int thrownY;
    /**
     * Index into itemNames of the item on the ground. Values 0 to 2 are food and restore health; 3
     * and up are weapon names passed to changeArm.
     */
    int itemType;
    /**
     * Extra offset into itemNames for this chapter's weapon pair: 0, 2 or 4, set by startStage
     * from the chapter. A weapon drop is 3 + chapterGroup + characterIndex.
     */
    int chapterGroup;
    /**
     * Entries 0 to 2 are food. From index 3 they come in pairs per chapter group, the first of
     * each pair for character 0 and the second for character 1. Every weapon entry also appears in
     * armNames, which changeArm and armIndexByName need.
     */
    static String[] itemNames = {"shiwu1", "shiwu2", "shiwu3", "jian2", "qiang2", "jian3", "qiang3", "jian4", "qiang4"};
    /**
     * One breakable box per stage, reused for each drop. throwCart adds it to sprites, and
     * cartActive tells whether it is currently there.
     */
    Unit cart;
    boolean cartActive = false;
    /**
     * Two drop positions picked by the parity of tick: even gives 180,130 and odd gives 180,180.
     * Both lie just past the right edge at 176, so the box arrives with the scrolling ground.
     */
    static int[] cartXs = {180, 180};
    static int[] cartYs = {130, 180};
    Unit player;
    Unit arm;
    /**
     * File name stems of the two playable characters under /Image/person, indexed by
     * characterIndex.
     */
    static String[] playerNames = {"zcx", "zds"};
    /**
     * Speaker labels for the two characters, indexed by characterIndex when a cutscene line
     * belongs to the player.
     */
    static String[] speakerNames = {"\u7956\u627f\u8bad", "\u67e5\u5927\u53d7"};
    /**
     * Chosen character, 0 or 1. It selects art, speaker label, the weapon drop and the weapon
     * restored after a lost life, and it is saved.
     */
    static int characterIndex;
    /**
     * True while a spawned wave is being fought. It stops the ground scrolling and updateScroll's
     * push-back. When run sees the wave cleared, the drop to false comes with actionStep moving
     * past the wave's step.
     */
    boolean actionPending = false;
    boolean armChanged = false;
    boolean playerWalks = true;
    boolean walkingIn = false;
    /**
     * Horizontal offsets of the four background layers, one per layer number in
     * drawScrollingLayer. Each runs from 0 down to minus the layer width and then wraps.
     */
    int layerOffset0;
    int layerOffset1;
    int layerOffset2;
    int layerOffset3;
    /**
     * Weapon art names in pairs per tier, even indexes for character 0 and odd for character 1.
     * armIndex points here, is saved with the game, and picks the arm built by startStage and
     * loadLevel.
     */
    static String[] armNames = {"jian", "qiang", "jian2", "qiang2", "jian3", "qiang3", "jian4", "qiang4"};
    static int[] spareValues = {0, 0};
    static int armIndex;
    /**
     * Counts the player, the living enemies and an active cart; the arm is not counted.
     * spawnSprite also uses the raised count as the new sprite's id. A value of 1 or less counts
     * as a cleared wave in run.
     */
    static int liveSpriteCount;
    /**
     * Living spawned enemies. spawnSprite raises it, and updateEnemy lowers it when a death
     * animation finishes.
     */
    static int enemyCount;
    /**
     * Art for the special attack. safetyTimer counts its frames in state 114, and safetyToggle
     * alternates between the two text pictures.
     */
    Image safetyImage;
    Sprite safetyOverlay;
    int safetyTimer;
    boolean safetyToggle;
    /**
     * Values read by loadGame. startStage applies loadedLives when called with fromSave.
     */
    int loadedHealth;
    int loadedEnergy;
    int loadedLives;
    /**
     * Lives, health and energy stored at each stage end by updateActionStep and showChapterStory,
     * and applied by startStage.
     */
    int savedLives = 8;
    int savedHp;
    int savedEnergy;
    boolean resumed;
    /**
     * Enemy art for the current stage or cutscene, indexed by the first argument of spawnSprite.
     * spawnWave reads fixed slots, so each chapter's waves need those slots loaded by startStage.
     */
    public Image[] actorImages;
    public SpriteData[] actorFrames;
    /**
     * Effect art shared by every unit. startStage loads it and clearStage drops it.
     */
    public static Image hemoImage;
    public static SpriteData hemoFrames;
    /**
     * Progress clock of a fighting stage. drawScrollingLayer adds one for each frame the ground
     * scrolls, and run adds one when a pending wave is cleared. updateActionStep fires waves,
     * drops and stage ends at fixed values per chapter.
     */
    int actionStep;
    /**
     * Background layers: mapBack at the top as layer 0, mapMid at y 109 as layer 1, mapFront along
     * the bottom as layer 2, drawn over the sprites, and the optional mapTop as layer 3.
     */
    Image mapBack;
    Image mapMid;
    Image mapFront;
    Image mapTop;
    /**
     * Forces every layer to scroll regardless of keys. updateScroll sets it while the player is
     * past the centre line, and some cutscene steps set it too. scrollSpeed is pixels per frame: 4
     * during that push and 3 otherwise.
     */
    boolean scrolling = false;
    int scrollSpeed = 3;
    Menu difficultyMenu;
    Image difficultyBg;
    Image difficultyTitle;
    Image labelIcon;
    /**
     * Value -1, 0 or 1 from the difficulty menu. Each step adds 4 to enemy damage, gives enemies 4
     * more defense in checkPlayerHits, and adds 10 to a blocked enemy's attack rate.
     */
    int difficulty;

    /**
     * Loads the persistent settings, logo, next icon and music, then starts the game thread last,
     * so run begins with these fields set.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 176;
        canvasWidth = 176;
        screenHeight = 208;
        canvasHeight = 208;
        // If the store cannot be opened or read, saveData keeps its initial zeros, so sound starts
        // off for this session.
        try {
            RecordStore rms = RecordStore.openRecordStore("ST", true);
            // An empty store means a first run: sound is switched on and the record is created, so
            // later setRecord(1) calls find it.
            if (rms.getNumRecords() > 0) {
                saveData = rms.getRecord(1);
            } else {
                saveData[0] = saveData[1] = 1;
                rms.addRecord(saveData, 0, saveData.length);
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        // Menu.listener is static, so every Menu reports its actions to this canvas through
        // onMenuAction.
        Menu.listener = this;
        try {
            logoImage = loadImage("/Image/logo/logo.png");
        } catch (Exception e2) {
        }
        // Logo state; run switches to the intro after 30 frames.
        state = 100;
        if (nextIcon == null) {
            nextIcon = loadImage("/Image/system/1.png");
        }
        music = new SoundPlayer("/Image/sound/bg.mid", "audio/midi");
        // The MIDI is only muted here; startIntro starts playback when the saved flag is on.
        if (saveData[0] == 0) {
            music.setVolume(0);
        }
        frameDelay = 75;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Turning sound on restarts the looping music at full volume; turning it off stops it and
     * requests garbage collection. Either way the flag is stored at once through saveSettings.
     */
    public void setSoundEnabled(boolean enable) {
        if (enable) {
            saveData[0] = 1;
            music.setVolume(100);
            music.play(true);
        } else {
            saveData[0] = 0;
            music.stopSound();
            System.gc();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor creates on the first run. A failure is ignored,
     * and the change then lasts only until the app closes.
     */
    private void saveSettings() {
        try {
            RecordStore rms = RecordStore.openRecordStore("ST", true);
            rms.setRecord(1, saveData, 0, saveData.length);
            rms.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a fighting stage for the current chapter and level, then enters state 108. Every
     * caller runs clearStage first, because the player and arm are appended and must land at
     * indexes 0 and 1.
     */
    public void startStage(boolean fromSave) {
        startLoading();
        serviceRepaints();
        // Enemies come later from spawnWave, so the stage starts with none counted, and tick 0
        // keeps the first frames black.
        enemyCount = 0;
        tick = 0;
        String path = "/Image/person/" + playerNames[characterIndex];
        player = new Unit(path + ".png", path + ".bin");
        player.setLevel(0);
        // savedLives starts at 8, above startLives, so nothing is carried in until a stage end
        // has stored real values. From then on, lives, health and energy carry over from the
        // previous stage.
        if (savedLives <= startLives) {
            player.lives = savedLives;
            player.health = savedHp;
            player.energy = savedEnergy;
        }
        // A resumed game takes its lives from the save. resumed is cleared so the following stages
        // use carried values instead.
        if (fromSave) {
            player.lives = loadedLives;
            resumed = false;
        }
        // Start point near the left of the ground; arm.y is one pixel lower so the overlay sorts
        // just after the player when paint orders by y.
        player.x = 40;
        player.y = 182;
        player.currentAnim = 0;
        sprites.addElement(player);
        arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
        arm.id = 1;
        arm.currentAnim = 0;
        arm.x = player.x;
        arm.y = player.y + 1;
        sprites.addElement(arm);
        // Created here but added to sprites only when throwCart runs.
        cart = new Unit("/Image/goods/l-xiangzi.png", "/Image/goods/l-xiangzi.bin");
        cartActive = false;
        // Counts only the player until a wave or the cart arrives.
        liveSpriteCount = 1;
        // Eight slots, of which a chapter fills at most three. spawnWave reads slots 0 to 2.
        actorImages = new Image[8];
        actorFrames = new SpriteData[8];
        // Picks layers and enemy types per chapter, and for chapters 4 and 5 per level. The
        // chapterGroup set here decides which weapon a cart drops.
        switch (chapter) {
            case 1:
                chapterGroup = 0;
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                mapFront = loadImage("/Image/background/l-MAP3.png");
                actorImages[0] = loadImage("/Image/person/qiangbing.png");
                actorFrames[0] = SpriteData.load("/Image/person/qiangbing.bin");
                actorImages[1] = loadImage("/Image/person/huoqiang.png");
                actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                break;
            case 2:
                chapterGroup = 2;
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                mapFront = loadImage("/Image/background/l-MAP4.png");
                mapTop = loadImage("/Image/background/l-MAP4.png");
                actorImages[0] = loadImage("/Image/person/daobing.png");
                actorFrames[0] = SpriteData.load("/Image/person/daobing.bin");
                actorImages[1] = loadImage("/Image/person/huoqiang.png");
                actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                actorImages[2] = loadImage("/Image/person/boss1.png");
                actorFrames[2] = SpriteData.load("/Image/person/boss1.bin");
                break;
            case 3:
                chapterGroup = 2;
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                actorImages[0] = loadImage("/Image/person/renzhe.png");
                actorFrames[0] = SpriteData.load("/Image/person/renzhe.bin");
                actorImages[1] = loadImage("/Image/person/huoqiang.png");
                actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                actorImages[2] = loadImage("/Image/person/boss2.png");
                actorFrames[2] = SpriteData.load("/Image/person/boss2.bin");
                break;
            case 4:
                chapterGroup = 0;
                if (level == 9) {
                    mapBack = loadImage("/Image/background/l-map-1.png");
                    mapMid = loadImage("/Image/background/l-MAP2.png");
                    actorImages[0] = loadImage("/Image/person/qiangbing.png");
                    actorFrames[0] = SpriteData.load("/Image/person/qiangbing.bin");
                    actorImages[1] = loadImage("/Image/person/huoqiang.png");
                    actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                    actorImages[2] = loadImage("/Image/person/daobing.png");
                    actorFrames[2] = SpriteData.load("/Image/person/daobing.bin");
                } else if (level == 10) {
                    mapBack = loadImage("/Image/background/l-MAP1.png");
                    mapMid = loadImage("/Image/background/l-MAP2.png");
                    mapFront = loadImage("/Image/background/l-MAP3.png");
                    actorImages[0] = loadImage("/Image/person/qiangbing.png");
                    actorFrames[0] = SpriteData.load("/Image/person/qiangbing.bin");
                    actorImages[1] = loadImage("/Image/person/huoqiang.png");
                    actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                    actorImages[2] = loadImage("/Image/person/daobing.png");
                    actorFrames[2] = SpriteData.load("/Image/person/daobing.bin");
                } else if (level == 11) {
                    mapBack = loadImage("/Image/background/l-MAP1.png");
                    mapMid = loadImage("/Image/background/l-MAP2.png");
                    mapFront = loadImage("/Image/background/l-MAP3.png");
                    actorImages[0] = loadImage("/Image/person/boss3.png");
                    actorFrames[0] = SpriteData.load("/Image/person/boss3.bin");
                }
                break;
            case 5:
                chapterGroup = 4;
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                if (level == 12) {
                    actorImages[0] = loadImage("/Image/person/qiangbing.png");
                    actorFrames[0] = SpriteData.load("/Image/person/qiangbing.bin");
                    actorImages[1] = loadImage("/Image/person/renzhe.png");
                    actorFrames[1] = SpriteData.load("/Image/person/renzhe.bin");
                    actorImages[2] = loadImage("/Image/person/daobing.png");
                    actorFrames[2] = SpriteData.load("/Image/person/daobing.bin");
                } else if (level == 13) {
                    actorImages[0] = loadImage("/Image/person/boss4.png");
                    actorFrames[0] = SpriteData.load("/Image/person/boss4.bin");
                } else if (level == 14) {
                    actorImages[0] = loadImage("/Image/person/daobing.png");
                    actorFrames[0] = SpriteData.load("/Image/person/daobing.bin");
                }
                break;
            default:
                break;
        }
        // Layer offsets restart at 0 so each stage begins with its backgrounds aligned.
        layerOffset3 = 0;
        layerOffset2 = 0;
        layerOffset1 = 0;
        layerOffset0 = 0;
        hemoImage = loadImage("/Image/person/hemo.png");
        hemoFrames = SpriteData.load("/Image/person/hemo.bin");
        // The player walks normally until a held right key in the centre zone hands movement to
        // the ground.
        playerWalks = true;
        lifeIcons = new Image[2];
        hpBar = loadImage("/Image/UI/bar.png");
        typeIcons = loadImage("/Image/UI/empty.png");
        lifeIcons[0] = loadImage("/Image/UI/nolife.png");
        lifeIcons[1] = loadImage("/Image/UI/life.png");
        portraitHead = loadImage("/Image/UI/head.png");
        endLoading();
        // Set last, so the fighting logic in run starts only when everything above is loaded.
        state = 108;
    }

    /**
     * Releases the logo, loads the sixteen intro pictures and the light overlay, and starts the
     * music if the saved flag is on, before entering state 107.
     */
    public void startIntro() {
        logoImage = null;
        System.gc();
        startLoading();
        serviceRepaints();
        introOverlay = new Sprite("/Image/titles/OP_guang.png", "/Image/titles/OP_guang.bin");
        introOverlay.x = 88;
        introOverlay.y = 104;
        introOverlay.startAnim(0);
        introImages = new Image[16];
        for (int i = 0; i < 16; i++) {
            // The number is appended after a fixed 00, so files run 001 to 009 and then 0010 to
            // 0016. The last one is also the title picture loaded by showMainMenu.
            introImages[i] = loadImage("/Image/titles/00" + (i + 1) + ".png");
        }
        introTick = 0;
        endLoading();
        if (saveData[0] == 1) {
            setSoundEnabled(true);
        }
        state = 107;
    }

    /**
     * Drops the intro art and loads the menu art. The go and next icons are loaded only once,
     * because later screens keep using them.
     */
    public void showMainMenu() {
        introImages = null;
        introOverlay = null;
        introTick = 0;
        System.gc();
        if (goIcon == null) {
            goIcon = loadImage("/Image/system/go.png");
        }
        if (nextIcon == null) {
            nextIcon = loadImage("/Image/system/1.png");
        }
        titleImage = loadImage("/Image/titles/0016.png");
        mainImage = loadImage("/Image/main/main.png");
        menuText = loadImage("/Image/main/text.png");
        toggleImages = new Image[2];
        toggleImages[1] = loadImage("/Image/main/kai.png");
        toggleImages[0] = loadImage("/Image/main/guan.png");
        // Six entries, matching the six choices handled in keyPressed for state 101. paint draws
        // the labels from the menuText strip instead of these images.
        Image[] menuItems = new Image[6];
        mainMenu = new Menu(menuItems, 0, 0, 1, 6);
        state = 101;
    }

    /**
     * Ends a chapter. savedHp and savedEnergy are set to the player's maxima before clearStage
     * drops the player, so the next stage starts full. It then shows the story of the chapter just
     * finished and moves chapter on. Example: finishing chapter 2 shows storyTexts[1] and leaves
     * chapter at 3.
     */
    public void showChapterStory() {
        startLoading();
        savedHp = player.maxHealth;
        savedEnergy = player.maxEnergy;
        actionStep = 0;
        thrownItem = null;
        clearStage();
        dialogBg = loadImage("/Image/main/l-dise.png");
        // Wrapped to 141 pixels, screenWidth - 35, using smallFont widths.
        String[] rows = wrapText(storyTexts[chapter - 1], screenWidth - 35);
        dialog = new Menu(null, rows, -2, 5, 10, 1, screenWidth);
        dialog.enabled = false;
        dialog.textColor = 16777215;
        dialog.visible = false;
        dialog.showBorder = true;
        // Raised after the story index is taken. startStage for the next stage reads the new
        // value.
        chapter++;
        endLoading();
        state = 116;
    }

    /**
     * Builds the cutscene for the current level and enters state 115, where runSceneScript plays
     * it. Callers clear the stage first. Most cases put the player at 0 and arm at 1 like
     * startStage, and each script depends on the exact spawn order below.
     */
    public void loadLevel() {
        startLoading();
        serviceRepaints();
        // With scenePaused true, stepCounter starts rising on the first cutscene frame.
        scenePaused = true;
        stepCounter = 0;
        sceneTimer = 0;
        tick = 0;
        switch (level) {
            case 1:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                mapFront = loadImage("/Image/background/l-beijinga.png");
                String path = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path + ".png", path + ".bin");
                player.setLevel(0);
                player.x = 20;
                player.y = 160;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                // Cutscene extras get level 2 or 3, below the 5 that updateEnemy and dismissSafety
                // act on, so only the script moves them. Direction 2 makes them face left.
                spawnSprite(actorImages[0], actorFrames[0], 2, 50, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 2, 100, 150, 2);
                spawnSprite(actorImages[0], actorFrames[0], 2, 120, 190, 2);
                break;
            case 2:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path2 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path2 + ".png", path2 + ".bin");
                player.setLevel(0);
                player.x = 40;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[3];
                actorFrames = new SpriteData[3];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                actorImages[1] = loadImage("/Image/moive/mingjiang.png");
                actorFrames[1] = SpriteData.load("/Image/moive/mingjiang.bin");
                actorImages[2] = loadImage("/Image/person/huoqiang.png");
                actorFrames[2] = SpriteData.load("/Image/person/huoqiang.bin");
                // Indexes 2 and 3 are foot soldiers and 4 is the officer. The level 2 script later
                // spawns three gunners at indexes 5 to 7.
                spawnSprite(actorImages[0], actorFrames[0], 2, 100, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 2, 110, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 3, 80, 150, 2);
                break;
            case 3:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path3 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path3 + ".png", path3 + ".bin");
                player.setLevel(0);
                player.x = 70;
                player.y = 155;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                movieImages = new Image[1];
                movieImages[0] = loadImage("/Image/moive/m.png");
                break;
            // No player in this scene: the four soldiers take indexes 0 to 3, which the level 4
            // script addresses directly.
            case 4:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/person/qiangbing.png");
                actorFrames[0] = SpriteData.load("/Image/person/qiangbing.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 20, 110, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 20, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 155, 110, 2);
                spawnSprite(actorImages[0], actorFrames[0], 2, 155, 180, 2);
                movieImages = new Image[2];
                movieImages[0] = loadImage("/Image/moive/m.png");
                movieImages[1] = loadImage("/Image/moive/x.png");
                break;
            case 5:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path4 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path4 + ".png", path4 + ".bin");
                player.setLevel(0);
                player.x = 20;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[4];
                actorFrames = new SpriteData[4];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                actorImages[1] = loadImage("/Image/person/qiangbing.png");
                actorFrames[1] = SpriteData.load("/Image/person/qiangbing.bin");
                actorImages[2] = loadImage("/Image/person/boss1.png");
                actorFrames[2] = SpriteData.load("/Image/person/boss1.bin");
                actorImages[3] = loadImage("/Image/person/boss2.png");
                actorFrames[3] = SpriteData.load("/Image/person/boss2.bin");
                // Indexes 2 to 4 are the player's men and 5 to 8 the enemy group, which the level
                // 5 script animates and moves as two blocks.
                spawnSprite(actorImages[0], actorFrames[0], 2, 50, 140, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 60, 160, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 30, 190, 4);
                spawnSprite(actorImages[1], actorFrames[1], 3, 140, 140, 2);
                spawnSprite(actorImages[1], actorFrames[1], 3, 140, 190, 2);
                spawnSprite(actorImages[2], actorFrames[2], 3, 100, 160, 2);
                spawnSprite(actorImages[3], actorFrames[3], 3, 150, 160, 2);
                break;
            case 6:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path5 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path5 + ".png", path5 + ".bin");
                player.setLevel(0);
                player.x = 20;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[4];
                actorFrames = new SpriteData[4];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                actorImages[1] = loadImage("/Image/person/huoqiang.png");
                actorFrames[1] = SpriteData.load("/Image/person/huoqiang.bin");
                actorImages[2] = loadImage("/Image/person/boss1.png");
                actorFrames[2] = SpriteData.load("/Image/person/boss1.bin");
                actorImages[3] = loadImage("/Image/person/boss2.png");
                actorFrames[3] = SpriteData.load("/Image/person/boss2.bin");
                // Indexes 2 and 3 are foot soldiers, 4 the first boss, 5 and 6 gunners, and 7 the
                // second boss, which the level 6 script walks off screen.
                spawnSprite(actorImages[0], actorFrames[0], 2, 50, 140, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 30, 190, 4);
                spawnSprite(actorImages[2], actorFrames[2], 3, 110, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 3, 140, 140, 2);
                spawnSprite(actorImages[1], actorFrames[1], 3, 140, 190, 2);
                spawnSprite(actorImages[3], actorFrames[3], 3, 150, 160, 2);
                break;
            case 7:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path6 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path6 + ".png", path6 + ".bin");
                player.setLevel(0);
                player.x = 130;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                movieImages = new Image[1];
                movieImages[0] = loadImage("/Image/moive/lrs.png");
                break;
            case 8:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path7 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path7 + ".png", path7 + ".bin");
                player.setLevel(0);
                player.x = 130;
                player.y = 160;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/moive/mingjiang.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingjiang.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 140, 140, 4);
                movieImages = new Image[1];
                movieImages[0] = loadImage("/Image/moive/lrs.png");
                break;
            case 9:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                mapFront = loadImage("/Image/background/l-beijinga.png");
                String path8 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path8 + ".png", path8 + ".bin");
                player.setLevel(0);
                player.x = 40;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 120, 150, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 60, 140, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 100, 160, 4);
                spawnSprite(actorImages[0], actorFrames[0], 2, 80, 170, 4);
                break;
            case 10:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path9 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path9 + ".png", path9 + ".bin");
                player.setLevel(0);
                player.x = 40;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[2];
                actorFrames = new SpriteData[2];
                actorImages[0] = loadImage("/Image/person/boss3.png");
                actorFrames[0] = SpriteData.load("/Image/person/boss3.bin");
                actorImages[1] = loadImage("/Image/person/boss4.png");
                actorFrames[1] = SpriteData.load("/Image/person/boss4.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 100, 160, 4);
                spawnSprite(actorImages[1], actorFrames[1], 2, 130, 150, 4);
                break;
            case 11:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                mapFront = loadImage("/Image/background/l-beijinga.png");
                String path10 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path10 + ".png", path10 + ".bin");
                player.setLevel(0);
                // Player and boss both start off the left edge and walk on during the script.
                player.x = -35;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/person/boss4.png");
                actorFrames[0] = SpriteData.load("/Image/person/boss4.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, -30, 150, 4);
                break;
            case 12:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path11 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path11 + ".png", path11 + ".bin");
                player.setLevel(0);
                player.x = 80;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[1];
                actorFrames = new SpriteData[1];
                actorImages[0] = loadImage("/Image/person/boss4.png");
                actorFrames[0] = SpriteData.load("/Image/person/boss4.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 140, 150, 4);
                break;
            case 13:
                mapBack = loadImage("/Image/background/l-map-1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path12 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path12 + ".png", path12 + ".bin");
                player.setLevel(0);
                player.x = 50;
                player.y = 150;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[2];
                actorFrames = new SpriteData[2];
                actorImages[0] = loadImage("/Image/person/boss4.png");
                actorFrames[0] = SpriteData.load("/Image/person/boss4.bin");
                actorImages[1] = loadImage("/Image/person/daobing.png");
                actorFrames[1] = SpriteData.load("/Image/person/daobing.bin");
                spawnSprite(actorImages[0], actorFrames[0], 2, 140, 150, 4);
                spawnSprite(actorImages[1], actorFrames[1], 2, 110, 130, 4);
                spawnSprite(actorImages[1], actorFrames[1], 2, 110, 170, 4);
                break;
            case 14:
                mapBack = loadImage("/Image/background/l-MAP1.png");
                mapMid = loadImage("/Image/background/l-MAP2.png");
                String path13 = "/Image/person/" + playerNames[characterIndex];
                player = new Unit(path13 + ".png", path13 + ".bin");
                player.setLevel(0);
                player.x = 130;
                player.y = 160;
                player.currentAnim = 0;
                sprites.addElement(player);
                arm = new Unit("/Image/arm/" + armNames[armIndex] + ".png", "/Image/arm/" + armNames[armIndex] + ".bin");
                arm.id = 1;
                arm.x = player.x;
                arm.y = player.y + 1;
                arm.currentAnim = 0;
                sprites.addElement(arm);
                liveSpriteCount = 1;
                actorImages = new Image[2];
                actorFrames = new SpriteData[2];
                actorImages[0] = loadImage("/Image/moive/mingbing.png");
                actorFrames[0] = SpriteData.load("/Image/moive/mingbing.bin");
                actorImages[1] = loadImage("/Image/moive/mingjiang.png");
                actorFrames[1] = SpriteData.load("/Image/moive/mingjiang.bin");
                spawnSprite(actorImages[1], actorFrames[1], 2, 140, 140, 4);
                spawnSprite(actorImages[1], actorFrames[1], 2, 110, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 2, 110, 180, 4);
                movieImages = new Image[1];
                movieImages[0] = loadImage("/Image/moive/lrs.png");
                break;
            default:
                break;
        }
        endLoading();
        state = 115;
    }

    /**
     * Puts chapter and level back to 1 so the next game starts over, then shows state 103. Any key
     * there returns to the menu.
     */
    public void showWin() {
        winImage = loadImage("/Image/over/win.png");
        level = 1;
        chapter = 1;
        state = 103;
    }

    public void showGameOver() {
        overImage = loadImage("/Image/over/over.png");
        state = 102;
    }

    /**
     * Returns null when the picture cannot be created, after printing its path. Drawing a null
     * Image throws, and paint's catch then ends that frame's drawing without stopping the thread.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("fileName " + path);
        }
        return img;
    }

    /**
     * The special attack needs full energy, energy at maxEnergy. It empties energy, alternates
     * between the two text pictures on each use and plays the effect in state 114.
     */
    public void showSafetyPrompt() {
        if (player.energy < player.maxEnergy) {
            return;
        }
        if (safetyToggle) {
            safetyImage = loadImage("/Image/safety/safetyText1.png");
        } else {
            safetyImage = loadImage("/Image/safety/safetyText0.png");
        }
        safetyToggle = !safetyToggle;
        // Centred at 88,104, half of the fixed 176 by 208 screen.
        safetyOverlay = new Sprite("/Image/safety/safety.png", "/Image/safety/safety.bin");
        safetyOverlay.x = 88;
        safetyOverlay.y = 104;
        safetyOverlay.startAnim(0);
        safetyTimer = 0;
        player.energy = 0;
        state = 114;
    }

    /**
     * Runs from paint once the special attack has shown for 30 frames. Each sprite from index 2
     * with level 5 or more that is not already down, dying or hurt loses 30 health and is knocked
     * down. updateEnemy then turns a knockdown with no health left into death.
     */
    public void dismissSafety() {
        safetyImage = null;
        safetyOverlay = null;
        for (int i = 2; i < sprites.size(); i++) {
            Unit sprite = (Unit) sprites.elementAt(i);
            if (sprite.level >= 5 && sprite.action != 6 && sprite.action != 16 && sprite.action != 18 && sprite.action != 4) {
                sprite.health -= 30;
                sprite.setAction((byte) 6);
            }
        }
        state = 108;
    }

    /**
     * Game loop on the thread started by the constructor: one pass per frame, logic for the
     * current state, then a synchronous repaint.
     */
    public void run() {
        while (running2 && state != -1) {
            long time = System.currentTimeMillis();
            tick++;
            globalTick++;
            switch (state) {
                case 100:
                    // About 31 frames of logo, roughly 2.3 s at 75 ms per frame.
                    if (tick > 30) {
                        startIntro();
                    }
                    break;
                case 103:
                    safetyTimer++;
                    break;
                case 105:
                case 116:
                    // The help text and the chapter story scroll one step of their own per frame.
                    if (dialog != null) {
                        dialog.scrollText();
                    }
                    break;
                case 107:
                    // Below 90 the intro waits for keys, each press adding 30. From 90 it advances
                    // one per frame through the animation.
                    if (introTick >= 90) {
                        introTick++;
                    }
                    break;
                case 108:
                    // Order: player first, then the scrolling push-back, then each enemy from
                    // index 2, so enemies react to where the player stands this frame.
                    updatePlayer();
                    updateScroll();
                    for (int i = 2; i < sprites.size(); i++) {
                        updateEnemy((Unit) sprites.elementAt(i));
                    }
                    // A wave counts as over when no enemy is left alive or only the player is
                    // counted.
                    if (enemyCount <= 0 || liveSpriteCount <= 1) {
                        // Only a wave that was pending moves actionStep on by one, past the wave's
                        // step so that step's spawn is not repeated, and starts the 30-frame go
                        // flash.
                        if (actionPending) {
                            flashTimer = 30;
                            actionStep++;
                        }
                        actionPending = false;
                        // With the cart standing at index 2, removal starts from 3 so the cart
                        // stays.
                        if (cartActive) {
                            for (int i2 = 3; i2 < sprites.size(); i2++) {
                                sprites.removeElementAt(i2);
                            }
                        } else {
                            for (int i3 = 2; i3 < sprites.size(); i3++) {
                                sprites.removeElementAt(i3);
                            }
                        }
                    }
                    if (cartActive) {
                        // A cart carried past x -10 by the ground leaves without dropping
                        // anything.
                        if (cart.x < -10) {
                            liveSpriteCount--;
                            cartActive = false;
                            sprites.removeElementAt(2);
                        } else if (cart.currentAnim % 2 == 1 && cart.frameChanged) {
                            // Between the first drop at step 20 and step 100, the item is this
                            // chapter's weapon for the character: 3 + chapterGroup +
                            // characterIndex. For example, chapter 3 with character 1 gives 3 + 2
                            // + 1 = 6, qiang3. Level 3 and later drops give random food 0 to 2.
                            if (actionStep > 20 && actionStep < 100) {
                                itemType = 3 + chapterGroup + characterIndex;
                                if (level == 3) {
                                    itemType = Math.abs(random.nextInt() % 3);
                                }
                            } else {
                                itemType = Math.abs(random.nextInt() % 3);
                            }
                            thrownItem = loadImage("/Image/goods/" + itemNames[itemType] + ".png");
                            thrownX = cart.x;
                            thrownY = cart.y;
                            cartActive = false;
                            liveSpriteCount--;
                            sprites.removeElementAt(2);
                        }
                    }
                    // Runs after the wave check, so a step reached by a cleared wave this frame,
                    // or by scrolling in the previous paint, acts at once.
                    updateActionStep();
                    break;
                case 111:
                    progress += frameDelay;
                    progressMenu.scrollText();
                    if (progress >= progressMax) {
                        endProgress();
                    }
                    break;
                case 114:
                    safetyTimer++;
                    break;
                case 115:
                    // stepCounter rises before runSceneScript, so a step number with no case is an
                    // idle frame. For example, level 2 waits seven frames, steps 20 to 26, between
                    // its cases 19 and 27.
                    if (scenePaused) {
                        stepCounter++;
                    }
                    runSceneScript();
                    break;
                case 117:
                    repaint();
                    break;
                default:
                    break;
            }
            // repaintScreen waits until paint finishes. paint advances the blink, flash, save and
            // special attack counters and the scrolling progress, so these move once per loop
            // pass.
            repaintScreen();
            try {
                // A frame longer than frameDelay gives a negative time, and Thread.sleep then
                // throws IllegalArgumentException. The empty catch starts the next frame at once.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - time));
            } catch (Exception e) {
            }
        }
    }

    /**
     * When the app is hidden, any state other than -1 and 118 is saved in prevState and replaced
     * by the pause screen, with the music muted. keysBlocked is cleared so the resume key works.
     */
    protected void hideNotify() {
        if (state == -1) {
            return;
        }
        if (state != 118) {
            keysBlocked = false;
            music.setVolume(0);
            if (pauseBg == null) {
                pauseBg = loadImage("/Image/system/bg.png");
            }
            if (pausedImage == null) {
                pausedImage = loadImage("/Image/system/pause.png");
            }
            prevState = state;
            state = 118;
        }
    }

    /**
     * Nothing resumes here: state 118 stays until key -7 is pressed.
     */
    protected void showNotify() {
    }

    /**
     * Adds each character's width in turn, the same way wrapText measures.
     */
    public static int stringWidth(String s, Font font) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.charWidth(s.charAt(i));
        }
        return w;
    }

    // Draws the image mirrored horizontally (Nokia DirectGraphics flip).
    public static void drawImageDirect(Graphics g, Image img, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left corner of the
        // mirrored picture.
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Draws the text four times in outerColor, moved one pixel left, right, up and down, then once
     * on top in innerColor, giving a one-pixel outline. Anchor 20 is TOP | LEFT.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outerColor, int innerColor) {
        g.setColor(outerColor);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(innerColor);
        g.drawString(text, x, y, 20);
    }

    /**
     * Breaks text into lines by smallFont width and at each newline. A newline is appended so the
     * last line is emitted too, and empty text gives one empty line. Example: text a, b, newline,
     * c, d gives the two lines ab and cd at any width that fits them.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int width = 0;
        Vector lines = new Vector();
        String src = text + '\n';
        for (int i = 0; i < src.length(); i++) {
            width += smallFont.charWidth(src.charAt(i));
            // When adding a character reaches maxWidth, the line ends before that character, which
            // starts the next line while the width count restarts at 0. A newline ends the line
            // and is skipped by moving start past it.
            if (width >= maxWidth || src.charAt(i) == '\n') {
                String line = new String(src.substring(start, i));
                lines.addElement(line);
                start = i;
                if (src.charAt(i) == '\n') {
                    start++;
                }
                width = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = (String) lines.elementAt(j);
        }
        return result;
    }

    /**
     * Record 1 of store Ssss holds seven ints, 28 bytes, in this order: chapter, lives
     * (lives), character, arm, health, energy, difficulty. loadGame reads the
     * same order, so the two must change together.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(chapter);
            dos.writeInt(player.lives);
            dos.writeInt(characterIndex);
            dos.writeInt(armIndex);
            dos.writeInt(player.health);
            dos.writeInt(player.energy);
            dos.writeInt(difficulty);
            RecordStore rms = RecordStore.openRecordStore("Ssss", true);
            if (rms.getNumRecords() > 0) {
                // Record 1 is overwritten when it exists, so there is a single save slot.
                rms.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            dos.close();
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Resumes from the save, or starts a new game through the difficulty menu when the store is
     * empty. The chapter picks the cutscene level that opens it, 1, 5, 7, 8 or 11. That cutscene
     * later calls startStage with resumed set, which applies the saved lives.
     */
    public void loadGame() {
        startLoading();
        try {
            RecordStore rms = RecordStore.openRecordStore("Ssss", true);
            if (rms.getNumRecords() <= 0) {
                rms.closeRecordStore();
                showDifficulty();
                return;
            }
            // Read by the cutscene scripts and passed on to startStage.
            resumed = true;
            actionPending = false;
            byte[] data = rms.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            chapter = dis.readInt();
            switch (chapter) {
                case 1:
                    level = 1;
                    break;
                case 2:
                    level = 5;
                    break;
                case 3:
                    level = 7;
                    break;
                case 4:
                    level = 8;
                    break;
                case 5:
                    level = 11;
                    break;
                default:
                    break;
            }
            // Fields are read in the order saveGame wrote them.
            loadedLives = dis.readInt();
            characterIndex = dis.readInt();
            armIndex = dis.readInt();
            loadedHealth = dis.readInt();
            loadedEnergy = dis.readInt();
            difficulty = dis.readInt();
            dis.close();
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        // If reading fails partway, the fields already read keep their new values and the cutscene
        // still loads.
        loadLevel();
    }

    /**
     * Shows the loading state and drops every sprite and stage picture so memory is reclaimed
     * before the next load. It leaves state at 110; callers set the next state.
     */
    public void clearStage() {
        state = 110;
        // Paints the loading screen before the clearing starts; state 110's paint keeps repainting
        // itself.
        repaintScreen();
        sprites.removeAllElements();
        actorImages = null;
        actorFrames = null;
        mapBack = null;
        mapMid = null;
        mapFront = null;
        mapTop = null;
        hemoImage = null;
        hemoFrames = null;
        movieImages = null;
        hpBar = null;
        typeIcons = null;
        lifeIcons = null;
        thrownItem = null;
        System.gc();
    }

    /**
     * Keys that confirm a choice: -6, -5 and 53, the digit 5.
     */
    public static boolean isSelectKey(int key) {
        if (key == -6 || key == 53 || key == -5) {
            return true;
        }
        return false;
    }

    /**
     * keysBlocked stops every key while loading, in an attack, while hurt or down, and in the
     * walk-in after a respawn.
     */
    public void keyPressed(int key) {
        if (keysBlocked) {
            return;
        }
        switch (state) {
            case 101:
                // The menu moves its cursor first, so getSelectedIndex below is the entry under
                // the cursor after this key.
                mainMenu.handleKey(key);
                if (isSelectKey(key)) {
                    System.gc();
                    switch (mainMenu.getSelectedIndex()) {
                        case 0:
                            showDifficulty();
                            break;
                        case 1:
                            loadGame();
                            break;
                        case 2:
                        case 3:
                            dialogBg = loadImage("/Image/main/l-dise.png");
                            // Entries 2 and 3 show helpTexts 0 and 1. prevState 101 makes -7
                            // return to the main menu.
                            String[] rows = wrapText(helpTexts[mainMenu.getSelectedIndex() - 2], screenWidth - 35);
                            dialog = new Menu(null, rows, -2, 5, 10, 1, screenWidth);
                            dialog.enabled = false;
                            dialog.textColor = 16777215;
                            dialog.visible = false;
                            dialog.showBorder = true;
                            prevState = state;
                            state = 105;
                            break;
                        case 4:
                            // Entry 4 toggles sound and stores the choice.
                            if (saveData[0] == 1) {
                                setSoundEnabled(false);
                            } else {
                                setSoundEnabled(true);
                                music.setVolume(100);
                            }
                            break;
                        case 5:
                            if (music != null) {
                                music.stopSound();
                            }
                            // State -1 is set before exiting so run and paint stop doing work.
                            state = -1;
                            MainMidlet.exit();
                            return;
                        default:
                            break;
                    }
                }
                if (state != -1) {
                    repaint();
                }
                break;
            case 102:
            // Any key leaves the game-over and win screens through resetToMenu.
            case 103:
                resetToMenu();
                break;
            case 104:
                characterMenu.handleKey(key);
                if (isSelectKey(key)) {
                    // The character choice also sets the starting arm: armNames 0 and 1 belong to
                    // characters 0 and 1, the same arms loseLife restores.
                    characterIndex = characterMenu.getSelectedIndex();
                    armIndex = characterIndex;
                    mainImage = null;
                    toggleImages = null;
                    characterIcons = null;
                    titleImage = null;
                    logoImage = null;
                    characterMenu = null;
                    zcxPortrait = null;
                    jianOverlay = null;
                    zdsPortrait = null;
                    qiangOverlay = null;
                    System.gc();
                    loadLevel();
                }
                // Key -7 goes back to the main menu, first dropping the character-choice art.
                if (key == -7) {
                    startLoading();
                    mainImage = null;
                    toggleImages = null;
                    characterIcons = null;
                    titleImage = null;
                    logoImage = null;
                    characterMenu = null;
                    zcxPortrait = null;
                    jianOverlay = null;
                    zdsPortrait = null;
                    qiangOverlay = null;
                    System.gc();
                    endLoading();
                    showMainMenu();
                }
                break;
            case 105:
                dialog.handleKey(key);
                // Key -7 closes the text, returning to the pause menu when the text was opened
                // from it.
                if (key == -7) {
                    dialog = null;
                    dialogBg = null;
                    if (prevState == 112) {
                        pauseMenu.focus();
                        state = 112;
                    } else {
                        mainMenu.focus();
                        state = 101;
                    }
                }
                repaint();
                break;
            case 107:
                // Key 55, the digit 7, jumps to 300. Once introTick passes 290, any key opens the
                // main menu; between 90 and 290 other keys do nothing.
                if (introTick < 90) {
                    introTick += 30;
                } else if (key == 55) {
                    introTick = 300;
                }
                if (introTick > 290) {
                    showMainMenu();
                }
                break;
            case 108:
                // The BaseCanvas flags rightHeld, leftHeld, upHeld, downHeld and fireHeld mark the
                // keys held. The negative codes share a case with the digit key of the same
                // action. keyReleased clears them all together.
                switch (key) {
                    // Pauses into state 118 with the music muted; the same key resumes.
                    case -7:
                        music.setVolume(0);
                        if (pauseBg == null) {
                            pauseBg = loadImage("/Image/system/bg.png");
                        }
                        pausedImage = loadImage("/Image/system/pause.png");
                        prevState = state;
                        state = 118;
                        break;
                    // Key -6 opens the pause menu of state 112.
                    case -6:
                        showOptionsMenu();
                        break;
                    case -5:
                    case 53:
                        // With an item in reach, updatePlayer turns this into a pick-up instead
                        // of an attack.
                        fireHeld = true;
                        if (player.action == 0 && !itemInReach()) {
                            // Presses less than 800 ms apart chain the three attacks 10, 12 and
                            // 14, and a fourth chained press starts over at 10. For example,
                            // presses at 0, 500 and 1100 ms give 10, 12 and 14; a press 900 ms
                            // after the last gives 10. keysBlocked then stops keys until the attack
                            // ends, so each chained press must come after that but within 800 ms
                            // of the previous one.
                            if (System.currentTimeMillis() - lastKeyTime < 800L) {
                                comboCount++;
                            } else {
                                comboCount = 0;
                            }
                            if (comboCount > 2) {
                                comboCount = 0;
                            }
                            lastKeyTime = System.currentTimeMillis();
                            if (comboCount == 0) {
                                player.setAction((byte) 10);
                            } else if (comboCount == 1) {
                                player.setAction((byte) 12);
                            } else if (comboCount == 2) {
                                player.setAction((byte) 14);
                            }
                            keysBlocked = true;
                        }
                        break;
                    case -4:
                    case 54:
                        // Turning is allowed only while no other direction or fire is held. Right
                        // does not set playerWalks, so a held right key can leave movement to the
                        // scrolling ground.
                        if (!leftHeld && !upHeld && !downHeld && !fireHeld) {
                            player.facing = 0;
                            rightHeld = true;
                        }
                        break;
                    case -3:
                    case 52:
                        if (!rightHeld && !upHeld && !downHeld && !fireHeld) {
                            player.facing = 1;
                            leftHeld = true;
                            playerWalks = true;
                        }
                        break;
                    case -2:
                    case 56:
                        playerWalks = true;
                        downHeld = true;
                        break;
                    case -1:
                    case 50:
                        upHeld = true;
                        playerWalks = true;
                        break;
                    case 49:
                        // Key 49, the digit 1, tries the special attack from idle.
                        // showSafetyPrompt still refuses unless energy is full.
                        if (player.action == 0) {
                            showSafetyPrompt();
                        }
                        break;
                    default:
                        break;
                }
                // Runs the player update at once, so a new walk or attack takes effect before the
                // next frame.
                updatePlayer();
                break;
            case 109:
                // Each key moves the first shown line on by two, or by one near the end, and the
                // dialogue closes once dialogIndex reaches the last index. Example with 5 lines,
                // indexes 0 to 4: presses give 2, then 3, then 4, which returns to 115. With 1 or
                // 2 lines the first press closes it.
                if (dialogIndex + 2 >= dialogLines.length - 1) {
                    dialogIndex++;
                } else {
                    dialogIndex += 2;
                }
                if (dialogIndex >= dialogLines.length - 1) {
                    state = 115;
                }
                break;
            case 111:
                // Any key ends the timed box early.
                endProgress();
                break;
            case 112:
                pauseMenu.handleKey(key);
                if (key == -7) {
                    music.setVolume(100);
                    pauseBg = null;
                    pauseText = null;
                    toggleImages = null;
                    labelIcon = null;
                    pauseMenu = null;
                    state = 108;
                }
                break;
            case 116:
                dialog.handleKey(key);
                // Holding down speeds the story to 3; keyReleased puts it back to 1.
                if (key == -2 || key == 56) {
                    dialog.scrollSpeed = 3;
                }
                // The story ends when scrollRow reaches totalRows - visibleRows, or on -6, and the
                // next cutscene then loads.
                if (dialog.scrollRow >= dialog.totalRows - dialog.visibleRows || key == -6) {
                    dialog = null;
                    dialogBg = null;
                    loadLevel();
                }
                repaint();
                break;
            case 117:
                difficultyMenu.handleKey(key);
                if (isSelectKey(key)) {
                    // Entries map to difficulty -1, 0 and 1, from easiest to hardest enemy damage.
                    switch (difficultyMenu.getSelectedIndex()) {
                        case 0:
                            difficulty = -1;
                            break;
                        case 1:
                            difficulty = 0;
                            break;
                        case 2:
                            difficulty = 1;
                            break;
                        default:
                            break;
                    }
                    startGame();
                }
                if (key == -7) {
                    startLoading();
                    difficultyBg = null;
                    difficultyTitle = null;
                    labelIcon = null;
                    difficultyMenu = null;
                    System.gc();
                    endLoading();
                    showMainMenu();
                }
                break;
            case 118:
                if (key == -7) {
                    music.setVolume(100);
                    // pauseBg is kept when going back to the pause menu, which draws it.
                    if (prevState != 112) {
                        pauseBg = null;
                    }
                    pausedImage = null;
                    System.gc();
                    state = prevState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In state 116, releasing the down key returns the story scroll to speed 1. Any release, of
     * any key, then clears every held flag and gameOver.
     */
    protected void keyReleased(int key) {
        if (state == -1) {
            return;
        }
        switch (state) {
            case 116:
                if (key != -2 && key != 56) {
                    break;
                }
                dialog.scrollSpeed = 1;
                break;
            default:
                break;
        }
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        gameOver = false;
        fireHeld = false;
    }

    /**
     * Applies the current attack to each enemy in reach. Reach depends on facing (0 right,
     * 1 left) and on a vertical window of 15 above to 10 below the enemy's y, narrowed to 10
     * and 5 for sprites below level 5. Enemies in states 16, 18 or 6 are skipped. action is set
     * straight to 4 to mark the hit for the block below, before the real state change.
     */
    public void checkPlayerHits() {
        for (int i = 2; i < sprites.size(); i++) {
            Unit enemy = (Unit) sprites.elementAt(i);
            int topZone = 15;
            int bottomZone = 10;
            if (enemy.level < 5) {
                topZone = 10;
                bottomZone = 5;
            }
            if (enemy.action != 16 && enemy.action != 18 && enemy.action != 6) {
                if (player.facing == 0) {
                    // Facing right, the enemy must stand between interval and reach to the right.
                    // Example: player x 50, reach 40, enemy interval 5 and hitRadius 10 give hits
                    // for enemy x 56 to 79.
                    if (player.x + player.reach > enemy.x + enemy.hitRadius && player.x < enemy.x - enemy.interval && player.y > enemy.y - topZone && player.y <= enemy.y + bottomZone) {
                        enemy.action = 4;
                    }
                } else if (player.facing == 1 && player.x - player.reach < enemy.x - enemy.hitRadius && player.x > enemy.x + enemy.interval && player.y > enemy.y - topZone
                        && player.y < enemy.y + bottomZone) {
                    enemy.action = 4;
                }
                if (enemy.action == 4) {
                    // Level 3 is the cart. A hit only moves it to its next, broken, animation with
                    // no damage, and the method returns at once.
                    if (enemy.level == 3) {
                        enemy.startAnim(enemy.currentAnim + 1);
                        return;
                    }
                    // Damage is the player's attack less the enemy's defense plus 4 per
                    // difficulty step. For example, with attack 20 and defense 5 it is 19 at
                    // difficulty -1, 15 at 0 and 11 at 1.
                    enemy.health -= player.attack - (enemy.defense + difficulty * 4);
                    addEnergy(5);
                    targetId = enemy.id;
                    switch (player.action) {
                        case 10:
                        case 12:
                            // Light attacks 10 and 12 turn the enemy toward the player and push it
                            // 5 pixels away: plus x when it faces left, minus x when it faces
                            // right. A survivor is staggered, and one with no health left is
                            // knocked down.
                            if (enemy.facing == player.facing) {
                                enemy.facing = player.facing ^ 1;
                            }
                            if (enemy.facing == 1) {
                                enemy.x += 5;
                            } else {
                                enemy.x -= 5;
                            }
                            if (enemy.health > 0) {
                                enemy.setAction((byte) 4);
                                break;
                            }
                            enemy.setAction((byte) 6);
                            break;
                        // The finishing attack 14 knocks a survivor down. A kill goes straight to
                        // death state 18, except at level 12, which is knocked down and then dies
                        // through state 16 in updateEnemy.
                        case 14:
                            if (enemy.health > 0) {
                                enemy.setAction((byte) 6);
                                break;
                            }
                            if (enemy.level == 12) {
                                enemy.setAction((byte) 6);
                                break;
                            }
                            enemy.setAction((byte) 18);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies one enemy attack to the player when that attack starts. The test runs only if the
     * player can be hit and is not hurt, down, getting up or respawning, and only when the two are
     * less than 10 pixels apart vertically.
     */
    public void enemyHitsPlayer(Unit enemy) {
        if (canHit && player.action != 16 && player.action != 6 && player.action != 4 && player.action != 8) {
            if (enemy.y > player.y - 10 && enemy.y < player.y + 10) {
                if (enemy.facing == 1) {
                    // Facing left, the player must be inside the attack span. Example: enemy x
                    // 100, reach 30, minReach 5, player hitRadius 10 and interval 10 need 70 < x -
                    // 10 and 95 > x - 10, so player x 81 to 104.
                    if (enemy.x - enemy.reach < player.x - player.hitRadius && enemy.x - enemy.minReach > player.x - player.interval) {
                        // Damage is attack plus 4 per difficulty step, minus defense; for example
                        // attack 10 and defense 2 at difficulty 1 give 12. Level 5 attackers
                        // stagger the player and level 6 or more knock down; lower levels only
                        // damage and push.
                        player.health -= enemy.attack + difficulty * 4 - player.defense;
                        if (enemy.level == 5) {
                            keysBlocked = true;
                            player.setAction((byte) 4);
                        } else if (enemy.level >= 6) {
                            keysBlocked = true;
                            player.setAction((byte) 6);
                        }
                        // The push is 10 pixels away from the enemy, held at least 15 pixels from
                        // the screen edge.
                        player.x -= 10;
                        if (player.x < 15) {
                            player.x = 15;
                        }
                    }
                } else if (enemy.facing == 0 && enemy.x + enemy.reach > player.x + player.hitRadius && enemy.x + enemy.minReach < player.x + player.interval) {
                    player.health -= enemy.attack + difficulty * 4 - player.defense;
                    if (enemy.level == 5) {
                        keysBlocked = true;
                        player.setAction((byte) 4);
                    } else if (enemy.level >= 6) {
                        keysBlocked = true;
                        player.setAction((byte) 6);
                    }
                    player.x += 10;
                    if (player.x > screenWidth - 15) {
                        player.x = screenWidth - 15;
                    }
                }
            }
        }
    }

    /**
     * Handles the pause menu: 0 resume, 1 save, 2 sound, 3 key help, 4 main menu, 5 exit. Calls
     * from any other menu are ignored.
     */
    public void onMenuAction(Object menu, int eventType, int actionIndex) {
        if (menu == pauseMenu) {
            switch (actionIndex) {
                case 0:
                    music.setVolume(100);
                    pauseBg = null;
                    pauseText = null;
                    toggleImages = null;
                    labelIcon = null;
                    pauseMenu = null;
                    state = 108;
                    break;
                case 1:
                    saveGame();
                    pauseBg = null;
                    pauseText = null;
                    toggleImages = null;
                    labelIcon = null;
                    pauseMenu = null;
                    // The save message stays for 15 paint calls; paint then restores the volume
                    // and returns to state 108.
                    saveTimer = 15;
                    state = 106;
                    break;
                case 2:
                    if (saveData[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    break;
                case 3:
                    // Only the key help, entry 0, is offered here. prevState 112 makes -7 come
                    // back to this menu.
                    String[] rows = wrapText(helpTexts[0], screenWidth - 35);
                    dialog = new Menu(null, rows, -2, 5, 10, 1, screenWidth);
                    dialog.enabled = false;
                    dialog.textColor = 16777215;
                    dialog.visible = false;
                    dialog.showBorder = true;
                    prevState = state;
                    state = 105;
                    break;
                case 4:
                    music.setVolume(100);
                    resetToMenu();
                    break;
                case 5:
                    if (music != null) {
                        music.stopSound();
                    }
                    state = -1;
                    MainMidlet.exit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * maxHealth holds the player's maximum health and health the current value.
     */
    public void addHealth(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * maxEnergy holds the maximum energy and energy the current value.
     */
    public void addEnergy(int amount) {
        player.energy += amount;
        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
    }

    /**
     * Spawns a fixed group. Ids 0 to 4 serve chapter 1, 5 to 8 chapter 2, 9 to 12 chapter 3, 13 to
     * 16 chapter 4 and 17 to 20 chapter 5, with 21 to 25 for the boss fights. Arguments are art
     * slot, level, x, y and direction. x 210 starts past the right edge and negative x past the
     * left.
     */
    public void spawnWave(int id) {
        switch (id) {
            case 0:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 180, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 1:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 2:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 3:
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 160, 2);
                break;
            case 4:
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -20, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 5:
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 180, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 170, 4);
                break;
            case 6:
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, -40, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 170, 4);
                break;
            case 7:
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[0], actorFrames[0], 8, -30, 160, 2);
                break;
            case 8:
                spawnSprite(actorImages[0], actorFrames[0], 8, -30, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, -20, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 8, 210, 170, 4);
                break;
            case 9:
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 180, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 170, 4);
                break;
            case 10:
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, -40, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 170, 4);
                break;
            case 11:
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[0], actorFrames[0], 7, -30, 160, 2);
                break;
            case 12:
                spawnSprite(actorImages[0], actorFrames[0], 7, -30, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, -20, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 170, 4);
                break;
            case 13:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, -40, 180, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 14:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, -40, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -40, 140, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, -40, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 15:
                spawnSprite(actorImages[2], actorFrames[2], 8, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 6, 210, 120, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 160, 2);
                break;
            case 16:
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 140, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, -20, 120, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, 210, 170, 4);
                break;
            case 17:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 7, -30, 160, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, -30, 180, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 18:
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 7, 210, 120, 4);
                spawnSprite(actorImages[1], actorFrames[1], 7, -30, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 140, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, -30, 120, 2);
                spawnSprite(actorImages[0], actorFrames[0], 5, 210, 170, 4);
                break;
            case 19:
                spawnSprite(actorImages[2], actorFrames[2], 8, 210, 180, 4);
                spawnSprite(actorImages[1], actorFrames[1], 7, 210, 120, 4);
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 160, 2);
                break;
            case 20:
                spawnSprite(actorImages[0], actorFrames[0], 5, -30, 140, 2);
                spawnSprite(actorImages[1], actorFrames[1], 7, -20, 120, 2);
                spawnSprite(actorImages[2], actorFrames[2], 8, 210, 170, 4);
                break;
            case 21:
                spawnSprite(actorImages[2], actorFrames[2], 9, 110, 160, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, 140, 140, 2);
                spawnSprite(actorImages[1], actorFrames[1], 6, 140, 190, 2);
                break;
            case 22:
                spawnSprite(actorImages[2], actorFrames[2], 10, 210, 160, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 140, 2);
                spawnSprite(actorImages[0], actorFrames[0], 7, 210, 190, 2);
                break;
            case 23:
                spawnSprite(actorImages[0], actorFrames[0], 11, 110, 160, 2);
                break;
            case 24:
                spawnSprite(actorImages[0], actorFrames[0], 12, 120, 140, 2);
                break;
            case 25:
                spawnSprite(actorImages[0], actorFrames[0], 8, 110, 130, 4);
                spawnSprite(actorImages[0], actorFrames[0], 8, 110, 170, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the breakable cart. It counts in liveSpriteCount but not in enemyCount. Types 1 and 2,
     * the values callers pass, pick animations 2 and 4, and 0 picks 0.
     */
    public void throwCart(int type) {
        liveSpriteCount++;
        // Level 3 keeps it out of updateEnemy and marks it as breakable in checkPlayerHits.
        cart.level = 3;
        cart.x = cartXs[tick % 2];
        cart.y = cartYs[tick % 2];
        switch (type) {
            case 0:
                cart.currentAnim = 0;
                break;
            case 1:
                cart.currentAnim = 2;
                break;
            case 2:
                cart.currentAnim = 4;
                break;
            default:
                break;
        }
        // Restarts the chosen animation so the previous drop's broken state is gone.
        cart.startAnim(cart.currentAnim);
        sprites.addElement(cart);
        cartActive = true;
    }

    /**
     * Applies the item on the ground: food 0, 1 and 2 restore 20, 40 and 80 health, capped at
     * maxHealth, and anything else swaps the weapon. The item is then cleared and parked at
     * -20,-20.
     */
    public void useItem() {
        switch (itemType) {
            case 0:
                addHealth(20);
                break;
            case 1:
                addHealth(40);
                break;
            case 2:
                addHealth(80);
                break;
            default:
                changeArm(itemNames[itemType]);
                break;
        }
        thrownItem = null;
        thrownX = -20;
        thrownY = -20;
    }

    /**
     * repaint followed by serviceRepaints makes paint run before this returns, so drawing keeps
     * step with the caller's logic.
     */
    public void repaintScreen() {
        if (state == -1) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Advances the player's action once per call, then keeps the arm on the player. Actions used:
     * 0 idle, 2 walk, 4 hurt, 6 knocked down, 8 getting up, 10, 12 and 14 attacks, 16 losing a
     * life, 20 picking up.
     */
    private void updatePlayer() {
        if (player == null) {
            return;
        }
        switch (player.action) {
            case 0:
                // Idle reacts only at an animation boundary. A pick-up set after a walk wins,
                // because it is assigned later.
                if (player.frameChanged) {
                    if (leftHeld || rightHeld || upHeld || downHeld) {
                        player.setAction((byte) 2);
                    }
                    if (fireHeld && itemInReach()) {
                        player.setAction((byte) 20);
                    }
                }
                break;
            case 2:
                // With several keys flagged, left wins over right, right over up and up over down.
                // Direction codes match moveSprite: 1 down, 2 left, 3 up, 4 right.
                if (leftHeld) {
                    player.direction = 2;
                } else if (rightHeld) {
                    player.direction = 4;
                } else if (upHeld) {
                    player.direction = 3;
                } else if (downHeld) {
                    player.direction = 1;
                }
                // playerWalks is false while the background scrolls under a held right key, so
                // the player stands still and the ground moves. Pressing left, up or down, a new
                // wave, or the end of loading sets it again.
                if (playerWalks) {
                    player.moveBy(player.direction);
                }
                // The respawn walk-in ends once the player passes x 20, handing the controls back.
                if (walkingIn && player.x > 20) {
                    walkingIn = false;
                    rightHeld = false;
                    keysBlocked = false;
                }
                player.setAction((byte) 2);
                if (!leftHeld && !rightHeld && !upHeld && !downHeld) {
                    player.setAction((byte) 0);
                }
                break;
            case 4:
                // Keys stay blocked for the whole stagger; at its end the player recovers, or
                // falls if health is gone.
                keysBlocked = true;
                if (player.frameChanged) {
                    if (player.health > 0) {
                        keysBlocked = false;
                        player.setAction((byte) 0);
                    } else {
                        player.setAction((byte) 6);
                    }
                }
                if (arm != null) {
                    arm.x = player.x;
                    arm.y = player.y + 1;
                    arm.startAnim(player.action + player.facing);
                }
                break;
            case 6:
                keysBlocked = true;
                if (player.frameChanged) {
                    if (player.health > 0) {
                        keysBlocked = false;
                        player.setAction((byte) 8);
                        break;
                    }
                    keysBlocked = false;
                    loseLife();
                }
                break;
            case 8:
                if (player.frameChanged) {
                    keysBlocked = false;
                    player.setAction((byte) 0);
                }
                break;
            case 10:
            case 14:
                // Attacks 10 and 14 test hits on frame 2 and attack 12 on frame 1. An attack ends,
                // and keys unblock, when its animation reports frameChanged.
                if (player.getFrameNumber() == 2) {
                    checkPlayerHits();
                }
                if (player.frameChanged) {
                    keysBlocked = false;
                    player.setAction((byte) 0);
                }
                break;
            case 12:
                if (player.getFrameNumber() == 1) {
                    checkPlayerHits();
                }
                if (player.frameChanged) {
                    keysBlocked = false;
                    player.setAction((byte) 0);
                }
                break;
            case 16:
                if (player.frameChanged) {
                    respawnPlayer();
                }
                break;
            case 20:
                if (player.frameChanged) {
                    useItem();
                    player.setAction((byte) 0);
                }
                break;
            default:
                break;
        }
        // The arm's animation is player action plus facing, so the arm sheet holds each action as
        // a right and left pair; for example action 10 facing left uses 11.
        if (arm != null) {
            arm.x = player.x;
            arm.y = player.y + 1;
            arm.startAnim(player.action + player.facing);
        }
    }

    /**
     * Runs from updatePlayer when a knockdown ends with no health left. It costs one
     * life, refills energy to the maximum in maxEnergy and
     * puts back the character's starting arm. It then switches to state 16, whose end calls
     * respawnPlayer. attackTimer 20 and canHit false make the player blink and ignore hits. A life
     * count below zero shows the game over screen; state 16 is still set afterwards.
     */
    public void loseLife() {
        attackTimer = 20;
        // walkingIn stays set until the respawned player has walked back past x 20; see case 2 of
        // updatePlayer.
        walkingIn = true;
        canHit = false;
        player.lives--;
        keysBlocked = false;
        addEnergy(player.maxEnergy);
        if (characterIndex == 0) {
            changeArm("jian");
        } else if (characterIndex == 1) {
            changeArm("qiang");
        }
        if (player.lives < 0) {
            showGameOver();
        }
        player.setAction((byte) 16);
    }

    /**
     * Restores full health (maxHealth holds the maximum) and places the player off the left edge at
     * (-10,140), facing right. rightHeld makes updatePlayer walk right as if the key were held,
     * and keysBlocked stops key presses. Both are released once x passes 20. attackTimer 40
     * keeps the player blinking and unhittable meanwhile.
     */
    public void respawnPlayer() {
        attackTimer = 40;
        player.health = player.maxHealth;
        player.x = -10;
        player.y = 140;
        player.facing = 0;
        rightHeld = true;
        keysBlocked = true;
        player.setAction((byte) 0);
    }

    /**
     * True when the player stands within 20 pixels of the item across and from 10 above to 15
     * below it, bounds excluded. Example: an item at 100,150 is reachable from x 81 to 119 and y
     * 141 to 164.
     */
    public boolean itemInReach() {
        if (thrownItem == null) {
            return false;
        }
        if (player.x > thrownX - 20 && player.x < thrownX + 20 && player.y > thrownY - 10 && player.y < thrownY + 15) {
            return true;
        }
        return false;
    }

    /**
     * Past x 103, screenWidth / 2 + 15, with no wave pending, the player is pushed back 4 pixels a
     * frame and scrolling is set. The ground then moves at that speed and the player stays near
     * the line. Otherwise the speed returns to 3.
     */
    public void updateScroll() {
        if (player == null) {
            return;
        }
        if (player.x >= screenWidth / 2 + 15 && !actionPending) {
            scrollSpeed = 4;
            scrolling = true;
            player.x -= scrollSpeed;
            arm.x = player.x;
        } else {
            scrollSpeed = 3;
            scrolling = false;
        }
    }

    /**
     * AI for active enemies of level 5 and up. action is the action state: 0 idle, 2 walk, 4
     * hurt, 6 knocked down, 8 getting up, 10 and 12 attacks, 16 and 18 dying.
     */
    public void updateEnemy(Unit enemy) {
        if (enemy.level >= 5 && enemy.active) {
            // rate sets the attack chance below, about 1 in (100 - rate) per frame; by default it
            // is the enemy's aggression.
            int rate = enemy.aggression;
            switch (enemy.action) {
                case 0:
                    enemy.setAction((byte) 2);
                    break;
                case 2: {
                    // Distances are measured in cells of 20 pixels across and 5 pixels down. The
                    // enemy steers toward the player on an axis only when within aggression cells
                    // but not in the same cell; otherwise it keeps its last direction. For
                    // example, with aggression 2, dx 45 gives 2 cells and steers, while dx 65
                    // gives 3 and does not.
                    int dxCells = Math.abs(enemy.x - player.x) / 20;
                    int dyCells = Math.abs(enemy.y - player.y) / 5;
                    if (canMove(enemy)) {
                        if (dxCells <= enemy.aggression && dxCells > 0) {
                            if (enemy.x >= player.x + 2) {
                                enemy.facing = 1;
                                enemy.direction = 2;
                            } else if (enemy.x < player.x - 2) {
                                enemy.facing = 0;
                                enemy.direction = 4;
                            }
                        }
                        if (dyCells <= enemy.aggression && dyCells > 0) {
                            if (enemy.y >= player.y + 2) {
                                enemy.direction = 3;
                            } else if (enemy.y < player.y - 2) {
                                enemy.direction = 1;
                            }
                        }
                        enemy.moveBy(enemy.direction);
                    } else {
                        // A blocked enemy other than level 6 attacks far more often. At difficulty
                        // 1 its rate is 70, a 1 in 30 chance per frame, against 1 in 98 for
                        // aggression 2.
                        if (enemy.level != 6) {
                            rate = 60 + 10 * difficulty;
                        }
                        if (enemy.x >= player.x + 2) {
                            enemy.facing = 1;
                        } else if (enemy.x < player.x - 2) {
                            enemy.facing = 0;
                        }
                    }
                    // Attacks happen only with the enemy between x 16 and 160.
                    if (isInsideScreen(enemy)) {
                        if (Math.abs(random.nextInt() % (100 - rate)) == 0) {
                            // The hit is judged as the attack starts, before its animation plays.
                            enemyHitsPlayer(enemy);
                            // Levels below 7 use only attack 10; level 7 and up pick 10 or 12 with
                            // equal odds.
                            if (enemy.level < 7) {
                                enemy.setAction((byte) 10);
                                break;
                            }
                            if (Math.abs(random.nextInt() % 2) == 0) {
                                enemy.setAction((byte) 10);
                                break;
                            }
                            enemy.setAction((byte) 12);
                            break;
                        }
                        enemy.setAction((byte) 2);
                        break;
                    }
                    enemy.setAction((byte) 2);
                    break;
                }
                case 4:
                    if (enemy.frameChanged) {
                        enemy.setAction((byte) 0);
                    }
                    break;
                case 6:
                    // While knocked down the enemy slides 4 pixels a frame toward its back; at the
                    // end it gets up or, with no health left, starts dying.
                    if (!enemy.frameChanged) {
                        if (enemy.facing == 1) {
                            enemy.x += 4;
                            break;
                        }
                        enemy.x -= 4;
                        break;
                    }
                    if (enemy.health > 0) {
                        enemy.setAction((byte) 8);
                        break;
                    }
                    enemy.setAction((byte) 16);
                    break;
                case 8:
                    if (enemy.frameChanged) {
                        enemy.setAction((byte) 2);
                    }
                    break;
                case 10:
                    if (enemy.frameChanged) {
                        enemy.setAction((byte) 0);
                    }
                    break;
                case 12:
                    // Level 8's attack 12 lunges 7 pixels a frame in its facing direction from
                    // frame 2 on.
                    if (!enemy.frameChanged && enemy.level == 8) {
                        if (enemy.getFrameNumber() >= 2) {
                            if (enemy.facing == 1) {
                                enemy.x -= 7;
                                break;
                            }
                            if (enemy.facing == 0) {
                                enemy.x += 7;
                            }
                        }
                        break;
                    }
                    if (enemy.frameChanged) {
                        enemy.setAction((byte) 0);
                    }
                    break;
                case 16:
                case 18:
                    // When the death animation ends, the enemy turns inactive and leaves both
                    // counts. It is not removed from sprites here.
                    if (enemy.frameChanged) {
                        targetId = 0;
                        enemy.active = false;
                        liveSpriteCount--;
                        enemyCount--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the weapon overlay with the named art, keeping it at index 1 with id 1, and records
     * armIndex so saves and later stages use it.
     */
    public void changeArm(String armName) {
        // State 119 during the swap means a paint that runs now falls to the default case and
        // skips the sprite drawing of state 108.
        state = 119;
        sprites.removeElementAt(indexOfId(arm.id));
        arm = null;
        arm = new Unit("/Image/arm/" + armName + ".png", "/Image/arm/" + armName + ".bin");
        arm.x = player.x;
        arm.y = player.y + 1;
        arm.id = 1;
        sprites.insertElementAt(arm, 1);
        // The names passed by useItem and loseLife all appear in armNames.
        armIndex = armIndexByName(armName);
        armChanged = false;
        state = 108;
    }

    /**
     * Leaves the timed box for prevState, or for the fighting state when prevState is 111 itself.
     */
    private void endProgress() {
        progress = 0;
        progressMenu = null;
        if (state == prevState) {
            state = 108;
        } else {
            state = prevState;
        }
        repaintScreen();
    }

    /**
     * direction 1 moves down, 2 moves left and faces left (facing 1), 3 moves up, and 4 moves right
     * and faces right (facing 0). The sprite is always switched to walk state 2 and keeps the
     * direction code.
     */
    public void moveSprite(Unit sprite, byte direction, int amount) {
        switch (direction) {
            case 1:
                sprite.y += amount;
                break;
            case 2:
                sprite.facing = 1;
                sprite.x -= amount;
                break;
            case 3:
                sprite.y -= amount;
                break;
            case 4:
                sprite.facing = 0;
                sprite.x += amount;
                break;
            default:
                break;
        }
        sprite.direction = direction;
        sprite.setAction((byte) 2);
    }

    /**
     * Draws the current state. Besides drawing, it advances counters (blink, flash, save message,
     * loading tick, intro positions, and actionStep through drawScrollingLayer) and can change
     * state, as in 106 and 114. An exception is printed and leaves that frame partly drawn.
     */
    protected void paint(Graphics g) {
        if (state == -1) {
            return;
        }
        try {
            g.setFont(smallFont);
            g.setColor(185, 89, 10);
            switch (state) {
                case 100: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage == null) {
                        break;
                    }
                    // Shift binds looser than minus, so this is (screenWidth - width) / 2; a
                    // 156-pixel-wide logo gets x 10.
                    int x = screenWidth - logoImage.getWidth() >> 1;
                    // The logo sheet stacks three pictures: rows 0 to 89 for ticks 0 to 9, rows 90
                    // to 209 for ticks 10 to 19, and rows 210 to the bottom after that, each
                    // centred vertically.
                    if (tick < 10) {
                        drawClippedImage(g, logoImage, x, screenHeight - 90 >> 1, 0, 0, 156, 90);
                        break;
                    }
                    if (tick < 20) {
                        drawClippedImage(g, logoImage, x, screenHeight - 120 >> 1, 0, 90, 156, 120);
                        break;
                    }
                    int sliceH = logoImage.getHeight() - 210;
                    drawClippedImage(g, logoImage, x, screenHeight - sliceH >> 1, 0, 210, 156, sliceH);
                    break;
                }
                case 101:
                    g.drawImage(titleImage, 0, 0, 20);
                    g.drawImage(mainImage, 9, 115, 20);
                    // menuText holds one 18-pixel column per entry, so entry 3 is cut from x 54.
                    drawClippedImage(g, menuText, 29, 129, 18 * mainMenu.getSelectedIndex(), 0, 18, 52);
                    if (mainMenu.getSelectedIndex() == 4) {
                        // On the sound entry the switch picture shows the current flag.
                        g.drawImage(toggleImages[saveData[0]], 29, 168, 20);
                    }
                    break;
                case 102:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(overImage, 0, screenHeight - overImage.getHeight() >> 1, 20);
                    g.setColor(16777215);
                    // Anchor 0 is treated as TOP | LEFT by drawString.
                    g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de!", 50, 185, 0);
                    break;
                case 103:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(winImage, screenWidth - winImage.getWidth(), screenHeight - winImage.getHeight(), 20);
                    break;
                case 104:
                    if (characterMenu == null) {
                        break;
                    }
                    g.drawImage(mainImage, 0, 0, 20);
                    // Two character cards 88 pixels wide each. The selected card gets a white
                    // double frame that shows for 5 of every 10 ticks.
                    for (int i2 = 0; i2 < 2; i2++) {
                        g.drawImage(characterIcons[i2], i2 * 88, 0, 20);
                    }
                    g.drawImage(toggleImages[0], 5, 111, 20);
                    g.drawImage(toggleImages[1], screenWidth - toggleImages[1].getWidth() - 5, 111, 20);
                    if (tick % 10 <= 4) {
                        g.setColor(16777215);
                        g.drawRect(characterMenu.getSelectedIndex() * 88, 0, 87, 104);
                        g.drawRect(characterMenu.getSelectedIndex() * 88 + 1, 1, 85, 102);
                    }
                    if (characterMenu.getSelectedIndex() == 0) {
                        zcxPortrait.draw(g, false, 0);
                        jianOverlay.draw(g, false, 0);
                        // Each character shows its own region of the stats sheet, placed near the
                        // centre.
                        drawClippedImage(g, statsImage, screenWidth / 2 - 7, 135, 37, 0, 62, 45);
                    } else if (characterMenu.getSelectedIndex() == 1) {
                        zdsPortrait.draw(g, false, 0);
                        qiangOverlay.draw(g, false, 0);
                        drawClippedImage(g, statsImage, screenWidth / 2 - 52 + 8, 135, 0, 0, 52, 45);
                    }
                    if (tick < 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 105:
                case 116:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (dialogBg != null) {
                        g.drawImage(dialogBg, 0, 0, 20);
                    }
                    dialog.draw(g);
                    if (state == 105) {
                        // nextIcon holds two 17 by 14 halves: x 0 is drawn in the left corner and
                        // x 17 in the right.
                        drawClippedImage(g, nextIcon, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    }
                    if (state == 116) {
                        drawClippedImage(g, nextIcon, 0, screenHeight - 14, 0, 0, 17, 14);
                    }
                    break;
                case 106:
                    // Counts down per paint call. At 0 the music returns and play resumes.
                    if (saveTimer > 0) {
                        g.setFont(largeFont);
                        drawOutlinedText(g, "\u6b63\u5728\u4fdd\u5b58\u4e2d....", 40, 155, 0, 16777215);
                        g.setFont(smallFont);
                        saveTimer--;
                        break;
                    }
                    music.setVolume(100);
                    state = 108;
                    break;
                case 107:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // introTick picks the shot: 0 to 29, 30 to 59 and 60 to 89 are still panels
                    // whose captions are wrapped at 141 pixels and drawn 18 pixels apart from y
                    // 130.
                    if (introTick < 30) {
                        g.drawImage(introImages[0], 0, 50, 20);
                        String[] wrapped = wrapText(introTexts[0], screenWidth - 35);
                        g.setColor(16777215);
                        for (int i3 = 0; i3 < wrapped.length; i3++) {
                            g.drawString(wrapped[i3], 5, 130 + i3 * 18, 20);
                        }
                        break;
                    }
                    if (introTick < 60) {
                        g.drawImage(introImages[1], 0, 50, 20);
                        String[] wrapped2 = wrapText(introTexts[1], screenWidth - 35);
                        g.setColor(16777215);
                        for (int i4 = 0; i4 < wrapped2.length; i4++) {
                            g.drawString(wrapped2[i4], 5, 130 + i4 * 18, 20);
                        }
                        break;
                    }
                    if (introTick < 90) {
                        g.drawImage(introImages[2], 0, 50, 20);
                        String[] wrapped3 = wrapText(introTexts[2], screenWidth - 35);
                        g.setColor(16777215);
                        for (int i5 = 0; i5 < wrapped3.length; i5++) {
                            g.drawString(wrapped3[i5], 5, 130 + i5 * 18, 20);
                        }
                        break;
                    }
                    // From 90 to 124, picture 3 tiled twice slides left 60 pixels per paint,
                    // wrapping after one width. Picture 5 slides in from the left 4 pixels per
                    // paint until it rests at x 0.
                    if (introTick < 125) {
                        scrollOffsets[0] -= 60;
                        scrollOffsets[1] += 4;
                        if (scrollOffsets[1] > 84) {
                            scrollOffsets[1] = 84;
                        }
                        if (scrollOffsets[0] < -176) {
                            scrollOffsets[0] = 0;
                        }
                        g.drawImage(introImages[3], scrollOffsets[0], 50, 20);
                        g.drawImage(introImages[3], scrollOffsets[0] + 176, 50, 20);
                        g.drawImage(introImages[5], scrollOffsets[1] - 84, 50, 20);
                        break;
                    }
                    // From 125 to 169, picture 7 slides in from the right over picture 5, 8 pixels
                    // per paint, with black fills to each side, stopping at offset -528.
                    if (introTick < 170) {
                        scrollOffsets[2] -= 8;
                        if (scrollOffsets[2] < -528) {
                            scrollOffsets[2] = -528;
                        }
                        g.setColor(16777215);
                        g.fillRect(0, 50, screenWidth, 58);
                        g.drawImage(introImages[5], 0, 50, 20);
                        g.setColor(0);
                        g.fillRect(0, 50, 176 + scrollOffsets[2], 58);
                        g.fillRect(352 + scrollOffsets[2], 50, -scrollOffsets[2], 58);
                        g.drawImage(introImages[7], 176 + scrollOffsets[2], 50, 20);
                        break;
                    }
                    // From 170 to 204, the tiled pan repeats lower at y 100, moving right, while
                    // picture 6 slides in from the right to rest at x 92.
                    if (introTick < 205) {
                        scrollOffsets[3] += 60;
                        scrollOffsets[4] -= 4;
                        if (scrollOffsets[4] < -84) {
                            scrollOffsets[4] = -84;
                        }
                        if (scrollOffsets[3] > 176) {
                            scrollOffsets[3] = 0;
                        }
                        g.drawImage(introImages[4], scrollOffsets[3], 100, 20);
                        g.drawImage(introImages[4], scrollOffsets[3] - 176, 100, 20);
                        g.drawImage(introImages[6], 176 + scrollOffsets[4], 100, 20);
                        break;
                    }
                    // From 205 to 264, picture 8 slides in from the left over picture 6, 8 pixels
                    // per paint, up to offset 528.
                    if (introTick < 265) {
                        scrollOffsets[5] += 8;
                        if (scrollOffsets[5] > 528) {
                            scrollOffsets[5] = 528;
                        }
                        g.setColor(16777215);
                        g.fillRect(0, 100, screenWidth, 58);
                        g.drawImage(introImages[6], 92, 100, 20);
                        g.setColor(0);
                        g.fillRect(scrollOffsets[5], 100, 176, 58);
                        g.fillRect(-176, 100, scrollOffsets[5], 58);
                        g.drawImage(introImages[8], scrollOffsets[5] - 176, 100, 20);
                        break;
                    }
                    // From 265 to 274 the light overlay plays on a grey band, and 275 to 279 are a
                    // white flash. 280 to 283 step two halves apart, and 284 to 299 slide pictures
                    // 14 and 13 away 4 pixels per tick to reveal the title.
                    if (introTick < 275) {
                        g.setColor(3552822);
                        g.fillRect(0, 69, 176, 70);
                        introOverlay.draw(g, false, 0);
                        break;
                    }
                    if (introTick < 280) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    if (introTick < 281) {
                        g.drawImage(introImages[15], 0, 0, 20);
                        g.drawImage(introImages[10], 0, 83, 20);
                        g.drawImage(introImages[9], 0, 106, 20);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 83);
                        g.fillRect(0, 128, 176, 80);
                        break;
                    }
                    if (introTick < 282) {
                        g.drawImage(introImages[15], 0, 0, 20);
                        g.drawImage(introImages[10], 0, 78, 20);
                        g.drawImage(introImages[9], 0, 111, 20);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 78);
                        g.fillRect(0, 133, 176, 80);
                        break;
                    }
                    if (introTick < 283) {
                        g.drawImage(introImages[15], 0, 0, 20);
                        g.drawImage(introImages[12], 0, 58, 20);
                        g.drawImage(introImages[11], 0, 116, 20);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 58);
                        g.fillRect(0, 146, 176, 62);
                        break;
                    }
                    if (introTick < 284) {
                        g.drawImage(introImages[15], 0, 0, 20);
                        g.drawImage(introImages[12], 0, 53, 20);
                        g.drawImage(introImages[11], 0, 121, 20);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 53);
                        g.fillRect(0, 151, 176, 62);
                        break;
                    }
                    if (introTick < 300) {
                        g.drawImage(introImages[15], 0, 0, 20);
                        g.drawImage(introImages[14], 0, -((introTick - 284) * 4), 20);
                        g.drawImage(introImages[13], 0, 107 + (introTick - 284) * 4, 20);
                        break;
                    }
                    g.drawImage(introImages[15], 0, 0, 20);
                    g.setColor(16777215);
                    String hint = ">\u6309\u4efb\u610f\u952e\u7ee7\u7eed<";
                    g.drawString(hint, screenWidth - smallFont.stringWidth(hint) >> 1, screenHeight - 20, 20);
                    break;
                case 108: {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Drawing order: middle strip, top background, optional top layer, dropped
                    // item, sprites by y, then the front layer over them, the enemy bar, HUD and
                    // go flash.
                    drawScrollingLayer(g, mapMid, 0, 109, 1);
                    drawScrollingLayer(g, mapBack, 0, 0, 0);
                    if (mapTop != null) {
                        drawScrollingLayer(g, mapTop, 0, 0, 3);
                    }
                    // Parallel arrays of y values and sprite indexes, sorted together so sprites
                    // can be drawn in y order without reordering the list.
                    int[] yVals = new int[sprites.size()];
                    int[] yIds = new int[sprites.size()];
                    // Blink the player while invulnerable.
                    if (attackTimer > 0) {
                        player.active = !player.active;
                        arm.active = !arm.active;
                        attackTimer--;
                    } else {
                        // Once the blink is over, hits are allowed again and both sprites stay
                        // visible.
                        canHit = true;
                        player.active = true;
                        arm.active = true;
                    }
                    if (thrownItem != null) {
                        // Anchor 2 | 1 is VCENTER | HCENTER, so thrownX, thrownY is the item's
                        // centre.
                        g.drawImage(thrownItem, thrownX, thrownY, 2 | 1);
                    }
                    for (int i6 = 0; i6 < yVals.length; i6++) {
                        yVals[i6] = ((Unit) sprites.elementAt(i6)).y;
                        yIds[i6] = i6;
                    }
                    // Sort by y so that lower sprites are drawn on top.
                    for (int i6 = 0; i6 < yVals.length - 1; i6++) {
                        int minY = yVals[i6];
                        int minId = yIds[i6];
                        int minPos = i6;
                        for (int j = i6 + 1; j < yVals.length; j++) {
                            // Selection sort by ascending y; for y values 150, 120, 160 the
                            // drawing order is index 1, 0, 2.
                            if (yVals[j] < minY) {
                                minY = yVals[j];
                                minId = yIds[j];
                                minPos = j;
                            }
                        }
                        yVals[minPos] = yVals[i6];
                        yVals[i6] = minY;
                        yIds[minPos] = yIds[i6];
                        yIds[i6] = minId;
                    }
                    for (int i7 = 0; i7 < yIds.length; i7++) {
                        ((Unit) sprites.elementAt(yIds[i7])).drawUnit(g);
                    }
                    if (mapFront != null) {
                        drawScrollingLayer(g, mapFront, 0, screenHeight - mapFront.getHeight(), 2);
                    }
                    // targetId above 1 is an enemy id. The icon strip holds one 14-pixel cell per
                    // enemy level from 5 up, so level 7 uses x 28. The bar is maxHealth pixels wide
                    // and filled to health.
                    if (actionPending && targetId > 1) {
                        // Looks the enemy up by id because sprites may have shifted since it was
                        // hit.
                        Unit enemy = (Unit) sprites.elementAt(indexOfId(targetId));
                        drawClippedImage(g, typeIcons, 0, screenHeight - 15, 14 * (enemy.level - 5), 0, 14, 12);
                        g.setColor(16777215);
                        g.drawRect(14, screenHeight - 11, enemy.maxHealth + 3, 7);
                        g.setColor(0);
                        g.drawRect(15, screenHeight - 10, enemy.maxHealth + 1, 5);
                        g.setColor(16252948);
                        g.fillRect(16, screenHeight - 9, enemy.maxHealth, 4);
                        g.setColor(16316416);
                        if (enemy.health >= 0) {
                            g.fillRect(16, screenHeight - 9, enemy.health, 4);
                        }
                    }
                    drawHud(g);
                    if (flashTimer > 0) {
                        // The go icon shows for 4 of every 6 frames while flashTimer runs.
                        if (flashTimer % 6 >= 2) {
                            g.drawImage(goIcon, screenWidth - goIcon.getWidth(), (screenHeight - goIcon.getHeight()) / 2, 20);
                        }
                        flashTimer--;
                    }
                    // The first frames after a reset are black, hiding a scene still settling.
                    if (tick < 3) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                }
                case 109:
                case 115: {
                    // Each cutscene level picks its backdrop. Levels 1 and 9 pin the front picture
                    // to the right edge, level 11 draws it mirrored, and scenes with movieImages
                    // add a fixed prop.
                    switch (level) {
                        case 1:
                        case 9:
                            g.drawImage(mapMid, 0, 109, 20);
                            g.drawImage(mapBack, 0, 0, 20);
                            g.drawImage(mapFront, screenWidth - mapFront.getWidth(), 0, 20);
                            break;
                        case 2:
                        case 3:
                            drawScrollingLayer(g, mapMid, 0, 109, 1);
                            drawScrollingLayer(g, mapBack, 0, 0, 0);
                            if (movieImages != null) {
                                g.drawImage(movieImages[0], 110, 85, 20);
                            }
                            break;
                        case 4:
                            drawScrollingLayer(g, mapMid, 0, 109, 1);
                            drawScrollingLayer(g, mapBack, 0, 0, 0);
                            g.drawImage(movieImages[0], 85, 85, 20);
                            g.drawImage(movieImages[1], 40, 75, 20);
                            break;
                        case 5:
                        case 6:
                        case 10:
                        case 12:
                        case 13:
                            drawScrollingLayer(g, mapMid, 0, 109, 1);
                            drawScrollingLayer(g, mapBack, 0, 0, 0);
                            break;
                        case 7:
                        case 8:
                        case 14:
                            drawScrollingLayer(g, mapMid, 0, 109, 1);
                            drawScrollingLayer(g, mapBack, 0, 0, 0);
                            g.drawImage(movieImages[0], 20, 85, 20);
                            break;
                        case 11:
                            g.drawImage(mapMid, 0, 109, 20);
                            g.drawImage(mapBack, 0, 0, 20);
                            drawImageDirect(g, mapFront, 0, 0);
                            break;
                        default:
                            break;
                    }
                    int[] yValues = new int[sprites.size()];
                    int[] yIndex = new int[sprites.size()];
                    for (int i8 = 0; i8 < yValues.length; i8++) {
                        yValues[i8] = ((Unit) sprites.elementAt(i8)).y;
                        yIndex[i8] = i8;
                    }
                    for (int i8 = 0; i8 < yValues.length - 1; i8++) {
                        int minY = yValues[i8];
                        int minId = yIndex[i8];
                        int minPos = i8;
                        for (int j = i8 + 1; j < yValues.length; j++) {
                            if (yValues[j] < minY) {
                                minY = yValues[j];
                                minId = yIndex[j];
                                minPos = j;
                            }
                        }
                        yValues[minPos] = yValues[i8];
                        yValues[i8] = minY;
                        yIndex[minPos] = yIndex[i8];
                        yIndex[i8] = minId;
                    }
                    for (int i9 = 0; i9 < yIndex.length; i9++) {
                        ((Unit) sprites.elementAt(yIndex[i9])).drawUnit(g);
                    }
                    // 40-pixel black bars top and bottom frame the cutscene; dialogue is drawn
                    // over the lower bar.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, 40);
                    g.fillRect(0, screenHeight - 40, screenWidth, 40);
                    if (state == 109) {
                        drawDialogLines(g);
                    }
                    // During the level 4 overlay step, the whole screen goes black behind the
                    // animation.
                    if (level == 4 && safetyOverlay != null) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        safetyOverlay.draw(g, false, 0);
                    }
                    if (tick < 3) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                }
                case 110:
                    // The loading screen counts its own ticks and repaints itself, so the three
                    // loading pictures cycle even while the game thread is busy loading.
                    tick++;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u52a0\u8f7d\u4e2d...", 42, screenHeight - 25, 20);
                    if (loadImages != null) {
                        g.drawImage(loadImages[tick % 3], 20, screenHeight - 30, 20);
                    }
                    repaint();
                    break;
                case 111:
                    if (progressMenu != null) {
                        progressMenu.draw(g);
                    }
                    break;
                case 112:
                    drawScrollingLayer(g, mapMid, 0, 109, 1);
                    drawScrollingLayer(g, mapBack, 0, 0, 0);
                    if (mapTop != null) {
                        drawScrollingLayer(g, mapTop, 0, 0, 3);
                    }
                    if (mapFront != null) {
                        drawScrollingLayer(g, mapFront, 0, screenHeight - mapFront.getHeight(), 2);
                    }
                    if (pauseMenu != null) {
                        // Six 20-pixel strips from y 50 form the menu panel behind the labels.
                        for (int i10 = 0; i10 < 6; i10++) {
                            g.drawImage(pauseBg, screenWidth - pauseBg.getWidth() >> 1, 50 + i10 * 20, 20);
                        }
                        g.drawImage(pauseText, screenWidth - pauseText.getWidth() >> 1, 55, 20);
                        // The sound switch sits beside the third label, showing the current flag.
                        g.drawImage(toggleImages[saveData[0]], (screenWidth - pauseText.getWidth() >> 1) + 36, 95, 20);
                        // The pointer is drawn left of the selected row and mirrored on the right,
                        // 20 pixels per entry.
                        g.drawImage(labelIcon, (screenWidth - pauseBg.getWidth() >> 1) - 7, 58 + pauseMenu.getSelectedIndex() * 20, 20);
                        drawImageDirect(g, labelIcon, (screenWidth + pauseBg.getWidth() >> 1) + 2, 58 + pauseMenu.getSelectedIndex() * 20);
                        drawClippedImage(g, nextIcon, 0, screenHeight - 14, 0, 0, 17, 14);
                    }
                    drawClippedImage(g, nextIcon, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    break;
                case 114:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // safetyTimer 0 to 9 plays the overlay and 12 to 13 flash red. 15 to 19 blink
                    // the text on even frames, and 10, 11, 14 and 20 to 29 show it steadily. At 30
                    // the effect hits the enemies and play resumes.
                    if (safetyTimer < 10) {
                        safetyOverlay.draw(g, false, 0);
                        break;
                    }
                    if (safetyTimer < 30) {
                        if (safetyTimer > 11 && safetyTimer < 14) {
                            g.setColor(16711680);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            break;
                        }
                        if (safetyTimer > 14 && safetyTimer < 20) {
                            if (safetyTimer % 2 == 0) {
                                g.drawImage(safetyImage, screenWidth - safetyImage.getWidth() >> 1, screenHeight - safetyImage.getHeight() >> 1, 20);
                            }
                            break;
                        }
                        g.drawImage(safetyImage, screenWidth - safetyImage.getWidth() >> 1, screenHeight - safetyImage.getHeight() >> 1, 20);
                        break;
                    }
                    dismissSafety();
                    break;
                case 117:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    for (int i11 = 0; i11 < 3; i11++) {
                        // Three 20-pixel strips from y 50 form the difficulty panel, one per
                        // entry.
                        g.drawImage(difficultyBg, screenWidth - difficultyBg.getWidth() >> 1, 50 + i11 * 20, 20);
                    }
                    g.drawImage(difficultyTitle, screenWidth - difficultyTitle.getWidth() >> 1, 55, 20);
                    g.drawImage(labelIcon, (screenWidth - difficultyBg.getWidth() >> 1) - 7, 58 + difficultyMenu.getSelectedIndex() * 20, 20);
                    drawImageDirect(g, labelIcon, (screenWidth + difficultyBg.getWidth() >> 1) + 2, 58 + difficultyMenu.getSelectedIndex() * 20);
                    drawClippedImage(g, nextIcon, 0, screenHeight - 14, 0, 0, 17, 14);
                    drawClippedImage(g, nextIcon, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    break;
                case 118:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(pauseBg, screenWidth - pauseBg.getWidth() >> 1, screenHeight - pauseBg.getHeight() >> 1, 20);
                    g.drawImage(pausedImage, screenWidth - pausedImage.getWidth() >> 1, screenHeight - pausedImage.getHeight() >> 1, 20);
                    drawClippedImage(g, nextIcon, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Centre zone x 78 to 102: holding right here scrolls the ground instead of walking.
     */
    public boolean isPlayerInZone() {
        if (player.x >= screenWidth / 2 - 10 && player.x < screenWidth / 2 + 15) {
            return true;
        }
        return false;
    }

    /**
     * Ids live in the id field. Returns the first match, or -1. Callers pass the result
     * straight to elementAt or removeElementAt, so the id must be present.
     */
    public static int indexOfId(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Unit) sprites.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of name in armNames, or -1 when it is absent.
     */
    public static int armIndexByName(String name) {
        for (int i = 0; i < armNames.length; i++) {
            if (name.equals(armNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps the text to 156 pixels and switches to state 109. The calling cutscene step waits
     * there until keys have shown every line.
     */
    public void showDialog(String name, String text) {
        dialogIndex = 0;
        dialogLines = wrapText(text, screenWidth - 20);
        speaker = name;
        state = 109;
    }

    /**
     * Speaker name outlined at y 150 above the lower bar, then up to two lines at y 170 and 190,
     * starting at dialogIndex.
     */
    public void drawDialogLines(Graphics g) {
        int y = screenHeight - 40;
        drawOutlinedText(g, speaker, 10, y - 18, 16777215, 0);
        g.setColor(16777215);
        int lineCount = 0;
        for (int i = dialogIndex; i < dialogLines.length; i++) {
            g.drawString(dialogLines[i], 10, y + (i - dialogIndex) * 20 + 2, 20);
            if (++lineCount >= 2) {
                break;
            }
        }
    }

    /**
     * Full return to the main menu from game over, win or the pause menu. It clears the stage and
     * screens and resets actionStep; chapter and level are left for loadGame or startGame to set.
     */
    public void resetToMenu() {
        startLoading();
        repaintScreen();
        clearStage();
        pauseMenu = null;
        overImage = null;
        winImage = null;
        System.gc();
        actionStep = 0;
        endLoading();
        showMainMenu();
    }

    /**
     * Adds an enemy and counts it in liveSpriteCount and enemyCount. Its id is
     * the count after the increment. With only the player counted (1), the first enemy gets id 2,
     * while the arm uses id 1. direction 2 faces left (facing 1) and anything else right.
     * The value is also kept in direction as the starting direction code.
     */
    public Sprite spawnSprite(Image image, SpriteData frames, int level, int x, int y, int direction) {
        liveSpriteCount++;
        enemyCount++;
        Unit entry = new Unit(image, frames);
        entry.id = liveSpriteCount;
        entry.setLevel(level);
        if (direction == 2) {
            entry.facing = 1;
        } else {
            entry.facing = 0;
        }
        entry.direction = direction;
        entry.x = x;
        entry.y = y;
        entry.currentAnim = 0;
        sprites.addElement(entry);
        return entry;
    }

    public static void removeSprite(int id) {
        sprites.removeElementAt(indexOfId(id));
    }

    /**
     * Puts up the loading screen and sets keysBlocked until endLoading. Callers set the next
     * state after endLoading.
     */
    public void startLoading() {
        tick = 0;
        loadImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            loadImages[i] = loadImage("/Image/load/" + i + ".png");
        }
        state = 110;
        keysBlocked = true;
        notLoading = false;
        // Paints the loading screen at once, before the caller starts its blocking loads.
        repaintScreen();
    }

    /**
     * Drops the loading pictures and unblocks keys. It leaves state alone, so the caller's next
     * assignment picks the screen.
     */
    public void endLoading() {
        loadImages = null;
        notLoading = true;
        playerWalks = true;
        keysBlocked = false;
    }

    /**
     * Stage script keyed on chapter and actionStep. A wave step spawns once and then holds,
     * because actionPending stops the scrolling until run sees the wave cleared and steps past it.
     * Drop steps throw the cart and step on by one. End steps store lives, health and energy and
     * load the next cutscene, and boss steps end the chapter with its story.
     */
    public final void updateActionStep() {
        switch (chapter) {
            case 1:
                switch (actionStep) {
                    case 10:
                        if (!actionPending) {
                            // Chapter 1 draws one of waves 0 to 4 at random.
                            spawnWave(Math.abs(random.nextInt()) % 5);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 20:
                        // Picks cart type 1 or 2; stepping on to 21 stops a second throw on the
                        // same step.
                        throwCart(Math.abs(random.nextInt()) % 2 + 1);
                        actionStep++;
                        break;
                    case 70:
                        // Stage end: the stats saved here become the next stage's starting values
                        // through startStage.
                        savedLives = player.lives;
                        savedHp = player.health;
                        savedEnergy = player.energy;
                        keysBlocked = true;
                        clearStage();
                        actionStep = 0;
                        loadLevel();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (actionStep) {
                    case 10:
                    case 100:
                    case 170:
                        if (!actionPending) {
                            // Chapter 2 draws one of waves 5 to 8, and the same step values recur
                            // at 100 and 170.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 5);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 20:
                    case 120:
                        throwCart(Math.abs(random.nextInt()) % 2 + 1);
                        actionStep++;
                        break;
                    case 200:
                        keysBlocked = true;
                        savedLives = player.lives;
                        savedHp = player.health;
                        savedEnergy = player.energy;
                        clearStage();
                        loadLevel();
                        break;
                    // Step 210 is set by the cutscene before a boss stage. Clearing the boss wave
                    // moves actionStep to 211, which ends the chapter.
                    case 210:
                        if (!actionPending) {
                            spawnWave(21);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 211:
                        savedLives = player.lives;
                        flashTimer = 0;
                        showChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (actionStep) {
                    case 10:
                    case 100:
                    case 170:
                        if (!actionPending) {
                            // Chapter 3 draws waves 9 to 12; its boss comes at 255, after three
                            // cart steps.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 9);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 20:
                    case 120:
                    case 200:
                        throwCart(Math.abs(random.nextInt()) % 2 + 1);
                        actionStep++;
                        break;
                    case 255:
                        if (!actionPending) {
                            spawnWave(22);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 256:
                        savedLives = player.lives;
                        flashTimer = 0;
                        showChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (actionStep) {
                    case 10:
                    case 100:
                    case 170:
                        if (!actionPending) {
                            // Chapter 4 draws waves 13 to 16.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 13);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 20:
                    case 120:
                        throwCart(Math.abs(random.nextInt()) % 2 + 1);
                        actionStep++;
                        break;
                    case 200:
                        keysBlocked = true;
                        savedLives = player.lives;
                        savedHp = player.health;
                        savedEnergy = player.energy;
                        clearStage();
                        actionStep = 0;
                        loadLevel();
                        break;
                    case 210:
                        if (!actionPending) {
                            spawnWave(23);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 211:
                        savedLives = player.lives;
                        flashTimer = 0;
                        showChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (actionStep) {
                    case 10:
                    case 100:
                    case 170:
                        if (!actionPending) {
                            // Chapter 5 draws waves 17 to 20.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 17);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 20:
                    case 120:
                        throwCart(Math.abs(random.nextInt()) % 2 + 1);
                        actionStep++;
                        break;
                    case 200:
                        keysBlocked = true;
                        savedLives = player.lives;
                        savedHp = player.health;
                        savedEnergy = player.energy;
                        clearStage();
                        loadLevel();
                        break;
                    case 210:
                        if (!actionPending) {
                            spawnWave(24);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 211:
                        keysBlocked = true;
                        savedLives = player.lives;
                        savedHp = player.health;
                        savedEnergy = player.energy;
                        clearStage();
                        flashTimer = 0;
                        actionPending = false;
                        loadLevel();
                        break;
                    // The last two boss fights run at 210 and 220. Each clear loads the next
                    // cutscene, and the last cutscene, level 14, shows the win screen.
                    case 220:
                        if (!actionPending) {
                            spawnWave(25);
                            actionPending = true;
                            playerWalks = true;
                        }
                        break;
                    case 221:
                        savedLives = player.lives;
                        keysBlocked = true;
                        clearStage();
                        flashTimer = 0;
                        loadLevel();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays the cutscene for the current level, running the case for the current stepCounter.
     * Steps show dialogue, start animations on fixed sprite indexes or move sprites. The last step
     * bumps level and starts a stage, loads the next cutscene, shows the chapter story or shows
     * the win screen.
     */
    public void runSceneScript() {
        switch (level) {
            case 1:
                switch (stepCounter) {
                    case 1:
                        for (int i = 2; i < sprites.size(); i++) {
                            ((Unit) sprites.elementAt(i)).startAnim(0);
                        }
                        break;
                    case 10:
                        // Player and arm play animation 10 once, the attack pose, as the order to
                        // charge.
                        player.play(10, 0);
                        arm.play(10, 0);
                        showDialog(speakerNames[characterIndex], "\u5927\u5bb6\u51b2\u8fdb\u57ce\u53bb\uff0c\u628a\u502d\u72d7\u90fd\u7ed9\u5bb0\u4e86\uff01");
                        break;
                    case 12:
                        scenePaused = false;
                        // The extras walk right 4 pixels a frame and are removed, with their
                        // count, once past x 196. When only the player is counted, the script
                        // resumes.
                        for (int i2 = 2; i2 < sprites.size(); i2++) {
                            Unit actor = (Unit) sprites.elementAt(i2);
                            moveSprite(actor, (byte) 4, 4);
                            if (actor.x > screenWidth + 20) {
                                removeSprite(actor.id);
                                liveSpriteCount--;
                            }
                        }
                        if (liveSpriteCount <= 1) {
                            scenePaused = true;
                        }
                        break;
                    case 20:
                        // clearStage before startStage empties sprites so the player lands at
                        // index 0. resumed passes a loaded save's lives into the stage.
                        level++;
                        clearStage();
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (stepCounter) {
                    case 1:
                        for (int i3 = 2; i3 < sprites.size(); i3++) {
                            ((Unit) sprites.elementAt(i3)).startAnim(1);
                        }
                        showDialog(speakerNames[characterIndex], "\u6234\u5c06\u519b\uff0c\u6ca1\u60f3\u5230\u4f60\u5148\u5230\u4e00\u6b65\u554a\uff0c\u54c8\u54c8\u54c8\u54c8~");
                        break;
                    case 2:
                        showDialog("\u6234\u671d\u5f03",
                                "\u6709\u4e9b\u592a\u5bb9\u6613\u4e86\uff0c\u6050\u6709\u504f\u5dee\uff0c\u5c0f\u5fc3\u4e3a\u5999\u3002");
                        break;
                    case 5:
                        spawnSprite(actorImages[2], actorFrames[2], 2, 200, 140, 2);
                        spawnSprite(actorImages[2], actorFrames[2], 2, 200, 150, 2);
                        spawnSprite(actorImages[2], actorFrames[2], 2, 200, 160, 2);
                        // The three gunners just spawned are indexes 5 to 7.
                        for (int i4 = 5; i4 < sprites.size(); i4++) {
                            ((Unit) sprites.elementAt(i4)).startAnim(1);
                        }
                        break;
                    case 7:
                        scrolling = true;
                        scenePaused = false;
                        // Player, arm and the three soldiers drift left 3 pixels a frame while the
                        // ground scrolls, so the group seems to march.
                        for (int i5 = 0; i5 < 5; i5++) {
                            ((Unit) sprites.elementAt(i5)).x -= 3;
                        }
                        // sceneTimer is compared before it is raised, so the move lasts ten
                        // frames, 30 pixels.
                        if (sceneTimer++ > 8) {
                            scrolling = false;
                            scenePaused = true;
                            sceneTimer = 0;
                        }
                        break;
                    case 8:
                        scenePaused = false;
                        // The gunners at indexes 5 to 7 run in 4 pixels a frame for ten frames,
                        // from x 200 to 160.
                        for (int i7 = 5; i7 < sprites.size(); i7++) {
                            Sprite u = (Unit) sprites.elementAt(i7);
                            u.startAnim(3);
                            u.x -= 4;
                        }
                        if (sceneTimer++ > 8) {
                            sceneTimer = 0;
                            scenePaused = true;
                        }
                        break;
                    case 9:
                        for (int i9 = 5; i9 < sprites.size(); i9++) {
                            ((Unit) sprites.elementAt(i9)).startAnim(1);
                        }
                        break;
                    case 11:
                        for (int i10 = 2; i10 <= 4; i10++) {
                            ((Unit) sprites.elementAt(i10)).startAnim(0);
                        }
                        break;
                    case 13:
                        showDialog("\u6234\u671d\u5f03", "\u4e0d\u597d\uff01\u4e2d\u8ba1\u4e86\uff01");
                        break;
                    case 16:
                        for (int i11 = 4; i11 < sprites.size(); i11++) {
                            ((Unit) sprites.elementAt(i11)).startAnim(11);
                        }
                        break;
                    case 18:
                        for (int i12 = 2; i12 <= 4; i12++) {
                            ((Unit) sprites.elementAt(i12)).startAnim(16);
                        }
                        break;
                    case 19:
                        for (int i13 = 5; i13 < sprites.size(); i13++) {
                            ((Unit) sprites.elementAt(i13)).startAnim(1);
                        }
                        break;
                    case 27:
                        for (int i14 = 2; i14 <= 4; i14++) {
                            ((Unit) sprites.elementAt(i14)).startAnim(18);
                        }
                        break;
                    case 29:
                        showDialog(speakerNames[characterIndex], "\u6234\u5c06\u519b~~~\uff01");
                        break;
                    case 30:
                        showDialog(speakerNames[characterIndex], "\u53ef\u6076\u7684\u502d\u72d7\uff01");
                        break;
                    case 31:
                        level++;
                        clearStage();
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (stepCounter) {
                    case 1:
                        showDialog("\u53f2\u5112", "\u5feb\u8d70\uff01\u6211\u6765\u6bbf\u540e\uff01");
                        break;
                    case 2:
                        showDialog(speakerNames[characterIndex], "\u53ef\u662f\u5c06\u519b\u4f60~~~");
                        break;
                    case 3:
                        showDialog("\u53f2\u5112",
                                "\u522b\u591a\u8bf4\u4e86\uff01\u6211\u5192\u7136\u8fdb\u5175\u4ee5\u81f4\u5168\u519b\u8986\u6ca1\uff0c\u5df2\u65e0\u989c\u82df\u6d3b\u3002\u4f60\u5feb\u8d70\uff01\u56de\u671d\u642c\u5175\uff0c\u4ed6\u65e5\u626b\u5e73\u502d\u5bc7\u4e3a\u6211\u7b49\u6b7b\u53bb\u5144\u5f1f\u62a5\u4ec7\uff01");
                        break;
                    case 4:
                        showDialog(speakerNames[characterIndex], ".......");
                        break;
                    case 5:
                        scenePaused = false;
                        // Everyone walks off to the right. When any sprite passes x 186 the next
                        // cutscene loads, and since clearStage empties sprites the loop then
                        // stops.
                        for (int i15 = 0; i15 < sprites.size(); i15++) {
                            Unit u2 = (Unit) sprites.elementAt(i15);
                            moveSprite(u2, (byte) 4, 4);
                            if (u2.x > screenWidth + 10) {
                                level++;
                                clearStage();
                                loadLevel();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (stepCounter) {
                    case 1:
                        for (int i16 = 0; i16 < 2; i16++) {
                            ((Unit) sprites.elementAt(i16)).startAnim(0);
                        }
                        for (int i17 = 2; i17 < 4; i17++) {
                            ((Unit) sprites.elementAt(i17)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog("\u5c0f\u897f\u884c\u957f",
                                "\u5927\u660e\u519b\u961f\u4e0d\u8fc7\u5982\u6b64\uff0c\u8fd8\u4e0d\u5feb\u5feb\u8dea\u5730\u6295\u964d\uff1f");
                        break;
                    case 3:
                        showDialog("\u53f2\u5112", "\u54c8\u54c8\u54c8\u54c8~");
                        break;
                    case 4:
                        showDialog("\u5c0f\u897f\u884c\u957f", "\u4f60\u7b11\u4ec0\u4e48\uff1f");
                        break;
                    case 5:
                        showDialog("\u53f2\u5112",
                                "\u544a\u8bc9\u4f60\uff01\u53ea\u6709\u7ad9\u7740\u6b7b\u7684\u5927\u660e\u82f1\u96c4\uff0c\u6ca1\u6709\u8dea\u7740\u6d3b\u7684\u4e2d\u534e\u7537\u513f\uff01\u4eca\u65e5\u5175\u8d25\uff0c\u53ea\u602a\u6211\u8f7b\u654c\u5192\u8fdb\u3002\u5f85\u6211\u5929\u671d\u5927\u519b\u5230\u6765\uff0c\u53eb\u5c14\u7b49\u6b7b\u65e0\u5168\u5c38\uff01");
                        break;
                    case 6:
                        // Level 4 ends with the overlay's second animation at the screen centre;
                        // paint blacks out the scene behind it.
                        safetyOverlay = new Sprite("/Image/safety/safety.png", "/Image/safety/safety.bin");
                        safetyOverlay.x = 88;
                        safetyOverlay.y = 104;
                        safetyOverlay.startAnim(1);
                        break;
                    case 7:
                        scenePaused = false;
                        // Waits for the overlay animation's frameChanged, then ends chapter 1 with
                        // its story.
                        if (safetyOverlay.frameChanged) {
                            safetyImage = null;
                            safetyOverlay = null;
                            scenePaused = true;
                            level++;
                            safetyTimer = 0;
                            showChapterStory();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (stepCounter) {
                    case 1:
                        for (int i18 = 0; i18 < 5; i18++) {
                            ((Unit) sprites.elementAt(i18)).startAnim(0);
                        }
                        for (int i19 = 5; i19 < 9; i19++) {
                            ((Unit) sprites.elementAt(i19)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog(speakerNames[characterIndex], "\u5927\u5bb6\u4e0a\uff01\u628a\u502d\u72d7\u90fd\u7ed9\u6211\u62ff\u4e0b\uff01");
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Steps 3 to 7 repeat this move, so both groups advance 3 pixels a frame
                        // for five frames, 15 pixels.
                        for (int i20 = 2; i20 < 5; i20++) {
                            Sprite u3 = (Unit) sprites.elementAt(i20);
                            u3.startAnim(2);
                            u3.x += 3;
                        }
                        for (int i21 = 5; i21 < 9; i21++) {
                            Sprite u4 = (Unit) sprites.elementAt(i21);
                            u4.startAnim(3);
                            u4.x += 3;
                        }
                        break;
                    case 8:
                        for (int i22 = 0; i22 < 5; i22++) {
                            ((Unit) sprites.elementAt(i22)).startAnim(0);
                        }
                        for (int i23 = 5; i23 < 9; i23++) {
                            ((Unit) sprites.elementAt(i23)).startAnim(1);
                        }
                        break;
                    case 9:
                        showDialog("\u8fdc\u85e4\u53c8\u6b21\u90ce",
                                "\u4e0d\u597d\uff01\u8fd9\u662f\u5708\u5957\uff01\u6211\u4eec\u4e0a\u5f53\u4e86\uff01");
                        break;
                    case 10:
                        showDialog("\u94c3\u6728\u91cd\u79c0", "\u53ef\u6076\uff01\u5feb\u64a4\uff01");
                        break;
                    case 11:
                        scenePaused = false;
                        for (int i24 = 5; i24 < 9; i24++) {
                            Sprite u5 = (Unit) sprites.elementAt(i24);
                            u5.startAnim(2);
                            u5.x += 5;
                        }
                        // Index 7 is the slowest to leave and decides when the retreat is over.
                        if (((Unit) sprites.elementAt(7)).x > screenWidth + 20) {
                            scenePaused = true;
                        }
                        break;
                    case 12:
                        showDialog(speakerNames[characterIndex], "\u8ffd\uff01\u4e00\u4e2a\u4e5f\u522b\u653e\u8d70\uff01");
                        break;
                    case 13:
                        level++;
                        clearStage();
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (stepCounter) {
                    case 1:
                        for (int i25 = 0; i25 < 4; i25++) {
                            ((Unit) sprites.elementAt(i25)).startAnim(0);
                        }
                        for (int i26 = 4; i26 < 8; i26++) {
                            ((Unit) sprites.elementAt(i26)).startAnim(1);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Player, arm and the two soldiers creep right one pixel a frame for four
                        // frames, twice around the dialogue.
                        for (int i27 = 0; i27 < 4; i27++) {
                            Sprite u6 = (Unit) sprites.elementAt(i27);
                            u6.startAnim(2);
                            u6.x++;
                        }
                        break;
                    case 6:
                        for (int i28 = 0; i28 < 4; i28++) {
                            ((Unit) sprites.elementAt(i28)).startAnim(0);
                        }
                        showDialog(speakerNames[characterIndex], "\u8fd8\u60f3\u8dd1\uff1f\u53d7\u6b7b\u5427\uff01");
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        for (int i29 = 0; i29 < 4; i29++) {
                            Sprite u7 = (Unit) sprites.elementAt(i29);
                            u7.startAnim(2);
                            u7.x++;
                        }
                        break;
                    case 11:
                        for (int i30 = 0; i30 < 4; i30++) {
                            ((Unit) sprites.elementAt(i30)).startAnim(0);
                        }
                        break;
                    case 12:
                        showDialog("\u94c3\u6728\u91cd\u79c0",
                                "\u8fdc\u85e4\u6bbf\uff01\u8fd9\u91cc\u4ea4\u7ed9\u6211\u4eec\u4e86\uff01\u4f60\u5feb\u8d70\uff01");
                        break;
                    case 13:
                        showDialog("\u8fdc\u85e4\u53c8\u6b21\u90ce",
                                "\u90a3\u5c31\u62dc\u6258\u4f60\u4e86\uff01\u94c3\u6728\u6bbf!");
                        break;
                    case 14: {
                        scenePaused = false;
                        Sprite u8 = (Unit) sprites.elementAt(7);
                        u8.startAnim(2);
                        u8.x += 4;
                        if (u8.x > screenWidth + 30) {
                            scenePaused = true;
                        }
                        break;
                    }
                    case 15:
                        for (int i31 = 6; i31 < 7; i31++) {
                            ((Unit) sprites.elementAt(i31)).startAnim(11);
                        }
                        break;
                    case 18:
                        for (int i32 = 2; i32 < 4; i32++) {
                            ((Unit) sprites.elementAt(i32)).startAnim(16);
                        }
                        break;
                    case 19:
                        for (int i33 = 6; i33 < 7; i33++) {
                            ((Unit) sprites.elementAt(i33)).startAnim(1);
                        }
                        break;
                    case 27:
                        for (int i34 = 2; i34 < 4; i34++) {
                            ((Unit) sprites.elementAt(i34)).startAnim(18);
                        }
                        break;
                    // actionStep 210 makes the next stage open on its boss wave.
                    case 31:
                        level++;
                        actionStep = 210;
                        clearStage();
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (stepCounter) {
                    case 1:
                        for (int i35 = 0; i35 < sprites.size(); i35++) {
                            ((Unit) sprites.elementAt(i35)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog(speakerNames[characterIndex], "\u679c\u4e0d\u51fa\u5927\u5e05\u6240\u6599\uff0c\u502d\u72d7\u6765\u5077\u8425\u4e86\u3002");
                        break;
                    case 3:
                        showDialog("\u674e\u5982\u677e",
                                "\u502d\u8d3c\u5411\u6765\u86ee\u6a2a\u51f6\u6b8b\uff0c\u867d\u7136\u4e2d\u4f0f\u4ea6\u4e0d\u53ef\u8f7b\u654c\u3002\u53bb\u6740\u4e2a\u75db\u5feb\uff0c\u63d0\u7740\u502d\u72d7\u7684\u5934\u6765\u8bf7\u529f\u5427\u3002");
                        break;
                    case 4:
                        showDialog(speakerNames[characterIndex], "\u672b\u5c06\u9075\u547d\uff01");
                        break;
                    case 5:
                        scenePaused = false;
                        for (int i36 = 0; i36 < sprites.size(); i36++) {
                            Unit u9 = (Unit) sprites.elementAt(i36);
                            moveSprite(u9, (byte) 4, 4);
                            if (u9.x > screenWidth + 10) {
                                level++;
                                clearStage();
                                startStage(resumed);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (stepCounter) {
                    case 1:
                        for (int i37 = 0; i37 < sprites.size(); i37++) {
                            ((Unit) sprites.elementAt(i37)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog("\u674e\u5982\u677e", "\u4eca\u65e5\u653b\u57ce\uff0c\u8c01\u613f\u4e3a\u5148\u950b\uff1f");
                        break;
                    case 3:
                        showDialog(speakerNames[characterIndex], "\u672b\u5c06\u613f\u5f80\uff01");
                        break;
                    case 4:
                        showDialog("\u674e\u5982\u677e",
                                "\u4e0a\u6b21\u5192\u8fdb\u635f\u5175\u6298\u5c06\uff0c\u5fc3\u4e2d\u53ef\u6709\u987e\u8651\uff1f");
                        break;
                    case 5:
                        showDialog(speakerNames[characterIndex], "\u82e5\u4e3a\u5148\u950b\uff0c\u53ea\u6709\u6b7b\u8fdb\uff0c\u6ca1\u6709\u6d3b\u9000\uff01\u8a93\u65a9\u502d\u914b\uff0c\u4e3a\u6b7b\u53bb\u7684\u5c06\u58eb\u62a5\u4ec7\uff01\u671b\u5927\u5e05\u6210\u5168\uff01");
                        break;
                    case 6:
                        showDialog("\u674e\u5982\u677e",
                                "\u597d\uff01\u547d\u4f60\u4e3a\u5148\u950b\uff01\u65a9\u5173\u843d\u9501\uff01\u5f85\u6211\u5927\u519b\u957f\u9a71\u76f4\u5165\uff0c\u5c3d\u8bdb\u502d\u8d3c\uff01");
                        break;
                    case 7:
                        showDialog(speakerNames[characterIndex], "\u8c22\u5927\u5e05\uff01\u672b\u5c06\u9886\u547d\uff01");
                        break;
                    case 8:
                        scenePaused = false;
                        for (int i38 = 0; i38 < 2; i38++) {
                            Unit u10 = (Unit) sprites.elementAt(i38);
                            moveSprite(u10, (byte) 4, 4);
                            if (u10.x > screenWidth + 10) {
                                level++;
                                clearStage();
                                startStage(resumed);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (stepCounter) {
                    case 1:
                        for (int i39 = 0; i39 < sprites.size(); i39++) {
                            ((Unit) sprites.elementAt(i39)).startAnim(0);
                        }
                        break;
                    case 2:
                        player.play(10, 0);
                        arm.play(10, 0);
                        break;
                    case 4:
                        scenePaused = false;
                        for (int i40 = 2; i40 < sprites.size(); i40++) {
                            Unit actor2 = (Unit) sprites.elementAt(i40);
                            moveSprite(actor2, (byte) 4, 4);
                            if (actor2.x > screenWidth + 20) {
                                removeSprite(actor2.id);
                                liveSpriteCount--;
                            }
                        }
                        if (liveSpriteCount <= 1) {
                            scenePaused = true;
                        }
                        break;
                    case 8:
                        level++;
                        clearStage();
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (stepCounter) {
                    case 1:
                        for (int i41 = 0; i41 < 2; i41++) {
                            ((Unit) sprites.elementAt(i41)).startAnim(0);
                        }
                        for (int i42 = 2; i42 < 4; i42++) {
                            ((Unit) sprites.elementAt(i42)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog(speakerNames[characterIndex], "\u502d\u72d7\uff01\u54ea\u91cc\u8dd1\uff01");
                        break;
                    case 3:
                        showDialog("\u540e\u85e4\u52a0\u4e49",
                                "\u4e3b\u516c\u5feb\u8d70\uff01\u8fd9\u91cc\u4ea4\u7ed9\u6211\u4e86\uff01");
                        break;
                    case 4:
                        showDialog("\u5c0f\u897f\u884c\u957f", "\u62dc\u6258\u4e86\uff01");
                        break;
                    case 5: {
                        scenePaused = false;
                        // Index 3, the second boss, escapes to the right while index 2 stays for
                        // the boss fight.
                        Unit u11 = (Unit) sprites.elementAt(3);
                        moveSprite(u11, (byte) 4, 4);
                        if (u11.x > screenWidth + 30) {
                            level++;
                            actionStep = 210;
                            clearStage();
                            startStage(resumed);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 11:
                switch (stepCounter) {
                    case 1: {
                        scenePaused = false;
                        Unit u12 = (Unit) sprites.elementAt(2);
                        moveSprite(u12, (byte) 4, 4);
                        // Index 2, the boss, walks off past x 216 before player and arm follow.
                        if (u12.x > screenWidth + 40) {
                            scenePaused = true;
                        }
                        break;
                    }
                    case 2:
                        scenePaused = false;
                        for (int i43 = 0; i43 < 2; i43++) {
                            Unit u13 = (Unit) sprites.elementAt(i43);
                            moveSprite(u13, (byte) 4, 4);
                            if (u13.x > screenWidth + 20) {
                                level++;
                                clearStage();
                                startStage(resumed);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (stepCounter) {
                    case 1:
                        for (int i44 = 0; i44 < 2; i44++) {
                            ((Unit) sprites.elementAt(i44)).startAnim(0);
                        }
                        ((Unit) sprites.elementAt(2)).startAnim(1);
                        break;
                    case 2:
                        showDialog(speakerNames[characterIndex], "\u502d\u72d7\uff01\u8fd8\u5f80\u54ea\u8dd1\uff01\u7eb3\u547d\u6765\uff01\uff01");
                        break;
                    case 3:
                        showDialog("\u5c0f\u897f\u884c\u957f", "\u554a~~~~~");
                        break;
                    case 5:
                        // Step 4 has no case, so one idle frame passes before the boss stage
                        // starts.
                        level++;
                        clearStage();
                        actionStep = 210;
                        startStage(resumed);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (stepCounter) {
                    case 1:
                        for (int i45 = 0; i45 < 2; i45++) {
                            ((Unit) sprites.elementAt(i45)).startAnim(0);
                        }
                        for (int i46 = 2; i46 < sprites.size(); i46++) {
                            ((Unit) sprites.elementAt(i46)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog("\u5200\u5175",
                                "\u4e3b\u516c\uff01\u5feb\u8d70\uff01\u8fd9\u91cc\u4ea4\u7ed9\u6211\u4eec\u4e86\uff01");
                        break;
                    case 3: {
                        scenePaused = false;
                        Unit u14 = (Unit) sprites.elementAt(2);
                        moveSprite(u14, (byte) 4, 4);
                        if (u14.x > screenWidth + 30) {
                            level++;
                            clearStage();
                            actionStep = 220;
                            startStage(resumed);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 14:
                switch (stepCounter) {
                    case 1:
                        for (int i47 = 0; i47 < sprites.size(); i47++) {
                            ((Unit) sprites.elementAt(i47)).startAnim(1);
                        }
                        break;
                    case 2:
                        showDialog("\u674e\u5982\u677e",
                                "\u636e\u62a5\uff0c\u5c0f\u897f\u884c\u957f\u5df2\u53ec\u96c6\u4e86\u5176\u4ed6\u502d\u914b\uff0c\u4e8e\u738b\u4eac\u5904\u6c47\u5175\u3002");
                        break;
                    case 3:
                        showDialog(speakerNames[characterIndex], "\u53ef\u6076\uff01\u672b\u5c06\u613f\u4e3a\u5148\u950b\uff0c\u8bdb\u8ba8\u502d\u8d3c\uff01");
                        break;
                    case 4:
                        showDialog("\u674e\u5982\u677e",
                                "\u597d\uff01\u6574\u987f\u961f\u4f0d\uff0c\u660e\u65e5\u51fa\u53d1\uff01");
                        break;
                    case 5:
                        // Level 14 is the last cutscene and leads to the win screen.
                        showWin();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the pause menu in state 112, which halts the fighting logic, and mutes the music. The
     * six empty entries match onMenuAction's choices, and toggleImages is replaced by the pause
     * versions.
     */
    public void showOptionsMenu() {
        music.setVolume(0);
        pauseBg = loadImage("/Image/system/bg.png");
        pauseText = loadImage("/Image/system/text.png");
        labelIcon = loadImage("/Image/system/label.png");
        toggleImages = new Image[2];
        toggleImages[1] = loadImage("/Image/system/kai.png");
        toggleImages[0] = loadImage("/Image/system/guan.png");
        Image[] options = new Image[6];
        pauseMenu = new Menu(options, 0, 0, 6, 1);
        state = 112;
    }

    // Draws a horizontally tiled layer; each layer keeps its own scroll offset.
    public void drawScrollingLayer(Graphics g, Image img, int x, int y, int layer) {
        int imgW = img.getWidth();
        if (layer == 0) {
            // The world scrolls in two cases. One is while the right key is held with the player
            // inside the centre zone and no wave pending. The other is while updateScroll or a
            // cutscene has set scrolling. playerWalks is cleared so a held right key stops
            // walking the player and the ground moves instead.
            if (rightHeld && !actionPending && isPlayerInZone() || scrolling) {
                playerWalks = false;
                // Each scrolling frame is one step of actionStep, so the step values in
                // updateActionStep are counted in frames of scrolling.
                actionStep++;
                if (cart != null) {
                    cart.x -= scrollSpeed;
                }
                if (thrownItem != null) {
                    thrownX -= scrollSpeed;
                }
                layerOffset0 -= scrollSpeed;
                // Two copies side by side cover the screen, and the offset wraps to 0 after one
                // full width. A 176-pixel layer at speed 3 wraps after 59 frames, at -177.
                if (layerOffset0 < -imgW) {
                    layerOffset0 = 0;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i <= 1; i++) {
                g.drawImage(img, x + layerOffset0 + i * imgW, y, 20);
            }
        } else if (layer == 1) {
            // Layers 1 to 3 follow the same rule, without the side effects of layer 0.
            if (rightHeld && !actionPending && isPlayerInZone() || scrolling) {
                layerOffset1 -= scrollSpeed;
                if (layerOffset1 < -imgW) {
                    layerOffset1 = 0;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i2 = 0; i2 <= 1; i2++) {
                g.drawImage(img, x + layerOffset1 + i2 * imgW, y, 20);
            }
        } else if (layer == 2) {
            if (rightHeld && !actionPending && isPlayerInZone() || scrolling) {
                layerOffset2 -= scrollSpeed;
                if (layerOffset2 < -imgW) {
                    layerOffset2 = 0;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i3 = 0; i3 <= 1; i3++) {
                g.drawImage(img, x + layerOffset2 + i3 * imgW, y, 20);
            }
        } else if (layer == 3) {
            if (rightHeld && !actionPending && isPlayerInZone() || scrolling) {
                layerOffset3 -= scrollSpeed;
                if (layerOffset3 < -imgW) {
                    layerOffset3 = 0;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i4 = 0; i4 <= 1; i4++) {
                g.drawImage(img, x + layerOffset3 + i4 * imgW, y, 20);
            }
        }
    }

    /**
     * Health fills 68 pixels at 100 and energy 38 pixels at 100, multiplied before dividing. For
     * example, health 50 gives 34 pixels, energy 75 gives 28. Two life slots are drawn empty, and
     * each one below lives is drawn filled.
     */
    public void drawHud(Graphics g) {
        g.setColor(16252948);
        g.fillRect(40, 5, 68, 8);
        g.setColor(16316416);
        if (player.health >= 0) {
            g.fillRect(40, 5, 68 * player.health / 100, 8);
        }
        g.setColor(187);
        g.fillRect(42, 15, 38, 5);
        g.setColor(63736);
        if (player.energy >= 0) {
            g.fillRect(42, 15, 38 * player.energy / 100, 5);
        }
        if (lifeIcons != null) {
            for (int i = 0; i < 2; i++) {
                g.drawImage(lifeIcons[0], 10 + i * 10, 32, 20);
                if (i < player.lives) {
                    g.drawImage(lifeIcons[1], 10 + i * 10, 32, 20);
                }
            }
        }
        if (hpBar != null) {
            g.drawImage(hpBar, 2, 2, 20);
        }
        if (characterIndex == 1) {
            g.drawImage(portraitHead, 6, 5, 20);
        }
    }

    /**
     * Draws the width by height region at srcX, srcY of source with its top-left at destX, destY
     * by shifting the whole picture and clipping. The clip is then reset to the full screen.
     */
    public void drawClippedImage(Graphics g, Image source, int destX, int destY, int srcX, int srcY, int width, int height) {
        g.setClip(destX, destY, width, height);
        g.drawImage(source, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * True for x strictly between 15 and 161; y is not checked.
     */
    public boolean isInsideScreen(Unit enemy) {
        if (enemy.x > 15 && enemy.x < screenWidth - 15) {
            return true;
        }
        return false;
    }

    // Tests the corners and centre of the enemy's foot box against nearby sprites.
    public boolean canMove(Unit enemy) {
        // Against the player the tested box is 27 by 4 from x - 14, y - 4; against other sprites
        // it is 16 by 6 from x - 8, y - 3. Sprites are tested only within 30 pixels across and 8
        // down, and isClear reporting true at a point makes the result false.
        int pw = 27;
        int ph = 4;
        int px = enemy.x - 14;
        int py = enemy.y - 4;
        boolean clear = true;
        int i = 0;
        while (i < sprites.size()) {
            Unit other = (Unit) sprites.elementAt(i);
            int dx = Math.abs(other.x - enemy.x);
            int dy = Math.abs(other.y - enemy.y);
            if (other.equals(player)) {
                if (!player.equals(enemy) && dx < 30 && dy < 8) {
                    if (player.isClear(px, py)) {
                        clear = false;
                    } else if (player.isClear(pw + px, py)) {
                        clear = false;
                    } else if (player.isClear(px, ph + py)) {
                        clear = false;
                    } else if (player.isClear(pw + px, ph + py)) {
                        clear = false;
                    } else if (player.isClear(pw / 2 + px, ph / 2 + py)) {
                        clear = false;
                    }
                    return clear;
                }
                i++;
                continue;
            }
            int ow = 16;
            int oh = 6;
            int ox = enemy.x - 8;
            int oy = enemy.y - 3;
            if (dx < 30 && dy < 8) {
                if (other.isClear(ox, oy)) {
                    clear = false;
                } else if (other.isClear(ow + ox, oy)) {
                    clear = false;
                } else if (other.isClear(ox, oh + oy)) {
                    clear = false;
                } else if (other.isClear(ow + ox, oh + oy)) {
                    clear = false;
                } else if (other.isClear(ow / 2 + ox, oh / 2 + oy)) {
                    clear = false;
                }
            }
            return clear;
        }
        return clear;
    }

    /**
     * Releases the main menu art, loads the three-entry difficulty menu and enters state 117.
     * keyPressed maps the entries to difficulty -1, 0 and 1.
     */
    public void showDifficulty() {
        startLoading();
        mainImage = null;
        titleImage = null;
        menuText = null;
        toggleImages = null;
        mainMenu = null;
        System.gc();
        difficultyBg = loadImage("/Image/system/bg.png");
        difficultyTitle = loadImage("/Image/main/nandu.png");
        labelIcon = loadImage("/Image/system/label.png");
        Image[] levels = new Image[3];
        difficultyMenu = new Menu(levels, 0, 0, 3, 1);
        endLoading();
        state = 117;
    }

    /**
     * Runs after the difficulty choice. It resets to chapter 1, level 1, and prepares the
     * character choice of state 104: backdrop, name pictures kept in toggleImages, cards, stats
     * sheet, and each character's idle sprite with its starting weapon.
     */
    public void startGame() {
        startLoading();
        difficultyBg = null;
        difficultyTitle = null;
        labelIcon = null;
        difficultyMenu = null;
        System.gc();
        level = 1;
        chapter = 1;
        actionPending = false;
        tick = 0;
        mainImage = loadImage("/Image/main/l-dise.png");
        toggleImages = new Image[2];
        toggleImages[0] = loadImage("/Image/main/l-zcx.png");
        toggleImages[1] = loadImage("/Image/main/l-zhadashou.png");
        characterIcons = new Image[2];
        characterIcons[0] = loadImage("/Image/main/l-renwuxianze.png");
        characterIcons[1] = loadImage("/Image/main/l-renwuxianzewenhao.png");
        statsImage = loadImage("/Image/main/shuxing.png");
        zcxPortrait = new Sprite("/Image/person/zcx.png", "/Image/person/zcx.bin");
        jianOverlay = new Sprite("/Image/arm/jian.png", "/Image/arm/jian.bin");
        zcxPortrait.x = 45;
        jianOverlay.x = 45;
        zcxPortrait.y = 180;
        jianOverlay.y = 180;
        // Character 0's sprites use animation 0 and character 1's use animation 1, matching the
        // right and left halves they stand in.
        zcxPortrait.startAnim(0);
        jianOverlay.startAnim(0);
        zdsPortrait = new Sprite("/Image/person/zds.png", "/Image/person/zds.bin");
        qiangOverlay = new Sprite("/Image/arm/qiang.png", "/Image/arm/qiang.bin");
        zdsPortrait.x = 130;
        qiangOverlay.x = 130;
        zdsPortrait.y = 180;
        qiangOverlay.y = 180;
        zdsPortrait.startAnim(1);
        qiangOverlay.startAnim(1);
        Image[] options = new Image[2];
        characterMenu = new Menu(options, 0, 0, 1, 2);
        endLoading();
        state = 104;
    }
}
