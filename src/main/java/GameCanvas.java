/*
 * Runs a small racing game on a 128 by 128 canvas. runLoop first calls init, which unpacks fonts,
 * strings, sprites, sounds and a stat table from bundled resources while two splash images show.
 * It then keeps requesting frames, so each paint hands one frame to runFrame. A screen change goes
 * through nextScreen, and codes of 200 or more go through pendingCommand; both are handled at the
 * start of a later frame, after chooseGroup has swapped in the image group the target screen
 * needs. During a race every car and track object sits in a ring of slots ordered by track
 * position, which collision, traffic spawning and back-to-front drawing all walk. Settings and
 * career progress share one record store that is rewritten whole on each save.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Single full-screen canvas that holds all game state in static fields: loading, splash screens,
 * menus, the race simulation, road drawing, sound and saves. paint() drives every frame through
 * runFrame, and key events only record keyMask and dispatch immediate menu actions.
 */
public final class GameCanvas extends FullCanvas {
    /**
     * Flat table of shorts read by init. Row r occupies sizes[r] cells starting at offsets[r], and
     * getStat reads it. Rows 58 and up hold menu layouts, and enterScreen writes a screen's last
     * cursor back into cell 4 of its row, so the table is also live state.
     */
    public static short[] table;
    public static short[] offsets;
    public static short[] sizes;
    public static final Random random = new Random();
    /**
     * String i spans stringData from dataOffsets[i] up to but not including dataOffsets[i + 1], so
     * this array has one more entry than there are strings.
     */
    public static short[] dataOffsets;
    /**
     * Holds glyph codes rather than characters. Digits are stored as the values 0 to 9, and
     * negative bytes act as line breaks, break points, centring marks and the placeholders -5 to
     * -8 that the replace methods fill in.
     */
    public static byte[] stringData;
    /**
     * Graphics passed to the current paint call; useFullClip makes it the drawing target.
     */
    public static Graphics frameGraphics;
    /**
     * Current drawing target, either frameGraphics or offscreenGraphics, switched by useFullClip
     * and useOffscreen. Each draw helper goes through it or through directGraphics, which wraps
     * the same object.
     */
    public static Graphics backBuffer;
    public static DirectGraphics directGraphics;
    /**
     * 128 by 128 outside a race; during a race it is 128 by 18 and holds the HUD strip. It is null
     * between loadGroup(4096) and the load of the race group.
     */
    public static Image offscreen;
    public static Graphics offscreenGraphics;
    /**
     * Sprite items are rectangles in sheet images. spriteIds names the sheet in sprites[], spriteX
     * and spriteY give the rectangle's corner inside that sheet, and spriteW and spriteH give its
     * size.
     */
    public static byte[] spriteIds;
    private static short[] spriteX;
    private static short[] spriteY;
    public static byte[] spriteW;
    public static byte[] spriteH;
    /**
     * Per-item manipulation flags passed to DirectGraphics.drawImage, built from a stored byte
     * shifted left by 13.
     */
    private static short[] spriteFlip;
    /**
     * A frame is a list of parts. Frame f covers part entries frameStart[f] up to frameStart[f +
     * 1], and each part names a sprite item in frameSprite with an offset in frameDx and frameDy.
     */
    public static short[] frameStart;
    private static byte[] frameDx;
    private static byte[] frameDy;
    public static short[] frameSprite;
    /**
     * Sheet images by index. Entries 7 and up are released and reloaded by loadGroup, so any of
     * them may be null.
     */
    public static final Image[] sprites = new Image[20];
    /**
     * Shift counts for shiftOf. 1 halves a size for centring, 0 keeps the whole size for right or
     * bottom alignment, and 31 turns any non-negative size into 0 for left or top alignment.
     */
    private static final int[] SHIFT = {31, 1, 0};
    /**
     * Software clip rectangle kept by setClipRegion. clipRight and clipBottom are its exclusive
     * far edges, and clipTest compares against them to skip draws that fall wholly outside.
     */
    private static int clipX;
    private static int clipY;
    private static int clipRight;
    private static int clipBottom;
    private static int clipW;
    private static int clipH;
    /**
     * Three fonts: per glyph its place and width in the font image; per font the line height, the
     * advance of control codes, and the spacing added after every glyph.
     */
    private static final byte[][] glyphX = new byte[3][];
    private static final byte[][] glyphY = new byte[3][];
    private static final byte[][] glyphWidth = new byte[3][];
    private static final byte[] fontHeight = new byte[3];
    private static final byte[] spaceWidth = new byte[3];
    private static final byte[] glyphSpacing = new byte[3];
    private static final Image[] glyphImages = new Image[3];
    /**
     * Per menu type, indexed by menuData[0]: the menu kind (0 list, 1 selectable list, 2 text
     * page), the text alignment, the font, the row height and the text y offset inside a row.
     */
    public static final byte[] MENU_KINDS = {1, 1, 2, 2, 2};
    public static final byte[] MENU_ALIGNS = {1, 0, 0, 1, 0};
    public static final byte[] MENU_FONTS = {0, 0, 0, 0, 0};
    public static final byte[] MENU_ROW_HEIGHTS = {10, 10, 8, 10, 10};
    public static final byte[] MENU_TEXT_OFFSETS = {1, 1, 0, 1, 1};
    /**
     * Colours of the three stat bars and swatches drawn by drawCarPage, in carStats order.
     */
    public static final int[] STAT_COLORS = {16720418, 2293538, 2263295};
    /**
     * Actions for keys 0 to 9 by digit, then star at index 10 and pound at index 11. The values 1,
     * 2, 5, 6 and 8 are the MIDP game actions up, left, right, down and fire. The values 22 to 25
     * are extra actions, which the race code tests as bits 22 to 25 of keyMask.
     */
    private static final int[] KEYMAP = {25, 0, 1, 0, 2, 8, 5, 22, 6, 23, 24, 0};
    /**
     * Earliest time the splash sequence may move on. drawSplash pushes it timeoutMillis past each
     * splash paint.
     */
    public static long deadline;
    public static long timeoutMillis = 2500L;
    /**
     * Splash progress. 4 means before the first splash, 0 means image 0 is loaded and waiting to
     * be painted, 1 means it is showing, 2 means image 1 is due, and 3 means image 1 has been
     * painted.
     */
    private static int screenState = 4;
    /**
     * Counts collectGarbage calls made during loading.
     */
    public static int frameCounter = 0;
    /**
     * Per image index, the bit mask of load groups that need it. A non-zero entry means loadGroup
     * frees the image on every call and reloads it only when its bits meet the target group; zero
     * entries are never released there.
     */
    private static final byte[] IMAGE_GROUPS = {0, 0, 0, 0, 0, 0, 0, 14, 18, 20, 24, 32, 32, 32, 32, 1, 32, 32, 32, 32, 32};
    /**
     * Images 15..19 that the current track's objects use, set by buildTrack. They are reloaded
     * alongside the race group even though their IMAGE_GROUPS bits are not part of it.
     */
    public static boolean[] trackImages = new boolean[20];
    /**
     * Group last passed to loadGroup. chooseGroup compares against it so an unchanged group is
     * not reloaded.
     */
    private static int loadedGroup;
    /**
     * Load group waiting for command 204, or 0 when none is pending. While it is non-zero,
     * runFrame returns before changing screens.
     */
    public static int pendingGroup;
    /**
     * Set by loadGroup(1024) and cleared by any loadGroup call with a code above 1024. chooseGroup
     * reads it to load race images before screen 101 and to drop them afterwards.
     */
    private static boolean raceGroupLoaded;
    /**
     * Menu layout state set by layoutMenu and read by drawMenuBody and drawLine. scrollable means
     * more items exist than visibleCount rows can show.
     */
    public static boolean scrollable;
    /**
     * True for lists with a moving cursor. Plain lists and text pages leave it false and scroll
     * with up and down instead.
     */
    public static boolean selectable;
    /**
     * 0 for item lists and 2 for text pages; layoutMenu folds the cursor kind 1 into 0.
     */
    public static int menuKind;
    public static int rowHeight;
    public static int textOffsetY;
    /**
     * Left inset of row text: 10 for lists and 6 for text pages.
     */
    public static int menuMargin;
    /**
     * Right edge at which drawMenuValues right-aligns values. It is 128 - menuMargin, moved 7 px
     * further left when a scroll bar is shown.
     */
    public static int valueX;
    public static int rowWidth;
    public static int textX;
    public static int centerX;
    public static int textAlign;
    /**
     * Y of the first visible row. Car pages reuse it for the upgrade mode and the track picker for
     * the lap count.
     */
    public static int listTop;
    public static int menuFont;
    /**
     * Layout of the current menu. Cell [0] is a type index into the MENU_ tables, [1] the title
     * string, [2] and [3] the left and right soft key strings. Cell [4] is the remembered cursor,
     * or, on a list without a cursor, the command run by fire. Cell [5] is the command for action
     * 21. Then come itemCount label strings followed by itemCount commands. Text pages keep their
     * text id in [6].
     */
    public static short[] menuData;
    /**
     * Top and bottom y of the scroll bar, 8 px inside the list area.
     */
    public static int scrollTop;
    public static int scrollBottom;
    /**
     * Scratch text built by enterScreen and drawChampionshipPage for pages whose menuData[6] is
     * negative; textLen is its used length.
     */
    public static final byte[] textBuffer = new byte[2500];
    public static int textLen;
    public static int cursor;
    /**
     * Bit i set means row i is greyed out and skipped by cursor movement. enterScreen clears it on
     * every screen change.
     */
    public static int disabledMask;
    public static int itemCount;
    /**
     * First list row on screen. Name entry, car pages and the pickers reuse it as their selection
     * index.
     */
    public static int firstVisible;
    public static int visibleCount;
    /**
     * Cursor to apply at the next layoutMenu call, or -1 for none.
     */
    public static int pendingCursor = -1;
    /**
     * When set before a screen change, layoutMenu keeps the remembered cursor instead of starting
     * at row 0. enterScreen clears it once the new screen is ready.
     */
    public static boolean keepCursor;
    /**
     * Next time a held up or down key scrolls a text page again, or 0 while neither key is held.
     */
    private static long repeatDeadline;
    /**
     * Name being edited on screen 102. It is copied to playerName on leaving if no career has
     * started, or later by startCareer.
     */
    public static final byte[] nameBuffer = new byte[30];
    public static int nameLength;
    /**
     * Bytes of the text page being shown, from pageStart to pageEnd; either stringData or
     * textBuffer.
     */
    public static byte[] pageData;
    public static int pageStart;
    public static int pageEnd;
    /**
     * Start index of each wrapped line in pageData. Line i ends one byte before lineStarts[i + 1].
     */
    private static final int[] lineStarts = new int[100];
    private static final byte[] formatBuffer = new byte[16];
    /**
     * 257 values scaled by 1024. drivePlayer reads index i for the sideways share of a step and
     * index 256 - |i| for the forward share, with the heading shifted right by 6 to form i.
     */
    public static short[] sineTable;
    /**
     * Whole 40 ms ticks since the previous race update, 0 to 9 because updateRace skips gaps of
     * 400 ms or more.
     */
    public static int tickDelta;
    /**
     * Race clock in ticks, 25 per second, counted from the end of the countdown.
     */
    public static int raceTime;
    private static long previousMillis;
    private static long lastTimeMillis;
    private static long nowMillis;
    /**
     * Number of racers placed in the object ring. carCount is the number that drive and are
     * scored; in a time trial racerCount drops to 1 while carCount keeps the rivals, who then
     * drive outside the ring and are compared only by time.
     */
    public static int racerCount;
    public static int carCount;
    /**
     * Set when a racer crosses the line with laps already at lapCount. After that, each racer that
     * crosses without a finish time gets one.
     */
    public static boolean raceFinished;
    /**
     * Speed per car id 0 to 6; the player's speed is negative while reversing.
     */
    public static int[] speeds = new int[7];
    /**
     * Slot of each car id in sortedObjects, or -1 when the car is not in the ring, as for free
     * traffic slots 4 to 6 and time-trial rivals.
     */
    public static final int[] orderIndex = new int[7];
    /**
     * Acceleration constant of the speed curve used by rebaseSpeed and speedAt; larger values
     * reach top speed sooner.
     */
    public static final long[] accelFactor = new long[7];
    /**
     * Speed each car's curve approaches but never reaches.
     */
    public static final int[] topSpeed = new int[7];
    /**
     * 0 = no acceleration, 1 = accelerating along the speed curve, 2 = boost. raiseThrottle only
     * ever raises it.
     */
    public static int[] throttleMode = new int[7];
    /**
     * Offset in ticks that places a car on its speed curve so that the curve gives its current
     * speed at accelStart; set by rebaseSpeed.
     */
    public static final int[] accelTime = new int[7];
    /**
     * raceTime at the last rebase. The curve is evaluated at raceTime - accelStart.
     */
    public static final int[] accelStart = new int[7];
    /**
     * Current lap per racer. It starts at 1 and rises each time the racer wraps past the end of
     * the track.
     */
    public static final int[] laps = new int[4];
    /**
     * Position per racer, with 0 in the lead. rankOrder is the inverse, racer id per position, and
     * the swaps in moveCar and reversePlayer keep the two arrays in step.
     */
    public static final int[] ranks = new int[4];
    public static final int[] rankOrder = new int[5];
    /**
     * Ticks after raceTime 0 before each rival starts driving.
     */
    public static final int[] startDelay = new int[7];
    /**
     * Per rival: the index of the next braking zone, the zone being handled (-1 for none), the
     * speed to hold through it, and the target for the next zone. nextCorner advances all four.
     */
    public static final int[] curveCursor = new int[4];
    public static final int[] activeCurve = new int[4];
    public static final int[] curveEntrySpeed = new int[4];
    public static final int[] nextCurveSpeed = new int[4];
    /**
     * Finish time in ticks per racer, 0 while racing. The results screen turns unfinished entries
     * into minus the laps behind.
     */
    public static int[] finishTimes;
    /**
     * Rival car figures for the current race. Quick races copy them from the player's car;
     * championships get them from computeRivalStats.
     */
    public static int baseTopSpeed;
    public static long baseAccel;
    public static int brakePower;
    public static int gripValue;
    /**
     * True while drag-race rivals have the raised acceleration that updateRace removes at raceTime
     * 250.
     */
    public static boolean opponentBoost;
    public static int segmentCount;
    /**
     * Lap length in position units, 2048 per segment. Every z position wraps modulo this value.
     */
    public static int trackLength;
    /**
     * Per 2048-unit segment: the heading as a byte that wraps at 256, and the curvature that bends
     * a car's path and scales the distance it covers.
     */
    public static final byte[] segmentAngle = new byte[3000];
    public static final byte[] segmentCurve = new byte[3000];
    /**
     * Sideways position of each segment's centre line, built by buildTrack and read by the road
     * renderer. It is released when loadGroup(1) runs and allocated again by the next buildTrack.
     */
    public static int[] segmentX;
    /**
     * Ticks added to each rival's time in a time trial; it grows with each kind-14 object placed.
     */
    public static int timePenalty;
    /**
     * Number of track objects, which occupy ids 7 onward.
     */
    public static int obstacleCount;
    /**
     * Position per object id: 0 is the player, 1 to 3 rivals, 4 to 6 traffic, and 7 and up track
     * objects. x runs sideways, with the road between -8346 and 8346; anything farther out is
     * off-road and ignored by collisions. z runs along the track from 0 to trackLength.
     */
    public static final int[] posX = new int[200];
    public static final int[] posZ = new int[200];
    /**
     * Frame index used to draw a track object; kind 1 marks a ramp.
     */
    public static final short[] objectKind = new short[200];
    /**
     * Occupied slots in sortedObjects, which stay in ascending z order around the lap; sortedLast
     * is sortedCount - 1.
     */
    public static int sortedCount;
    public static int sortedLast;
    public static final int[] sortedObjects = new int[300];
    public static int curveCount;
    /**
     * Braking zones found by buildTrack: start and end z of a corner and the speed it allows. The
     * entry after the last one is a sentinel at 102400000.
     */
    public static final int[] curveStart = new int[50];
    public static final int[] curveEnd = new int[50];
    public static final int[] curveSpeed = new int[50];
    /**
     * Set while the player is on a curved segment and cleared by braking. On the next straight,
     * once steering has been idle 12 ticks, it turns the throttle back on.
     */
    public static boolean onCurve;
    /**
     * Player heading relative to the road, kept within ±5461, which keeps the sine table index at
     * 85 or below.
     */
    public static int steerAngle;
    /**
     * Ticks since steering last changed the heading. hitSide sets it to 9999 so that auto-centring
     * applies at once.
     */
    public static int steerIdle;
    /**
     * Ticks the current steer direction has been held; past 12 ticks the throttle is cut.
     */
    public static int steerHold;
    public static int steerDir;
    /**
     * Last non-zero steer direction, kept for drifting.
     */
    public static int lastSteerDir;
    public static boolean hasNitro;
    /**
     * Nitro left, from 0 to 250, used at one unit per tick of boost.
     */
    public static int nitro;
    public static long boostAccel;
    public static boolean braking;
    /**
     * Highest lap reached. Nitro refills only when this rises, so dropping a lap by reversing and
     * crossing again earns nothing.
     */
    public static int bestLap;
    /**
     * Speed lost per tick while braking; driftDecel is 70 percent of it.
     */
    public static int brakeDecel;
    public static int driftDecel;
    public static int grip;
    public static int maxSteer;
    public static int gear;
    public static int gearCount;
    /**
     * Per gear of the player's car, filled by computeStats: the speed a manual gear creeps toward,
     * the upshift point, the downshift point, and two thresholds that colour the manual shift
     * light.
     */
    public static final int[] gearMaxSpeed = new int[6];
    public static final int[] gearShiftSpeed = new int[6];
    public static final int[] gearDownSpeed = new int[6];
    public static final int[] gearGood = new int[6];
    public static final int[] gearBetter = new int[6];
    /**
     * Linear rate, per 1024 ticks, at which speed rises after a manual upshift made below the
     * lower gear's shift point. It is 0 while the car follows its normal curve.
     */
    public static int shiftAccel;
    public static int shiftBaseSpeed;
    /**
     * Ramp id the player is currently on, or -1. rampMinX and rampMaxX are the sideways limits
     * while on it.
     */
    public static int rampObject;
    public static int rampMinX;
    public static int rampMaxX;
    /**
     * Height above the road while jumping, 0 on the ground; jumpVelocity is its rate of change.
     */
    public static int jumpHeight;
    public static int jumpVelocity;
    /**
     * Lap and position of the farthest point the player has reached. The ramp-bypass penalty in
     * moveCar applies only when a ramp is passed beyond this point.
     */
    public static int checkpointLap;
    public static int checkpointPos;
    /**
     * Ticks added to the shown race time: +125 for passing a ramp without riding it, and minus
     * each tick spent in the air.
     */
    public static int bonusTime;
    /**
     * Set to 0 and 1 by commands 10 and 11, and to 2 by command 12 or 203; mode 2 runs a
     * championship race.
     */
    public static int gameMode;
    /**
     * Race type: 1 is a drag race with manual gears on track 8, 2 scales rival top speed and adds
     * bonus objects, and 3 is a time trial.
     */
    public static int raceType;
    public static int lapCount;
    public static boolean manualGears;
    public static boolean timeTrial;
    public static boolean trafficEnabled;
    private static boolean aiAvoidance;
    public static boolean falseStart;
    /**
     * Ticks since the race screen opened. It drives the start lights, and cars may move only once
     * it reaches 75.
     */
    public static int countdown;
    /**
     * raceTime at which the results screen opens, 50 ticks after the player finishes; 0 before
     * that.
     */
    public static int finishTime;
    public static int difficulty;
    public static boolean paused;
    public static int nextTrafficTime;
    public static int trackIndex;
    public static int carSkin;
    public static int carColor;
    public static int rivalColor;
    public static boolean retrying;
    public static boolean firstRace;
    /**
     * One of sounds 7 to 9, picked per race.
     */
    public static int startSound;
    /**
     * Frame offset per size band. initRoad maps each road row to one of these, so a drawn object's
     * frame grows as it nears.
     */
    public static final byte[] SPRITE_SCALES = {0, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    /**
     * Frames used for the bonus objects placed by addBonusObjects.
     */
    public static final short[] BONUS_KINDS = {184, 177};
    /**
     * Frame per object type in the track resource; the frame also becomes the object's kind.
     */
    public static final short[] OBJECT_FRAMES = {0, 121, 135, 114, 142, 163, 149, 170, 156, 86, 184, 128, 79, 93, 1, 107,
            100, 177};
    /**
     * Object types kept when fewerObstacles thins the track.
     */
    public static final boolean[] KEEP_OBJECT = {false, true, true, false, false, false, false, false, false, false,
            true, true, false, false, true, false, false, false};
    private static int roadFirstDepth;
    private static int depthRows;
    /**
     * rowDepth of screen row 128, the bottom edge; the initRoad formula makes it negative.
     */
    public static int cameraOffset;
    private static int viewDistance;
    /**
     * Per screen row from 48 to 191, with rows past 127 reached only by ramp bases below the
     * screen: the road fill colour, the colour of the finish line and ramp faces, and the ramp
     * edge colour.
     */
    private static final int[] roadColor = new int[192];
    private static final int[] lineColor = new int[192];
    private static final int[] edgeColor = new int[192];
    /**
     * Half width in pixels of the road and of ramps at each row, plus ramp height and base offset.
     */
    private static final int[] roadHalfWidth = new int[192];
    private static final int[] rampHalfWidth = new int[192];
    private static final int[] rampHeight = new int[192];
    private static final int[] rampBase = new int[192];
    /**
     * Distance in front of the camera shown by each row. depthToRow inverts it, with index i
     * standing for distance (i - 25) * 256.
     */
    private static final int[] rowDepth = new int[192];
    private static final byte[] rowScale = new byte[192];
    private static int[] depthToRow;
    private static int horizonRow;
    /**
     * Segment under the player this frame, its centre x, and the x step to the next segment;
     * roadOffset uses them to bend distant rows.
     */
    private static int viewSegment;
    private static int viewBaseX;
    private static int viewSlope;
    /**
     * The finish line is drawn while the player's z lies between these two values, at
     * finishLinePos.
     */
    public static int finishLineStart;
    public static int finishLineEnd;
    public static int finishLinePos;
    /**
     * Scenery set of the current track. It picks the sky image 8 + scenery and the load group 2 <<
     * scenery.
     */
    public static int scenery;
    public static int boostFrame;
    /**
     * Base frame of the player car per skin; drawPlayerCar adds a pose offset from -2 to 7.
     */
    private static final int[] CAR_SPRITES = {11, 21, 31};
    /**
     * Until raceTime passes this value after a landing, the car shows pose 3.
     */
    public static int landTime;
    /**
     * Slot of the farthest object drawRoadView drew last frame; the next search starts from it.
     */
    public static int drawCursor;
    /**
     * Divisor turning a speed into the number shown for the chosen units.
     */
    private static int speedDivisor;
    /**
     * Set when lap, position or gear changes, so drawRoadView redraws those digits into the HUD
     * strip.
     */
    public static boolean hudDirty;
    public static int totalUpgradeCost;
    /**
     * Eight car colours; PALETTE_DARK holds a darker match for each, used on the part screens.
     */
    public static final int[] PALETTE = {255, 16711680, 16776960, 56576, 16777215, 56797, 6710886, 12255419};
    public static final int[] PALETTE_DARK = {170, 12255232, 11184640, 39168, 12303291, 39321, 6710886, 10027161};
    /**
     * Number of races in each of the 30 championships.
     */
    public static final short[] raceCounts = new short[30];
    public static final int[] SPEED_UNITS = {284, 457};
    /**
     * Speed per units setting at which the acceleration stat is measured.
     */
    public static final int[] TEST_SPEED = {28444, 27477};
    /**
     * Per difficulty 0 to 4: the base of the random start delay of rivals in ticks.
     */
    public static final byte[] START_DELAYS = {7, 5, 3, 2, 1};
    /**
     * Per difficulty, the base margin and the per-rival step, in thousandths, by which rivals aim
     * below a corner's limit. nextCorner adds a random amount up to the same margin.
     */
    public static final short[] CORNER_BASE = {370, 270, 200, 130, 70};
    public static final short[] CORNER_STEP = {42, 40, 35, 25, 15};
    /**
     * Per difficulty, the ten-thousandths of acceleration that drag-race rivals lose, plus a step
     * per rival.
     */
    public static final short[] ACCEL_BASE = {42, 32, 23, 15, 10};
    public static final short[] ACCEL_STEP = {15, 12, 9, 7, 5};
    /**
     * Per difficulty, the percent of acceleration drag-race rivals get at the start when the
     * player has nitro.
     */
    public static final short[] BOOST_SCALE = {172, 180, 186, 191, 196};
    /**
     * Per difficulty, the ticks added to rival times for each kind-14 object in a time trial.
     */
    public static final byte[] TIME_PENALTY = {75, 60, 50, 40, 35};
    /**
     * Per difficulty, the thousandths of top speed rivals keep in race type 2.
     */
    public static final int[] SPEED_SCALE = {650, 700, 750, 800, 840};
    /**
     * Screen shown now: 100 is the splash, 101 the race, 102 name entry, 103 to 116 car, part,
     * championship and track pages, and 120 and up table-driven menus.
     */
    public static int currentScreen = 100;
    /**
     * Screen or command to switch to on the next frame, or 0 for none; values of 200 and up become
     * pendingCommand.
     */
    public static int nextScreen = 0;
    public static int pendingCommand = 0;
    /**
     * Part numbers with a non-zero max level for the current car, in menu order after the colour
     * row.
     */
    public static final int[] partSlots = new int[15];
    public static int units = 0;
    private static boolean settingsChanged;
    private static boolean musicStarted;
    public static boolean fewerObstacles;
    public static int selectedPart;
    public static int partCursor;
    public static int partLevel;
    public static int partCost;
    /**
     * Screen to open after the championship standings, or 0 for the career menu.
     */
    public static int afterResults;
    private static int returnScreen;
    /**
     * fewerObstacles as it was when the settings menu opened. If it changed and the menu was
     * entered from pause screen 125, command 202 opens screen 143.
     */
    private static boolean savedObstacleSetting;
    /**
     * One bit per action of the held key. keyPressed sets 1 << action, and paint clears it after
     * the frame that follows the release.
     */
    public static int keyMask;
    public static boolean newTrophy;
    private static final int[] PART_SPRITES = {52, 48, 51, 49, 53, 50, 54, 55};
    /**
     * Fixed menu for the championship page: a kind-2 text page showing textBuffer (id -1) with no
     * title or keys, where fire runs 203 and back returns to 124.
     */
    private static final short[] CHAMPIONSHIP_MENU = {2, 0, 0, 0, 203, 124, -1};
    public static boolean cheatUsed;
    private static int cheatCode;
    /**
     * Tracks on which race type 2 drops objects drawn from sheet 18.
     */
    private static final boolean[] BONUS_TRACKS = {false, true, true, false, true, true, false, true, false};
    /**
     * Next z at which addBonusObjects may place a bonus, stepping by 66560.
     */
    private static int bonusPos;
    public static boolean careerStarted;
    public static boolean[] ownedCars = new boolean[9];
    public static final byte[] carColors = new byte[9];
    /**
     * Bought level per car and part, stored at car * 8 + part.
     */
    public static byte[] partLevels = new byte[72];
    public static int maxCarUnlocked;
    public static int currentCar;
    public static int shopCar;
    public static int ownedCount;
    public static boolean careerDirty;
    public static int careerDifficulty;
    public static int money;
    /**
     * Index of the first championship not yet won; the player may pick any championship up to it.
     */
    public static int championshipReached;
    public static int raceInChampionship;
    public static int championship;
    /**
     * Per championship racer slot, a rival name index, with slot 0 the player. points and
     * standings hold each slot's points and the slot order after the latest race.
     */
    public static byte[] rivalNames = new byte[0];
    public static byte[] points = new byte[0];
    public static byte[] standings = new byte[0];
    public static int rivalCarColor;
    public static final byte[] playerName = new byte[30];
    public static int playerNameLength;
    /**
     * Speed, acceleration, handling and braking of the car computeStats last ran for, including
     * upgrades.
     */
    public static final int[] carStats = new int[4];
    public static int statTopSpeed;
    public static int statAccel;
    public static int statGrip;
    public static final boolean[] unlockedTracks = new boolean[8];
    private static final boolean[] SOUND_OPTIONS = {true, true, false};
    /**
     * 0 is silent; otherwise a bit mask tested against SOUND_MODES.
     */
    public static int soundMode = 1;
    public static boolean vibration = true;
    private static final int[] VIBRA_DURATIONS = {0, 0, 0, 0, 300, 0, 0, 0, 0, 0};
    private static final Sound[] sounds = new Sound[10];
    private static final byte[] SOUND_MODES = {3, 1, 1, 1, 1, 1, 1, 2, 2, 2};
    /**
     * Time of the last sound played. soundIndex is that sound, or -1 after stopSound.
     */
    private static long soundStamp;
    private static int soundIndex;
    /**
     * Quick race choices, saved with the career state.
     */
    public static int quickTrack;
    public static int quickLaps = 2;
    public static int dragLength = 5;
    public static int maxCarQuick = 1;
    public static int quickCar;
    public static int quickRaceType;
    public static boolean fromCareer;
    public static int quickTraffic = 1;
    public static int quickColor;
    public static int quickUpgraded;
    public static int quickDifficulty = 1;
    public static int quickOpponents = 1;
    public static GameCanvas instance;
    public static boolean painted;
    public static boolean quitRequested;
    /**
     * Key last pressed; a release of any other key is ignored.
     */
    private static int lastKey;
    private static boolean keyReleasedFlag;

    /**
     * Reads one cell with no range check. Rows in use: 0 gear ratios, 1 skin, 2 championship
     * thresholds for car levels, 3 car price, 4 part price scale, 5 gear count, 6 to 9 base stats,
     * 11 to 14 per-part stat bonuses, 15 drag part flags, 16 and 17 max level and level-string
     * offset per car part, 18 to 25 level prices, 26 first string per part, 27 track preview item,
     * 28 to 57 championships.
     */
    private static int getStat(int row, int column) {
        return table[offsets[row] + column];
    }

    /**
     * Value from 0 to bound - 1 drawn from the shared Random.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Returns runningCount distinct values from 0 to totalCount - 1 in random order. Each pick
     * chooses the n-th value not yet taken. Example shuffle(3, 4) with draws 1, 1, 0: the second
     * free value of 0..3 is 1; then the free values are 0, 2, 3, so the second is 2; then 0 is
     * left first; the result is [1, 2, 0].
     */
    private static byte[] shuffle(int runningCount, int totalCount) {
        byte[] list = new byte[runningCount];
        boolean[] tracker = new boolean[totalCount];
        int elemCount = totalCount;
        for (int iterCount = 0; iterCount < runningCount; iterCount++) {
            int randValue = randomInt(elemCount--);
            int element = -1;
            for (int innerCount = 0; innerCount <= randValue; innerCount++) {
                do {
                    element++;
                } while (tracker[element]);
            }
            tracker[element] = true;
            list[iterCount] = (byte) element;
        }
        return list;
    }

    /**
     * Reads the string table: a count, that many offsets, then a count and the byte pool they
     * index.
     */
    private static void readTables(DataInputStream inputStream) throws Exception {
        dataOffsets = readShorts(inputStream, inputStream.readUnsignedShort());
        stringData = readBytes(inputStream, inputStream.readUnsignedShort());
    }

    private static int stringLength(int stringIdx) {
        return dataOffsets[stringIdx + 1] - dataOffsets[stringIdx];
    }

    /**
     * Appends string stringIdx at offset and returns the new end. The buffer must have room for
     * it.
     */
    private static int copyString(int stringIdx, byte[] dataBuffer, int offset) {
        int stringLen = stringLength(stringIdx);
        System.arraycopy(stringData, dataOffsets[stringIdx], dataBuffer, offset, stringLen);
        return offset + stringLen;
    }

    /**
     * Writes numValue as digit values 0 to 9, not characters, and returns the end offset. The
     * first pass counts the digits, so zero still gives one digit. Example: 305 at offset 2 writes
     * 3, 0, 5 into bytes 2 to 4 and returns 5.
     */
    private static int writeDecimal(byte[] buffer, int offsetStart, int numValue) {
        int digitCount = 0;
        int tempValue = numValue;
        do {
            digitCount++;
        } while ((tempValue /= 10) != 0);
        int insertPos = digitCount + offsetStart;
        int remainValue = numValue;
        do {
            insertPos--;
            buffer[insertPos] = (byte) (remainValue % 10);
            remainValue /= 10;
        } while (insertPos > offsetStart);
        return digitCount + offsetStart;
    }

    /**
     * Splices pattern bytes over the first placeholder only and returns the new length. The buffer
     * must have patternLen - 1 spare bytes. Example: [a, b, P, c] with a 3-byte pattern moves c to
     * index 5, writes the pattern at 2 to 4 and returns 6. Without a placeholder the text and its
     * length stay as they were.
     */
    private static int replaceByte(byte[] inputData, int inputLen, byte placeholder, byte[] patternData,
            int patternOffset, int patternLen) {
        for (int idx = 0; idx < inputLen; idx++) {
            if (inputData[idx] == placeholder) {
                System.arraycopy(inputData, idx + 1, inputData, idx + patternLen, inputLen - 1 - idx);
                System.arraycopy(patternData, patternOffset, inputData, idx, patternLen);
                return inputLen + patternLen - 1;
            }
        }
        return inputLen;
    }

    /**
     * Replaces every placeholder in place with one byte, so the replacement must be a single
     * glyph, such as one digit 0 to 9.
     */
    private static void replaceAllByte(byte[] targetData, int dataLen, byte placeholder, int replacement) {
        for (int checkIdx = 0; checkIdx < dataLen; checkIdx++) {
            if (targetData[checkIdx] == placeholder) {
                targetData[checkIdx] = (byte) replacement;
            }
        }
    }

    private static int replaceString(byte[] targetData, int dataLen, byte placeholder, int stringId) {
        short start;
        return replaceByte(targetData, dataLen, placeholder, stringData, start = dataOffsets[stringId],
                dataOffsets[stringId + 1] - start);
    }

    /**
     * Formats numValue into a 10-byte scratch buffer and splices it over the first placeholder.
     */
    private static int replaceNumber(byte[] targetData, int dataLen, byte placeholder, int numValue) {
        byte[] numBuffer = new byte[10];
        return replaceByte(targetData, dataLen, placeholder, numBuffer, 0, writeDecimal(numBuffer, 0, numValue));
    }

    /**
     * Draws straight to the screen with the full 128 by 128 clip.
     */
    private static void useFullClip() {
        directGraphics = DirectUtils.getDirectGraphics(backBuffer = frameGraphics);
        setClipRegion(0, 0, 128, 128);
    }

    /**
     * Draws to the offscreen image, clipped to its size, which is 18 px high during races.
     */
    private static void useOffscreen() {
        directGraphics = DirectUtils.getDirectGraphics(backBuffer = offscreenGraphics);
        setClipRegion(0, 0, offscreen.getWidth(), offscreen.getHeight());
    }

    /**
     * Copies the offscreen image to the screen shifted by (srcX, srcY).
     */
    private static void drawOffscreen(int srcX, int srcY) {
        backBuffer.setClip(clipX, clipY, clipW, clipH);
        backBuffer.drawImage(offscreen, srcX, srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the sprite item table and frame table from the data stream. A read failure leaves
     * every table not yet assigned as null.
     */
    private static void readSprites(DataInputStream inStream) {
        try {
            short spriteCount = inStream.readShort();
            spriteIds = readBytes(inStream, spriteCount);
            spriteX = readUnsigned(inStream, spriteCount);
            spriteY = readUnsigned(inStream, spriteCount);
            spriteW = readBytes(inStream, spriteCount);
            spriteH = readBytes(inStream, spriteCount);
            spriteFlip = new short[spriteCount];
            for (int idx = 0; idx < spriteCount; idx++) {
                // Each stored flip byte is moved into the manipulation flag bits that
                // DirectGraphics.drawImage takes.
                spriteFlip[idx] = (short) (inStream.readByte() << 13);
            }
            frameStart = readShorts(inStream, inStream.readShort());
            short partCount = inStream.readShort();
            frameSprite = readShorts(inStream, partCount);
            frameDx = readBytes(inStream, partCount);
            frameDy = readBytes(inStream, partCount);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads sheet imageIndex from resource "/i" followed by the index. On failure the slot is left
     * as it was.
     */
    private static void loadSprite(int imageIndex) {
        try {
            DataInputStream dataStream = openResource("/i" + imageIndex);
            sprites[imageIndex] = readSpriteImage(dataStream, 0, 0);
            dataStream.close();
        } catch (Exception exc) {
        }
    }

    /**
     * Loads the same file, but takes palette number palette of sequence block sequence from "/m";
     * loadCarSprites uses this to recolour cars.
     */
    private static void loadSpriteWithPalette(int imageIndex, int sequence, int palette) {
        try {
            DataInputStream dataStream = openResource("/i" + imageIndex);
            sprites[imageIndex] = readSpriteImage(dataStream, sequence, palette);
            dataStream.close();
        } catch (Exception exc) {
        }
    }

    /**
     * Reads the next image from a stream that is already open, as init does for images 1 to 6.
     */
    private static void loadSpriteFrom(DataInputStream inStream, int spriteIdx) {
        try {
            sprites[spriteIdx] = readSpriteImage(inStream, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies one stored chunk. A 16-bit length of -1 means the chunk is absent and nothing is
     * written. Otherwise it writes a 32-bit length, the given 32-bit type and the stored length +
     * 4 bytes, the extra 4 being the chunk's trailing check value.
     */
    private static final void copyChunk(DataInputStream inStream, DataOutputStream outStream, int chunkType)
            throws Exception {
        short chunkLen;
        if ((chunkLen = inStream.readShort()) == -1) {
            return;
        }
        byte[] chunkData = new byte[chunkLen + 4];
        inStream.readFully(chunkData);
        outStream.writeInt(chunkLen);
        outStream.writeInt(chunkType);
        outStream.write(chunkData);
    }

    // Rebuilds a PNG from stored chunks; a non-zero part takes its palette from "/m".
    private static final Image readSpriteImage(DataInputStream sourceStream, int sequenceNum, int partNum)
            throws Exception {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream pngWriter;
        (pngWriter = new DataOutputStream(byteOut)).writeInt(-1991225785);
        pngWriter.writeInt(218765834);
        copyChunk(sourceStream, pngWriter, 1229472850);
        if (partNum == 0) {
            copyChunk(sourceStream, pngWriter, 1347179589);
        } else {
            // For a recoloured image the stored palette is skipped, and one of the same length is
            // read from "/m". The loop skips sequenceNum length-prefixed blocks; the next skip
            // passes the block's 2-byte length and partNum - 1 earlier palettes of paletteLength +
            // 4 bytes each.
            short paletteLength = sourceStream.readShort();
            sourceStream.skip(paletteLength + 4);
            DataInputStream seqStream = openResource("/m");
            for (int idx = 0; idx < sequenceNum; idx++) {
                seqStream.skip(seqStream.readShort());
            }
            seqStream.skip((paletteLength + 4) * (partNum - 1) + 2);
            byte[] palette = new byte[paletteLength + 4];
            seqStream.readFully(palette);
            seqStream.close();
            pngWriter.writeInt(paletteLength);
            pngWriter.writeInt(1347179589);
            pngWriter.write(palette);
        }
        copyChunk(sourceStream, pngWriter, 1951551059);
        copyChunk(sourceStream, pngWriter, 1229209940);
        // Ends the image with a zero-length chunk whose type and check value are fixed constants.
        pngWriter.writeInt(0);
        pngWriter.writeInt(1229278788);
        pngWriter.writeInt(-1371381630);
        byte[] imageBytes = byteOut.toByteArray();
        System.gc();
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * Drops the sheet reference and runs the collector so its memory can be reused.
     */
    private static void releaseSprite(int imageIdx) {
        sprites[imageIdx] = null;
        System.gc();
    }

    /**
     * Draws a whole sheet image using a Graphics anchor, inside the software clip.
     */
    private static void drawSprite(int spriteNum, int imageX, int imageY, int anchorMode) {
        backBuffer.setClip(clipX, clipY, clipW, clipH);
        backBuffer.drawImage(sprites[spriteNum], imageX, imageY, anchorMode);
    }

    /**
     * Draws one item. Anchor bits work as in shiftOf: the low two bits align horizontally and the
     * bits above them vertically. The item is clipped to its own rectangle, and its sheet is
     * offset so that only that rectangle shows. Example: a 20 by 10 item with anchor 10 (2 for
     * right plus 8 for bottom) at (128, 128) gets its top left at (108, 118).
     */
    private static void drawSpriteItem(int itemId, int imageX, int imageY, int anchor) {
        if ((anchor & 3) != 0) {
            imageX += shiftOf(anchor & 3, spriteW[itemId]);
        }
        if (anchor > 3) {
            imageY += shiftOf(anchor >>> 2, spriteH[itemId]);
        }
        if (clipTest(imageX, imageY, spriteW[itemId], spriteH[itemId])) {
            directGraphics.drawImage(sprites[spriteIds[itemId]], imageX - spriteX[itemId], imageY - spriteY[itemId],
                    20, spriteFlip[itemId]);
        }
    }

    /**
     * Alignment offset for one axis: 0 for layer 0, minus half the size for layer 1, minus the
     * whole size for layer 2.
     */
    private static int shiftOf(int layer, int dimension) {
        return -(dimension >>> SHIFT[layer]);
    }

    /**
     * Draws each part of frame frameNum relative to (originX, originY), skipping parts that lie
     * outside the clip.
     */
    private static void drawFrames(int frameNum, int originX, int originY) {
        short frameEnd = frameStart[frameNum + 1];
        for (int frameIdx = frameStart[frameNum]; frameIdx < frameEnd; frameIdx++) {
            int drawX;
            int drawY;
            short spriteNum;
            if (clipTest(drawX = originX + frameDx[frameIdx], drawY = originY + frameDy[frameIdx],
                    spriteW[spriteNum = frameSprite[frameIdx]], spriteH[spriteNum])) {
                directGraphics.drawImage(sprites[spriteIds[spriteNum]], drawX - spriteX[spriteNum],
                        drawY - spriteY[spriteNum], Graphics.TOP | Graphics.LEFT, spriteFlip[spriteNum]);
            }
        }
    }

    /**
     * Draws a frame over solid colour so that its transparent pixels show fillColor. Parts using
     * item 16 are filled first with the full screen clip. Every other part's rectangle is filled
     * just before that part is drawn.
     */
    private static void fillFrames(int frameNum, int originX, int originY, int fillColor) {
        short frameEnd = frameStart[frameNum + 1];
        backBuffer.setColor(fillColor);
        backBuffer.setClip(0, 0, 128, 128);
        for (int frameIdx = frameStart[frameNum]; frameIdx < frameEnd; frameIdx++) {
            short spriteNum;
            if ((spriteNum = frameSprite[frameIdx]) == 16) {
                backBuffer.fillRect(originX + frameDx[frameIdx], originY + frameDy[frameIdx], spriteW[spriteNum],
                        spriteH[spriteNum]);
            }
        }
        for (int frameIdx = frameStart[frameNum]; frameIdx < frameEnd; frameIdx++) {
            int drawX;
            int drawY;
            short spriteNum;
            byte width;
            byte height;
            backBuffer.setClip(drawX = originX + frameDx[frameIdx], drawY = originY + frameDy[frameIdx],
                    width = spriteW[spriteNum = frameSprite[frameIdx]], height = spriteH[spriteNum]);
            if (spriteNum != 16) {
                backBuffer.fillRect(drawX, drawY, width, height);
            }
            directGraphics.drawImage(sprites[spriteIds[spriteNum]], drawX - spriteX[spriteNum],
                    drawY - spriteY[spriteNum], Graphics.TOP | Graphics.LEFT, spriteFlip[spriteNum]);
        }
    }

    private static void setClipRegion(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        clipRight = x + w;
        clipBottom = y + h;
    }

    /**
     * Returns false when the rectangle lies wholly outside the software clip. Otherwise it sets
     * the Graphics clip to their intersection for the draw that follows.
     */
    private static final boolean clipTest(int originX, int originY, int w, int h) {
        if (w + originX < clipX) {
            return false;
        }
        if (h + originY < clipY) {
            return false;
        }
        if (originX >= clipRight) {
            return false;
        }
        if (originY >= clipBottom) {
            return false;
        }
        backBuffer.setClip(clipX, clipY, clipW, clipH);
        backBuffer.clipRect(originX, originY, w, h);
        return true;
    }

    private static void setColor(int colorValue) {
        backBuffer.setColor(colorValue);
    }

    /**
     * Fills a rectangle inside the software clip with the current colour.
     */
    private static void fillClipped(int imageX, int imageY, int width, int height) {
        backBuffer.setClip(clipX, clipY, clipW, clipH);
        backBuffer.fillRect(imageX, imageY, width, height);
    }

    /**
     * Loads font glyphIdx once. The order is: glyph count; each glyph's x, y and width in the font
     * image; line height; control-code advance; a spacing byte stored as 1 minus the read value;
     * then the font image itself.
     */
    private static void readGlyph(DataInputStream inStream, int glyphIdx) throws Exception {
        if (glyphImages[glyphIdx] == null) {
            int glyphCount = inStream.read();
            glyphX[glyphIdx] = readBytes(inStream, glyphCount);
            glyphY[glyphIdx] = readBytes(inStream, glyphCount);
            glyphWidth[glyphIdx] = readBytes(inStream, glyphCount);
            fontHeight[glyphIdx] = inStream.readByte();
            spaceWidth[glyphIdx] = inStream.readByte();
            glyphSpacing[glyphIdx] = (byte) (1 - inStream.readByte());
            glyphImages[glyphIdx] = readSpriteImage(inStream, 0, 0);
        }
    }

    /**
     * Codes -13..-1 are control codes: they draw nothing and advance by spaceWidth. Every advance
     * includes glyphSpacing.
     */
    private static int glyphAdvance(int glyphSet, int charCode) {
        // Codes below -13 are high glyph indices stored as negative bytes; masking gives 128 to
        // 242.
        if (charCode < -13) {
            charCode &= 0xff;
        }
        return (charCode < 0 ? spaceWidth[glyphSet] : glyphWidth[glyphSet][charCode]) + glyphSpacing[glyphSet];
    }

    /**
     * Draws one glyph unless it is a control code, and returns its advance either way.
     */
    private static final int drawGlyph(int glyphSet, int charCode, int imageX, int imageY) {
        if (charCode < -13) {
            charCode &= 0xff;
        }
        if (charCode >= 0 && clipTest(imageX, imageY, glyphWidth[glyphSet][charCode], fontHeight[glyphSet])) {
            backBuffer.drawImage(glyphImages[glyphSet], imageX - glyphX[glyphSet][charCode],
                    imageY - glyphY[glyphSet][charCode], Graphics.TOP | Graphics.LEFT);
        }
        return glyphAdvance(glyphSet, charCode);
    }

    /**
     * Sums the advances, including the spacing after the last glyph.
     */
    private static final int measureText(int glyphSet, byte[] textData, int startIdx, int endIdx) {
        int totalWidth = 0;
        for (int idx = startIdx; idx < endIdx; idx++) {
            totalWidth += glyphAdvance(glyphSet, textData[idx]);
        }
        return totalWidth;
    }

    /**
     * Width without the spacing after the last glyph, so alignment uses the visible width. Empty
     * text gives minus the spacing.
     */
    private static int measureLine(int glyphSet, byte[] textData, int startIdx, int endIdx) {
        return measureText(glyphSet, textData, startIdx, endIdx) - glyphSpacing[glyphSet];
    }

    private static int measureString(int glyphSet, int stringIdx) {
        return measureLine(glyphSet, stringData, dataOffsets[stringIdx], dataOffsets[stringIdx + 1]);
    }

    /**
     * Draws string stringIdx with the justify bits of drawTextBytes.
     */
    private static void drawString(int glyphSet, int stringIdx, int anchorX, int anchorY, int justify) {
        drawTextBytes(glyphSet, stringData, dataOffsets[stringIdx], dataOffsets[stringIdx + 1], anchorX, anchorY,
                justify);
    }

    /**
     * Draws bytes startIdx to endIdx. The justify bits work as the anchor bits of drawSpriteItem,
     * with the font's line height used for vertical alignment. Example: justify 5 (1 plus 4)
     * centres the text on both axes around the anchor.
     */
    private static void drawTextBytes(int glyphSet, byte[] textData, int startIdx, int endIdx, int anchorX,
            int anchorY, int justify) {
        if ((justify & 3) != 0) {
            anchorX += shiftOf(justify & 3, measureLine(glyphSet, textData, startIdx, endIdx));
        }
        if (justify > 3) {
            anchorY += shiftOf(justify >>> 2, fontHeight[glyphSet]);
        }
        for (int idx = startIdx; idx < endIdx; idx++) {
            anchorX += drawGlyph(glyphSet, textData[idx], anchorX, anchorY);
        }
    }

    /**
     * Draws a number using writeDecimal's digit values as glyph codes.
     */
    private static void drawTextString(int glyphSet, int value, int anchorX, int anchorY, int justify) {
        byte[] buffer = new byte[10];
        drawTextBytes(glyphSet, buffer, 0, writeDecimal(buffer, 0, value), anchorX, anchorY, justify);
    }

    /**
     * Opens a bundled resource as a data stream. A missing resource makes the first read throw,
     * and the callers' catch blocks absorb that.
     */
    private static DataInputStream openResource(String resourcePath) {
        return new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
    }

    private static byte[] readBytes(DataInputStream inStream, int count) throws Exception {
        byte[] buf = new byte[count];
        inStream.readFully(buf);
        return buf;
    }

    private static short[] readShorts(DataInputStream inStream, int count) throws Exception {
        short[] shorts = new short[count];
        for (int idx = 0; idx < count; idx++) {
            shorts[idx] = inStream.readShort();
        }
        return shorts;
    }

    /**
     * Reads single bytes as values 0 to 255 into shorts.
     */
    private static short[] readUnsigned(DataInputStream inStream, int count) throws Exception {
        short[] values = new short[count];
        for (int idx = 0; idx < count; idx++) {
            values[idx] = (short) inStream.read();
        }
        return values;
    }

    /**
     * Returns record 1 of the named store as a stream, or null if the store is missing or cannot
     * be read.
     */
    private static DataInputStream openRecord(String recordName) {
        try {
            RecordStore recordStore;
            byte[] recordData = (recordStore = RecordStore.openRecordStore(recordName, false)).getRecord(1);
            recordStore.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(recordData));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Deletes the store and recreates it with the data as its only record, so openRecord finds it
     * again as record 1. Failures are ignored.
     */
    private static void writeRecord(String recordName, ByteArrayOutputStream outStream) {
        try {
            deleteRecord(recordName);
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore(recordName, true)).addRecord(outStream.toByteArray(), 0,
                    outStream.size());
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private static void deleteRecord(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks the loading thread until paint() has completed one pass; paint sets painted after
     * runFrame returns.
     */
    private static void waitFrame() {
        painted = false;
        instance.repaint();
        instance.serviceRepaints();
        while (!painted) {
            Thread.yield();
        }
    }

    /**
     * Stops sound and ends runLoop's loop.
     */
    private static void requestQuit() {
        stopSound();
        quitRequested = true;
    }

    /**
     * Rows that fit between startY and endY with 4 px to spare. Example: 22 to 115 with 10 px rows
     * gives (93 - 4) / 10 = 8.
     */
    private static int visibleRows(int startY, int endY, int height) {
        return (endY - startY - 4) / height;
    }

    /**
     * Draws a bar with a one-pixel top line, filled 128 px down from imageY and cut off by the
     * clip at the screen edge.
     */
    private static void drawHeader(int imageX, int imageY, int width) {
        setColor(16714250);
        fillClipped(imageX, imageY, width, 1);
        setColor(7995404);
        fillClipped(imageX, imageY + 1, width, 128);
    }

    // Draws the screen background with a title and the two soft key labels.
    private static void drawPanel(int titleId, int leftKeyId, int rightKeyId) {
        useOffscreen();
        setColor(0);
        fillClipped(0, 0, 128, 128);
        if (titleId != 0) {
            drawSprite(2, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawString(0, titleId, 127, 9, 2);
        }
        drawHeader(0, 124, 128);
        if (leftKeyId != 0) {
            // A soft key box is its label width plus 10 px; frame 7 or 8 caps its inner end.
            int width = measureString(0, leftKeyId) + 10;
            drawHeader(0, 118, width);
            drawFrames(7, width, 118);
            drawString(0, leftKeyId, 4, 127, 8);
        }
        if (rightKeyId != 0) {
            int width = measureString(0, rightKeyId) + 10;
            int left;
            drawHeader(left = 128 - width, 118, width);
            drawFrames(8, left, 118);
            drawString(0, rightKeyId, 124, 127, 10);
        }
    }

    /**
     * Fills the rectangle from (x1, y1) to (x2, y2), far edges excluded, and gives it a one-pixel
     * border with the corner pixels left out.
     */
    private static void drawFrameBox(int x1, int y1, int x2, int y2) {
        setColor(5570572);
        int innerX;
        int innerY;
        int innerW;
        int innerH;
        fillClipped(innerX = x1 + 1, innerY = y1 + 1, innerW = x2 - x1 - 2, innerH = y2 - y1 - 2);
        setColor(16714250);
        fillClipped(innerX, y1, innerW, 1);
        fillClipped(innerX, y2 - 1, innerW, 1);
        fillClipped(x1, innerY, 1, innerH);
        fillClipped(x2 - 1, innerY, 1, innerH);
    }

    /**
     * Highlight bar for a selected row or name cell. Its side lines are fixed at 10 px, the height
     * every caller passes.
     */
    private static void drawBox(int imageX, int imageY, int innerW, int innerH) {
        setColor(10031377);
        fillClipped(imageX, imageY, innerW, innerH);
        setColor(16714250);
        fillClipped(imageX, imageY - 1, innerW, 1);
        fillClipped(imageX, imageY + innerH, innerW, 1);
        fillClipped(imageX - 1, imageY, 1, 10);
        fillClipped(imageX + innerW, imageY, 1, 10);
    }

    /**
     * Fills a rectangle with a one-pixel black frame.
     */
    private static void drawInsetBox(int imageX, int imageY, int width, int height, int fillColor) {
        setColor(0);
        fillClipped(imageX, imageY, width, height);
        setColor(fillColor);
        fillClipped(imageX + 1, imageY + 1, width - 2, height - 2);
    }

    /**
     * Turns a key code into an action number. Digits, star and pound go through KEYMAP. Codes -5
     * and -6 give fire (8), -7 gives 21 and -10 gives 0. Any other key gives its MIDP game action,
     * or 0 if the device rejects the code.
     */
    private static int mapKey(int keyCode) {
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return KEYMAP[keyCode - Canvas.KEY_NUM0];
        }
        switch (keyCode) {
            case -7:
                return 21;
            case -6:
                return 8;
            case -5:
                return 8;
            case Canvas.KEY_POUND:
                return KEYMAP[11];
            case Canvas.KEY_STAR:
                return KEYMAP[10];
            default:
                try {
                    return instance.getGameAction(keyCode);
                } catch (Exception exc) {
                    return 0;
                }
        }
    }

    /**
     * Runs on the loading thread before the frame loop. Resource "/d" holds, in order: splash
     * image 1, the sounds, three fonts, the string table, 257 sine values, the stat table, the
     * sprite tables and images 2 to 6. The collectGarbage calls between steps also switch to the
     * second splash once its time comes.
     */
    private static void init() {
        unlockedTracks[0] = true;
        unlockedTracks[1] = true;
        loadIntro();
        DataInputStream inStream;
        loadSpriteFrom(inStream = openResource("/d"), 1);
        collectGarbage();
        loadSounds(inStream);
        try {
            readGlyph(inStream, 0);
            readGlyph(inStream, 1);
            readGlyph(inStream, 2);
            collectGarbage();
            readTables(inStream);
            collectGarbage();
            sineTable = readShorts(inStream, 257);
            collectGarbage();
            short rowCount = inStream.readShort();
            short cellCount = inStream.readShort();
            offsets = readShorts(inStream, rowCount);
            sizes = readShorts(inStream, rowCount);
            table = readShorts(inStream, cellCount);
            collectGarbage();
        } catch (Exception exc) {
        }
        readSprites(inStream);
        for (int loadIdx = 2; loadIdx < 7; loadIdx++) {
            loadSpriteFrom(inStream, loadIdx);
        }
        collectGarbage();
        collectGarbage();
        initRoad();
        collectGarbage();
        loadSettings();
        collectGarbage();
        // Races per championship: each championship row holds two leading values and then three
        // per race.
        for (int idx = 0; idx < 30; idx++) {
            raceCounts[idx] = (short) (byte) ((sizes[28 + idx] - 2) / 3);
        }
        // Sum of every part level price of every car, the divisor partPrice uses to scale prices.
        for (int part = 0; part < 8; part++) {
            int row = 18 + part;
            for (int level = 0; level < sizes[row]; level++) {
                totalUpgradeCost += getStat(row, level);
            }
        }
        System.gc();
        // The first menu, screen 120, is requested only after the second splash has had its time.
        waitDeadline();
        nextScreen = 120;
    }

    /**
     * Shows image 0 as the first splash. waitFrame blocks until paint has drawn it, after which
     * the image is released.
     */
    private static final void loadIntro() {
        loadSprite(0);
        screenState = 0;
        waitFrame();
        releaseSprite(0);
    }

    /**
     * Called between loading steps. It runs the collector and, once the first splash's deadline
     * has passed, has paint draw the second splash (image 1) and then releases it.
     */
    private static void collectGarbage() {
        System.gc();
        frameCounter++;
        if (screenState == 1 && System.currentTimeMillis() > deadline) {
            screenState = 2;
            waitFrame();
            releaseSprite(1);
        }
    }

    /**
     * Paint-side half of the splash sequence. Each call restarts the deadline, so the loading
     * thread moves on only timeoutMillis after the latest splash paint.
     */
    private static void drawSplash() {
        deadline = System.currentTimeMillis() + timeoutMillis;
        switch (screenState) {
            case 0:
                screenState = 1;
                setColor(16777215);
                fillClipped(0, 0, 128, 128);
                drawSprite(0, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 2:
                screenState = 3;
                drawSprite(1, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                setColor(16777215);
                fillClipped(0, 0, 128, 128);
                return;
            default:
                break;
        }
    }

    /**
     * Waits out the current splash. If the second splash has not been shown yet, it is shown and
     * the wait repeats. Afterwards the 128 by 128 offscreen buffer is created.
     */
    private static final void waitDeadline() {
        while (System.currentTimeMillis() <= deadline) {
            Thread.yield();
        }
        if (screenState <= 1) {
            // Offsets the increment that the collectGarbage call below adds to the load count.
            frameCounter--;
            collectGarbage();
            waitDeadline();
            return;
        }
        offscreen = Image.createImage(128, 128);
        offscreenGraphics = offscreen.getGraphics();
    }

    /**
     * Loads the player's sheet 11 + carSkin recoloured with carColor, and the rival sheet 14
     * recoloured from palette sequence 3 with rivalColor.
     */
    private static void loadCarSprites() {
        loadSpriteWithPalette(11 + carSkin, carSkin, carColor);
        loadSpriteWithPalette(14, 3, rivalColor);
    }

    /**
     * Codes 1, 16 and 2 << scenery are image groups matched against IMAGE_GROUPS bits. 1024 loads
     * the race group for the current scenery, 2048 leaves a race with a full offscreen buffer, and
     * 4096 only releases images. Codes of 1024 and above drop the offscreen buffer first, so its
     * memory is free for the loads that follow.
     */
    private static void loadGroup(int targetGroup) {
        if (targetGroup >= 1024) {
            offscreen = null;
            offscreenGraphics = null;
            System.gc();
            raceGroupLoaded = false;
            if (targetGroup == 1024) {
                raceGroupLoaded = true;
                targetGroup = 2 << scenery;
            }
        }
        for (int spriteIdx = 7; spriteIdx < 20; spriteIdx++) {
            if (IMAGE_GROUPS[spriteIdx] != 0) {
                sprites[spriteIdx] = null;
            }
        }
        System.gc();
        loadedGroup = targetGroup;
        pendingGroup = 0;
        // Group 1 also releases the track geometry; buildTrack allocates it again.
        if (targetGroup == 1) {
            segmentX = null;
            System.gc();
        } else if (targetGroup == 2048) {
            offscreen = Image.createImage(128, 128);
            offscreenGraphics = offscreen.getGraphics();
        } else if (raceGroupLoaded) {
            // Race screens use an 18 px offscreen strip for the HUD and need the recoloured car
            // sheets.
            offscreen = Image.createImage(128, 18);
            offscreenGraphics = offscreen.getGraphics();
            loadCarSprites();
        }
        // Race images flagged in trackImages are reloaded only while the race group is active.
        for (int spriteIdx = 7; spriteIdx < 20; spriteIdx++) {
            if ((IMAGE_GROUPS[spriteIdx] & targetGroup) != 0 || raceGroupLoaded & trackImages[spriteIdx]) {
                loadSprite(spriteIdx);
            }
        }
    }

    /**
     * Picks the graphics group nextScreen needs. If it differs from the loaded one, the switch is
     * deferred: command 204 runs loadGroup on the next paint, and the screen change happens on the
     * paint after that, once the group matches.
     */
    private static void chooseGroup() {
        switch (nextScreen) {
            case 101:
                // The race screen needs the race group unless it is already loaded.
                if (!raceGroupLoaded) {
                    pendingGroup = 1024;
                }
                break;
            case 103:
            case 105:
            case 106:
            case 107:
            case 115:
            case 116:
                pendingGroup = 1;
                break;
            case 110:
                pendingGroup = 16;
                break;
            default:
                // Any other screen reached from a race rebuilds the full offscreen buffer through
                // group 2048.
                if (raceGroupLoaded) {
                    pendingGroup = 2048;
                }
                break;
        }
        if (pendingGroup != 0) {
            if (pendingGroup == loadedGroup) {
                pendingGroup = 0;
                return;
            }
            pendingCommand = 204;
            // Frame 0 is drawn at the centre for the frame before the load runs.
            drawFrames(0, 64, 64);
        }
    }

    /**
     * Sets every layout field from menuData and the area between topY and bottomY, then draws the
     * visible rows into the offscreen image. Rows sit at slot row % visibleCount, so a scroll
     * redraws only one row. Example: the area 22 to 115 with 10 px rows fits 8 rows, and 8 shown
     * rows start at (137 - 80) >> 1 = 28.
     */
    private static void layoutMenu(int topY, int bottomY) {
        short menuType = menuData[0];
        selectable = false;
        menuMargin = 10;
        scrollTop = topY + 8;
        scrollBottom = bottomY - 8;
        switch (menuKind = MENU_KINDS[menuType]) {
            case 1:
                selectable = true;
                // Kind 1 is a list with a cursor; it falls through and is laid out as kind 0.
                menuKind = 0;
            case 0:
                // The entries after the 6 header cells are split evenly between labels and
                // commands.
                itemCount = menuData.length - 6 >> 1;
                break;
            case 2: {
                short textId;
                // A negative text id selects textBuffer, which enterScreen or drawChampionshipPage
                // has filled.
                if ((textId = menuData[6]) >= 0) {
                    pageData = stringData;
                    pageStart = dataOffsets[textId];
                    pageEnd = dataOffsets[textId + 1];
                } else {
                    pageData = textBuffer;
                    pageStart = 0;
                    pageEnd = textLen;
                }
                menuMargin = 6;
                layoutText();
                break;
            }
            default:
                break;
        }
        // A fresh visit to a selectable list starts at row 0; returning with keepCursor set keeps
        // the remembered cursor from menuData[4].
        if (selectable && !keepCursor && pendingCursor < 0) {
            pendingCursor = 0;
        }
        // menuData[4] holds the cursor stored by enterScreen when this screen was last left.
        cursor = menuData[4];
        if (pendingCursor >= 0) {
            cursor = pendingCursor;
            pendingCursor = -1;
        }
        // Skips disabled rows, wrapping to row 0.
        while ((disabledMask & 1 << cursor) != 0) {
            if (++cursor >= itemCount) {
                cursor = 0;
            }
        }
        menuFont = MENU_FONTS[menuType];
        visibleCount = visibleRows(topY, bottomY, rowHeight = MENU_ROW_HEIGHTS[menuType]);
        // A cursor list centres the cursor where it can. Example: with 20 items, 8 rows and cursor
        // 15, firstVisible is max(0, min(12, 11)) = 11.
        firstVisible = selectable ? Math.max(0, Math.min(itemCount - visibleCount, cursor - (visibleCount >> 1))) : 0;
        scrollable = itemCount > visibleCount;
        int shownCount = Math.min(itemCount, visibleCount);
        listTop = topY + bottomY - shownCount * rowHeight >> 1;
        textAlign = MENU_ALIGNS[menuType];
        textOffsetY = MENU_TEXT_OFFSETS[menuType];
        valueX = 128 - menuMargin;
        rowWidth = 116;
        if (scrollable) {
            // Room for the 5 px scroll bar at x 120.
            rowWidth -= 7;
            valueX -= 7;
        }
        centerX = menuMargin + valueX >> 1;
        textX = textAlign == 0 ? menuMargin : centerX;
        for (int row = firstVisible; row < firstVisible + shownCount; row++) {
            drawLine(row, true, false, false);
        }
    }

    /**
     * A menu without a title gets the list area from y 3.
     */
    private static void drawMenu() {
        drawPanel(menuData[1], menuData[2], menuData[3]);
        drawFrameBox(1, 22, 127, 115);
        layoutMenu(menuData[1] == 0 ? 3 : 22, 115);
    }

    /**
     * Draws the newly exposed row into its ring slot in the offscreen image. drawMenuBody then
     * shows the slots rotated.
     */
    private static final void scrollUp() {
        if (firstVisible > 0) {
            useOffscreen();
            drawLine(--firstVisible, true, true, false);
        }
    }

    private static final void scrollDown() {
        if (firstVisible + visibleCount < itemCount) {
            useOffscreen();
            drawLine(firstVisible++ + visibleCount, true, true, false);
        }
    }

    // Key repeat: first step after 400 ms, then every 160 ms.
    private static final boolean repeatReady() {
        long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) < repeatDeadline) {
            return false;
        }
        // A deadline of 0 means the key was just pressed, so that first call steps at once;
        // drawMenuBody resets it to 0 when neither key is held.
        repeatDeadline = repeatDeadline == 0L ? currentTimeMillis + 400L : repeatDeadline + 160L;
        return true;
    }

    /**
     * Copies the offscreen menu to the screen, then draws the cursor bar, the values and the
     * scroll bar on top. A scrolled list is shown as two blits, because its rows sit in ring
     * slots. Example: with 8 rows of 10 px and firstVisible 3, slots 3 to 7 are shifted up 30 px
     * into the top 50 px, and slots 0 to 2, which now hold rows 8 to 10, are shifted down 50 px
     * into the bottom 30 px.
     */
    private static void drawMenuBody() {
        if (!selectable) {
            // Text pages scroll while up (bit 2, action 1) or down (bit 0x40, action 6) is held,
            // with key repeat.
            if ((keyMask & 2) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollUp();
            } else if ((keyMask & 0x40) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollDown();
            } else {
                repeatDeadline = 0L;
            }
        } else {
            // Lists with a cursor scroll until the cursor row is on screen.
            while (cursor < firstVisible) {
                scrollUp();
            }
            while (cursor >= firstVisible + visibleCount) {
                scrollDown();
            }
        }
        useFullClip();
        drawOffscreen(0, 0);
        int hiddenOffset;
        if (scrollable && (hiddenOffset = firstVisible % visibleCount * rowHeight) != 0) {
            int lowerHeight = visibleCount * rowHeight - hiddenOffset;
            setClipRegion(6, listTop, rowWidth, lowerHeight);
            drawOffscreen(0, -hiddenOffset);
            setClipRegion(6, listTop + lowerHeight, rowWidth, hiddenOffset);
            drawOffscreen(0, lowerHeight);
            setClipRegion(0, 0, 128, 128);
        }
        if (selectable) {
            drawLine(cursor, false, false, true);
        }
        drawMenuValues();
        if (scrollable) {
            drawFrames(1, 120, scrollTop);
            drawFrames(2, 120, scrollBottom);
            setColor(0);
            int trackHeight;
            fillClipped(120, scrollTop, 5, trackHeight = scrollBottom - scrollTop);
            // Thumb height is the track height times visibleCount / itemCount, and it moves in
            // proportion to firstVisible.
            int thumbHeight = trackHeight * visibleCount / itemCount;
            setColor(16714250);
            fillClipped(120, scrollTop + (trackHeight - thumbHeight) * firstVisible / (itemCount - visibleCount), 5,
                    thumbHeight);
        }
    }

    /**
     * Action 21 runs menuData[5] with keepCursor set. On cursor lists, up and down move past
     * disabled rows with wrap-around, and fire runs the cursor row's command. On other menus, fire
     * runs menuData[4].
     */
    private static void handleMenuInput(int action) {
        if (action == 21) {
            keepCursor = true;
            runMenuCommand(menuData[5]);
        }
        if (selectable) {
            switch (action) {
                case 1:
                    do {
                        if (--cursor < 0) {
                            cursor = itemCount - 1;
                        }
                    } while ((disabledMask & 1 << cursor) != 0);
                    break;
                case 6:
                    do {
                        if (++cursor >= itemCount) {
                            cursor = 0;
                        }
                    } while ((disabledMask & 1 << cursor) != 0);
                    break;
                case 8:
                    // Commands follow the itemCount labels.
                    runMenuCommand(menuData[6 + itemCount + cursor]);
                    break;
                default:
                    break;
            }
            return;
        }
        if (action == 8) {
            runMenuCommand(menuData[4]);
        }
    }

    /**
     * Draws row lineIndex into ring slot lineIndex % visibleCount when wrapped (the offscreen
     * layout), or at its place on screen otherwise. Disabled and cleared rows get their background
     * filled first, and highlight adds the cursor bar behind the text.
     */
    private static final void drawLine(int lineIndex, boolean wrapped, boolean clearBefore, boolean highlight) {
        int rowY = listTop + (wrapped ? lineIndex % visibleCount : lineIndex - firstVisible) * rowHeight;
        boolean disabled = (disabledMask & 1 << lineIndex) != 0;
        if (clearBefore || disabled) {
            setColor(disabled ? 8947848 : 5570572);
            fillClipped(6, rowY, rowWidth, rowHeight);
        }
        if (highlight) {
            drawBox(6, rowY, rowWidth, 10);
        }
        int textY = rowY + textOffsetY;
        switch (menuKind) {
            case 0:
                drawString(menuFont, menuData[6 + lineIndex], textX, textY, textAlign);
                return;
            case 2: {
                int start = lineStarts[lineIndex];
                int end = lineStarts[lineIndex + 1] - 1;
                // A line starting with -13 is centred.
                if (start < end && pageData[start] == -13) {
                    drawTextBytes(menuFont, pageData, start + 1, end, centerX, textY, 1);
                    return;
                }
                drawTextBytes(menuFont, pageData, start, end, textX, textY, textAlign);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows string 4 when isActive and string 3 otherwise.
     */
    private static void drawValueOnOff(int lineIndex, boolean isActive) {
        drawValueString(lineIndex, isActive ? 4 : 3);
    }

    private static void drawValueString(int lineIndex, int stringIndex) {
        drawValueText(lineIndex, stringData, dataOffsets[stringIndex], dataOffsets[stringIndex + 1]);
    }

    /**
     * Right-aligns text at valueX on a row, only if that row is on screen.
     */
    private static void drawValueText(int lineIndex, byte[] textData, int startIdx, int endIdx) {
        if (lineIndex >= firstVisible && lineIndex < firstVisible + visibleCount) {
            int rowY = listTop + (lineIndex - firstVisible) % visibleCount * rowHeight + textOffsetY;
            drawTextBytes(menuFont, textData, startIdx, endIdx, valueX, rowY, 2);
        }
    }

    /**
     * Shows a tick count with time template 99, which includes tenths.
     */
    private static void drawValueTime(int lineIndex, int ticks) {
        if (lineIndex >= firstVisible && lineIndex < firstVisible + visibleCount) {
            int rowY = listTop + (lineIndex - firstVisible) % visibleCount * rowHeight + textOffsetY;
            drawTime(menuFont, ticks, 99, valueX, rowY, 2);
        }
    }

    /**
     * Draws frame 3 centred vertically in the row at valueX.
     */
    private static void drawValueMarker(int lineIndex) {
        if (lineIndex >= firstVisible && lineIndex < firstVisible + visibleCount) {
            int rowY = listTop + (lineIndex - firstVisible) % visibleCount * rowHeight + textOffsetY;
            drawFrames(3, valueX, rowY + (rowHeight >> 1) - textOffsetY);
        }
    }

    private static void drawValueNumber(int lineIndex, int numValue) {
        byte[] buffer;
        int strLen = writeDecimal(buffer = new byte[10], 0, numValue);
        drawValueText(lineIndex, buffer, 0, strLen);
    }

    /**
     * Draws a colour swatch twice as wide as the row is high, ending at valueX.
     */
    private static void drawValueColor(int lineIndex, int cellColor) {
        if (lineIndex >= firstVisible && lineIndex < firstVisible + visibleCount) {
            int rowY = listTop + (lineIndex - firstVisible) % visibleCount * rowHeight;
            int cellW = rowHeight << 1;
            drawInsetBox(valueX - cellW, rowY, cellW, rowHeight, cellColor);
        }
    }

    /**
     * Codes of 100 and up name a screen; those of 200 and up are later run as commands by
     * runFrame. Lower codes run at once.
     */
    private static void runMenuCommand(int menuCode) {
        if (menuCode >= 100) {
            nextScreen = menuCode;
            return;
        }
        handleMenuCommand(menuCode);
    }

    /**
     * Lays out the character grid in the list fields: visibleCount holds columns, textX the cell
     * width, menuMargin the centre of the first column, rowHeight and listTop the row spacing and
     * top. Example: 10 columns give 11 px cells, with the first column centred at (128 - 99) >> 1
     * = 14.
     */
    private static void openNameEntry() {
        System.arraycopy(playerName, 0, nameBuffer, 0, 30);
        nameLength = playerNameLength;
        // The first two bytes of string 41 give the grid's columns and rows. String 42 is the
        // character set, whose last cell deletes instead of typing.
        short layoutOffset = dataOffsets[41];
        visibleCount = stringData[layoutOffset];
        byte rowCount = stringData[layoutOffset + 1];
        itemCount = stringLength(42) - 1;
        textX = 116 / visibleCount;
        rowHeight = 75 / (rowCount + 1);
        menuMargin = 128 - (visibleCount - 1) * textX >> 1;
        listTop = 145 - (rowCount - 1) * rowHeight >> 1;
        firstVisible = 0;
        useOffscreen();
        drawPanel(45, 6, 44);
        drawFrameBox(1, 22, 127, 36);
        drawFrameBox(1, 40, 127, 115);
        short textOffset = dataOffsets[42];
        for (int charIdx = 0; charIdx <= itemCount; charIdx++) {
            int row = charIdx / visibleCount;
            int col = charIdx % visibleCount;
            int drawX = menuMargin + col * textX;
            int drawY = listTop + row * rowHeight + 1;
            drawTextBytes(0, stringData, textOffset + charIdx, textOffset + charIdx + 1, drawX, drawY, 1);
        }
    }

    /**
     * Pound deletes one character. Up and down move a whole row (visibleCount cells), left and
     * right move one cell, and the selection is held within 0 to itemCount.
     */
    private static void handleNameKey(int keyCode, int action) {
        if (keyCode == Canvas.KEY_POUND) {
            if (nameLength > 0) {
                nameLength--;
                return;
            }
        } else {
            switch (action) {
                case 1:
                    firstVisible = Math.max(firstVisible - visibleCount, 0);
                    return;
                case 2:
                    firstVisible = Math.max(firstVisible - 1, 0);
                    return;
                case 5:
                    firstVisible = Math.min(firstVisible + 1, itemCount);
                    return;
                case 6:
                    firstVisible = Math.min(firstVisible + visibleCount, itemCount);
                    return;
                case 8:
                    if (firstVisible == itemCount) {
                        if (nameLength > 0) {
                            nameLength--;
                            return;
                        }
                        break;
                    }
                    // The chosen character is appended, then taken back if the name would be wider
                    // than 64 px.
                    nameBuffer[nameLength++] = stringData[dataOffsets[42] + firstVisible];
                    if (measureLine(0, nameBuffer, 0, nameLength) > 64) {
                        nameLength--;
                        return;
                    }
                    break;
                // Back keeps the typed name only before a career exists; startCareer copies
                // nameBuffer itself.
                case 21:
                    if (!careerStarted) {
                        System.arraycopy(nameBuffer, 0, playerName, 0, 30);
                        playerNameLength = nameLength;
                    }
                    nextScreen = 131;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the grid from the offscreen image, highlights the selected cell, and draws the name
     * centred above the grid.
     */
    private static void drawNameEntry() {
        drawOffscreen(0, 0);
        int col = firstVisible % visibleCount;
        int row = firstVisible / visibleCount;
        int drawX = menuMargin + col * textX;
        int drawY = listTop + row * rowHeight;
        drawBox(drawX - (textX >> 1), drawY, textX, 10);
        int charIndex = dataOffsets[42] + firstVisible;
        drawTextBytes(0, stringData, charIndex, charIndex + 1, drawX, drawY + 1, 1);
        drawTextBytes(0, nameBuffer, 0, nameLength, 64, 29, 5);
    }

    // Splits the page into lines: -2 forces a break, -1 marks a possible break.
    private static void layoutText() {
        int lineWidth = 0;
        int breakWidth = 0;
        int lineBreak = -1;
        itemCount = 0;
        for (int idx = lineStarts[0] = pageStart; idx < pageEnd; idx++) {
            byte currentChar;
            switch (currentChar = pageData[idx]) {
                case -2:
                    lineStarts[++itemCount] = idx + 1;
                    lineBreak = -1;
                    lineWidth = 0;
                    breakWidth = 0;
                    break;
                case -1:
                    lineBreak = idx;
                    // A break point counts its own width, and breakWidth is the line width up to
                    // and including it.
                    breakWidth = lineWidth += glyphAdvance(menuFont, currentChar);
                    break;
                default:
                    // Past 109 px the line wraps after the last break point, carrying over only
                    // the width that followed it. A line with no break point keeps running past
                    // the limit.
                    if ((lineWidth += glyphAdvance(menuFont, currentChar)) > 109 && lineBreak >= 0) {
                        lineStarts[++itemCount] = lineBreak + 1;
                        lineBreak = -1;
                        lineWidth -= breakWidth;
                    }
                    break;
            }
        }
        // The closing entry is pageEnd + 1 so that the last line ends at pageEnd; itemCount
        // becomes the number of lines.
        lineStarts[++itemCount] = pageEnd + 1;
    }

    /**
     * Fills the first -5 placeholder of string stringId with value and draws the result in font 0.
     */
    private static void drawFormatted(int value, int stringId, int imageX, int imageY, int justify) {
        int strLen = copyString(stringId, formatBuffer, 0);
        int textLength = replaceNumber(formatBuffer, strLen, (byte) -5, value);
        drawTextBytes(0, formatBuffer, 0, textLength, imageX, imageY, justify);
    }

    // Formats a tick count (25 per second) into the time template of the given string.
    private static void drawTime(int glyphSet, int ticks, int stringId, int anchorX, int anchorY, int justify) {
        int bufLen = copyString(stringId, formatBuffer, 0);
        if (stringId == 99) {
            // Placeholders are -8 tenths (template 99 only), -7 seconds units, -6 seconds tens and
            // -5 minutes. Example: 1937 ticks are 77 s and 12 ticks, giving tenths 4, units 7,
            // tens 7 % 6 = 1 and minutes 1, so 1:17.4.
            replaceAllByte(formatBuffer, bufLen, (byte) -8, ticks % 25 * 10 / 25);
        }
        int seconds;
        replaceAllByte(formatBuffer, bufLen, (byte) -7, (seconds = ticks / 25) % 10);
        int tens;
        replaceAllByte(formatBuffer, bufLen, (byte) -6, (tens = seconds / 10) % 6);
        int textLength = replaceNumber(formatBuffer, bufLen, (byte) -5, tens / 6);
        drawTextBytes(glyphSet, formatBuffer, 0, textLength, anchorX, anchorY, justify);
    }

    /**
     * Puts a car on its speed curve, speed = top - (top << 20) / (accel * (elapsed + accelTime)).
     * accelTime is solved so the curve gives the current speed at elapsed 0. Example: from
     * standstill with accelFactor 3355, accelTime is 2^20 / 3355 = 312, and the car is near half
     * its top speed 312 ticks later. Boost uses boostAccel instead.
     */
    private static void rebaseSpeed(int car) {
        int top = topSpeed[car];
        if (car == 0 && manualGears) {
            shiftBaseSpeed = speeds[0];
            int lowerSpeed;
            if (gear > 0 && shiftBaseSpeed < (lowerSpeed = gearShiftSpeed[gear - 1])) {
                long range = top - lowerSpeed;
                // After a manual upshift below the lower gear's shift point, speed rises linearly
                // at this rate instead of following the curve.
                shiftAccel = (int) (accelFactor[0] * (range * range >> 10) / top);
            } else {
                shiftAccel = 0;
                accelTime[car] = (int) (((long) top << 20)
                        / ((top - shiftBaseSpeed) * (throttleMode[0] == 2 ? boostAccel : accelFactor[0])));
            }
        } else {
            accelTime[car] = (int) (((long) top << 20)
                    / ((top - speeds[car]) * (throttleMode[car] == 2 ? boostAccel : accelFactor[car])));
        }
        accelStart[car] = raceTime;
    }

    /**
     * Raises throttleMode but never lowers it, rebasing so the speed carries over smoothly.
     */
    private static void raiseThrottle(int car, int targetMode) {
        if (throttleMode[car] >= targetMode) {
            return;
        }
        throttleMode[car] = targetMode;
        rebaseSpeed(car);
    }

    /**
     * Player speed at elapsed ticks on the curve, with manual-gear handling. While shiftAccel is
     * set, speed climbs linearly (twice as fast on boost) until it reaches the lower gear's shift
     * point, then rejoins the curve.
     */
    private static int playerSpeedAt(int elapsed) {
        int top;
        int predictSpeed = (top = topSpeed[0]) - (int) (((long) top << 20)
                / ((throttleMode[0] == 2 ? boostAccel : accelFactor[0]) * (elapsed + accelTime[0])));
        if (manualGears) {
            if (shiftAccel != 0) {
                int speedRate = shiftAccel;
                if (throttleMode[0] == 2) {
                    speedRate = speedRate * 2;
                }
                int shifted = speeds[0] = shiftBaseSpeed + ((raceTime - accelStart[0]) * speedRate >> 10);
                if (shifted >= gearShiftSpeed[gear - 1]) {
                    rebaseSpeed(0);
                }
                return shifted;
            }
            int shiftSpeed;
            // Past the shift point of a gear below the top one, speed is remapped toward
            // gearMaxSpeed: max - (max - shift) * over² / span², with over = top - predicted and
            // span = top - shift. At the shift point this gives the shift speed, and as the
            // prediction nears top it gives the gear's max.
            if (gear < gearCount - 1 && predictSpeed > (shiftSpeed = gearShiftSpeed[gear])) {
                int maxSpeed = gearMaxSpeed[gear];
                int over = top - predictSpeed;
                int span = top - shiftSpeed;
                predictSpeed = maxSpeed - (int) ((long) (maxSpeed - shiftSpeed) * over * over / ((long) span * span));
            }
        }
        if (predictSpeed < 0) {
            return 0;
        }
        return predictSpeed;
    }

    /**
     * Same curve as playerSpeedAt without gear or boost handling; used for rivals and traffic.
     */
    private static int speedAt(int car, int elapsed) {
        int top;
        int value;
        if ((value = (top = topSpeed[car])
                - (int) (((long) top << 20) / (accelFactor[car] * (elapsed + accelTime[car])))) < 0) {
            return 0;
        }
        return value;
    }

    /**
     * Moves the player back by -delta. An on-road object within 5120 behind and within 2048
     * sideways (allowing for road curvature) stops the car just in front of it. Crossing back over
     * the line costs a lap. The player then moves down the ring, swapping ranks with each racer it
     * falls behind.
     */
    private static final void reversePlayer(int delta) {
        int oldZ;
        int newZ;
        int behindLimit = (newZ = (oldZ = posZ[0]) + delta) - 5120;
        if (newZ < 0) {
            newZ += trackLength;
        }
        int slot = orderIndex[0];
        while (true) {
            if (--slot < 0) {
                slot = sortedLast;
            }
            int obj;
            if ((obj = sortedObjects[slot]) == 0) {
                break;
            }
            int objZ;
            if ((objZ = posZ[obj]) > oldZ) {
                objZ -= trackLength;
            }
            if (objZ <= behindLimit) {
                break;
            }
            int objX;
            if ((objX = posX[obj]) < -8346 || objX > 8346
                    || Math.abs(objX + (segmentCurve[posZ[obj] >> 11] * 5120 >> 3) - posX[0]) > 2048) {
                continue;
            }
            if ((newZ = objZ + 5120) < 0) {
                newZ += trackLength;
            }
            speeds[0] = 0;
            if (obj <= 6) {
                speeds[obj] = 0;
            }
            playSound(4);
            break;
        }
        // A jump of more than 102400 forward can only come from wrapping below 0, so the player is
        // back on the previous lap.
        if (newZ > oldZ + 102400) {
            laps[0]--;
            hudDirty = true;
            if (raceFinished) {
                finishTime = (finishTimes[0] = raceTime) + 50;
            }
        }
        posZ[0] = newZ;
        if (newZ > oldZ) {
            newZ -= trackLength;
        }
        int current;
        int start = current = orderIndex[0];
        while (true) {
            int previous;
            int obj;
            int objZ = posZ[obj = sortedObjects[previous = (current + sortedLast) % sortedCount]];
            if (previous == start) {
                return;
            }
            if (newZ >= (objZ > oldZ ? objZ - trackLength : objZ)) {
                return;
            }
            orderIndex[0] = previous;
            sortedObjects[current] = obj;
            sortedObjects[previous] = 0;
            if (obj <= 6) {
                orderIndex[obj] = current;
                if (obj <= 3 && laps[obj] >= laps[0] && ranks[obj] >= ranks[0] && finishTimes[obj] == 0) {
                    int playerRank = ranks[0];
                    int otherRank = ranks[obj];
                    ranks[0] = otherRank;
                    ranks[obj] = playerRank;
                    rankOrder[playerRank] = obj;
                    rankOrder[otherRank] = 0;
                    hudDirty = true;
                }
            }
            current = previous;
        }
    }

    /**
     * Moves a car by (dx, dz) with wrap-around. A negative dz goes through reversePlayer. With
     * collide set and the car on the ground, it resolves contacts with nearby objects, counts laps
     * and finish times, and moves the car up the ring past the objects it overtakes, swapping
     * ranks on the way.
     */
    private static void moveCar(int car, int dx, int dz, boolean collide) {
        if (dz < 0) {
            reversePlayer(dz);
            dz = 0;
        }
        if (dx == 0 && dz == 0) {
            return;
        }
        int oldZ;
        int wrappedZ;
        // wrappedZ keeps the plain modulo result for the finish-time interpolation, even when a
        // collision later moves newZ.
        int newZ = wrappedZ = ((oldZ = posZ[car]) + dz) % trackLength;
        if (collide) {
            int oldX;
            int newX = posX[car] = (oldX = posX[car]) + dx;
            // No collisions are checked while the player is airborne.
            if (jumpHeight == 0) {
                int slot = orderIndex[car];
                // Side contact with objects up to 5120 behind: the moving car is pushed to 2048
                // from the object's x on its own side.
                int behindLimit = oldZ - 5120;
                while (true) {
                    if (--slot < 0) {
                        slot = sortedLast;
                    }
                    int obj;
                    if ((obj = sortedObjects[slot]) == car) {
                        break;
                    }
                    int objZ;
                    if ((objZ = posZ[obj]) > oldZ) {
                        objZ -= trackLength;
                    }
                    if (objZ <= behindLimit) {
                        break;
                    }
                    int objX;
                    if ((objX = posX[obj]) >= -8346 && objX <= 8346) {
                        if (objX < oldX) {
                            if (newX < objX + 2048) {
                                newX = posX[car] = objX + 2048;
                                if (car == 0) {
                                    hitSide(true);
                                }
                            }
                            continue;
                        }
                        if (newX > objX - 2048) {
                            newX = posX[car] = objX - 2048;
                            if (car == 0) {
                                hitSide(false);
                            }
                        }
                    }
                }
                int next = orderIndex[car];
                int aheadLimit;
                // Objects from just ahead of the old position up to 5120 past the new one.
                if ((aheadLimit = newZ + 5120) < oldZ) {
                    aheadLimit += trackLength;
                }
                while (true) {
                    next++;
                    if (next > sortedLast) {
                        next = 0;
                    }
                    int obj;
                    if ((obj = sortedObjects[next]) == car) {
                        break;
                    }
                    int objZ;
                    if ((objZ = posZ[obj]) < oldZ) {
                        objZ += trackLength;
                    }
                    if (objZ >= aheadLimit) {
                        break;
                    }
                    int objX;
                    if ((objX = posX[obj]) >= -8346 && objX <= 8346) {
                        // Ramps are 5632 wide at the base and 3584 on top. Drifting onto a base
                        // edge pushes the car aside, meeting it head-on stops the car, and
                        // otherwise the car rides the ramp within its top limits.
                        if (objectKind[obj] == 1) {
                            int distance;
                            if ((distance = Math.abs(objX - newX)) >= 5632) {
                                continue;
                            }
                            if (distance >= 3584) {
                                if (Math.abs(objX - oldX) < 5632) {
                                    newZ = objZ - 5120;
                                    speeds[car] = 0;
                                    throttleMode[car] = 0;
                                    playSound(4);
                                    break;
                                }
                                if (oldX > objX) {
                                    posX[car] = objX + 5632;
                                    hitSide(false);
                                } else {
                                    posX[car] = objX - 5632;
                                    hitSide(true);
                                }
                            }
                            rampObject = obj;
                            rampMinX = objX - 3584;
                            rampMaxX = objX + 3584;
                            break;
                        }
                        if (car == 0) {
                            // For the player, objects ahead are compared along the curve: their x
                            // shifts with the distance ahead times the curvature of their segment.
                            objX += (objZ - oldZ) * segmentCurve[posZ[obj] >> 11] * 3 >> 13;
                        }
                        if (Math.abs(objX - newX) >= 2048) {
                            continue;
                        }
                        // Rear-end contact stops the car 5120 behind the object. Against a slower
                        // car it drops to the other car's speed less a fifth of the difference,
                        // for example 40000 into 30000 gives 28000. Against an obstacle it drops
                        // to 0.
                        if (Math.abs(objX - oldX) < 2048 && oldZ <= objZ - 5120) {
                            if ((newZ = objZ - 5120) < 0) {
                                newZ += trackLength;
                            }
                            if (obj <= 6) {
                                int otherSpeed;
                                int speedDiff;
                                if ((speedDiff = speeds[car] - (otherSpeed = speeds[obj])) > 0) {
                                    speeds[car] = Math.min(speeds[car], Math.max(otherSpeed - speedDiff / 5, 0));
                                    if (throttleMode[car] != 0) {
                                        rebaseSpeed(car);
                                    }
                                    if (speeds[car] == 0) {
                                        throttleMode[car] = 0;
                                    }
                                }
                            } else {
                                speeds[car] = 0;
                                throttleMode[car] = 0;
                            }
                            if (car != 0 && obj != 0) {
                                continue;
                            }
                            playSound(4);
                            continue;
                        }
                        if (objX < oldX) {
                            if (newX < objX + 2048) {
                                newX = posX[car] = objX + 2048;
                                if (car == 0) {
                                    hitSide(true);
                                }
                            }
                            continue;
                        }
                        if (newX > objX - 2048) {
                            newX = posX[car] = objX - 2048;
                            if (car == 0) {
                                hitSide(false);
                            }
                        }
                    }
                }
            }
        }
        // A move that lands more than 102400 below the old z has wrapped past the line.
        if (newZ < oldZ - 102400 && car <= 3) {
            curveCursor[car] = -1;
            nextCorner(car);
            if (laps[car] >= lapCount) {
                raceFinished = true;
            }
            if (raceFinished && finishTimes[car] == 0) {
                // The finish time is moved back by the share of this step taken after the line.
                // Example: with tickDelta 4, 3000 units before the end and 1000 past it, it
                // subtracts 4 * 1000 / 4000 = 1 tick.
                int time = raceTime + bonusTime - tickDelta * wrappedZ / (wrappedZ + trackLength - oldZ);
                finishTimes[car] = time;
                int rank = ranks[car];
                if (raceType != 3) {
                    // A finished racer climbs past racers above it that have no better time and
                    // are not ahead on laps. Race type 3 is ranked by time on the results screen
                    // instead.
                    while (rank > 0) {
                        int above = rank - 1;
                        int other = rankOrder[above];
                        int otherTime;
                        if ((otherTime = finishTimes[other]) != 0 && otherTime <= time || laps[car] < laps[other]) {
                            break;
                        }
                        rankOrder[rank] = other;
                        rankOrder[above] = car;
                        ranks[car] = above;
                        ranks[other] = rank;
                        rank = above;
                        hudDirty = true;
                    }
                }
                if (car == 0) {
                    finishTime = raceTime + 50;
                }
            } else {
                int lap = ++laps[car];
                if (car == 0) {
                    if (lap > bestLap) {
                        bestLap = lap;
                        // Each new best lap adds half a tank of nitro, capped at 250.
                        if (hasNitro && (nitro += 125) >= 250) {
                            nitro = 250;
                        }
                    }
                    hudDirty = true;
                }
            }
        }
        posZ[car] = newZ;
        if (!collide) {
            return;
        }
        // Moves the car up the ring while the next object's z, unwrapped against oldZ, is below
        // newZ.
        if (newZ < oldZ) {
            newZ += trackLength;
        }
        int current;
        int start = current = orderIndex[car];
        while (true) {
            int next;
            int obj;
            int objZ = posZ[obj = sortedObjects[next = (current + 1) % sortedCount]];
            if (next == start) {
                return;
            }
            if (newZ <= (objZ < oldZ ? objZ + trackLength : objZ)) {
                return;
            }
            orderIndex[car] = next;
            sortedObjects[current] = obj;
            sortedObjects[next] = car;
            int lapDiff;
            // Passing a ramp beyond the farthest point reached adds 125 ticks unless the player
            // rode that ramp.
            if (objectKind[obj] == 1
                    && ((lapDiff = laps[0] - checkpointLap) > 0 || lapDiff == 0 && posZ[0] > checkpointPos)) {
                checkpointLap = laps[0];
                checkpointPos = posZ[0];
                if (rampObject != obj) {
                    bonusTime += 125;
                }
            }
            if (obj <= 6) {
                orderIndex[obj] = current;
                // Overtaking swaps ranks only while both racers are unfinished and the passer is
                // not behind on laps or already ahead in rank.
                if (car <= 3 && obj <= 3 && laps[car] >= laps[obj] && ranks[car] >= ranks[obj]
                        && finishTimes[car] == 0 && finishTimes[obj] == 0) {
                    int carRank = ranks[car];
                    int otherRank = ranks[obj];
                    ranks[car] = otherRank;
                    ranks[obj] = carRank;
                    rankOrder[carRank] = obj;
                    rankOrder[otherRank] = car;
                    if (car == 0 || obj == 0) {
                        hudDirty = true;
                    }
                }
            }
            current = next;
        }
    }

    /**
     * Takes a traffic car out of the ring and shifts the ring slots of the other cars after it
     * down by one.
     */
    private static void removeObject(int obj) {
        int slot = orderIndex[obj];
        orderIndex[obj] = -1;
        System.arraycopy(sortedObjects, slot + 1, sortedObjects, slot, sortedLast - slot);
        sortedLast--;
        sortedCount--;
        for (int idx = 0; idx < 7; idx++) {
            int other;
            if ((other = orderIndex[idx]) >= 0 && other > slot) {
                orderIndex[idx]--;
            }
        }
    }

    /**
     * Adds traffic car obj at (x, z) unless an on-road object is within 10240 behind that spot. It
     * then shifts the ring, starts the car at 15360 with throttle on, and blocks new spawns for 15
     * ticks.
     */
    private static void insertObject(int obj, int x, int z) {
        // Binary search over the ring unrolled from slot 0: z values below slot 0's count as a lap
        // later, and trailing slots equal to slot 0's z are left out.
        int baseZ = posZ[sortedObjects[0]];
        int low = 0;
        int high = sortedCount;
        int target = z;
        if (z < baseZ) {
            target += trackLength;
        }
        for (; high > 0 && posZ[sortedObjects[high - 1]] == baseZ; high--) {
        }
        while (low < high) {
            int mid = low + high >> 1;
            int midZ;
            if ((midZ = posZ[sortedObjects[mid]]) < baseZ) {
                midZ += trackLength;
            }
            if (midZ == target) {
                low = mid;
                break;
            }
            if (midZ < target) {
                low = mid + 1;
                continue;
            }
            high = mid;
        }
        if (low >= sortedCount) {
            low = 0;
        }
        int slot = low;
        // No spawn if any on-road object lies within 10240 behind the spawn point.
        int behindLimit = z - 10240;
        do {
            int other;
            int otherZ;
            if ((otherZ = posZ[other = sortedObjects[slot]]) > z) {
                otherZ -= trackLength;
            }
            if (otherZ < behindLimit) {
                break;
            }
            if (Math.abs(posX[other]) <= 8346) {
                return;
            }
            if (--slot < 0) {
                slot = sortedLast;
            }
        } while (slot != low);
        int ahead = low;
        int aheadLimit = z + 10240;
        while (true) {
            ahead++;
            if (ahead > sortedLast) {
                ahead = 0;
            }
            if (ahead == low) {
                break;
            }
            int other;
            int otherZ;
            if ((otherZ = posZ[other = sortedObjects[ahead]]) < z) {
                otherZ += trackLength;
            }
            if (otherZ > aheadLimit) {
                break;
            }
            if (Math.abs(posX[other]) > 8346) {
            }
        }
        if (low < sortedCount) {
            System.arraycopy(sortedObjects, low, sortedObjects, low + 1, sortedCount - low);
        }
        sortedLast++;
        sortedCount++;
        for (int idx = 0; idx < 7; idx++) {
            int other;
            if ((other = orderIndex[idx]) >= 0 && other >= low) {
                orderIndex[idx]++;
            }
        }
        posX[obj] = x;
        posZ[obj] = z;
        sortedObjects[low] = obj;
        orderIndex[obj] = low;
        speeds[obj] = 15360;
        throttleMode[obj] = 1;
        rebaseSpeed(obj);
        nextTrafficTime = raceTime + 15;
    }

    /**
     * Moves a rival to its next braking zone and picks a target speed below that zone's limit.
     * Example: at difficulty 4, rival 1 has margin 70, so for a limit of 50000 the target falls
     * between 43050 and 46500. The sentinel after the last zone keeps curveCursor in range.
     */
    private static void nextCorner(int car) {
        curveEntrySpeed[car] = nextCurveSpeed[car];
        activeCurve[car] = curveCursor[car]++;
        int margin = CORNER_BASE[difficulty] + CORNER_STEP[difficulty] * (car - 1);
        int limit;
        nextCurveSpeed[car] = (limit = curveSpeed[curveCursor[car]]) - limit * (margin + randomInt(margin)) / 1000;
    }

    /**
     * Plays the crash sound. If the car was heading toward the side that was hit, its heading is
     * zeroed and steering counted as long idle, so auto-centring can begin.
     */
    private static void hitSide(boolean fromLeft) {
        playSound(4);
        if (fromLeft ^ steerAngle > 0) {
            steerAngle = 0;
            steerIdle = 9999;
            steerHold = 0;
        }
    }

    // Moves the player car one step; returns the forward distance travelled.
    private static final int drivePlayer() {
        int startSpeed;
        int speed = startSpeed = speeds[0];
        int angle = steerAngle;
        // Steering per tick is 327 units, less at speed: maxSteer / speed. Example: grip 20480
        // gives maxSteer 8388608, so at speed 60000 the limit is 139 per tick.
        int steerRate = 327 * tickDelta;
        if (speed > 0) {
            try {
                steerRate = Math.min(steerRate, maxSteer * tickDelta / speed);
            } catch (Exception exc) {
            }
        }
        if (!manualGears && speeds[0] != 0) {
            // Left keys (actions 2 and 22) steer -1 and right keys (5 and 23) steer +1; reversing
            // mirrors this. There is no steering with manual gears or at standstill.
            steerDir = (keyMask & 0x400004) != 0 ? -1 : (keyMask & 0x800020) != 0 ? 1 : 0;
            if (speeds[0] < 0) {
                steerDir = -steerDir;
            }
            if (steerDir != 0) {
                lastSteerDir = steerDir;
            }
        } else {
            steerDir = 0;
        }
        int segment;
        byte segAngle = segmentAngle[segment = posZ[0] >> 11];
        byte curve = segmentCurve[segment];
        // Boost lasts while fire or action 25 is held and nitro remains; otherwise the car returns
        // to normal throttle.
        if (throttleMode[0] == 2) {
            if ((keyMask & 0x2000100) != 0 && nitro > 0) {
                if ((nitro -= tickDelta) < 0) {
                    nitro = 0;
                }
            } else {
                throttleMode[0] = 1;
                rebaseSpeed(0);
            }
        }
        // Speed control runs on the ground and on a ramp, not in mid-air.
        if (jumpHeight == 0 || rampObject >= 0) {
            int decel = 0;
            // Down and actions 22 and 23 brake, so the keys mapped to 22 and 23 steer and brake
            // together. After finishing, the car brakes by itself.
            if ((keyMask & 0xc00040) != 0 || finishTimes[0] != 0) {
                decel = brakeDecel;
                // Braking while the road 10 segments ahead curves the way the car last steered,
                // within 12 ticks of steering, drifts. Braking is gentler, and steering holds that
                // direction at 70 percent of the rate.
                if (segmentCurve[segment + 10] * lastSteerDir > 0 && steerIdle < 12) {
                    decel = driftDecel;
                    steerDir = lastSteerDir;
                    steerRate = steerRate * 7 / 10;
                }
            }
            switch (steerDir) {
                case -1:
                    angle -= steerRate;
                    // Holding a direction for more than 12 ticks cuts the throttle.
                    if ((steerHold += tickDelta) > 12 && throttleMode[0] != 0) {
                        throttleMode[0] = 0;
                        playSound(5);
                    }
                    steerIdle = 0;
                    break;
                case 1:
                    angle += steerRate;
                    if ((steerHold += tickDelta) > 12 && throttleMode[0] != 0) {
                        throttleMode[0] = 0;
                        playSound(5);
                    }
                    steerIdle = 0;
                    break;
                default:
                    steerHold = 0;
                    steerIdle += tickDelta;
                    break;
            }
            // Reverse: speed drops by 819 per tick while a brake key is held, down to -12288, and
            // returns toward 0 when neither a brake nor a steer key is held.
            if (startSpeed < 0) {
                throttleMode[0] = 0;
                int reverseAccel = tickDelta * 819;
                if ((keyMask & 0xc00040) == 0) {
                    if ((keyMask & 0xc00024) == 0 && (speed += reverseAccel) > 0) {
                        speed = 0;
                    }
                } else if ((speed -= reverseAccel) < -12288) {
                    speed = -12288;
                }
            } else if (decel != 0) {
                if ((speed -= tickDelta * decel) < 0) {
                    speed = 0;
                }
                throttleMode[0] = 0;
                onCurve = false;
                braking = true;
            } else if (throttleMode[0] != 0) {
                // With the throttle on, speed follows the curve.
                speed = playerSpeedAt(raceTime - accelStart[0]);
            }
            speeds[0] = speed;
            // Manual gears only shift down here; automatic gears shift both ways at
            // gearShiftSpeed.
            if (manualGears) {
                if (gear > 0 && speed < gearDownSpeed[gear - 1]) {
                    gear--;
                    hudDirty = true;
                    playSound(3);
                }
            } else if (speed > gearShiftSpeed[gear]) {
                gear++;
                hudDirty = true;
                playSound(3);
            } else if (gear > 0 && speed < gearShiftSpeed[gear - 1]) {
                gear--;
                hudDirty = true;
                playSound(3);
            }
        }
        // Distance is the mean of the start and end speeds times the elapsed seconds, (v0 + v1) *
        // ticks / 50, and the division by 50 happens below. Example: 30000 to 31000 over 2 ticks
        // gives 122000 here and a step of 2440.
        int distance = (speed + startSpeed) * tickDelta;
        if (curve == 0) {
            if (steerIdle >= 12 && jumpHeight == 0) {
                if (Math.abs(angle) < 2048 && speeds[0] > 0) {
                    angle = angle < 0 ? Math.min(0, angle + steerRate) : Math.max(0, angle - steerRate);
                }
                if (onCurve) {
                    raiseThrottle(0, 1);
                }
            }
        } else {
            onCurve = true;
            // On a curve the distance is scaled by posX * curve / 2^23, so one side of the road
            // covers more ground than the other.
            distance = (int) (distance + ((long) distance * posX[0] * curve >> 23));
        }
        int sineIndex = angle >> 6;
        int step;
        int forward;
        // The step is split into a sideways and a forward part using the heading's sine table
        // entries.
        moveCar(0, (step = distance / 50) * (angle < 0 ? -sineTable[-sineIndex] : (int) sineTable[sineIndex]) >> 10,
                forward = step * sineTable[256 - Math.abs(sineIndex)] >> 10, true);
        // The road's heading change between the old and new segment is applied to the car's
        // heading, so the car keeps its line while the road turns. The result is clamped to ±5461.
        steerAngle = Math.min(Math.max(angle + ((byte) (segAngle - segmentAngle[posZ[0] >> 11]) << 6), -5461), 5461);
        // On a ramp, height grows by 364 per 1000 units along it. At 5120 past its start the car
        // leaves with an upward speed of 0.342 times its speed and keeps 0.893 of that speed.
        if (rampObject >= 0) {
            int along;
            if ((along = posZ[0] - posZ[rampObject] + 5120) < 0) {
                rampObject = -1;
                jumpHeight = 0;
            } else {
                jumpHeight = along * 364 / 1000;
                if (along > 5120) {
                    int takeoffSpeed;
                    jumpVelocity = (takeoffSpeed = speeds[0]) * 342 / 1000;
                    speeds[0] = takeoffSpeed * 893 / 1000;
                    rampObject = -1;
                }
            }
        } else if (jumpHeight > 0) {
            bonusTime -= tickDelta;
            int previousVelocity = jumpVelocity;
            jumpVelocity -= tickDelta * 1638;
            if ((jumpHeight += tickDelta * ((previousVelocity + jumpVelocity) / 50)) <= 0) {
                jumpHeight = 0;
                landTime = raceTime + 5;
                rebaseSpeed(0);
            }
        }
        int minX = -8346;
        int maxX = 8346;
        if (rampObject >= 0) {
            minX = rampMinX;
            maxX = rampMaxX;
        }
        // Hitting the road edge, or a ramp's side limits, costs a share of speed equal to
        // |steerAngle| / 8191 and bounces the heading 512 back inward. Example: an angle of 4096
        // about halves the speed.
        if (posX[0] < minX) {
            posX[0] = minX;
            speeds[0] = (int) (speeds[0] - (long) speeds[0] * Math.abs(steerAngle) / 8191L);
            steerAngle = 512;
            throttleMode[0] = 0;
            playSound(4);
        }
        if (posX[0] > maxX) {
            posX[0] = maxX;
            speeds[0] = (int) (speeds[0] - (long) speeds[0] * Math.abs(steerAngle) / 8191L);
            steerAngle = -512;
            throttleMode[0] = 0;
            playSound(4);
        }
        return forward;
    }

    /**
     * One step of a rival or traffic car: scan ahead for obstacles, set the speed from the curve
     * and the braking zones, then steer and move.
     */
    private static final void driveCar(int car) {
        // Traffic looks 51200 ahead; racers look twice their speed ahead, but at least 40960.
        int lookAhead = car >= 4 ? 51200 : Math.max(speeds[car] * 2, 40960);
        int carZ = posZ[car];
        int oldSpeed;
        int speed = oldSpeed = speeds[car];
        int carX = posX[car];
        int target = -1;
        int bestTime = 1879048192;
        int minX = -8346;
        int maxX = 8346;
        if (aiAvoidance) {
            int slot = orderIndex[car];
            while (true) {
                slot = (slot + 1) % sortedCount;
                int obj;
                int objZ;
                if ((objZ = posZ[obj = sortedObjects[slot]]) <= carZ) {
                    objZ += trackLength;
                }
                int gap;
                if ((gap = objZ - carZ) > lookAhead) {
                    break;
                }
                int objX = posX[obj];
                // Anything within 4992 ahead and on the road narrows the free band minX to maxX to
                // 4096 clear of it on the near side.
                if (gap < 4992) {
                    if (Math.abs(objX) > 8346) {
                        continue;
                    }
                    if (objX < carX) {
                        minX = Math.max(minX, objX + 4096);
                        continue;
                    }
                    maxX = Math.min(maxX, objX - 4096);
                    continue;
                }
                // Moving cars in the lane (within 3072) that this car is catching become the
                // target, choosing the one reached soonest.
                if (obj <= 6 && speeds[obj] > 0) {
                    int closing;
                    if (Math.abs(objX - carX) >= 3072 || (closing = speed - speeds[obj]) <= 0) {
                        continue;
                    }
                    try {
                        int time;
                        if ((time = (gap << 10) / closing) < bestTime) {
                            bestTime = time;
                            target = obj;
                        }
                        continue;
                    } catch (Exception exc) {
                        continue;
                    }
                }
                // The local speed is raised to at least 3072 before dividing, and the braking
                // steps below start from that raised value.
                if (speed < 3072) {
                    speed = 3072;
                }
                if (Math.abs(objX) > 8346 || Math.abs(objX - carX) >= 3072) {
                    continue;
                }
                if ((gap << 10) / speed < bestTime) {
                    target = obj;
                }
                break;
            }
        }
        int newSpeed;
        // Traffic follows its curve capped at 15360.
        if (car >= 4) {
            newSpeed = speeds[car] = Math.min(15360, speedAt(car, raceTime - accelStart[car]));
        } else {
            int phase = 0;
            int curve;
            if ((curve = activeCurve[car]) >= 0) {
                phase = carZ >= curveStart[curve] ? 2 : 1;
            }
            // A finished rival brakes to a stop.
            if (finishTimes[car] != 0) {
                speeds[car] = newSpeed = Math.max(speed - tickDelta * brakePower, 0);
            } else {
                // Phase 0 means driving free, 1 braking toward a zone, and 2 inside it; leaving
                // the zone's end returns to phase 0.
                if (phase == 2 && carZ >= curveEnd[curve]) {
                    activeCurve[car] = -1;
                    phase = 0;
                } else if (phase != 1) {
                    int entrySpeed = nextCurveSpeed[car];
                    int toCurve;
                    // Braking starts once the distance to the zone is at most (speed² - target²) /
                    // (50 * brakePower). That is the distance needed to shed the speed when losing
                    // brakePower per tick at 25 ticks a second.
                    if ((toCurve = curveStart[curveCursor[car]] - carZ) <= 0 && phase == 0) {
                        phase = 2;
                        nextCorner(car);
                    } else if ((long) toCurve * brakePower * 50L <= (long) speed * speed
                            - (long) entrySpeed * entrySpeed) {
                        phase = 1;
                        nextCorner(car);
                    }
                }
                if (phase == 1) {
                    newSpeed = speeds[car] = Math.max(speed - tickDelta * brakePower, curveEntrySpeed[car]);
                    throttleMode[car] = 0;
                } else {
                    raiseThrottle(car, 1);
                    newSpeed = speedAt(car, raceTime - accelStart[car]);
                    // Inside the zone the curve speed is capped at the entry speed picked by
                    // nextCorner.
                    if (phase == 2) {
                        int limit = curveEntrySpeed[car];
                        if (newSpeed > limit) {
                            newSpeed = limit;
                            throttleMode[car] = 0;
                        }
                    }
                    speeds[car] = newSpeed;
                }
            }
        }
        // Forward step by the mean of old and new speed, as in drivePlayer.
        int step = (newSpeed + oldSpeed) * tickDelta / 50;
        int steer = 0;
        boolean avoid = false;
        boolean toLeft = false;
        // Without a target, a car far off-centre steers back toward the middle. With a target, it
        // steers to the side that has room, and past the road edge it steers inward.
        if (!manualGears) {
            if (target < 0) {
                if (carX >= 5274) {
                    toLeft = true;
                    avoid = true;
                }
                if (carX <= -5274) {
                    avoid = true;
                }
            } else if (Math.abs(carX) >= 8346) {
                avoid = true;
                toLeft = carX > 0;
            } else {
                int targetX = posX[target];
                avoid = true;
                toLeft = targetX <= minX ? false
                        : targetX >= maxX ? true
                        : targetX > 4096 ? true
                        : targetX < -4096 ? false
                        : carX < targetX;
            }
            if (avoid) {
                // Steer amount is a fifth of the forward step, held between 68 and 204 per tick.
                steer = Math.min(Math.max(step / 5, 68), 204) * tickDelta;
                if (toLeft) {
                    steer = -steer;
                }
            }
        }
        // Rivals skip collisions, and so stay out of the ring, in time trials.
        moveCar(car, steer, step < 0 ? 0 : step, !timeTrial);
    }

    /**
     * One simulation step, run on each race frame before drawing.
     */
    private static void updateRace() {
        previousMillis = lastTimeMillis;
        nowMillis = lastTimeMillis = System.currentTimeMillis();
        if (paused) {
            return;
        }
        if (finishTime != 0 && raceTime > finishTime) {
            nextScreen = 145;
        }
        long elapsed;
        // Gaps of 400 ms or more, after a pause or a stall, are dropped rather than simulated.
        if ((elapsed = nowMillis - previousMillis) >= 400L) {
            return;
        }
        // One tick is 40 ms.
        tickDelta = (int) elapsed / 40;
        // Leftover milliseconds stay in the clock. Example: 95 ms gives 2 ticks and carries 15 ms
        // into the next update.
        lastTimeMillis -= elapsed % 40L;
        if (tickDelta == 0) {
            return;
        }
        // raceTime starts once the countdown passes 75 ticks, while countdown keeps counting.
        if (countdown > 75) {
            raceTime += tickDelta;
        }
        countdown += tickDelta;
        int playerZ;
        int behind;
        // Traffic more than 102400 behind or 256000 ahead of the player, allowing for wrap, is
        // taken off the ring.
        int behindWrapped = (behind = (playerZ = posZ[0]) - 102400) + trackLength;
        int ahead;
        int aheadWrapped = (ahead = playerZ + 256000) - trackLength;
        for (int traffic = 4; traffic < 7; traffic++) {
            int trafficZ;
            if (orderIndex[traffic] >= 0 && ((trafficZ = posZ[traffic]) < behind && trafficZ > aheadWrapped
                    || trafficZ > ahead && trafficZ < behindWrapped)) {
                removeObject(traffic);
            }
        }
        braking = false;
        int playerForward = 0;
        // After a false start the player cannot move, and the retry screen 127 opens at countdown
        // 150.
        if (falseStart) {
            if (countdown >= 150) {
                nextScreen = 127;
            }
        } else {
            playerForward = drivePlayer();
        }
        if (countdown >= 75) {
            for (int car = 1; car < carCount; car++) {
                if (raceTime >= startDelay[car]) {
                    driveCar(car);
                }
            }
            if (trafficEnabled) {
                int freeSlot = 0;
                for (int traffic = 4; traffic < 7; traffic++) {
                    if (orderIndex[traffic] >= 0) {
                        driveCar(traffic);
                    } else {
                        freeSlot = traffic;
                    }
                }
                if (freeSlot > 0 && raceTime > nextTrafficTime) {
                    // tickDelta * 614 is how far traffic at its 15360 cap moves in the same ticks
                    // (15360 * 2 / 50 per tick), so relative is how much the player gained on
                    // traffic.
                    int relative = playerForward - tickDelta * 614;
                    // The spawn chance this frame is |relative| in 153600, or in 256000 for race
                    // type 2. A gaining player gets traffic 204800 ahead, otherwise 51200 behind,
                    // at a random x within ±5274.
                    if (randomInt(raceType == 2 ? 256000 : 153600) < Math.abs(relative)) {
                        int spawnZ = (relative >= 0 ? playerZ + 204800 : playerZ + trackLength - 51200) % trackLength;
                        insertObject(freeSlot, -5274 + randomInt(10548), spawnZ);
                    }
                }
            }
            // In drag races rivals lose the start bonus from setupRace after 250 ticks.
            if (opponentBoost && raceTime >= 250) {
                for (int car = 1; car < racerCount; car++) {
                    accelFactor[car] = accelFactor[car] * 100L / BOOST_SCALE[difficulty];
                    rebaseSpeed(car);
                }
                opponentBoost = false;
            }
        }
    }

    /**
     * Handles race keys as they are pressed; held keys are read from keyMask in drivePlayer. While
     * paused, only back (21) does anything, and it resumes the race.
     */
    private static void handleRoadKey(int action) {
        if (paused) {
            if (action == 21) {
                paused = false;
            }
            return;
        }
        switch (action) {
            case 1:
                // Any throttle press before countdown 75 is a false start.
                if (countdown < 75) {
                    falseStart = true;
                    return;
                }
                // With manual gears and the throttle on, up shifts up once speed passes
                // gearDownSpeed[gear]. Otherwise up turns the throttle on unless the car is
                // reversing.
                if (manualGears && throttleMode[0] != 0) {
                    if (speeds[0] > gearDownSpeed[gear]) {
                        gear++;
                        throttleMode[0] = 1;
                        rebaseSpeed(0);
                        hudDirty = true;
                        playSound(3);
                        return;
                    }
                    break;
                }
                if (speeds[0] >= 0) {
                    raiseThrottle(0, 1);
                    return;
                }
                break;
            case 6:
            case 22:
            case 23:
                if (speeds[0] <= 0) {
                    // A speed of -1 marks reversing; drivePlayer takes over from there.
                    if (countdown >= 75 && !braking && speeds[0] == 0 && !manualGears) {
                        speeds[0] = -1;
                        throttleMode[0] = 0;
                        return;
                    }
                    break;
                }
                // Braking while moving plays the brake sound; the braking itself is done by
                // drivePlayer from keyMask.
                if (!braking) {
                    playSound(6);
                    return;
                }
                break;
            case 8:
            case 25:
                // Boost needs nitro and forward motion, and pressing it before the start is a
                // false start too.
                if (nitro != 0 && speeds[0] >= 0) {
                    if (countdown < 75) {
                        falseStart = true;
                        return;
                    }
                    if (throttleMode[0] != 2) {
                        raiseThrottle(0, 2);
                        playSound(2);
                        return;
                    }
                }
                break;
            case 20:
                paused = true;
                break;
            // Back opens the pause menu, screen 125.
            case 21:
                if (!falseStart) {
                    nextScreen = 125;
                    return;
                }
                break;
            case 24:
                // Star (action 24) ends the race at once after the unlock code was entered.
                if (cheatUsed) {
                    nextScreen = 145;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares every race figure and places the cars, then requests screen 101. loadGroup(4096)
     * first releases the menu images and offscreen buffer so buildTrack has memory.
     */
    private static void setupRace() {
        paused = false;
        loadGroup(4096);
        saveSettings();
        carColor = gameMode == 0 ? quickColor : (int) carColors[currentCar];
        if (!retrying) {
            // Retries keep the rival colour.
            rivalColor = gameMode == 2 ? rivalCarColor : otherColor(carColor);
        }
        int selectedIndex;
        if (gameMode == 0) {
            computeStats(selectedIndex = quickCar, quickUpgraded, true);
        } else {
            computeStats(selectedIndex = currentCar, 2, true);
        }
        carSkin = getStat(1, selectedIndex);
        int raceLaps;
        if (gameMode == 2) {
            // Championship race: type, track and laps come from the championship row. A stored
            // type of 10 or more turns traffic off.
            racerCount = championshipRacers();
            int row;
            raceType = getStat(row = 28 + championship, 2 + raceInChampionship * 3);
            trackIndex = getStat(row, 3 + raceInChampionship * 3);
            raceLaps = getStat(row, 4 + raceInChampionship * 3);
            trafficEnabled = raceType < 10;
            raceType %= 10;
            difficulty = careerDifficulty;
            computeRivalStats();
        } else {
            // Quick race: 1, 2 or 4 racers, with rivals copying the player's car.
            racerCount = 1 << quickOpponents;
            baseTopSpeed = topSpeed[0];
            baseAccel = accelFactor[0];
            gripValue = grip;
            brakePower = brakeDecel;
            raceType = quickRaceType;
            trafficEnabled = quickTraffic != 0;
            trackIndex = quickTrack;
            raceLaps = raceType == 1 ? dragLength : quickLaps;
            difficulty = quickDifficulty;
        }
        opponentBoost = hasNitro;
        manualGears = false;
        lapCount = raceLaps;
        carCount = racerCount;
        timeTrial = false;
        switch (raceType) {
            case 1:
                // Drag race: manual gears, no traffic, track 8 and a single lap.
                manualGears = true;
                trafficEnabled = false;
                trackIndex = 8;
                lapCount = 1;
                break;
            case 2:
                // Race type 2 lowers rival top speed by SPEED_SCALE.
                baseTopSpeed = baseTopSpeed * SPEED_SCALE[difficulty] / 1000;
                break;
            case 3:
                trafficEnabled = false;
                // Time trial: no traffic, and only the player is placed in the ring.
                timeTrial = true;
                racerCount = 1;
                break;
            default:
                break;
        }
        aiAvoidance = !manualGears && !timeTrial;
        // A player with nitro faces stronger rivals: in drag races a start boost that updateRace
        // removes at raceTime 250, otherwise a permanent factor of 6/5.
        if (opponentBoost) {
            if (manualGears) {
                baseAccel = baseAccel * BOOST_SCALE[difficulty] / 100L;
            } else {
                baseAccel = baseAccel * 6L / 5L;
                opponentBoost = false;
            }
        }
        buildTrack();
        // Random lanes for the racers on the grid.
        byte[] list = shuffle(racerCount, racerCount);
        sortedCount = 0;
        for (int listIndex = 0; listIndex < racerCount; listIndex++) {
            sortedObjects[sortedCount++] = listIndex;
        }
        for (int listIndex = 0; listIndex < obstacleCount; listIndex++) {
            sortedObjects[sortedCount++] = 7 + listIndex;
        }
        sortedLast = sortedCount - 1;
        for (int listIndex = 0; listIndex < 7; listIndex++) {
            orderIndex[listIndex] = -1;
        }
        // Lanes divide the road width evenly. Example: 4 racers get spacing 3338, giving lanes at
        // -5008, -1670, 1668 and 5006.
        int spacing = 16692 / (racerCount + 1);
        byte baseDelay = START_DELAYS[difficulty];
        for (int listIndex = 0; listIndex < racerCount; listIndex++) {
            posX[listIndex] = -8346 + spacing * (list[listIndex] + 1);
            orderIndex[listIndex] = listIndex;
            // The player starts last. With 4 racers, ids 0 to 3 get ranks 3 to 0.
            ranks[listIndex] = rankOrder[listIndex] = racerCount - listIndex - 1;
        }
        for (int listIndex = 0; listIndex < carCount; listIndex++) {
            posZ[listIndex] = 0;
            laps[listIndex] = 1;
            if (listIndex != 0) {
                // Each rival waits a random delay from base to 2 * base - 1 ticks.
                startDelay[listIndex] = randomInt(baseDelay) + baseDelay;
                curveCursor[listIndex] = -1;
                nextCorner(listIndex);
                topSpeed[listIndex] = baseTopSpeed;
                // Drag rivals get weaker acceleration in turn. Example: at difficulty 0, rival 1
                // keeps 9958 and rival 2 keeps 9943 ten-thousandths.
                accelFactor[listIndex] = manualGears
                        ? baseAccel * (10000 - ACCEL_BASE[difficulty] - ACCEL_STEP[difficulty] * (listIndex - 1))
                                / 10000L
                        : baseAccel;
            }
        }
        throttleMode = new int[7];
        speeds = new int[7];
        finishTimes = new int[4];
        raceFinished = false;
        // Drag cars start at trackLength - 102400 * laps, so the line is that far ahead; a length
        // of 5 puts it 512000 ahead.
        if (manualGears) {
            for (int listIndex = 0; listIndex < racerCount; listIndex++) {
                moveCar(listIndex, 0, trackLength - 102400 * raceLaps, true);
            }
        }
        // Fixed figures for traffic cars 4 to 6.
        for (int listIndex = 4; listIndex <= 6; listIndex++) {
            accelFactor[listIndex] = 51L;
            topSpeed[listIndex] = 61440;
        }
        nextTrafficTime = 0;
        raceTime = 0;
        onCurve = false;
        steerIdle = 0;
        steerHold = 0;
        lastSteerDir = 0;
        steerDir = 0;
        steerAngle = 0;
        // Steering limit from grip, as used in drivePlayer.
        maxSteer = (grip * 10 << 10) / 25;
        shiftAccel = 0;
        bestLap = 1;
        rampObject = -1;
        checkpointLap = 1;
        checkpointPos = 0;
        bonusTime = 0;
        gear = 0;
        finishTime = 0;
        countdown = 0;
        falseStart = false;
        drawCursor = sortedLast;
        retrying = false;
        nextScreen = 101;
        firstRace = true;
        startSound = 7 + randomInt(3);
    }

    /**
     * Sideways shift of a road row: the road's average slope from the player's segment to the
     * row's segment, minus the slope at the player. A straight road gives 0, and rows nearer than
     * one segment give 0.
     */
    private static final int roadOffset(int row) {
        int segments;
        if ((segments = rowDepth[row] >> 11) <= 0) {
            return 0;
        }
        return (segmentX[viewSegment + segments] - viewBaseX) / segments - viewSlope;
    }

    /**
     * Pose index: the steer direction -1 to 1, doubled after 6 ticks held; 4 to 7 cycling while
     * boosting; 3 while braking or just after landing. The car rises by jumpHeight / 79 px.
     */
    private static final void drawPlayerCar() {
        int frame = steerDir;
        if (steerHold > 6) {
            frame <<= 1;
        }
        if (throttleMode[0] == 2) {
            frame = 4 + boostFrame;
            boostFrame = (boostFrame + 1) % 4;
        } else {
            boostFrame = 0;
            if (frame == 0 && (braking && speeds[0] > 0 || raceTime <= landTime)) {
                frame = 3;
            }
        }
        drawFrames(CAR_SPRITES[carSkin] + frame, 64, 106 - jumpHeight / 79);
    }

    /**
     * Draws one race frame: the sky, the road in bands, the finish line, the objects from far to
     * near with the player among them, then the HUD strip, speed and nitro bars, shift light,
     * start lights, time and soft keys.
     */
    private static void drawRoadView() {
        int playerZ;
        // Near the start, the player's z is taken as a lap later so that the view window stays
        // above it.
        if ((playerZ = posZ[0]) < 30720) {
            playerZ += trackLength;
        }
        int viewStart;
        int viewEnd = (viewStart = (playerZ + trackLength + cameraOffset) % trackLength) - cameraOffset + 153600;
        int next;
        if (drawCursor >= sortedCount) {
            next = 0;
            drawCursor = sortedLast;
        } else {
            next = (drawCursor + 1) % sortedCount;
        }
        // Move the drawing cursor to the farthest visible object.
        while (true) {
            int obj;
            int objZ = posZ[obj = sortedObjects[next]];
            if (obj == 0 || (objZ < viewStart ? objZ + trackLength : objZ) > viewEnd || objZ > viewEnd) {
                break;
            }
            drawCursor = next;
            next = (next + 1) % sortedCount;
        }
        int cursorZ = posZ[sortedObjects[drawCursor]];
        // Then steps back until the cursor's object lies within viewEnd.
        while (true) {
            int obj;
            int objZ = posZ[obj = sortedObjects[drawCursor]];
            if (obj == 0 || (objZ > cursorZ ? objZ - trackLength : objZ) < viewEnd) {
                break;
            }
            drawCursor = (drawCursor + sortedLast) % sortedCount;
        }
        viewSegment = playerZ >> 11;
        viewBaseX = segmentX[viewSegment];
        viewSlope = segmentX[viewSegment + 1] - segmentX[viewSegment];
        // The sky scrolls with heading and road slope and tiles every 128 px; steerAngle at ±5461
        // shifts it about 64 px.
        int scroll = 128 * steerAngle / 10880;
        int skyOffset;
        for (int skyX = (skyOffset = viewSlope + scroll) < 0 ? -128 + -skyOffset % 128 : -(skyOffset % 128);
                skyX < 128; skyX += 128) {
            drawSprite(8 + scenery, skyX, 18, Graphics.TOP | Graphics.LEFT);
        }
        setColor(0);
        fillClipped(0, 48, 128, 80);
        int roadCenter = 64 - scroll;
        int lateral = -scroll + posX[0] * 116 / 9216;
        // Near road bands are spaced 32 depth steps apart, starting offset by the player's z, so
        // the band edges move as the player drives.
        int depthIndex = -((playerZ >> 8) % 32) + 145;
        int row = 52;
        int center;
        int half;
        int left = (center = roadCenter + roadOffset(52) - 4 * lateral / 58) - (half = roadHalfWidth[52]);
        int right = center + half;
        // Far part first, from row 52 down to just below the horizon, in 3-row strips made of two
        // triangles each.
        while (row <= horizonRow + 1) {
            int prevRow = row;
            row += 3;
            int rowCenter = roadCenter + roadOffset(row) - (row - 48) * lateral / 58;
            int rowHalf = roadHalfWidth[row];
            int prevLeft = left;
            int prevRight = right;
            left = rowCenter - rowHalf;
            right = rowCenter + rowHalf;
            int color;
            directGraphics.fillTriangle(prevLeft, prevRow, prevRight, prevRow, right, row, color = roadColor[prevRow]);
            directGraphics.fillTriangle(prevLeft, prevRow, left, row, right, row, color);
        }
        // Near part, band by band, down to the screen bottom.
        row = depthToRow[depthIndex];
        left = (center = roadCenter + roadOffset(row) - (row - 48) * lateral / 58) - (half = roadHalfWidth[row]);
        right = center + half;
        while (row < 128) {
            int prevRow = row;
            depthIndex -= 32;
            if (depthIndex < 0) {
                depthIndex = 0;
            }
            row = depthToRow[depthIndex];
            int rowCenter = roadCenter + roadOffset(row) - (row - 48) * lateral / 58;
            int rowHalf = roadHalfWidth[row];
            int prevLeft = left;
            int prevRight = right;
            left = rowCenter - rowHalf;
            right = rowCenter + rowHalf;
            int color;
            directGraphics.fillTriangle(prevLeft, prevRow, prevRight, prevRow, right, row, color = roadColor[prevRow]);
            directGraphics.fillTriangle(prevLeft, prevRow, left, row, right, row, color);
        }
        // The camera sits 6650 behind the player.
        int cameraZ = playerZ - 6650;
        if (playerZ > finishLineStart && playerZ < finishLineEnd) {
            int distance = finishLinePos - cameraZ;
            int lineRow = depthToRow[distance >> 8];
            int lineHalf = roadHalfWidth[lineRow];
            int segments = distance - cameraOffset >> 11;
            int offset;
            try {
                offset = (segmentX[viewSegment + segments] - viewBaseX) / segments - viewSlope;
            } catch (Exception exc) {
                offset = 0;
            }
            backBuffer.setColor(lineColor[lineRow]);
            backBuffer.fillRect(offset + roadCenter - lineHalf - (lineRow - 48) * lateral / 58, lineRow,
                    lineHalf << 1, 1);
        }
        int first;
        // Walks the ring from the farthest visible object toward the camera, drawing back to
        // front. Objects past viewDistance are skipped until the player has been drawn; after
        // that, the first such object ends the walk.
        int slot = first = drawCursor;
        int cameraWrapped = (cameraZ + trackLength) % trackLength;
        boolean playerDrawn = false;
        do {
            int obj = sortedObjects[slot];
            int distance;
            if ((distance = posZ[obj] - cameraWrapped) < 0) {
                distance += trackLength;
            }
            if (distance > viewDistance) {
                if (playerDrawn) {
                    break;
                }
            } else if (obj == 0) {
                if (playerDrawn) {
                    break;
                }
                if (rampObject < 0) {
                    drawPlayerCar();
                }
                playerDrawn = true;
            } else {
                int objRow = depthToRow[distance >> 8];
                int segments = distance >> 11;
                int offset;
                try {
                    offset = (segmentX[viewSegment + segments] - viewBaseX) / segments - viewSlope;
                } catch (Exception exc) {
                    offset = 0;
                }
                // Sideways screen position grows with the row's distance below the horizon: (row -
                // 48) / 58 of the x difference in pixels.
                int objX = roadCenter + offset - (objRow - 48) * (lateral - posX[obj] * 116 / 9216) / 58;
                if (obj >= 7) {
                    short kind;
                    // Ramps are drawn as a trapezoid rising from their base row, with lit edges.
                    if ((kind = objectKind[obj]) == 1) {
                        int base;
                        int rampRow = objRow + (base = rampBase[objRow]);
                        int rampCenter;
                        int rampHalf;
                        int rampLeft = (rampCenter = roadCenter + roadOffset(rampRow)
                                - (rampRow - 48) * (lateral - posX[obj] * 116 / 9216) / 58)
                                - (rampHalf = rampHalfWidth[rampRow]);
                        int rampRight = rampCenter + rampHalf;
                        int topHalf;
                        int topLeft = objX - (topHalf = rampHalf * 3 / 4);
                        int topRight = objX + topHalf;
                        int height;
                        int topRow = rampRow - (height = rampHeight[rampRow]);
                        int color = lineColor[rampRow] | 0xff000000;
                        backBuffer.setClip(0, 0, 128, 128);
                        directGraphics.fillTriangle(rampLeft, rampRow, rampRight, rampRow, topLeft, topRow, color);
                        directGraphics.fillTriangle(rampRight, rampRow, topRight, topRow, topLeft, topRow, color);
                        backBuffer.setColor(edgeColor[rampRow]);
                        int sideRow;
                        backBuffer.drawLine(rampLeft, rampRow, rampLeft, sideRow = rampRow - height + base);
                        backBuffer.drawLine(rampLeft, sideRow, topLeft, topRow);
                        backBuffer.drawLine(rampRight, rampRow, rampRight, sideRow);
                        backBuffer.drawLine(rampRight, sideRow, topRight, topRow);
                    } else {
                        drawFrames(kind + rowScale[objRow], objX, objRow);
                    }
                } else {
                    // Racers use frames 65 + scale and traffic uses 72 + scale.
                    drawFrames((obj >= 4 ? 72 : 65) + rowScale[objRow], objX, objRow);
                }
            }
            if (--slot < 0) {
                slot = sortedLast;
            }
        } while (slot != first);
        // On a ramp the car is drawn last, above the ramp.
        if (rampObject >= 0) {
            drawPlayerCar();
        }
        // The HUD strip lives in the 18 px offscreen buffer, and only changed digits are redrawn.
        if (hudDirty) {
            useOffscreen();
            drawTextString(2, Math.min(lapCount, Math.max(laps[0], 0)), 113, 10, 0);
            drawTextString(2, ranks[0] + 1, 94, 10, 0);
            drawTextString(2, gear + 1, 47, 12, 2);
            useFullClip();
            hudDirty = false;
        }
        backBuffer.setClip(0, 0, 128, 128);
        backBuffer.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        int absSpeed = Math.abs(speeds[0]);
        int barWidth;
        // The speed bar reveals sprite 4 in proportion to speed over the gear's max, 52 px at the
        // max.
        if ((barWidth = 69 * absSpeed / gearMaxSpeed[gear] - 17) > 0) {
            backBuffer.setClip(3, 0, barWidth, 128);
            backBuffer.drawImage(sprites[4], 3, 3, Graphics.TOP | Graphics.LEFT);
        }
        if (nitro > 0) {
            // The nitro bar is 1 + nitro * 31 / 250 px wide, so 32 px when full.
            backBuffer.setClip(9, 0, 1 + nitro * 31 / 250, 128);
            backBuffer.drawImage(sprites[5], 9, 12, Graphics.TOP | Graphics.LEFT);
        }
        drawTextString(1, absSpeed / speedDivisor, 91, 1, 2);
        if (manualGears && finishTime == 0) {
            // Shift light colours run from grey through two thresholds to the upshift point; the
            // top gear, or any speed below the downshift point, shows dark grey.
            if (gear < gearCount - 1 && absSpeed >= gearDownSpeed[gear]) {
                drawInsetBox(0, 18, 15, 15,
                        absSpeed > gearShiftSpeed[gear] ? 16720418
                        : absSpeed > gearBetter[gear] ? 2293538 : absSpeed > gearGood[gear] ? 2237183 : 11184810);
            } else {
                drawInsetBox(0, 18, 15, 15, 4473924);
            }
        }
        // Start lights by countdown stage until raceTime reaches 25, then the finish banner with
        // rank and time, or the running time.
        if (falseStart) {
            drawFrames(61, 64, 64);
        } else if (raceTime < 25) {
            int light;
            drawFrames(light = countdown < 50 ? 58 : countdown < 75 ? 59 : 60, 5, 30);
            drawFrames(light, 110, 30);
        } else if (finishTime != 0) {
            drawFrames(64, 64, 64);
            if (racerCount > 1) {
                drawTextString(1, ranks[0] + 1, 64, 34, 9);
            }
            drawTime(0, finishTimes[0], 99, 127, 18, 2);
        } else {
            drawTime(0, raceTime + bonusTime, 100, 127, 18, 2);
        }
        if (paused) {
            drawString(0, 14, 64, 64, 5);
            drawString(0, 15, 127, 127, 10);
            return;
        }
        if (!falseStart) {
            if (hasNitro) {
                drawSpriteItem(78, 0, 128, 8);
            }
            drawSpriteItem(76, 128, 128, 10);
        }
    }

    /**
     * Fills the per-row tables for screen rows 48 to 191, where row 48 is the vanishing line, and
     * the depth-to-row table that inverts rowDepth.
     */
    private static void initRoad() {
        for (int row = 48; row < 192; row++) {
            int offset = row - 48;
            int above = 128 - row;
            // Road colour blends per channel from (32, 32, 80) at row 48 to (176, 176, 176) at row
            // 128, with the alpha set for DirectGraphics.fillTriangle.
            roadColor[row] = ((32 * above + 176 * offset) / 80 << 16) + ((32 * above + 176 * offset) / 80 << 8)
                    + (80 * above + 176 * offset) / 80 | 0xff000000;
            lineColor[row] = row >= 128 ? 16777215
                    : ((80 * above + 255 * offset) / 80 << 16) + ((80 * above + 255 * offset) / 80 << 8)
                    + (80 * above + 255 * offset) / 80;
            edgeColor[row] = row >= 128 ? 16777215
                    : ((136 * above + 255 * offset) / 80 << 16) + ((136 * above + 255 * offset) / 80 << 8)
                    + (136 * above + 255 * offset) / 80;
            // Widths and heights grow linearly below row 48; at row 128 the road's half width is
            // 160 px, wider than the screen.
            roadHalfWidth[row] = offset * 160 / 80;
            if (offset >= 4) {
                // Example: row 128 has offset 80, so (514286 / 80 - 8867) * 5 / 3 = -4065.
                rowDepth[row] = (514286 / offset - 8867) * 5 / 3;
            }
            // Example: row 106 (offset 58) gives index 12, capped at 11, so scale 6.
            rowScale[row] = SPRITE_SCALES[Math.min(offset * 12 / 58, 11)];
            rampHalfWidth[row] = offset * 80 / 80;
            rampHeight[row] = offset * 35 / 80;
            rampBase[row] = offset * 12 / 80;
        }
        // Rows 48 to 51 reuse the depth of row 52.
        roadFirstDepth = rowDepth[52];
        for (int row = 48; row < 52; row++) {
            rowDepth[row] = roadFirstDepth;
        }
        depthRows = (roadFirstDepth >> 8) + 1;
        // cameraOffset becomes -4065, so viewDistance is 157665.
        viewDistance = 153600 - (cameraOffset = rowDepth[128]);
        // Index i stands for distance (i - 25) * 256. The array covers up to row 52's depth plus
        // 32 steps, so band stepping can run past it.
        depthToRow = new int[depthRows + 25 + 32];
        for (int idx = 0; idx < depthToRow.length; idx++) {
            int depth = (idx - 25 << 8) * 3 / 5 + 8867;
            depthToRow[idx] = 48 + 514286 / depth;
        }
        // Index 145 gives the horizon used by the far road pass: row 66.
        horizonRow = depthToRow[145];
    }

    /**
     * Draws the fixed HUD strip into the race offscreen buffer (frame 63 only for units 0), with
     * racer and lap totals, and marks the changing digits for redraw.
     */
    private static void drawHudStrip() {
        useOffscreen();
        setColor(2236962);
        fillClipped(0, 0, 128, 18);
        drawFrames(62, 0, 0);
        if (units == 0) {
            drawFrames(63, 0, 0);
        }
        drawTextString(2, racerCount, 102, 10, 0);
        drawTextString(2, lapCount, 121, 10, 0);
        hudDirty = true;
        speedDivisor = SPEED_UNITS[units];
        landTime = -1;
    }

    /**
     * Price of a part level: the level's base price times the car's scale, divided by the sum of
     * all base prices. Example: 500 * 3000 / 15000 = 100.
     */
    private static int partPrice(int car, int part, int level) {
        return getStat(18 + part, level - 1) * getStat(4, car) / totalUpgradeCost;
    }

    /**
     * Racer count, cell 0 of the championship's row.
     */
    private static int championshipRacers() {
        return getStat(28 + championship, 0);
    }

    /**
     * Runs numbered commands from menus and from runFrame; some cases fall into the next one on
     * purpose.
     */
    private static void handleMenuCommand(int index) {
        switch (index) {
            case 1:
                settingsChanged = true;
                vibration = !vibration;
                return;
            case 2:
                settingsChanged = true;
                toggleSoundMode();
                return;
            case 3:
                quickDifficulty = (quickDifficulty + 1) % 5;
                return;
            case 4:
                settingsChanged = true;
                units ^= 1;
                return;
            case 6:
                // Leaving settings saves first, through 202, if anything changed.
                runMenuCommand(settingsChanged ? 202 : returnScreen);
                return;
            case 7:
                // Opens the shop with the first unlocked car not yet owned.
                nextScreen = raceInChampionship == 0 ? 105 : 147;
                shopCar = 0;
                while (shopCar <= maxCarUnlocked) {
                    if (!ownedCars[shopCar]) {
                        return;
                    }
                    shopCar++;
                }
                break;
            case 8:
                quickTraffic ^= 1;
                return;
            case 9:
                nextScreen = careerStarted ? 124 : 102;
                return;
            case 10:
            case 11:
            case 12:
                // Commands 10 to 12 pick the game mode and set up a race on a later frame.
                gameMode = index - 10;
                nextScreen = 206;
                return;
            case 13:
                nextScreen = gameMode == 0 ? 120 : 124;
                return;
            case 14:
                quickColor = (quickColor + 1) % 8;
                return;
            case 15:
                quickUpgraded ^= 1;
                return;
            case 16:
                if (raceInChampionship == 0) {
                    // Starts from the newest championship unless all 30 are won.
                    if (championshipReached < 30) {
                        championship = championshipReached;
                    }
                    nextScreen = 109;
                    return;
                }
                nextScreen = 134;
                return;
            case 17:
                // Buys the shop car and makes it current.
                ownCar(currentCar = shopCar);
                money -= getStat(3, shopCar);
                nextScreen = 103;
                careerDirty = true;
                return;
            case 18:
                quickOpponents = (quickOpponents + 1) % 3;
                return;
            case 19:
                partCursor = cursor;
                // Row 0 is the colour row, so parts start at row 1.
                selectedPart = partSlots[partCursor - 1];
                nextScreen = 116;
                return;
            case 21: {
                // Buys the level chosen on screen 136 and stays on the level list while higher
                // levels remain.
                int slot = currentCar * 8 + selectedPart;
                partLevels[slot] = (byte) partLevel;
                money -= partCost;
                careerDirty = true;
                if (partLevel < getStat(16, slot)) {
                    nextScreen = 116;
                    return;
                }
                nextScreen = 115;
                keepCursor = true;
                return;
            }
            case 22:
                retrying = true;
                falseStart = false;
                nextScreen = 206;
                return;
            case 23:
                nextScreen = raceInChampionship == 0 ? 103 : 139;
                return;
            case 24:
                quickRaceType = cursor;
                nextScreen = fromCareer ? 133 : 132;
                return;
            case 25:
                if (quickRaceType == 1) {
                    // In drag mode this cycles the length from 4 to 12; 12 wraps to 4.
                    if (++dragLength > 12) {
                        dragLength = 4;
                        return;
                    }
                    break;
                }
                nextScreen = 110;
                return;
            case 26:
                fewerObstacles = !fewerObstacles;
                settingsChanged = true;
                return;
            case 27:
                // Next screen depends on the game mode.
                nextScreen = gameMode == 0 ? 132 : gameMode == 1 ? 133 : 209;
                break;
            case 200:
                requestQuit();
                return;
            case 207:
                // Starting a career also saves, by falling through into 201.
                quickDifficulty = careerDifficulty = cursor;
                startCareer();
            case 201:
                saveSettings();
                nextScreen = 124;
                return;
            case 202:
                saveSettings();
                // Returns to the screen that opened settings, or to 143 when the obstacle setting
                // changed during a paused race.
                nextScreen = fewerObstacles != savedObstacleSetting && returnScreen == 125 ? 143 : returnScreen;
                return;
            case 203: {
                int racers;
                // New championship: random rival names for the other slots, empty points, a rival
                // colour, then it falls into race setup.
                rivalNames = shuffle(racers = championshipRacers(), 8);
                points = new byte[racers];
                standings = new byte[racers];
                rivalCarColor = otherColor(carColors[currentCar]);
                gameMode = 2;
                raceInChampionship = 0;
            }
            case 206:
                setupRace();
                return;
            case 204:
                loadGroup(pendingGroup);
                return;
            case 209: {
                int[] order = new int[4];
                // Scores the finished race: first place gets carCount - 1 points and last gets 0.
                for (int iter = 0; iter < carCount; iter++) {
                    int score = carCount - ranks[iter] - 1;
                    // Sort key: total points, then this race's score, then slot index, packed as
                    // (points << 16) + (score << 8) + slot. The low byte becomes the standings
                    // entry.
                    order[iter] = ((points[iter] += score) << 16) + (score << 8) + iter;
                }
                for (int iter = 0; iter < carCount; iter++) {
                    for (int innerIter = iter + 1; innerIter < carCount; innerIter++) {
                        if (order[innerIter] > order[iter]) {
                            int temp = order[innerIter];
                            order[innerIter] = order[iter];
                            order[iter] = temp;
                        }
                    }
                }
                for (int iter = 0; iter < carCount; iter++) {
                    standings[iter] = (byte) order[iter];
                }
                // After the last race, winning the newest championship unlocks the next one.
                if (++raceInChampionship == raceCounts[championship]) {
                    raceInChampionship = 0;
                    if (standings[0] == 0 && championship == championshipReached) {
                        championshipReached++;
                        newTrophy = true;
                        int level;
                        // The highest car level whose threshold in row 2 is at most
                        // championshipReached is unlocked. Example: thresholds 0, 2, 5 and 3 won
                        // give level 1.
                        for (level = 0; level <= 8 && championshipReached >= getStat(2, level); level++) {
                        }
                        level--;
                        if (level > maxCarUnlocked) {
                            maxCarUnlocked = level;
                            maxCarQuick = Math.max(maxCarQuick, level);
                            afterResults = 135;
                        }
                        // Prize money from cell 1 of the championship row.
                        money += getStat(28 + championship, 1);
                        if (championship == 29) {
                            afterResults = 141;
                        } else {
                            // Unlocks every track used by the next championship.
                            int trackPos = offsets[28 + championshipReached] + 3;
                            for (int race = 0; race < raceCounts[championshipReached]; race++) {
                                unlockedTracks[table[trackPos]] = true;
                                trackPos += 3;
                            }
                        }
                    }
                }
                saveSettings();
                nextScreen = 144;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the right-hand values on screens whose rows show settings, quick race choices, points
     * or finish times.
     */
    private static void drawMenuValues() {
        switch (currentScreen) {
            case 116:
                drawValueMarker(partLevel);
                break;
            case 121:
                drawValueString(0, 3 + soundMode);
                drawValueOnOff(1, vibration);
                drawValueString(2, 36 + units);
                drawValueString(3, fewerObstacles ? 29 : 30);
                return;
            case 132:
                if (quickRaceType != 1) {
                    drawValueString(0, 196 + quickTrack);
                    drawValueString(4, 3 + quickTraffic);
                } else {
                    // In drag mode, row 0 shows the length string.
                    drawValueString(0, 170 + dragLength - 4);
                }
                drawValueString(1, 75 + quickCar);
                drawValueString(6, 31 + quickDifficulty);
                drawValueString(3, 111 + quickUpgraded);
                drawValueColor(2, PALETTE[quickColor]);
                drawValueString(5, 204 + quickOpponents);
                return;
            case 133:
                if (quickRaceType != 1) {
                    drawValueString(2, 3 + quickTraffic);
                    drawValueString(0, 196 + quickTrack);
                } else {
                    drawValueString(0, 170 + dragLength - 4);
                }
                drawValueString(1, 75 + currentCar);
                drawValueString(4, 31 + quickDifficulty);
                drawValueString(3, 204 + quickOpponents);
                return;
            case 144:
                for (int line = 0; line < championshipRacers(); line++) {
                    drawValueNumber(line, points[standings[line]]);
                }
                break;
            case 145:
                for (int car = 0; car < carCount; car++) {
                    // An unfinished racer holds minus its laps behind, which picks string 151 plus
                    // that count.
                    if (finishTimes[car] < 0) {
                        textLen = copyString(160, textBuffer, 0);
                        textLen = replaceString(textBuffer, textLen, (byte) -5, 151 - finishTimes[car]);
                        drawValueText(ranks[car], textBuffer, 0, textLen);
                    } else {
                        // Result rows are ordered by rank.
                        drawValueTime(ranks[car], finishTimes[car]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches currentScreen to nextScreen. It stores the cursor of the screen being left, copies
     * the new menu row, prepares the new screen's state, and finally draws table menus.
     */
    private static void enterScreen() {
        disabledMask = 0;
        stopSound();
        if (currentScreen >= 120) {
            table[offsets[currentScreen - 120 + 58] + 4] = (short) cursor;
        }
        switch (currentScreen) {
            case 106:
            case 107:
                // Leaving these car pickers keeps the cursor of the menu returned to.
                keepCursor = true;
                break;
            default:
                break;
        }
        int previousScreen = currentScreen;
        currentScreen = nextScreen;
        if (nextScreen >= 120) {
            int row = currentScreen - 120 + 58;
            // Works on a copy, so the builders below can change menuData without touching the
            // table.
            menuData = new short[sizes[row]];
            System.arraycopy(table, offsets[row], menuData, 0, sizes[row]);
        }
        switch (nextScreen) {
            case 101:
                musicStarted = false;
                drawHudStrip();
                playSound(startSound);
                if (firstRace) {
                    playSound(1);
                    firstRace = false;
                }
                break;
            case 102:
                openNameEntry();
                break;
            case 103:
                // Visiting the garage abandons a championship in progress.
                if (raceInChampionship != 0) {
                    raceInChampionship = 0;
                    careerDirty = true;
                }
            case 107:
                // drawCarPage reads its title from itemCount, its left key from visibleCount and
                // the upgrade mode from listTop.
                itemCount = 84;
                visibleCount = nextScreen == 103 ? 11 : nextScreen == 107 ? 6 : 13;
                listTop = 2;
                selectable = ownedCount > 1;
                drawCarPage(firstVisible = currentCar);
                break;
            case 105:
                raceInChampionship = 0;
                itemCount = 89;
                visibleCount = 12;
                listTop = 0;
                selectable = maxCarUnlocked > ownedCount;
                drawCarPage(shopCar);
                break;
            case 106:
                itemCount = 114;
                visibleCount = 6;
                firstVisible = quickCar;
                listTop = quickUpgraded;
                selectable = maxCarQuick > 0;
                drawCarPage(firstVisible);
                break;
            case 108:
                itemCount = 116;
                visibleCount = 6;
                listTop = 2;
                firstVisible = carColors[currentCar];
                selectable = false;
                drawCarPage(currentCar);
                break;
            case 109:
                raceInChampionship = 0;
                drawChampionshipPage();
                break;
            case 110:
                returnScreen = previousScreen;
                firstVisible = quickTrack;
                listTop = quickLaps;
                itemCount = dragLength;
                drawTrackPicker();
                break;
            case 115: {
                itemCount = 115;
                visibleCount = 6;
                listTop = 2;
                drawCarPage(currentCar);
                int partTotal = 0;
                // Lists the parts this car can upgrade.
                for (int part = 0; part < 8; part++) {
                    if (getStat(16, currentCar * 8 + part) != 0) {
                        partSlots[partTotal++] = part;
                    }
                }
                int rows;
                // Builds a cursor list in place: row 0 (string 207) opens the colour screen 108;
                // each part row uses string 208 + part and command 19; back returns to 103.
                menuData = new short[((rows = partTotal + 1) << 1) + 6];
                menuData[5] = 103;
                menuData[0] = 1;
                menuData[6] = 207;
                menuData[6 + rows] = 108;
                for (int part = 0; part < partTotal; part++) {
                    menuData[part + 7] = (short) (208 + partSlots[part]);
                    menuData[part + rows + 7] = 19;
                }
                // Returning from the level screen puts the cursor back on the part.
                if (keepCursor) {
                    pendingCursor = partCursor;
                }
                layoutMenu(64, 115);
                break;
            }
            case 116: {
                int firstString;
                // Builds a list of the part's levels, with labels starting at the part's first
                // string plus the car's offset.
                itemCount = firstString = getStat(26, selectedPart);
                visibleCount = 6;
                listTop = 2;
                drawCarPage(currentCar);
                drawPartPicture(selectedPart);
                int slot = currentCar * 8 + selectedPart;
                partLevel = partLevels[slot];
                int levels = getStat(16, slot) + 1;
                pendingCursor = partLevel;
                menuData = new short[(levels << 1) + 6];
                menuData[5] = 115;
                menuData[0] = 1;
                int levelString = firstString + (getStat(17, slot) + 1);
                partCost = 0;
                for (int level = 0; level < levels; level++) {
                    menuData[level + 6] = (short) (levelString + level);
                    if (level <= partLevel) {
                        menuData[level + levels + 6] = 0;
                    } else {
                        // Only the first level above the current one is priced; higher ones are
                        // disabled below.
                        if (partCost == 0) {
                            partCost = partPrice(currentCar, selectedPart, level);
                        }
                        // Command 136 confirms a purchase the player can afford, and 137 is the
                        // screen for one they cannot.
                        menuData[level + levels + 6] = (short) (money >= partCost ? 136 : 137);
                    }
                }
                // Enables only the current level and the next. Example: partLevel 2 leaves bits 2
                // and 3 clear.
                disabledMask = ~(3 << partLevel);
                layoutMenu(64, 115);
                break;
            }
            case 120:
                // Menu music starts once, if sound is on.
                if (!musicStarted && soundMode != 0) {
                    playSound(0);
                    musicStarted = true;
                }
                break;
            case 121:
                settingsChanged = false;
                returnScreen = previousScreen;
                savedObstacleSetting = fewerObstacles;
                break;
            case 122: {
                textLen = copyString(39, textBuffer, 0);
                String version;
                int length;
                // The application version string becomes glyph values: digits by their low four
                // bits, and '.' as glyph 10.
                byte[] digits = new byte[length = (version = MainMidlet.instance
                        .getAppProperty("MIDlet-Version")).length()];
                for (int idx = 0; idx < length; idx++) {
                    char ch = version.charAt(idx);
                    digits[idx] = (byte) (ch == '.' ? 10 : ch & 0xf);
                }
                textLen = replaceByte(textBuffer, textLen, (byte) -5, digits, 0, length);
                break;
            }
            case 124:
                // Disables row 3 once every unlocked car is owned.
                if (ownedCount > maxCarUnlocked) {
                    disabledMask = 8;
                }
                break;
            case 125:
                paused = true;
                break;
            case 128:
                // The title and back target depend on whether the career menu opened this screen.
                fromCareer = previousScreen == 124;
                menuData[1] = (short) (fromCareer ? 113 : 101);
                menuData[5] = (short) previousScreen;
                break;
            case 132:
            case 133:
                // The title follows the race type, and row 0's label changes for drag races.
                menuData[1] = (short) (286 + quickRaceType);
                menuData[6] = (short) (quickRaceType == 1 ? 110 : 102);
                if (quickRaceType != 1 && quickRaceType != 3) {
                    break;
                }
                // Drag races and time trials have no traffic, so the traffic row is disabled: row
                // 2 on screen 133 and row 4 on screen 132.
                disabledMask = fromCareer ? 4 : 16;
                break;
            case 134:
            case 139:
            case 147:
                // Championship notice text with its name filled in.
                textLen = copyString(nextScreen == 134 ? 270 : 272, textBuffer, 0);
                textLen = replaceString(textBuffer, textLen, (byte) -5, 121 + championship);
                break;
            case 141:
                // The final message names the player and then falls through to clear afterResults.
                textLen = copyString(275, textBuffer, 0);
                textLen = replaceByte(textBuffer, textLen, (byte) -5, playerName, 0, playerNameLength);
            case 135:
                afterResults = 0;
                break;
            case 136:
                partLevel = cursor;
                break;
            case 144: {
                // Standings page: after the last race the keys lead on to afterResults or the
                // career menu; otherwise they offer the next race.
                boolean lastRace = raceInChampionship == 0;
                menuData[3] = (short) (lastRace ? 10 : 7);
                int afterScreen;
                menuData[5] = (short) (afterScreen = afterResults == 0 ? 124 : afterResults);
                menuData[2] = (short) (lastRace ? 0 : 10);
                menuData[4] = (short) (lastRace ? afterScreen : 12);
                textLen = 0;
                int row = 28 + championship;
                // One line per place, with the player's name or the rival's name.
                for (int place = 0; place < getStat(row, 0); place++) {
                    textLen = copyString(262, textBuffer, textLen);
                    replaceAllByte(textBuffer, textLen, (byte) -5, place + 1);
                    byte racer;
                    if ((racer = standings[place]) == 0) {
                        textLen = replaceByte(textBuffer, textLen, (byte) -6, playerName, 0, playerNameLength);
                    } else {
                        textLen = replaceString(textBuffer, textLen, (byte) -6, 252 + rivalNames[racer]);
                    }
                }
                if (lastRace) {
                    textLen = copyString(standings[0] == 0 ? newTrophy ? 264 : 265 : 266, textBuffer, textLen);
                    newTrophy = false;
                    textLen = replaceNumber(textBuffer, textLen, (byte) -5, getStat(row, 1));
                    break;
                }
                // Then a description of the next race: type, laps and track, or the drag length.
                int raceOffset = raceInChampionship * 3;
                int type = getStat(row, 2 + raceOffset) % 10;
                int track = getStat(row, 3 + raceOffset);
                int raceLaps = getStat(row, 4 + raceOffset);
                textLen = copyString(263, textBuffer, textLen);
                if (type == 1) {
                    textLen = copyString(268, textBuffer, textLen);
                    textLen = replaceString(textBuffer, textLen, (byte) -5, 170 + raceLaps - 4);
                    break;
                }
                textLen = copyString(267, textBuffer, textLen);
                textLen = replaceString(textBuffer, textLen, (byte) -5, 282 + type);
                textLen = replaceString(textBuffer, textLen, (byte) -6, 161 + raceLaps);
                textLen = replaceString(textBuffer, textLen, (byte) -7, 188 + track);
                break;
            }
            case 145: {
                textLen = 0;
                for (int car = 0; car < carCount; car++) {
                    // A racer still short of the last lap gets minus its laps behind, no lower
                    // than -lapCount.
                    if (!timeTrial && laps[car] < lapCount) {
                        finishTimes[car] = Math.max(laps[car] - lapCount, -lapCount);
                    } else if (finishTimes[car] == 0) {
                        // A time-trial car without a time gets raceTime scaled by total distance
                        // over distance covered; halfway round gives twice raceTime.
                        finishTimes[car] = (int) ((long) (trackLength * lapCount) * raceTime
                                / (trackLength * (laps[car] - 1) + posZ[car]));
                    }
                    if (timeTrial) {
                        rankOrder[car] = car;
                        // Time-trial rivals carry the penalty from buildTrack, and places are then
                        // sorted by time.
                        if (car != 0) {
                            finishTimes[car] += timePenalty;
                        }
                    }
                }
                if (timeTrial) {
                    for (int first = 0; first < carCount; first++) {
                        for (int second = first + 1; second < carCount; second++) {
                            int firstCar;
                            int secondCar;
                            if (finishTimes[firstCar = rankOrder[first]] > finishTimes[secondCar = rankOrder[second]]) {
                                rankOrder[first] = secondCar;
                                rankOrder[second] = firstCar;
                            }
                        }
                    }
                    for (int place = 0; place < carCount; place++) {
                        ranks[rankOrder[place]] = place;
                    }
                }
                // Quick races pick random rival names each time.
                byte[] names = shuffle(carCount, 8);
                for (int place = 0; place < carCount; place++) {
                    textLen = copyString(262, textBuffer, textLen);
                    replaceAllByte(textBuffer, textLen, (byte) -5, place + 1);
                    int racer;
                    if ((racer = rankOrder[place]) == 0) {
                        if (!careerStarted) {
                            textLen = replaceString(textBuffer, textLen, (byte) -6, 292);
                        } else {
                            textLen = replaceByte(textBuffer, textLen, (byte) -6, playerName, 0, playerNameLength);
                        }
                    } else {
                        textLen = replaceString(textBuffer, textLen, (byte) -6,
                                252 + (gameMode != 2 ? names : rivalNames)[racer]);
                    }
                }
                textLen--;
                break;
            }
            default:
                break;
        }
        if (nextScreen >= 120) {
            drawMenu();
        }
        keepCursor = false;
        cheatCode = 0;
        System.gc();
    }

    /**
     * Clears the picture area and draws car frame 39 + car over the given body colour.
     */
    private static final void drawCarPicture(int car, int colorValue) {
        setColor(526344);
        fillClipped(41, 35, 60, 18);
        fillFrames(39 + car, 9, 25, colorValue);
    }

    /**
     * Draws the frame for a part number.
     */
    private static final void drawPartPicture(int part) {
        int headerSprite;
        if ((headerSprite = PART_SPRITES[part]) >= 0) {
            drawFrames(headerSprite, 9, 25);
        }
    }

    /**
     * Draws a car page into the offscreen image: title and keys from itemCount and visibleCount,
     * the car picture, three stat bars and, on some screens, the stat figures and money.
     */
    private static final void drawCarPage(int car) {
        boolean showStats = currentScreen != 115 && currentScreen != 116;
        boolean darkPalette = !showStats;
        boolean showDetails = showStats && currentScreen != 108;
        drawPanel(itemCount, visibleCount, 8);
        drawFrameBox(1, 22, 127, 115);
        fillClipped(1, 64, 126, 1);
        if (showStats) {
            fillClipped(1, 77, 126, 1);
        }
        fillClipped(112, 22, 1, 42);
        // Upgrade mode 2 shows the car's own colour, darker on the part screens; other modes show
        // a fixed colour.
        drawCarPicture(car, listTop == 2 ? (darkPalette ? PALETTE_DARK : PALETTE)[carColors[car]] : 16776960);
        if (showStats) {
            drawString(0, 66 + car, 64, 71, 5);
            if (selectable) {
                drawFrames(3, 11, 71);
                drawFrames(4, 117, 71);
            }
        }
        // Stat bars use the stats for the upgrade mode in listTop, which also resets the player's
        // race figures.
        computeStats(car, listTop, true);
        int barX = 114;
        for (int barIndex = 0; barIndex < 3; barIndex++) {
            // Bar height is 1 + 38 * stat / 100 px, so a stat of 50 gives 20 px.
            int barHeight = 1 + 38 * carStats[barIndex] / 100;
            setColor(STAT_COLORS[barIndex]);
            fillClipped(barX, 63 - barHeight, 3, barHeight);
            barX += 4;
            if (showDetails) {
                drawInsetBox(114, 80 + barIndex * 10, 8, 8, STAT_COLORS[barIndex]);
            }
        }
        if (showDetails) {
            drawString(0, 85, 6, 80, 0);
            drawString(0, 86 + units, 6, 90, 0);
            drawString(0, 88, 6, 100, 0);
            drawFormatted(statTopSpeed, 96 + units, 112, 80, 2);
            byte[] buffer = new byte[10];
            // Acceleration is shown in tenths: statAccel / 10 fills the whole part and statAccel %
            // 10 the tenths.
            int bufLen = replaceNumber(buffer, copyString(98, buffer, 0), (byte) -5, statAccel / 10);
            replaceAllByte(buffer, bufLen, (byte) -6, statAccel % 10);
            drawTextBytes(0, buffer, 0, bufLen, 112, 90, 2);
            drawTextString(0, statGrip, 112, 100, 2);
        }
        // Money is shown on the garage, shop and part screens.
        if (currentScreen == 105 || currentScreen == 103 || currentScreen == 115 || currentScreen == 116) {
            drawFormatted(money, 95, 1, 9, 0);
        }
        if (currentScreen == 105) {
            drawFormatted(getStat(3, car), 95, 4, 24, 0);
        }
    }

    /**
     * Draws the championship chooser: number and name, arrows where browsing is possible, and a
     * text page listing each race, which uses CHAMPIONSHIP_MENU.
     */
    private static final void drawChampionshipPage() {
        drawPanel(117, 6, 8);
        drawFrameBox(1, 22, 127, 115);
        fillClipped(1, 47, 126, 1);
        byte[] buffer = new byte[100];
        drawTextBytes(0, buffer, 0, replaceNumber(buffer, copyString(118, buffer, 0), (byte) -5, championship + 1),
                64, 30, 5);
        drawString(0, 121 + championship, 64, 40, 5);
        if (championship != 0) {
            drawFrames(3, 11, 30);
        }
        if (championship < championshipReached && championship < 29) {
            drawFrames(4, 117, 30);
        }
        menuData = CHAMPIONSHIP_MENU;
        short races = raceCounts[championship];
        int racePos = offsets[28 + championship] + 2;
        textLen = 0;
        // Each race is described by its three table cells: type, track and laps.
        for (int race = 0; race < races; race++) {
            int type = table[racePos++] % 10;
            short track = table[racePos++];
            short raceLaps = table[racePos++];
            if (type == 1) {
                textLen = copyString(120, textBuffer, textLen);
                textLen = replaceString(textBuffer, textLen, (byte) -6, 170 + raceLaps - 4);
            } else {
                textLen = copyString(119, textBuffer, textLen);
                textLen = replaceString(textBuffer, textLen, (byte) -6, 282 + type);
                textLen = replaceString(textBuffer, textLen, (byte) -7, 161 + raceLaps);
                textLen = replaceString(textBuffer, textLen, (byte) -8, 188 + track);
            }
            textLen = replaceNumber(textBuffer, textLen, (byte) -5, race + 1);
        }
        textLen--;
        layoutMenu(47, 115);
    }

    /**
     * Draws the track picker from firstVisible (track), listTop (laps) and itemCount (drag
     * length), with the track's preview image framed in white.
     */
    private static final void drawTrackPicker() {
        drawPanel(187, 6, 8);
        drawFrameBox(1, 22, 127, 115);
        drawString(0, 188 + firstVisible, 64, 34, 5);
        drawFrames(3, 11, 34);
        drawFrames(4, 117, 34);
        // Track 8 shows the drag length string instead of the lap count.
        drawString(0, firstVisible == 8 ? 166 + itemCount : 151 + listTop, 64, 44, 5);
        drawFrames(5, 11, 44);
        drawFrames(6, 117, 44);
        int spriteIdx = getStat(27, firstVisible);
        byte width = spriteW[spriteIdx];
        byte height = spriteH[spriteIdx];
        int drawX = 64 - (width >> 1);
        int drawY = 79 - (height >> 1);
        setColor(16777215);
        fillClipped(drawX - 1, drawY - 1, width + 2, height + 2);
        drawSpriteItem(spriteIdx, drawX, drawY, 0);
    }

    /**
     * Routes a key press to the current screen. Car pages, pickers and the garage handle keys
     * here, the race and name entry have their own handlers, and table menus go through
     * handleMenuInput.
     */
    private static void handleScreenKey(int keyCode, int action) {
        // Keys are ignored while a screen change or command is waiting.
        if (pendingCommand == 0 && nextScreen == 0) {
            screenSwitch: switch (currentScreen) {
                case 101:
                    handleRoadKey(action);
                    return;
                case 102:
                    handleNameKey(keyCode, action);
                    return;
                case 103:
                    break;
                case 105:
                    switch (action) {
                        case 2:
                        case 5:
                            do {
                                // Cycles through unlocked cars, skipping owned ones.
                                shopCar = action == 2 ? shopCar <= 0 ? maxCarUnlocked : shopCar - 1
                                        : shopCar >= maxCarUnlocked ? 0 : shopCar + 1;
                            } while (ownedCars[shopCar]);
                            drawCarPage(shopCar);
                            break;
                        case 8:
                            nextScreen = money >= getStat(3, shopCar) ? 129 : 130;
                            break;
                        case 21:
                            nextScreen = 124;
                            keepCursor = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 106:
                    switch (action) {
                        case 2:
                        case 5:
                            // Left adds maxCarQuick, which steps back one modulo maxCarQuick + 1.
                            drawCarPage(firstVisible = (firstVisible + (action == 2 ? maxCarQuick : 1))
                                    % (maxCarQuick + 1));
                            break;
                        case 8:
                            quickCar = firstVisible;
                        case 21:
                            nextScreen = 132;
                            break;
                        default:
                            break;
                    }
                    return;
                case 107:
                    switch (action) {
                        case 8:
                            currentCar = firstVisible;
                            break;
                        case 21:
                            break;
                        default:
                            break screenSwitch;
                    }
                    nextScreen = 133;
                    keepCursor = true;
                    return;
                case 108:
                    switch (action) {
                        case 2:
                        case 5:
                            useOffscreen();
                            drawCarPicture(currentCar,
                                    PALETTE[firstVisible = (firstVisible + (action == 5 ? 1 : 7)) % 8]);
                            break;
                        case 8:
                            carColors[currentCar] = (byte) firstVisible;
                            careerDirty = true;
                        case 21:
                            nextScreen = 115;
                            break;
                        default:
                            break;
                    }
                    return;
                case 109:
                    switch (action) {
                        case 2:
                            if (championship > 0) {
                                championship--;
                                drawChampionshipPage();
                                return;
                            }
                            return;
                        case 5:
                            if (championship < championshipReached && championship < 29) {
                                championship++;
                                drawChampionshipPage();
                                return;
                            }
                            return;
                        default:
                            handleMenuInput(action);
                            return;
                    }
                case 110:
                    switch (action) {
                        // Up and down change laps between 1 and 8, or the drag length between 4
                        // and 12 on track 8.
                        case 1:
                            if (firstVisible == 8) {
                                if (++itemCount > 12) {
                                    itemCount = 12;
                                }
                            } else if (++listTop > 8) {
                                listTop = 8;
                            }
                            drawTrackPicker();
                            return;
                        case 2:
                        case 5:
                            do {
                                // Left and right skip locked tracks.
                                firstVisible = (firstVisible + (action == 5 ? 1 : 7)) % 8;
                            } while (!unlockedTracks[firstVisible]);
                            drawTrackPicker();
                            return;
                        case 6:
                            if (firstVisible == 8) {
                                if (--itemCount < 4) {
                                    itemCount = 4;
                                }
                            } else if (--listTop < 1) {
                                listTop = 1;
                            }
                            drawTrackPicker();
                            return;
                        case 8:
                            if ((quickTrack = firstVisible) == 8) {
                                dragLength = itemCount;
                                break;
                            }
                            quickLaps = listTop;
                            break;
                        case 21:
                            break;
                        default:
                            return;
                    }
                    keepCursor = true;
                    nextScreen = returnScreen;
                    return;
                default:
                    // On screen 122, digit keys (codes 48 to 57, so keyCode >> 4 is 3) shift their
                    // value into cheatCode. A match of the last five digits grants money, every
                    // track and every quick car.
                    if (currentScreen == 122 && keyCode >> 4 == 3
                            && ((cheatCode = cheatCode << 4 | keyCode & 0xf) & 0xfffff) == 148264) {
                        money += 10000;
                        for (int track = 0; track < 8; track++) {
                            unlockedTracks[track] = true;
                        }
                        maxCarQuick = 8;
                        cheatUsed = true;
                        nextScreen = 140;
                    }
                    if (currentScreen >= 115) {
                        handleMenuInput(action);
                    }
                    return;
            }
            // Garage: left and right cycle owned cars, fire opens the parts list, and back saves
            // first if the career changed.
            switch (action) {
                case 2:
                case 5:
                    do {
                        firstVisible = (firstVisible + (action == 2 ? 8 : 1)) % 9;
                    } while (!ownedCars[firstVisible]);
                    drawCarPage(firstVisible);
                    break;
                case 8:
                    nextScreen = 115;
                    break;
                case 21:
                    nextScreen = careerDirty ? 201 : 124;
                    pendingCursor = 2;
                    break;
                default:
                    break;
            }
            if (currentScreen != 107) {
                currentCar = firstVisible;
            }
        }
    }

    private static void runFrame() {
        // A pending command runs alone in its frame.
        if (pendingCommand != 0) {
            stopSound();
            handleMenuCommand(pendingCommand);
            pendingCommand = 0;
            return;
        }
        // A screen change waits while chooseGroup has a load pending.
        if (nextScreen != 0) {
            chooseGroup();
            if (pendingGroup != 0) {
                return;
            }
            if (nextScreen >= 200) {
                pendingCommand = nextScreen;
                drawFrames(0, 64, 64);
            } else {
                enterScreen();
            }
            nextScreen = 0;
            // Clears the key that caused the change, so it does not act on the new screen.
            keyMask = 0;
            return;
        }
        switch (currentScreen) {
            case 100:
                drawSplash();
                return;
            case 101:
                updateRace();
                drawRoadView();
                return;
            case 102:
                drawNameEntry();
                return;
            case 103:
            case 105:
            case 106:
            case 107:
            case 110:
                drawOffscreen(0, 0);
                return;
            case 108:
                drawOffscreen(0, 0);
                drawString(0, 179 + firstVisible, 64, 96, 5);
                drawFrames(3, 11, 96);
                drawFrames(4, 117, 96);
                return;
            case 115:
                drawMenuBody();
                // On the parts list a part row shows its picture; the colour row shows four
                // swatches.
                if (cursor > 0) {
                    drawPartPicture(partSlots[cursor - 1]);
                    return;
                }
                for (int swatch = 0; swatch < 4; swatch++) {
                    drawInsetBox(107 - 12 * swatch - 11, 25, 11, 11, PALETTE[swatch]);
                }
                break;
            case 116:
                drawMenuBody();
                if (cursor != partLevel) {
                    drawFormatted(partCost, 95, 4, 24, 0);
                    return;
                }
                break;
            case 124:
            case 129:
            case 130:
            case 136:
            case 137:
                drawMenuBody();
                useFullClip();
                setClipRegion(0, 0, 128, 128);
                drawFormatted(money, 95, 1, 9, 0);
                return;
            default:
                drawMenuBody();
                if (frameCounter != 10) {
                    drawTextString(0, frameCounter, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Writes the settings bytes followed by the career state into the one settings record.
     */
    private static void saveSettings() {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outStream);
        try {
            dataOut.write(soundMode);
            dataOut.writeBoolean(vibration);
            dataOut.write(quickDifficulty);
            dataOut.write(units);
            dataOut.writeBoolean(fewerObstacles);
            dataOut.write(quickColor);
            dataOut.write(quickDifficulty);
            dataOut.write(quickUpgraded);
            saveState(dataOut);
            writeRecord("RSR_SETTINGS", outStream);
        } catch (Exception exc) {
        }
    }

    /**
     * Reads in the same order as saveSettings. With no saved record, openRecord returns null, the
     * first read throws, and every field keeps its default.
     */
    private static void loadSettings() {
        try {
            DataInputStream recordIn;
            soundMode = (recordIn = openRecord("RSR_SETTINGS")).read();
            vibration = recordIn.readBoolean();
            quickDifficulty = recordIn.readByte();
            units = recordIn.readByte();
            fewerObstacles = recordIn.readBoolean();
            quickColor = recordIn.read();
            quickDifficulty = recordIn.read();
            quickUpgraded = recordIn.read();
            loadState(recordIn);
        } catch (Exception exc) {
        }
    }

    /**
     * Clears held keys and pauses a running race; hideNotify calls it when the canvas is hidden.
     */
    public static final void resetInput() {
        keyMask = 0;
        if (currentScreen == 101) {
            paused = true;
        }
    }

    /**
     * Integer square root by counting up. Example: 30 gives 5. The loop runs about root times.
     */
    private static final int intSqrt(int value) {
        if (value < 0) {
            value = -value;
        }
        int root;
        for (root = 2; root * root <= value; root++) {
        }
        return root - 1;
    }

    private static final int addBonusObjects(int slot, int limitZ) {
        int limit = Math.min(limitZ, trackLength - 51200);
        if (raceType != 2) {
            return slot;
        }
        while (bonusPos <= limit) {
            if (Math.abs(segmentCurve[bonusPos >> 11]) <= 70) {
                objectKind[slot] = BONUS_KINDS[randomInt(2)];
                posX[slot] = randomInt(16692) - 8346;
                posZ[slot++] = bonusPos;
                obstacleCount++;
            }
            bonusPos += 66560;
        }
        trackImages[19] = true;
        return slot;
    }

    private static void buildTrack() {
        System.gc();
        segmentCount = 0;
        int roadX = 0;
        int slope = 0;
        int angle = 0;
        if (segmentX == null) {
            segmentX = new int[3000];
        }
        trackImages = new boolean[20];
        timePenalty = 0;
        DataInputStream inStream = openResource("/trk");
        try {
            for (int track = 0; track < trackIndex; track++) {
                inStream.skip(inStream.readShort());
            }
            inStream.skip(2L);
            curveCount = 0;
            trackLength = 0;
            scenery = inStream.read();
            short pieceCount = inStream.readShort();
            for (int piece = 0; piece < pieceCount; piece++) {
                short turn = inStream.readShort();
                short length = inStream.readShort();
                int targetSlope;
                int slopeChange = (targetSlope = (angle + turn) * 192 / 256) - slope;
                byte curve = (byte) Math.min(125, Math.max(-125, (turn << 12) / (162 * length)));
                int pieceStart = trackLength;
                for (int step = 1; step <= length; step++) {
                    segmentAngle[segmentCount] = (byte) (angle + turn * step / length);
                    segmentX[segmentCount] = roadX += slope + slopeChange * step / length;
                    segmentCurve[segmentCount++] = curve;
                }
                trackLength = segmentCount << 11;
                angle += turn;
                slope = targetSlope;
                int sharpness = Math.abs(turn);
                if (curve != 0 && sharpness >= 32) {
                    int radius = (int) ((trackLength - pieceStart)
                            + (1024 - sharpness) * 16692L * 22000L / 10240000L);
                    int cornerSpeed;
                    // Keeps only corners that force braking from the base top speed.
                    if ((cornerSpeed = intSqrt((int) ((long) gripValue * radius * 162L
                            / ((long) sharpness << 20))) << 10) < baseTopSpeed) {
                        while (curveCount > 0) {
                            int previous;
                            long previousSpeed = curveSpeed[previous = curveCount - 1];
                            if ((long) (2 * brakePower) * (pieceStart - curveStart[previous])
                                    > previousSpeed * previousSpeed - (long) cornerSpeed * cornerSpeed) {
                                break;
                            }
                            curveCount = previous;
                        }
                        curveStart[curveCount] = pieceStart;
                        curveEnd[curveCount] = trackLength;
                        curveSpeed[curveCount] = cornerSpeed;
                        curveCount++;
                    }
                }
            }
            curveEnd[curveCount] = 102400000;
            curveStart[curveCount] = 102400000;
            short objectCount = inStream.readShort();
            int slot = 7;
            obstacleCount = 0;
            bonusPos = 204800;
            if (!fewerObstacles || trackIndex < 8) {
                for (int idx = 0; idx < objectCount; idx++) {
                    byte type = inStream.readByte();
                    int objX = inStream.readByte() << 10;
                    int objZ = inStream.readShort() << 10;
                    if (type == 14) {
                        if (raceType != 3) {
                            continue;
                        }
                        objX = -3738 + randomInt(7476);
                        timePenalty += TIME_PENALTY[difficulty];
                    } else if (fewerObstacles && !KEEP_OBJECT[type] && obstacleCount > 0
                            && objZ - posZ[slot - 1] < 122880) {
                        continue;
                    }
                    short frame = OBJECT_FRAMES[type];
                    byte spriteId;
                    if ((spriteId = spriteIds[frameSprite[frameStart[frame]]]) != 18 || raceType != 2
                            || !BONUS_TRACKS[trackIndex]) {
                        if (spriteId >= 15) {
                            trackImages[spriteId] = true;
                        }
                        slot = addBonusObjects(slot, objZ);
                        objectKind[slot] = (short) frame;
                        posX[slot] = objX;
                        posZ[slot++] = objZ;
                        obstacleCount++;
                    }
                }
            }
            addBonusObjects(slot, trackLength);
            inStream.close();
        } catch (Exception exc) {
        }
        // Repeats the start of the track past its end so the view can look ahead across the lap line.
        for (int idx = 0; idx < 150; idx++) {
            segmentAngle[idx + segmentCount] = (byte) (segmentAngle[idx] + angle);
            segmentX[idx + segmentCount] = roadX + slope * (idx + 1) + segmentX[idx];
        }
        finishLinePos = trackLength + 2560;
        finishLineStart = finishLinePos - 122880;
        finishLineEnd = finishLinePos - cameraOffset;
    }

    private static void startCareer() {
        careerStarted = true;
        maxCarUnlocked = 0;
        currentCar = 0;
        ownedCars = new boolean[9];
        partLevels = new byte[72];
        ownedCount = 0;
        ownCar(0);
        money = 10;
        championshipReached = 0;
        raceInChampionship = 0;
        if (nameLength == 0) {
            playerNameLength = copyString(292, playerName, 0);
            return;
        }
        System.arraycopy(nameBuffer, 0, playerName, 0, 30);
        playerNameLength = nameLength;
    }

    private static void ownCar(int car) {
        ownedCars[car] = true;
        ownedCount++;
        carColors[car] = (byte) randomInt(8);
    }

    private static void saveState(DataOutputStream stream) {
        careerDirty = false;
        try {
            stream.writeBoolean(careerStarted);
            stream.write(quickCar);
            stream.write(maxCarQuick);
            stream.write(quickTrack);
            stream.write(quickLaps);
            stream.write(dragLength);
            stream.write(quickOpponents);
            stream.write(careerDifficulty);
            stream.write(maxCarUnlocked);
            stream.write(currentCar);
            stream.write(ownedCount);
            stream.writeInt(money);
            stream.write(championshipReached);
            stream.write(championship);
            stream.write(raceInChampionship);
            for (int car = 0; car < 9; car++) {
                stream.writeBoolean(ownedCars[car]);
            }
            stream.write(carColors);
            stream.write(partLevels);
            stream.write(rivalNames.length);
            stream.write(rivalNames);
            stream.write(points);
            stream.write(standings);
            stream.write(rivalCarColor);
            for (int track = 0; track < 8; track++) {
                stream.writeBoolean(unlockedTracks[track]);
            }
            stream.write(playerNameLength);
            stream.write(playerName);
        } catch (Exception exc) {
        }
    }

    private static void loadState(DataInputStream stream) throws Exception {
        careerStarted = stream.readBoolean();
        quickCar = stream.read();
        maxCarQuick = stream.read();
        quickTrack = stream.read();
        quickLaps = stream.read();
        dragLength = stream.read();
        quickOpponents = stream.read();
        careerDifficulty = stream.read();
        maxCarUnlocked = stream.read();
        currentCar = stream.read();
        ownedCount = stream.read();
        money = stream.readInt();
        championshipReached = stream.read();
        championship = stream.read();
        raceInChampionship = stream.read();
        for (int car = 0; car < 9; car++) {
            ownedCars[car] = stream.readBoolean();
        }
        stream.read(carColors);
        stream.read(partLevels);
        int racers = stream.read();
        rivalNames = readBytes(stream, racers);
        points = readBytes(stream, racers);
        standings = readBytes(stream, racers);
        rivalCarColor = stream.read();
        for (int track = 0; track < 8; track++) {
            unlockedTracks[track] = stream.readBoolean();
        }
        playerNameLength = stream.read();
        stream.read(playerName);
    }

    // upgradeMode: 0 = stock, 2 = bought parts, otherwise fully upgraded.
    private static void computeStats(int car, int upgradeMode, boolean apply) {
        // manualGears is cleared here; setupRace sets it again for drag races.
        manualGears = false;
        int speedStat = getStat(6, car);
        int accelStat = getStat(7, car);
        int handlingStat = getStat(8, car);
        int brakeStat = getStat(9, car);
        if (apply) {
            nitro = 0;
            hasNitro = false;
        }
        if (upgradeMode != 0) {
            int speedBonus = 0;
            int accelBonus = 0;
            int brakeBonus = 0;
            int handlingBonus = 0;
            int slot = car * 8;
            for (int part = 0; part < 8; part++) {
                int maxLevel;
                int level;
                if ((maxLevel = getStat(16, slot)) != 0
                        && (level = upgradeMode == 2 ? (int) partLevels[slot] : maxLevel) != 0) {
                    speedBonus += getStat(11, part) * level / maxLevel;
                    accelBonus += getStat(12, part) * level / maxLevel;
                    handlingBonus += getStat(13, part) * level / maxLevel;
                    brakeBonus += getStat(14, part) * level / maxLevel;
                    if (part == 2 && apply) {
                        nitro = 250;
                        hasNitro = true;
                    }
                }
                slot++;
            }
            speedStat += speedBonus * (25 + speedStat * 15 / 60) / 100;
            accelStat += accelBonus * (25 + accelStat * 15 / 60) / 100;
            handlingStat += handlingBonus * (25 + handlingStat * 15 / 60) / 100;
            brakeStat += brakeBonus * (25 + brakeStat * 15 / 60) / 100;
        }
        carStats[0] = speedStat;
        carStats[1] = accelStat;
        carStats[2] = handlingStat;
        carStats[3] = brakeStat;
        if (!apply) {
            return;
        }
        int top = topSpeed[0] = 76800 + speedStat * 25600 / 100;
        accelFactor[0] = (int) ((257698037L + accelStat * 257698038L / 100L) / top);
        grip = 20480 + handlingStat * 20480 / 100;
        brakeDecel = 819 + brakeStat * 819 / 100;
        driftDecel = brakeDecel * 7 / 10;
        boostAccel = accelFactor[0] * 2L;
        statTopSpeed = top * 80 / (SPEED_UNITS[units] * 100);
        speeds[0] = 0;
        throttleMode[0] = 1;
        rebaseSpeed(0);
        int baseTime = accelTime[0];
        speeds[0] = TEST_SPEED[units];
        rebaseSpeed(0);
        statAccel = (accelTime[0] - baseTime) * 10 / 25;
        statGrip = handlingStat;
        gearCount = getStat(5, car);
        int shiftTop = top * 8 / 10;
        int lastRatio = getStat(0, gearCount - 1);
        for (int gearIdx = 0; gearIdx < gearCount; gearIdx++) {
            int shiftSpeed = gearShiftSpeed[gearIdx] = shiftTop * getStat(0, gearIdx) / lastRatio;
            gearMaxSpeed[gearIdx] = shiftSpeed + shiftSpeed * (gearIdx + 1) / (7 * gearCount);
        }
        gearShiftSpeed[gearCount - 1] = 2048000;
        gearDownSpeed[0] = gearShiftSpeed[0] >> 1;
        for (int gearIdx = 1; gearIdx < gearCount; gearIdx++) {
            gearDownSpeed[gearIdx] = (2 * gearShiftSpeed[gearIdx - 1] + gearShiftSpeed[gearIdx]) / 3;
        }
        for (int gearIdx = 0; gearIdx < gearCount - 1; gearIdx++) {
            gearGood[gearIdx] = gearDownSpeed[gearIdx] + gearShiftSpeed[gearIdx] >> 1;
            gearBetter[gearIdx] = (gearGood[gearIdx] + 2 * gearShiftSpeed[gearIdx]) / 3;
        }
    }

    // Rival strength grows with what the player could still afford.
    private static void computeRivalStats() {
        int affordableParts = 0;
        int affordablePrice = -1;
        int car = currentCar;
        if (championship == championshipReached) {
            for (car = maxCarUnlocked; !ownedCars[car]; car--) {
                int price = getStat(3, car);
                if (money > price) {
                    affordablePrice = price;
                }
            }
            boolean dragOnly = raceType == 1;
            int slot = car * 8;
            for (int part = 0; part < 8; part++) {
                if (!dragOnly || getStat(15, part) != 0) {
                    byte level = partLevels[slot];
                    if (level < getStat(16, slot) && money >= partPrice(car, part, level + 1)) {
                        affordableParts++;
                        break;
                    }
                }
                slot++;
            }
        }
        computeStats(car, 2, false);
        int bonus = 0;
        if (affordableParts > 0) {
            bonus = Math.min(affordableParts << 1, Math.max(1, 8 * money / getStat(3, car)));
        }
        if (affordablePrice > 0) {
            bonus = Math.max(bonus, 4 * money / affordablePrice);
        }
        baseTopSpeed = 76800 + (carStats[0] + bonus) * 25600 / 100;
        baseAccel = (int) ((257698037L + (carStats[1] + bonus) * 257698038L / 100L) / baseTopSpeed);
        gripValue = 20480 + (carStats[2] + bonus) * 20480 / 100;
        brakePower = 819 + (carStats[3] + bonus) * 819 / 100;
    }

    private static int otherColor(int excluded) {
        int color;
        while ((color = randomInt(4)) == excluded) {
        }
        return color;
    }

    private static void loadSounds(DataInputStream inStream) {
        try {
            int count = inStream.read();
            for (int idx = 0; idx < count; idx++) {
                sounds[idx] = new Sound(readBytes(inStream, inStream.readShort()), 1);
            }
        } catch (Exception exc) {
        }
        collectGarbage();
    }

    private static void toggleSoundMode() {
        do {
            soundMode = (soundMode + 1) % 3;
        } while (!SOUND_OPTIONS[soundMode]);
        stopSound();
    }

    private static void playSound(int sound) {
        long currentTimeMillis = System.currentTimeMillis();
        switch (soundIndex) {
            case 2:
            case 6:
                if (sound == 3 && currentTimeMillis < soundStamp + 1000L) {
                    return;
                }
                break;
            case 4:
                if (sound == 4 && currentTimeMillis < soundStamp + 400L) {
                    return;
                }
                break;
            default:
                break;
        }
        if ((SOUND_MODES[sound] & soundMode) != 0 && currentTimeMillis > soundStamp + 150L) {
            try {
                sounds[sound].play(1);
            } catch (Exception exc) {
            }
            soundIndex = sound;
            if (sound == 6 || sound == 2) {
                soundStamp = currentTimeMillis + 1000L;
            }
            soundStamp = currentTimeMillis;
        }
        if (vibration) {
            try {
                int duration;
                if ((duration = VIBRA_DURATIONS[sound]) != 0) {
                    DeviceControl.startVibra(100, duration);
                }
            } catch (Exception exc) {
            }
        }
    }

    private static void stopSound() {
        try {
            sounds[soundIndex].stop();
        } catch (Exception exc) {
        }
        soundIndex = -1;
    }

    public GameCanvas() {
        instance = this;
    }

    public final void paint(Graphics graphics) {
        try {
            frameGraphics = graphics;
            useFullClip();
            runFrame();
            painted = true;
            if (keyReleasedFlag) {
                keyMask = 0;
                keyReleasedFlag = false;
            }
        } catch (Exception exc) {
        }
    }

    public final void runLoop() {
        init();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!quitRequested) {
            repaint();
            serviceRepaints();
            Thread.yield();
            Thread.yield();
            Thread.yield();
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            lastKey = keyCode;
            int action;
            keyMask = 1 << (action = mapKey(keyCode));
            keyReleasedFlag = false;
            handleScreenKey(keyCode, action);
        } catch (Exception exc) {
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == lastKey) {
            keyReleasedFlag = true;
        }
    }

    public final void hideNotify() {
        resetInput();
    }
}
