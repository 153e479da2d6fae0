/*
 * Runs one pseudo-3D road race. enter() loads a track record from a binary resource, turns it into
 * segments and a minimap path, places the cars and starts the countdown; tick() advances every car
 * and copies the player car's position into the camera fields; render() draws the scrolling
 * backdrop, the road through renderRoad, weather particles, the HUD and the overlay for the
 * current raceState. raceState moves from 5 (loading) to 2 (lights) to 1 (racing), and tick turns
 * state 3 (finish banner) into 4 (results) after 3.5 seconds. Key handlers set steering flags and
 * drive the pause and quit menus. The projection helpers share a pool of four int arrays, so a
 * returned array stays valid only until four more projections run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Nearly every field is static, so race state belongs to the class rather than to an instance, and
 * tick() and render() do nothing until enter() has set active.
 */
public final class RoadRaceScreen extends Screen {

    /**
     * One row per level, indexed by levelIndex, with four colours picked by the row's stripe index
     * in renderRoad. Entries 0 and 1 match, as do 2 and 3, so each colour band spans two road
     * rows. renderRoad paints this colour on the areas outside the road edges.
     */
    static final int[][] ROAD_PALETTES       = new int[][] {
            new int[] { -4676995, -4676995, -5203352, -5203352 },
            new int[] { -11637471, -11637471, -13015541, -13015541 },
            new int[] { -4676995, -4676995, -5203352, -5203352 },
            new int[] { -11637471, -11637471, -13015541, -13015541 },
            new int[] { -8098241, -8098241, -8690370, -8690370 },
            new int[] { -8098241, -8098241, -8690370, -8690370 } };
    /**
     * Also picked by stripe index. When USE_TRANSPARENT is false, renderRoad fills the road
     * surface between the two edges with this colour, after the side areas have been painted.
     */
    static final int[] GRASS_COLORS         = new int[] { -10395295, -10395295,
            -10987432, -10987432 };
    /**
     * Height of the checker band drawn in state 3: one line of font 0 plus 20 pixels.
     */
    static final int BANNER_HEIGHT        = SpriteManager.fontLineHeight[0] + 20;
    /**
     * Top of the checker band, placed so that the text drawn at y 78 sits inside it.
     */
    static final int BANNER_Y     = 78 - SpriteManager.fontMaxHeight[0] - 10;
    /**
     * Quarter-wave sine samples every 5 degrees from 0 to 90, scaled by 1,000,000; sinMicro
     * interpolates between neighbours and needs exactly 19 entries so the step 90/(length-1) comes
     * out to 5.
     */
    private static final long[]  SINE_TABLE       = { 0, 87155, 173648, 258819, 342020, 422618, 500000, 573576, 642787,
            707106, 766044, 819152, 866025, 906307, 939692, 965925, 984807, 996194, 1000000 };
    /**
     * Indexed by gear. drawHud takes gears 0 and 1 as text from here and draws higher gears as the
     * number gear-1, so entry 2 matches that numbering; the blinking previous gear always reads
     * from this table.
     */
    static final String[] GEAR_LABELS = new String[] { "N", "1", "1", "2", "3", "4", "5", "6", "7" };
    /**
     * Laps per race class when six cars race; the single-car mode always uses 3.
     */
    static int[] LAP_COUNTS         = new int[] { 3, 3, 4 };
    /**
     * String indices for each pause-menu row. Row 1 has two alternatives and row 2 has three,
     * picked through Carousel.setItemIndex in openPauseMenu. The row count also sizes HORIZON_Y.
     */
    static final short[][] PAUSE_MENU_LABELS = new short[][] { new short[]{ 57 },
            new short[]{ 10, 11 }, new short[]{ 163, 164, 51 }, new short[]{ 58 } };
    /**
     * Two-row quit confirmation. In tick, row 0 reopens the pause menu with row 3 selected and row
     * 1 leaves for GameMenu.
     */
    static final short[][] QUIT_LABELS = new short[][] { new short[]{ 40 },
            new short[]{ 39 } };
    /**
     * Built from 14 pixels per pause row past the first plus one line of font 1.
     */
    static final int HORIZON_Y       = 14 * (PAUSE_MENU_LABELS.length - 1)
            + SpriteManager.fontLineHeight[1];
    /**
     * Adds one line of font 0 and fixed padding of 11 and 12 pixels to HORIZON_Y.
     */
    static final int ROAD_BOTTOM     = HORIZON_Y + 11 + SpriteManager.fontLineHeight[0] + 12;
    /**
     * Half of what remains of 220 pixels after ROAD_BOTTOM, which centres that block vertically.
     */
    static final int START_X         = (220 - ROAD_BOTTOM) / 2;
    static final String[] POSITION_LABELS = new String[] { "1", "2", "3", "4", "5", "6" };
    /**
     * buildSegments multiplies each straight segment's length by STRAIGHT_MULTIPLIERS[level],
     * divides by this value, then rounds down to a multiple of 4096. For level 0, a length of
     * 10240 becomes 10240*5/2 = 25600, then 24576.
     */
    static int[] STRAIGHT_DIVISORS     = new int[] { 2, 2, 1, 2, 2, 2 };
    static int[] STRAIGHT_MULTIPLIERS  = new int[] { 5, 5, 2, 5, 5, 5 };
    /**
     * Base sprite for the large roadside scenery on each level; renderRoad adds a distance step
     * from 0 to 6.
     */
    static final short[] LARGE_SCENERY_SPRITES    = { 200, 214, 207, 200, 207, 200 };
    /**
     * Graphics resource ids loaded by enter() for the sprites above, per level.
     */
    static final short[] LARGE_SCENERY_GRAPHICS   = { 33, 38, 25, 33, 25, 33 };
    /**
     * Base sprite for the small roadside scenery on each level; renderRoad adds a distance step
     * from 0 to 3.
     */
    static final short[] SMALL_SCENERY_SPRITES   = { 186, 193, 186, 193, 186, 193 };
    static final short[] SMALL_SCENERY_GRAPHICS    = { 24, 32, 24, 32, 24, 32 };
    /**
     * Read at an angle index and at 128 plus that index, a quarter of the 512-step circle apart.
     * Angles run 0 to 511, so the table needs 512 + 128 = 640 entries.
     */
    public static final int[] COS_TABLE = new int[640];
    /**
     * Per-level backdrop sprite. render draws this sprite as the front layer and sprite+1 as the
     * middle layer.
     */
    static int[]   BACKGROUND_SPRITES   = { 59, 61, 65, 63, 57, 67 };
    static final byte[]  BACKGROUND_GRAPHICS    = { 7, 8, 10, 9, 6, 11 };
    /**
     * Sky graphics and sprites, indexed by StageScreen.raceWeather.
     */
    static final byte[]  SKY_GRAPHICS  = { 27, 4, 5 };
    static int[]   SKY_SPRITES    = { 36, 160, 161 };
    /**
     * Switches renderRoad between two styles. When set, a full backdrop sprite is drawn first and
     * the side areas get slanted triangle edges. When clear, the side areas are plain rectangles
     * and the road surface is filled on top of them.
     */
    static boolean USE_TRANSPARENT    = false;
    /**
     * Screen point on which layoutPath centres the minimap; the single-car mode uses
     * TIME_TRIAL_MAP_X instead of MAP_X.
     */
    static int MAP_X       = 88;
    static int TIME_TRIAL_MAP_X       = 84;
    static int MAP_Y    = 34;
    /**
     * Per-level numerator and denominator that layoutPath applies to every minimap coordinate, for
     * example 3/10 on most levels.
     */
    static int[][] TRACK_SCALE = new int[][] {
            new int[] { 3, 10 }, new int[] { 3, 10 },
            new int[] { 3, 10 }, new int[] { 3, 10 }, new int[] { 5, 20 },
            new int[] { 3, 10 } };
    /**
     * Equal to 2 to the 27th power. layoutPath divides COS_TABLE products by it to turn track
     * lengths into minimap units.
     */
    static int FIXED_ONE             = 134217728;
    /**
     * Indexed by a car's icon id; the value is added to sprite 234 when render draws the rear
     * warning markers.
     */
    static final int[] LANE_DIRECTIONS = new int[] { 1, 0, 1, 1, 1 };
    /**
     * Permutation of the 255 particle slots. The first particleCount entries name live particles,
     * and the rest are free.
     */
    public static final char[] particleSlots        = new char[255];
    /**
     * Four reusable result arrays. projectRoad and projectRow rotate through them, so a caller's
     * array is overwritten by the fourth projection after it.
     */
    static int[][] roadPoolBuffer     = new int[4][4];
    static int projectionIndex       = 0;
    static int[] projectionSlots;
    /**
     * render calls renderRoad only while this is set; enter(), resumeRace() and the quit-box path
     * in tick set it.
     */
    static boolean needsRedraw       = true;
    /**
     * Set by render when a screen transition is pending. render then raises exitRequested, and
     * tick waits for both before pushing the next screen, so the outgoing frame is drawn first.
     */
    static boolean dirty;
    static boolean nextCurveRight;
    /**
     * False until enter() has built the race; tick and render return at once while it is false.
     */
    static boolean active;
    /**
     * Steering flags: keyPressed sets them from numeric keys or game actions, and keyReleased
     * clears those whose action is no longer reported.
     */
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUp;
    static boolean exitRequested;
    static boolean paused;
    /**
     * True while the quit confirmation box replaces the pause menu.
     */
    static boolean pauseConfirmed;
    /**
     * Running horizontal offset of the road centre. It grows row by row in projectRoad and is
     * reset to 0 at the camera row for each pass of renderRoad.
     */
    static int accumX;
    /**
     * Half the visible lateral width at the far depth, derived from the field of view in
     * setProjection; 10625 for the values enter() passes.
     */
    static int projectionScale;
    /**
     * Starting heading per level, read from the track record by loadTrack and used by layoutPath
     * to orient the minimap.
     */
    static int[] TRACK_HEADINGS     = new int[6];
    /**
     * Half the width of the selected pause item's text plus 7; drawPauseOverlay places its two
     * arrows this far either side of the centre.
     */
    static int hudOffset;
    /**
     * While now is earlier than this, states 1 and 3 show a blinking message together with
     * lapTimeLabel.
     */
    static long flashUntil;
    static int playerIndex;
    /**
     * Screen pixels from the centre column for 4000 lateral units at the depth used in enter();
     * render uses it to place the rear warning markers.
     */
    static int markerScale;
    static int levelIndex;
    /**
     * Index into segmentProjection for the row being projected. Each renderRoad pass starts it at
     * 3; the backward pass lowers it to 0 and the forward pass raises it.
     */
    static int segmentDepth;
    /**
     * One int[7] per segment: [0] length, [1] total turn in 512ths of a circle, [2] start position
     * on the lap, [3] heading at the start, [5] signed curve rate from the track data, [6] flag
     * bits that renderRoad and findNextCurve test.
     */
    static int[][] segments;
    /**
     * Projection parameters stored by setProjection: screen columns, the horizon and bottom rows,
     * and the far and near depths.
     */
    static int screenRight;
    static long bottomY;
    static int screenLeft;
    static long horizonY;
    static int screenCenterX;
    static long nearDepth;
    static long farDepth;
    /**
     * formatTime writes minutes, an apostrophe, two second digits, a double quote and tenths into
     * these six chars.
     */
    static char[] timeChars            = new char[6];
    static int backgroundSprite;
    static int cameraZ;
    static int cameraRow;
    /**
     * Counts edge projections in projectRoad; its parity decides when accumX takes the new offset.
     */
    static int projectionCount;
    /**
     * Minimap polyline: each entry is {lap position, x, y}, and the final entry closes the loop
     * back at the start.
     */
    static int[][] pathPoints;
    public static int particleCount              = 0;
    /**
     * Where tick goes after the transition: -1 opens GameMenu, and any other value opens
     * StageScreen with that id.
     */
    static int nextScreen;
    /**
     * Race distance at which the next curve begins, compared with the player's distance for the
     * curve warning; enter() sets it so high that the warning stays hidden.
     */
    static int nextCurveDistance;
    static int finishedCount;
    /**
     * 6 in the multi-car modes and 1 in mode 2; the player's car is always the last entry of cars.
     */
    static int carCount = 6;
    /**
     * Shared result of projectSegment, overwritten on every call.
     */
    static int[] projectionResult     = new int[2];
    /**
     * Heading of the road at the camera, in 512ths of a circle; it scrolls the backdrop and is the
     * reference for each row's curve in projectRoad.
     */
    static int cameraCurve;
    static int cameraSegment;
    static int cameraOffsetY;
    static int cameraDepth;
    /**
     * Depth origin for the projection formulas; enter() sets it to 1.
     */
    static long depthOrigin;
    private static int projectionDelta;
    static int lapCount;
    static int raceState;
    /**
     * Width and height of banner sprite 37, taken from the sprite table in enter() and used to lay
     * out result rows.
     */
    static int bannerWidth;
    static int bannerHeight;
    /**
     * Horizontal position of each results row; rows start at 176 and slide left 30 pixels per
     * frame until they reach 0.
     */
    static int[] resultRowX            = new int[6];
    /**
     * Offset added to sprite 239 for the backdrop drawn when USE_TRANSPARENT is set.
     */
    static int weatherLevel;
    static int largeScenerySprite;
    static int smallScenerySprite;
    static int skySprite;
    /**
     * Ring of 22 per-row scenery distances, each from 1 to 7 or -1 when unset. renderRoad
     * multiplies it by a seventh of the row width to place roadside sprites.
     */
    static int[] sceneryOffsets      = new int[22];
    /**
     * HUD lap and place numbers blink for 3 seconds after these times.
     */
    static long lastLapTime;
    static long lastPlaceChange;
    static long eventTime;
    /**
     * Track span covered by the last renderRoad call, 2048 per row; projectSegment rejects
     * positions beyond it.
     */
    static int renderDistance;
    /**
     * Raw track record: the segment count, two heading bytes, then three bytes per segment.
     */
    static byte[] trackData;
    static int trackLength;
    /**
     * Half of trackLength, the limit at which wrapDistance and projectRoad choose the other way
     * round the lap.
     */
    static int halfTrackLength;
    /**
     * For each row index, the row's track position [0] and road-centre x [1], written by
     * projectRoad and read by projectSegment.
     */
    static int[][] segmentProjection    = new int[22][2];
    static long lightsStart;
    /**
     * Wall-clock time refreshed at the start of each tick; every timer in render and drawHud
     * compares against it.
     */
    static long now;
    static long resultsStart;
    /**
     * Total milliseconds spent paused, subtracted from the race clock in drawHud.
     */
    static long pausedTotal;
    static long loadStartTime;
    static long finishTime;
    static long pauseStart;
    /**
     * -1 until the countdown ends, which makes drawHud show a time of zero.
     */
    static long raceStart;
    /**
     * Particle data is indexed by slot, not by position in particleSlots. Velocities and
     * accelerations are bytes, so their sums wrap past 127.
     */
    static byte[] particleAccelX = new byte[255];
    static byte[] particleAccelY = new byte[255];
    static int[] particleColor = new int[255];
    static int[] particleX = new int[255];
    static int[] particleY = new int[255];
    static byte[] particleWidth = new byte[255];
    static byte[] particleHeight = new byte[255];
    static int[] particleAge = new int[255];
    static int[] particleLife = new int[255];
    static byte[] particleVelX = new byte[255];
    static byte[] particleVelY = new byte[255];
    static RacerCar[] cars = new RacerCar[carCount];
    static Random random                   = new Random();
    static String lapTimeLabel;
    static String lapLabel;
    static String messageText;
    /**
     * Set by tick and cleared by render, so a frame is drawn only after a new tick has updated the
     * cameras.
     */
    static boolean frameDirty;

    static {
        // Starts the slot list as the identity permutation, so slot i sits at position i.
        for (int i = 0; i < 255; i++) {
            particleSlots[i] = (char) i;
        }
    }

    /**
     * Clears the exit flags and marks the screen inactive, so tick and render do nothing until
     * enter() has built the race; it also sets several flags held by other screen classes.
     */
    public RoadRaceScreen() {
        super();
        exitRequested = false;
        dirty = false;
        Screen.transitionPending = false;
        active = false;
        SoundCanvas.sessionIndex = 0;
        GameMenu.firstEntry = false;
        StageScreen.sessionOpen = true;
    }

    // Difference between two angles on the 512-step circle, taking the shorter way round.
    static final int wrapDelta(int cur, int ref) {
        // For example, cur 500 and ref 10 give -490, which is past -256; cur is at least 256, so
        // 512 is added and the result is 22.
        int d = ref - cur;
        if (d > 256 || d < -256) {
            if (cur < 256) d -= 512;
            else d += 512;
        }
        return d;
    }

    static final void formatTime(long ms, char[] buf) {
        // Once ms reaches ten minutes, the minutes are held at 9 and the seconds and tenths at 59
        // and 9, so the display stops at 9'59"9.
        long min = ms / 60000L;
        long tenths = min > 9L ? 9L : (ms - (ms / 1000L) * 1000L) / 100L;
        // For 125340 ms: minutes 2, seconds 5340/1000 = 5, tenths 340/100 = 3, giving 2'05"3.
        long sec = min > 9L ? 59L : (ms % 60000L / 1000L % 60L);
        if (min > 9L) min = 9L;
        buf[0] = (char) (48L + min % 10L);
        buf[1] = '\'';
        buf[2] = (char) (48L + sec / 10L);
        buf[3] = (char) (48L + sec % 10L);
        buf[4] = '"';
        buf[5] = (char) (48L + tenths);
    }

    public final void render(Graphics g) {
        // Nothing is drawn in state 6.
        if (raceState == 6) return;
        // A pending transition marks this frame, and exitRequested is raised at the end so tick
        // switches screens after this frame is drawn.
        if (Screen.transitionPending) dirty = true;
        // While loading (state 5), only the progress bar is drawn.
        if (raceState == 5) {
            GameMenu.drawProgressBar(g);
            return;
        }
        if (!active) return;
        if (frameDirty) {
            cameraDepth = cars[playerIndex].depth;
            // Sky layer: the heading plus depth/150 is scaled by 176/512, so a full 512-step turn
            // scrolls exactly one 176-pixel tile. The -1056 (six tiles) starts left of the screen,
            // and the loop tiles until x passes the right edge.
            int backX = -((cameraCurve + cameraDepth / 150) * 176 / 512) - 1056;
            do
                SpriteManager.drawSprite(skySprite, backX, 0, 0, 0);
            while ((backX += 176) < 176);
            // The middle layer uses 352/512 and scrolls twice as fast as the sky, which gives
            // parallax.
            int midX = -((cameraCurve + cameraDepth / 150) * 352 / 512) - 1056;
            do
                SpriteManager.drawSprite(backgroundSprite + 1, midX, 141, 0, 0);
            while ((midX += 176) < 176);
            int frontX;
            // The front layer scrolls three times as fast as the sky; this loop first skips whole
            // tiles that lie left of the screen.
            for (frontX = -((cameraCurve + cameraDepth / 150) * 528 / 512) - 1056; frontX + 176 < 0; frontX += 176) {
            }
            do
                SpriteManager.drawSprite(backgroundSprite, frontX, 141, 0, 0);
            while ((frontX += 176) < 176);
            // Empties the sprite queue before renderRoad adds this frame's scenery; renderRoad
            // flushes the queue after drawing the cars.
            SpriteManager.clearDrawQueue();
            if (!paused && (raceState == 1 || raceState == 2))
                SpriteManager.drawSprite(221 + levelIndex, pathPoints[0][1], pathPoints[0][2], 0, 0);
            if (needsRedraw) renderRoad(g);
            if (StageScreen.raceWeather == 2 && !paused) spawnParticles();
            drawParticles(g);
            if (raceState == 1) {
                // Shows the curve warning once the next curve is within 90000 units of the
                // player's distance.
                if (nextCurveDistance - cars[carCount - 1].distance <= 90000) {
                    SpriteManager.drawSprite(236 + Main.frameCounter % 3, 88, 78, 0,
                            nextCurveRight ? 0 : 2);
                    // The bar grows from 0 to 36 pixels as the curve nears, in steps of 4. With
                    // 45000 units left, 36 - 18 = 18, rounded down to 16. Before a right curve it
                    // grows rightwards from x 70; before a left curve it grows leftwards from x
                    // 106.
                    int dw = (36 - (nextCurveDistance - cars[carCount - 1].distance) * 36 / 90000) / 4 * 4;
                    g.setColor(0);
                    g.fillRect(70 + (nextCurveRight ? 0 : 36 - dw), 106, dw, 5);
                }
                RacerCar player = cars[carCount - 1];
                // Opponents between 6144 and 20480 units behind the player get a marker along the
                // bottom edge.
                for (int i = 0; i < carCount - 1; ++i) {
                    RacerCar other = cars[i];
                    if (player.distance - other.distance > 6144
                            && player.distance - other.distance < 20480) {
                        // py is a horizontal position: the lateral gap between the two cars scaled
                        // by markerScale/4000 around column 88, clamped to between 5 and 171.
                        int py = 88 + (other.depth - player.depth) * markerScale / 4000;
                        if (py > 171) py = 171;
                        if (py < 5) py = 5;
                        SpriteManager.drawSprite(234 + LANE_DIRECTIONS[StageScreen.iconIds[i]], py, 219,
                                StageScreen.iconIds[i], 0);
                    }
                }
            }
            if (!paused && (raceState == 1 || raceState == 2)) drawHud(g);
            switch (raceState) {
                case 1:
                    // For the first 2 seconds of racing, all four countdown lights stay lit.
                    if (now - raceStart < 2000L) drawCountdownLights(4);
                    if (flashUntil > now) {
                        SpriteManager.drawText(g, 1, Main.strings[92], 88, 126, 0,
                                9 | (Main.frameCounter & 3) / 2 << 8);
                        SpriteManager.drawText(g, 1, lapTimeLabel, 88, 138, 0, 9);
                    }
                    if (!Screen.transitionPending) {
                        if (paused)
                            GameMenu.drawBottomIcons(g, 177, 178);
                        else
                            GameMenu.drawBottomIcons(g, 0, 179);
                    }
                    break;
                case 2:
                    // lightsStart is -1 until the first frame of state 2, so the sequence is timed
                    // from the first frame drawn.
                    if (lightsStart == -1L) lightsStart = now;
                    // At 4.5 seconds the race starts in the same frame: state 1, the clock base is
                    // set, and the device vibrates.
                    if (now - lightsStart >= 4500L) {
                        raceState = 1;
                        raceStart = now;
                        finishTime = -1L;
                        SoundCanvas.vibrate(1500);
                    }
                    // No light for the first 1.5 seconds, then one more each second: 1 at 1.5 s, 2
                    // at 2.5 s, 3 at 3.5 s, and 4 when the race starts.
                    int countdownValue = (int) (now - lightsStart < 1500L ? 0L
                            : 1L + (now - lightsStart - 1500L) / 1000L);
                    drawCountdownLights(countdownValue);
                    GameMenu.drawBottomIcons(g, 0, 179);
                    break;
                case 3:
                    GameMenu.drawCheckerBand(g, BANNER_Y, BANNER_HEIGHT);
                    // The banner text is hidden for one frame in four, which makes it flicker.
                    if ((Main.frameCounter & 3) > 0)
                        SpriteManager.drawText(g, 0, Main.strings[49], 88, 78, 0, 9);
                    if (flashUntil > now) {
                        SpriteManager.drawText(g, 1, Main.strings[92], 88, 126, 0,
                                9 | (Main.frameCounter & 3) / 2 << 8);
                        SpriteManager.drawText(g, 1, lapTimeLabel, 88, 138, 0, 9);
                    }
                    break;
                case 4:
                    SpriteManager.drawText(g, 0, Main.strings[50], 88, 20, 0, 9);
                    if (GameMenu.selectedMode != 2) {
                        for (int i = 0; i < 6; ++i)
                            if (StageScreen.finishOrder[i] != -1) {
                                // The banner sprite sits at the row's current x, and the area to
                                // its right up to the screen edge is filled black.
                                SpriteManager.drawSprite(37, resultRowX[i] + 3, 55 + i * 23
                                        - 14, 0, 0);
                                g.setColor(0);
                                g.fillRect(resultRowX[i] + 3 + bannerWidth, 55 + i * 23
                                        - 14, 176 - (3 + bannerWidth), bannerHeight);
                                // The row whose car index is 5, the last car in a six-car race,
                                // blinks.
                                SpriteManager.drawText(g, 0, POSITION_LABELS[i],
                                        resultRowX[i] + 12, 55 + i * 23, 0, 9
                                                | (StageScreen.finishOrder[i] == 5 ? (Main.frameCounter & 3)
                                                        >> 1
                                                        : 0)
                                                << 8);
                                SpriteManager.drawText(
                                        g,
                                        1,
                                        StageScreen.pilotNames[StageScreen.pilotIds[StageScreen.finishOrder[i]]],
                                        resultRowX[i] + 40, 55 + i * 23, 0, 8
                                                | (StageScreen.finishOrder[i] == 5 ? (Main.frameCounter & 3)
                                                        >> 1
                                                        : 0)
                                                << 8);
                                SpriteManager
                                        .drawSprite(
                                                109,
                                                resultRowX[i] + 162,
                                                55 + i * 23 + 6,
                                                StageScreen.iconIds[StageScreen.finishOrder[i]],
                                                0);
                                // A row still at 176 starts sliding in, and the loop then stops.
                                // So only one new row starts per frame, and the rows below stay
                                // hidden until the rows above have started moving.
                                if (resultRowX[i] == 176) {
                                    resultRowX[i] -= 30;
                                    break;
                                }
                                resultRowX[i] -= 30;
                                if (resultRowX[i] < 0) resultRowX[i] = 0;
                            }
                    } else {
                        SpriteManager.drawText(g, 1, Main.strings[52], 88, 40, 0, 9);
                        g.setColor(0);
                        g.fillRect(0, 46, 176, bannerHeight);
                        SpriteManager.drawText(g, 0, messageText, 88, 60, 0, 9);
                    }
                    // After 5 seconds of results the confirm icon appears; keyPressed accepts
                    // confirmation only after the same delay.
                    if (now - resultsStart > 5000L && !Screen.transitionPending)
                        GameMenu.drawBottomIcons(g, 177, 0);
                    break;
                default:
                    break;
            }
            // The pause menu is drawn last, over everything else.
            if (paused) drawPauseOverlay(g);
            frameDirty = false;
        }
        if (dirty) {
            exitRequested = true;
        }
    }

    static final void drawHud(Graphics g) {
        SpriteManager.drawSprite(157, 0, 17, 0, 0);
        SpriteManager.drawText(g, 1, Main.strings[44], 2, 9, 0, 8);
        // Gears 0 and 1 are drawn as labels; higher gears are drawn as the number gear-1.
        if (cars[carCount - 1].gear <= 1)
            SpriteManager.drawText(g, 0, GEAR_LABELS[cars[carCount - 1].gear],
                    3, 23, 0, 8);
        else
            SpriteManager.drawNumber(g, 0, cars[carCount - 1].gear - 1, 0, 3, 23,
                    0, 8);
        // During a gear change flagged by RacerCar.gearBlink, the previous gear label flashes on
        // alternate frames.
        if (RacerCar.gearBlink != 0 && cars[carCount - 1].gear != cars[carCount - 1].prevGear
                && (Main.frameCounter & 1) == 0)
            SpriteManager.drawText(g, 1, GEAR_LABELS[cars[carCount - 1].prevGear], 26, 21, 0, 8);
        SpriteManager.drawSprite(156, 136, 17, 0, 0);
        SpriteManager.drawText(g, 1, Main.strings[45], 174, 9, 0, 10);
        // The lap number blinks for 3 seconds after lastLapTime and is shown as at least 1.
        if (now - lastLapTime > 3000L || Main.frameCounter % 3 > 0) SpriteManager
                .drawNumber(
                        g, 0,
                        cars[carCount - 1].lap + 1 <= 1 ? 1
                                : cars[carCount - 1].lap + 1, 0, 159, 23, 0,
                        10);
        SpriteManager.drawText(g, 1, lapLabel, 174, 23, 0, 10);
        // The clock is updated only while unpaused, so it freezes during a pause; pausedTotal
        // keeps time spent paused out of it.
        if (!paused)
            formatTime(raceStart == -1L ? 0L : now - raceStart - pausedTotal,
                    timeChars);
        // In mode 2 the time is shown in three parts: minutes with the apostrophe (chars 0-1),
        // seconds with the quote (2-4), and tenths (5).
        if (GameMenu.selectedMode == 2) {
            SpriteManager.drawSprite(156, 124, 47, 0, 0);
            SpriteManager.drawText(g, 1, Main.strings[48], 174, 39, 0, 10);
            SpriteManager.drawText(g, 0, String.valueOf(timeChars, 0, 2), 144,
                    53, 0, 10);
            SpriteManager.drawText(g, 1, String.valueOf(timeChars, 2, 3), 165,
                    53, 0, 10);
            SpriteManager.drawText(g, 1, String.valueOf(timeChars, 5, 1), 174, 53,
                    0, 10);
        } else {
            SpriteManager.drawSprite(156, 136, 47, 0, 0);
            SpriteManager.drawText(g, 1, Main.strings[46], 174, 39, 0, 10);
            // The race place blinks for 3 seconds after lastPlaceChange.
            if (now - lastPlaceChange > 3000L || (Main.frameCounter & 3) > 0)
                SpriteManager.drawNumber(g, 0, cars[carCount - 1].place + 1, 0,
                        158, 53, 0, 10);
            SpriteManager.drawText(g, 1, "/6", 174, 53, 0, 10);
        }
        SpriteManager.drawSprite(158, 1, 30, 0, 0);
        // Speed is scaled to the display units of the current race class; style bit 256 is added
        // when the car is not human.
        SpriteManager.drawNumber(g, 1,
                cars[carCount - 1].speed
                        * RacerCar.speedTable[StageScreen.raceClass]
                        / RacerCar.speedScale, 1, 38, 63, 0, 9
                        | (cars[carCount - 1].human ? 0 : 256));
        // speedometer needle
        int angle = (128 + 376 * cars[carCount - 1].speed / RacerCar.speedScale) % 512;
        // COS_TABLE at 128+angle gives the x component and at angle the y component; times 14 and
        // shifted right 16 sets the needle length around the pivot at (20, 49). The modulo keeps
        // 128+angle below 640.
        int tx = 20 + (COS_TABLE[(128 + angle) % 512] * 14 >> 16);
        int ty = 49 + (COS_TABLE[angle] * 14 >> 16);
        // A shadow line one pixel lower is drawn first, then the needle in its own colour.
        g.setColor(0x400000);
        g.drawLine(20, 50, tx, ty + 1);
        g.setColor(0xff6060);
        g.drawLine(20, 49, tx, ty);
    }

    static final void drawPauseOverlay(Graphics g) {
        GameMenu.drawMenuBox(g);
        // Arrows appear only on the sound row, and on the vibration row when the device vibrates,
        // and never in the quit box.
        if (!pauseConfirmed && (Carousel.selected == 1 || Carousel.selected == 2
                && SoundCanvas.deviceVibrates)) {
            int menuY = GameMenu.menuItemsTop + SpriteManager.fontLineHeight[1]
                    * Carousel.selected + SpriteManager.fontLineHeight[1] / 2;
            // The arrows wobble 0 to 2 pixels outwards with the frame count, placed hudOffset from
            // the centre.
            SpriteManager.drawSprite(142, 88 - hudOffset - Main.frameCounter / 2 % 3,
                    menuY, 0, 0);
            SpriteManager.drawSprite(143, 88 + hudOffset + Main.frameCounter / 2 % 3,
                    menuY, 0, 0);
        }
    }

    /**
     * Draws live particles and ages them. particleSlots is a permutation of slots whose first
     * particleCount entries are alive. An expired particle is swapped to the end and the same
     * position is checked again, which is why i does not advance.
     */
    static final void drawParticles(Graphics g) {
        int i = 0;
        while (i < particleCount) {
            char slot = particleSlots[i];
            g.setColor(particleColor[slot]);
            g.fillRect(particleX[slot], particleY[slot], particleWidth[slot], particleHeight[slot]);
            if (!paused) {
                // Age is compared before it is incremented, so a particle with life L is drawn on
                // L+2 frames and removed after its last draw.
                if (particleAge[slot]++ > particleLife[slot]) {
                    char tmp = particleSlots[i];
                    particleSlots[i] = particleSlots[particleCount - 1];
                    particleSlots[particleCount - 1] = tmp;
                    --particleCount;
                    continue;
                }
                // Velocity first takes the acceleration, with byte wraparound, and the position
                // then moves by the new velocity.
                byte dx = (byte) (particleVelX[slot] + particleAccelX[slot]);
                byte dy = (byte) (particleVelY[slot] + particleAccelY[slot]);
                particleX[slot] += dx;
                particleVelX[slot] = dx;
                particleY[slot] += dy;
                particleVelY[slot] = dy;
            }
            ++i;
        }
    }

    /**
     * Fills a quad with a flat top at y1 and bottom at y3. If the top lies inside the bottom span,
     * it is split into two side triangles plus a middle rectangle. Otherwise only two triangles
     * are drawn.
     */
    public final void fillTrapezoid(Graphics graphics, int color, int x1, int y1, int x2, int y2, int x3,
                                    int y3, int x4, int y4) {
        graphics.setColor(color);
        // Taken when the top span [x1, x2] overlaps the bottom span [x3, x4]. In every call here,
        // y2 equals y1 and y4 equals y3.
        if (x1 <= x4 && x2 >= x3) {
            int left;
            // The left triangle covers the slanted strip between the two left corners, whichever
            // way it slants; left is the inner of the two left x values.
            if (x1 > x3) {
                left = x1;
                graphics.fillTriangle(x1, y1, x3, y3, x1, y4);
            } else {
                left = x3;
                graphics.fillTriangle(x1, y1, x3, y2, x3, y3);
            }
            int right;
            if (x2 > x4) {
                right = x4;
                graphics.fillTriangle(x4, y1, x2, y2, x4, y4);
            } else {
                right = x2;
                graphics.fillTriangle(x2, y2, x2, y4, x4, y4);
            }
            // The rectangle covers the columns shared by both spans, right-left+1 pixels wide,
            // from the top row down to the bottom row.
            graphics.fillRect(left, y1, right - left + 1, y3 - y1);
            return;
        }
        // Without overlap, the quad is split along the diagonal from (x1, y1) to (x4, y4).
        graphics.fillTriangle(x1, y1, x3, y3, x4, y4);
        graphics.fillTriangle(x1, y1, x2, y2, x4, y4);
    }

    static final void drawCountdownLights(int lit) {
        // Four lights at x 48, 68, 88 and 108. A lit light uses frame 1 and the fourth lit light
        // frame 2; unlit lights use frame 0.
        for (int i = 0; i < 4; ++i)
            SpriteManager.drawSprite(185, 48 + 20 * i, 80, i < lit ? i == 3 ? 2 : 1 : 0,
                    0);
    }

    // Distance from the player to the next curve after the marked segment, and its direction.
    static final void findNextCurve() {
        int seg = cars[carCount - 1].segment;
        int next = (cars[carCount - 1].segment + 1) % segments.length;
        // The count starts at the start of the player's current segment, measured like race
        // distance: laps completed plus one, times the lap length, plus z minus the in-segment
        // offset.
        nextCurveDistance = (cars[carCount - 1].lap + 1) * trackLength
                + (cars[carCount - 1].z - cars[carCount - 1].offset);
        boolean pastMarker = false;
        boolean found = false;
        do {
            nextCurveDistance += segments[seg][0];
            // Only curves met after a segment with flag 0x20 count, and the loop runs until one is
            // found, so the track must hold such a segment followed later by a curve.
            if ((segments[seg][6] & 0x20) != 0) pastMarker = true;
            if (pastMarker && segments[next][5] != 0) {
                // The distance now reaches the start of the curve segment; a positive curve rate
                // means a right curve.
                nextCurveRight = segments[next][5] > 0;
                found = true;
            }
            seg = next;
            next = (next + 1) % segments.length;
        } while (!found);
    }

    public final void keyPressed() {
        // During racing, action 5 toggles pause. From the quit box it returns to the pause menu on
        // row 3; otherwise it resumes.
        if (GameMenu.checkAction(5) && raceState == 1) {
            if (!paused) {
                SoundCanvas.playSound(7, 1);
                openPauseMenu();
                return;
            }
            SoundCanvas.playSound(7, 1);
            if (pauseConfirmed) {
                openPauseMenu();
                Carousel.selected = 3;
                return;
            }
            resumeRace();
            return;
        }
        boolean numericKey = false;
        // Number keys 4, 6, 8 and 2 steer. Left/right and down/up are each one choice, so left
        // wins over right and down over up.
        if (SoundCanvas.consumeKey(52, false)) {
            keyLeft = true;
            numericKey = true;
        } else if (SoundCanvas.consumeKey(54, false)) {
            keyRight = true;
            numericKey = true;
        }
        if (SoundCanvas.consumeKey(56, false)) {
            keyDown = true;
            numericKey = true;
        } else if (SoundCanvas.consumeKey(50, false)) {
            keyUp = true;
            numericKey = true;
        }
        // Game actions are read only when no number key was taken this press.
        if (!numericKey) {
            if (SoundCanvas.consumeAction(2, false)) {
                keyLeft = true;
            } else if (SoundCanvas.consumeAction(5, false)) {
                keyRight = true;
            }
            if (SoundCanvas.consumeAction(6, false)) {
                keyDown = true;
            } else if (SoundCanvas.consumeAction(1, false)) {
                keyUp = true;
            }
        }
        if (paused) {
            Carousel.handleInput();
            // Changing the vibration row toggles vibration, shows the new state and buzzes for 200
            // ms. Without a vibrating device, the row is forced to item 2.
            if (Carousel.selected == 2 && !pauseConfirmed && (Carousel.locked || Carousel.rotating)) {
                if (SoundCanvas.deviceVibrates) {
                    SoundCanvas.vibrationEnabled = !SoundCanvas.vibrationEnabled;
                    Carousel.itemIndex[Carousel.selected] = (byte) (SoundCanvas.vibrationEnabled ? 0 : 1);
                    SoundCanvas.vibrate(200);
                } else {
                    Carousel.setItemIndex(2, 2);
                }
            }
            // Recomputed after every menu move, so the arrows hug the newly selected text.
            hudOffset = SpriteManager.textWidth(Carousel.font,
                    Main.strings[Carousel.labels[Carousel.selected][Carousel.itemIndex[Carousel.selected]]],
                    Carousel.anchor)
                    / 2 + 7;
        }
        // Confirmation counts only on the results screen (state 4), once 5 seconds have passed.
        if (raceState != 1 && GameMenu.checkAction(4) && raceState == 4 && now - resultsStart > 5000L) {
            SoundCanvas.playSound(0, 1);
            switch (GameMenu.selectedMode) {
                case 0: {
                    int slot = 0;
                    // Rows from finishedCount on that have not finished take the free result slots
                    // in order, each getting that row's points.
                    for (int row = finishedCount; row < 6; row++) {
                        // Takes the next slot with no points. If cars 0 and 5 have finished,
                        // finishedCount is 2 and rows 2 to 5 get slots 1, 2, 3 and 4.
                        for (; slot < 6 && StageScreen.racePoints[slot] != -1; slot++) {
                        }
                        StageScreen.finishOrder[row] = slot;
                        StageScreen.racePoints[slot] = StageScreen.weights[row];
                        StageScreen.scores[slot] += StageScreen.racePoints[slot];
                    }
                    // Mode 0 goes on to StageScreen 7, mode 1 back to GameMenu, mode 2 to
                    // StageScreen 4.
                    setPendingTransition(6);
                    nextScreen = 7;
                    return;
                }
                case 1:
                    setPendingTransition(6);
                    nextScreen = -1;
                    return;
                case 2:
                    setPendingTransition(6);
                    nextScreen = 4;
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyReleased() {
        // Each flag is cleared unless its game action is still reported.
        if (!SoundCanvas.consumeAction(2, false)) {
            keyLeft = false;
        }
        if (!SoundCanvas.consumeAction(5, false)) {
            keyRight = false;
        }
        if (!SoundCanvas.consumeAction(6, false)) {
            keyDown = false;
        }
        if (!SoundCanvas.consumeAction(1, false)) {
            keyUp = false;
        }
    }

    static final int[] projectSegment(int z, int lateral) {
        // Signed lap distance from the first projected row, which is three blocks behind the
        // camera block.
        int da = wrapDistance(segmentProjection[0][0], z);
        // Returns null for positions behind that row or past the span drawn by the last
        // renderRoad.
        if (da < 0 || da > renderDistance) return null;
        // The road centre is interpolated between the rows either side of z in 2048-unit blocks.
        // With da 5000, ai is 2 and the point lies 904/2048 of the way from row 2 to row 3.
        int ai = da / 2048;
        projectionResult[0] = (da - ai * 2048) * (segmentProjection[ai + 1][1] - segmentProjection[ai][1])
                / 2048 + lateral + segmentProjection[ai][1];
        // Second value: signed distance from the position 8336 units behind the camera.
        projectionResult[1] = wrapDistance(cameraZ - 3096 - 5240, z);
        return projectionResult;
    }

    static final void resumeRace() {
        // The pause length is added to pausedTotal, so the race clock in drawHud skips time spent
        // paused.
        pausedTotal += System.currentTimeMillis() - pauseStart;
        paused = false;
        needsRedraw = true;
    }

    public final void enter() {
        exitRequested = false;
        dirty = false;
        Screen.transitionPending = false;
        // The progress fields feed the loading bar that render shows while state 5 lasts.
        SpriteManager.loadTotal = 100;
        SpriteManager.loadProgress = 0;
        SpriteManager.progressEnabled = true;
        raceState = 5;
        levelIndex = StageScreen.levelIndex;
        loadStartTime = System.currentTimeMillis();
        // Loads this race's graphics: fixed sets plus the sky for the weather and the backdrop and
        // scenery for the level.
        SpriteManager
                .resetSprites(new short[] { 1, 13, 2, 3,
                        SKY_GRAPHICS[StageScreen.raceWeather],
                        BACKGROUND_GRAPHICS[StageScreen.levelIndex], 12,
                        17, 22, LARGE_SCENERY_GRAPHICS[levelIndex],
                        26, SMALL_SCENERY_GRAPHICS[levelIndex],
                        37, (short) (39 + levelIndex), 45,
                        46, 47 });
        SpriteManager.setPalettes(3, new byte[] { -1, 0, 1, 2, 3 });
        SpriteManager.setPalettes(26, new byte[] { -1, 0, 1, 2, 3, 9 });
        SpriteManager.setPalettes(1, new byte[] { -1 });
        SpriteManager.setPalettes(13, new byte[] { -1, 7 });
        SpriteManager.setPalettes(37, new byte[] { 10, -1, 11 });
        SpriteManager.refreshGraphics();
        smallScenerySprite = SMALL_SCENERY_SPRITES[levelIndex];
        largeScenerySprite = LARGE_SCENERY_SPRITES[levelIndex];
        SpriteManager.progressEnabled = false;
        frameDirty = false;
        // Far depth 29192, near depth 5240, a 40-degree view, and screen columns 0 to 176 mapped
        // from row 142 to row 230. This gives projectionScale 10625.
        setProjection(29192, 5240, 40, 0, 142, 176, 230, 28, 0);
        // The separators are written once; formatTime overwrites them with the same characters.
        timeChars[2] = '\'';
        timeChars[5] = '"';
        // Order matters: loadTrack fills segments, layoutPath builds pathPoints from the raw
        // lengths, and buildSegments then rescales the straights and shifts the path positions to
        // match.
        loadTrack(levelIndex);
        layoutPath(GameMenu.selectedMode == 2 ? TIME_TRIAL_MAP_X : MAP_X, MAP_Y);
        buildSegments();
        if (GameMenu.selectedMode != 2) {
            carCount = 6;
            lapCount = LAP_COUNTS[StageScreen.raceClass];
            int[] grid = new int[6];
            for (int i = 0; i < 6; ++i)
                grid[i] = i;

            // A coin flip swaps the last two grid slots, so the player starts in slot 5 or slot 4.
            if ((SoundCanvas.random.nextInt() & 1) == 0) {
                grid[4]++;
                grid[5]--;
            }
            for (int i = 0; i < 6; ++i) {
                // Car i chooses among the first 5-i remaining slots, which always leaves out the
                // last one, so the player's car (i == 5) takes the original last slot.
                int pick = i == 5 ? 0 : Math.abs(SoundCanvas.random.nextInt() % (6 - i - 1));
                int slot = grid[pick];
                // Slots fill rows of two: slot>>1 puts a car 4096 units further back per row, and
                // slot&1 picks lateral -2000 or +2000. Slot 5 starts at trackLength-12288 on the
                // +2000 side.
                cars[i] = new RacerCar(i == carCount - 1, i, trackLength - 4096
                        - (slot >> 1) * 4096, -2000 + (slot & 1) * 4000, StageScreen.iconIds[i]);
                // Removes the chosen slot by shifting the later entries down one place.
                for (int j = pick; j < 5; ++j)
                    grid[j] = grid[j + 1];

            }
        } else {
            carCount = 1;
            lapCount = 3;
            cars[0] = new RacerCar(true, 0, trackLength - 4096, 0, 0);
        }
        skySprite = SKY_SPRITES[StageScreen.raceWeather];
        backgroundSprite = BACKGROUND_SPRITES[StageScreen.levelIndex];
        lapLabel = "/" + lapCount;
        pauseStart = 0L;
        pausedTotal = 0L;
        now = 0L;
        for (int i = 0; i < sceneryOffsets.length; ++i)
            sceneryOffsets[i] = -1;
        // -1 marks an unset finish place or points entry; keyPressed relies on this when it fills
        // places after the race.
        for (int i = 0; i < StageScreen.finishOrder.length; ++i) {
            StageScreen.finishOrder[i] = -1;
            StageScreen.racePoints[i] = -1;
        }
        // Results rows start just off the right edge of the screen.
        for (int i = 0; i < resultRowX.length; ++i)
            resultRowX[i] = 176;
        finishedCount = 0;
        resetParticles();
        active = true;
        paused = false;
        pauseConfirmed = false;
        bannerWidth = SpriteManager.SPRITES[37][3];
        bannerHeight = SpriteManager.SPRITES[37][4];
        // Must run before the projectRow call below, which also relies on cameraDepth being 0.
        depthOrigin = 1L;
        cameraDepth = 0;
        // With depth 4240: delta is 10625*4239/29192 = 1542, and lateral 4000 maps to 176 +
        // (-88)(2458)/(-1542) = 316, so markerScale is 228.
        markerScale = projectRow(4000, 4240)[0] - 88;
        nextCurveDistance = 10000000;
        lastLapTime = 0L;
        lastPlaceChange = 0L;
        // Each scenery row gets a random distance from 1 to 7.
        for (int i = 0; i < sceneryOffsets.length; ++i)
            sceneryOffsets[i] = 1 + Math.abs(SoundCanvas.random.nextInt()) % 7;
        needsRedraw = true;
        // Holds the loading screen for at least 1.5 seconds from the start of enter().
        while (System.currentTimeMillis() - loadStartTime < 1500L)
            Thread.yield();

        // Both -1 until the lights start; render then begins state 2 on its next frame.
        raceStart = -1L;
        lightsStart = -1L;
        raceState = 2;
        SoundCanvas.playSound(1, 1);
    }

    public final void setProjection(int far, int near, int fieldOfView, int left, int horizon, int right,
                                    int bottom, int farH, int farW) {
        // Depths are in the same track units as z; the far depth also sets the limit of the
        // forward walk in renderRoad.
        farDepth = far;
        nearDepth = near;
        // horizontal projection scale from the tangent of half the field of view
        projectionScale = (int) (divMicro(
                sinMicro(toMicro(fieldOfView / 2)),
                cosMicro(toMicro(fieldOfView / 2))) * farDepth / 1000000L);
        // left and right are screen columns; horizon and bottom are the screen rows for the far
        // and near depths.
        screenLeft = left;
        horizonY = horizon;
        screenRight = right;
        bottomY = bottom;
        // The screen column halfway between screenRight and screenLeft, used as the interpolation
        // target in projectRow.
        screenCenterX = (screenRight + screenLeft) / 2;
    }

    /**
     * Lays out the track as a 2D map. Each straight segment gives one path point and each curve
     * gives two half-curve points. The map is then scaled per level and centred on (centreX,
     * centreY); this fills pathPoints with [track position, x, y] for the minimap.
     */
    static final void layoutPath(int centreX, int centreY) {
        int pointCount = 0;
        int point = 0;
        int start = 0;
        int angle = 0;
        trackLength = 0;
        for (int s = 0; s < segments.length; ++s) {
            // Total turn is the length in 1024-unit blocks times the curve rate; a length of 8192
            // at rate 4 turns 32 of 512 steps.
            segments[s][1] = segments[s][0] / 1024 * segments[s][5];
            segments[s][2] = start;
            segments[s][3] = angle;
            start += segments[s][0];
            // The heading is kept within one circle; segments[s][3] holds the heading at each
            // segment's start.
            angle = (angle + segments[s][1]) % 512;
            trackLength += segments[s][0];
        }
        halfTrackLength = trackLength >> 1;
        for (int s = 0; s < segments.length; ++s)
            pointCount += segments[s][1] == 0 ? 1 : 2;
        // One extra closing point at the lap's end, at coordinates 0,0, which is where the walk
        // starts.
        pathPoints = new int[pointCount + 1][3];
        int heading = TRACK_HEADINGS[levelIndex];
        int px = 0;
        int py = 0;
        pathPoints[pointCount][0] = segments[0][2] + trackLength;
        pathPoints[pointCount][1] = 0;
        pathPoints[pointCount][2] = 0;
        for (int s = 0; s < segments.length; ++s)
            if (segments[s][1] != 0) {
                // The first half-chord is aimed at the heading a quarter of the way through the
                // turn, and the second at three quarters, so two chords approximate the arc.
                int startAngle = (TRACK_HEADINGS[levelIndex] + segments[s][3] + segments[s][1] / 4 + 512) % 512;
                for (int half = 0; half < 2; ++half) {
                    pathPoints[point][0] = segments[s][2] + segments[s][0] * half / 2;
                    pathPoints[point][1] = px;
                    pathPoints[point][2] = py;
                    int sectionAngle = (startAngle + segments[s][1] / 2 * half + 512) % 512;
                    int nx = px + (int) ((long) COS_TABLE[128 + sectionAngle] * (segments[s][0]
                            / 2) / FIXED_ONE);
                    int ny = py + (int) ((long) COS_TABLE[sectionAngle] * (segments[s][0]
                            / 2) / FIXED_ONE);
                    px = nx;
                    py = ny;
                    ++point;
                }
                // The heading after the curve is kept for the straights that follow.
                heading = (TRACK_HEADINGS[levelIndex] + segments[s][3] + segments[s][1] + 512) % 512;
            } else {
                pathPoints[point][0] = segments[s][2];
                pathPoints[point][1] = px;
                pathPoints[point][2] = py;
                try {
                    // A straight moves the full segment length along the current heading.
                    int nx = (int) (px + (long) COS_TABLE[128 + heading] * segments[s][0] / FIXED_ONE);
                    int ny = (int) (py + (long) COS_TABLE[heading] * segments[s][0] / FIXED_ONE);
                    ++point;
                    px = nx;
                    py = ny;
                } catch (Exception e) {
                }
            }

        int maxX;
        // The bounds are seeded from the closing point, whose 0,0 stays 0 after scaling.
        int minX = maxX = pathPoints[point][1];
        int maxPy;
        int minPy = maxPy = pathPoints[point][2];
        for (int i = 0; i < pathPoints.length; ++i) {
            // For example, at scale 3/10 a coordinate of 1000 becomes 300.
            pathPoints[i][1] = pathPoints[i][1] * TRACK_SCALE[levelIndex][0]
                    / TRACK_SCALE[levelIndex][1];
            pathPoints[i][2] = pathPoints[i][2] * TRACK_SCALE[levelIndex][0]
                    / TRACK_SCALE[levelIndex][1];
            if (pathPoints[i][1] < minX) minX = pathPoints[i][1];
            if (pathPoints[i][2] < minPy) minPy = pathPoints[i][2];
            if (pathPoints[i][1] > maxX) maxX = pathPoints[i][1];
            if (pathPoints[i][2] > maxPy) maxPy = pathPoints[i][2];
        }

        int width = maxX - minX;
        int height = maxPy - minPy;
        // Moves the scaled map so its bounding box is centred on (centreX, centreY).
        int shiftX = -minX + (centreX - (width >> 1));
        int shiftY = -minPy + (centreY - (height >> 1));
        for (int i = 0; i < pathPoints.length; ++i) {
            pathPoints[i][1] += shiftX;
            pathPoints[i][2] += shiftY;
        }
    }

    /**
     * Takes a free slot from just past the live range. The last slot is never used.
     */
    static final void addParticle(int x, int y, byte velX, byte velY, byte accelX, byte accelY, byte width,
                                  byte height, byte life, int color) {
        // Fails silently when the pool is full; at most 254 particles are ever alive.
        if (particleCount + 1 >= 255) return;
        // Reuses the first free slot in the permutation, which may be a slot freed earlier by
        // drawParticles.
        char slot = particleSlots[particleCount];
        particleAge[slot] = 0;
        particleLife[slot] = life;
        particleX[slot] = x;
        particleY[slot] = y;
        particleVelX[slot] = velX;
        particleVelY[slot] = velY;
        particleAccelX[slot] = accelX;
        particleAccelY[slot] = accelY;
        particleWidth[slot] = width;
        particleHeight[slot] = height;
        particleColor[slot] = color;
        ++particleCount;
    }

    static final void spawnParticles() {
        // The loop count works out to one, so each call adds one pair of particles.
        for (int i = 0; i < Main.frameCounter % 1 + 1; ++i) {
            // Both kinds start above the screen with x 88 ± 87 and y -20 ± 14, and fall with a
            // downward acceleration of 1. The first kind is 1x5 pixels with a small random
            // sideways speed and life 19. The second is 1x3 pixels, falls more slowly and has life
            // 21.
            addParticle(88 + SoundCanvas.random.nextInt() % 88, -20 + SoundCanvas.random.nextInt() % 15,
                    (byte) (SoundCanvas.random.nextInt() % 2), (byte) 10, (byte) 0, (byte) 1,
                    (byte) 1, (byte) 5, (byte) 19, 10856102);
            addParticle(88 + SoundCanvas.random.nextInt() % 88, -20 + SoundCanvas.random.nextInt() % 15,
                    (byte) 0, (byte) 7, (byte) 0, (byte) 1, (byte) 1, (byte) 3, (byte) 21, 8421631);
        }

    }

    static final void loadTrack(int trackIndex) {
        trackLength = 0;
        // skipBytes and readFully go on over short reads until the whole count is done.
        DataInputStream is = new DataInputStream(SoundCanvas.instance.getClass()
                .getResourceAsStream("/trk.png"));
        try {
            // The header holds six two-byte little-endian offsets. After this entry is read, the
            // skip passes the remaining entries (reaching byte 12) and then offset-12 more bytes,
            // landing on the record at that absolute offset.
            is.skipBytes(trackIndex * 2);
            int low;
            is.skipBytes((6 - trackIndex - 1) * 2
                    + (((low = is.read()) < 0 ? 256 + low : low) + (is.read() << 8) - 12));
            // Record layout: a segment count, two heading bytes, then three bytes per segment.
            int count = is.read();
            trackData = new byte[3 + 3 * count];
            trackData[0] = (byte) count;
            is.readFully(trackData, 1, 2 + 3 * count);
        } catch (IOException e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        byte segmentCount = trackData[0];
        // The start heading is little-endian with an unsigned low byte.
        TRACK_HEADINGS[trackIndex] = (trackData[1] < 0 ? 256 + trackData[1] : trackData[1])
                + (trackData[2] << 8);
        segments = new int[segmentCount][7];
        for (int s = 0; s < segmentCount; ++s) {
            segments[s][0] = trackData[3 + s * 3];
            // The length byte is read unsigned and scaled by 1024: a stored -56 means 200, so
            // 204800 units.
            segments[s][0] = 1024 * (segments[s][0] < 0 ? 256 + segments[s][0]
                    : segments[s][0]);
            // Byte 2 of each entry holds the flags and byte 3 the signed curve rate.
            segments[s][6] = trackData[4 + s * 3];
            segments[s][5] = trackData[5 + s * 3];
        }

    }

    static final int[] projectRoad(int z, int halfWidth, int seg, int segOffset, int cullZ, int rowShift) {
        // Depth is 8336 plus the signed lap distance from the camera.
        long depth = 8336 + wrapDistance(cameraZ, z);
        // Positions behind cullZ within half a lap are pushed a lap forward, which keeps rows near
        // the lap's start ahead of the camera.
        if (z < cullZ && cullZ - z < halfTrackLength) depth += trackLength;
        int curve;
        // The row's heading relative to the camera, wrapped into ±256 in the same way as
        // wrapDelta.
        if ((curve = segments[seg][3] + segOffset * segments[seg][1] / segments[seg][0] - cameraCurve) > 256
                || curve < -256) {
            if (cameraCurve < 256) curve -= 512;
            else curve += 512;
        }
        // Clamped just short of a quarter turn, so the tangent below never divides by a zero
        // COS_TABLE entry.
        int clamped = curve;
        if (curve > 127)
            clamped = 127;
        else if (clamped < -127) clamped = -127;
        int curveAngle = (512 + clamped) % 512;
        // rowShift times the tangent of the relative heading: the lateral drift this row adds to the
        // road centre.
        int shift = (int) ((long) rowShift * COS_TABLE[curveAngle] / COS_TABLE[128 + curveAngle]);
        int leftX = accumX + shift;
        long leftEdge = -halfWidth + leftX;
        // The row's track position and centre are recorded for projectSegment at the current row
        // index.
        segmentProjection[segmentDepth][0] = z;
        segmentProjection[segmentDepth][1] = leftX;
        // The drift is accumulated only on every second projection, which is the right-edge pass.
        // Both edges of one row therefore share the same accumX.
        if ((projectionCount & 1) != 0) accumX = leftX;
        ++projectionCount;
        try {
            ++projectionIndex;
            projectionSlots = roadPoolBuffer[projectionIndex & 3];
            // The lateral half-width visible at this depth grows linearly from 0 at the origin to
            // projectionScale at the far depth.
            projectionDelta = (int) (projectionScale * (depth - depthOrigin) / (depthOrigin + farDepth - depthOrigin));
            // Lateral cameraDepth maps to the centre column and cameraDepth+delta to the right
            // column. At the far depth with cameraDepth 0, the left edge -4000 lands at 176 -
            // 88*14625/10625 = 55.
            projectionSlots[0] = (int) (screenRight + (screenCenterX - screenRight)
                    * (leftEdge - (cameraDepth + projectionDelta)) / (cameraDepth - (cameraDepth + projectionDelta)));
            // Screen y follows a quadratic ease from horizonY at the far depth to bottomY at the
            // near depth, so rows bunch up toward the horizon.
            projectionSlots[1] = (int) (horizonY + (bottomY - horizonY)
                    * (depth - (depthOrigin + farDepth)) * (depth - (depthOrigin + farDepth))
                    / ((depthOrigin + nearDepth - (depthOrigin + farDepth))
                    * (depthOrigin + nearDepth - (depthOrigin + farDepth))));
            // Depth is returned in slot 2; renderRoad derives scenery size from it.
            projectionSlots[2] = (int) depth;
        } catch (Exception e) {
        }
        // accumX has not changed since the left pass, so rightX equals leftX and slot 1 of
        // segmentProjection keeps the row's centre.
        int rightX = accumX + shift;
        long rightEdge = halfWidth + rightX;
        segmentProjection[segmentDepth][1] = rightX;
        if ((projectionCount & 1) != 0) accumX = rightX;
        ++projectionCount;
        try {
            projectionDelta = (int) (projectionScale * (depth - depthOrigin) / (depthOrigin + farDepth - depthOrigin));
            // Slot 3 is the right edge, so the result is {left x, y, depth, right x}.
            projectionSlots[3] = (int) (screenRight + (screenCenterX - screenRight)
                    * (rightEdge - (cameraDepth + projectionDelta)) / (cameraDepth - (cameraDepth + projectionDelta)));
        } catch (Exception e) {
        }
        return projectionSlots;
    }

    static final long lerpLong(long y, long y0, long y1, long v0, long v1) {
        // Linear interpolation: v0 at y0 and v1 at y1.
        return v0 + (v1 - v0) * (y - y0) / (y1 - y0);
    }

    static final long easeLong(long z, long z0, long z1, long v0, long v1) {
        // Quadratic ease measured from z0: halfway between z0 and z1 gives a quarter of the
        // change.
        return v0 + (v1 - v0) * (z - z0) * (z - z0) / ((z1 - z0) * (z1 - z0));
    }

    /**
     * Same projection as projectRoad for a single lateral point, without curve drift. Slots 0 to 2
     * are set; slot 3 keeps whatever the pooled array held before.
     */
    public static final int[] projectRow(int lateral, int depth) {
        try {
            ++projectionIndex;
            projectionSlots = roadPoolBuffer[projectionIndex & 3];
            projectionDelta = (int) lerpLong(depth, depthOrigin, depthOrigin + farDepth, 0L, projectionScale);
            projectionSlots[0] = (int) lerpLong(lateral, cameraDepth + projectionDelta, cameraDepth,
                    screenRight, screenCenterX);
            // Midway between near (5241) and far (29193), the row lands a quarter of the way down
            // from the horizon: 142 + 88/4 = 164.
            projectionSlots[1] = (int) easeLong(depth, depthOrigin + farDepth, depthOrigin + nearDepth,
                    horizonY, bottomY);
            projectionSlots[2] = depth;
        } catch (Exception e) {
        }
        return projectionSlots;
    }

    public final void renderRoad(Graphics g) {
        try {
            int[] top = null;
            int topWidth = 0;
            // Depth of the camera block row, used to count how far each pass has gone.
            int startDepth = 8336 - (cameraZ + 5240 + 3096) % 2048;
            int step = -2048;
            int blockZ = cameraZ - cameraZ % 2048;
            int seg = cameraSegment;
            int segOffset = blockZ - segments[seg][2];
            // The position 8336 units behind the camera, floored to a block; projectRoad moves
            // rows before it a lap forward.
            int cullZ = (cameraZ - 3096 - 5240) / 2048 * 2048;
            accumX = 0;
            projectionCount = 0;
            segmentDepth = 3;
            renderDistance = 0;
            int stripe;
            // The stripe phase comes from the player's distance in blocks, so stripes stay fixed
            // to the track as the car moves.
            int firstStripe = stripe = 3 - (cameraRow / 2048 & 3);
            // Index into the scenery offset ring for the camera row, cycling every
            // sceneryOffsets.length rows.
            int scenery = sceneryOffsets.length - cameraRow % (sceneryOffsets.length * 2048) / 2048;
            int stripeStep = 1;
            int[] bottom;
            // The camera block is projected with no drift, so the road starts straight ahead
            // there.
            int bottomWidth = (bottom = projectRoad(blockZ, 4000, seg, segOffset, cullZ, 0))[3] - bottom[0];
            int rowDepth = startDepth - 2048;
            // Row positions wrap around the lap.
            int rowZ = (blockZ + trackLength - 2048) % trackLength;
            int rowOffset = segOffset - 2048;
            if (USE_TRANSPARENT) {
                SpriteManager.drawSprite(239 + weatherLevel, 0, 142, 0, 0);
            }
            while (true) {
                int rowShift = step;
                // When a row leaves the current segment, the walk moves one segment back or
                // forward and recomputes the offset from the row's position.
                if (rowOffset < 0) {
                    seg = (seg + (segments.length - 1)) % segments.length;
                    rowOffset = rowZ - segments[seg][2];
                } else if (rowOffset > segments[seg][0]) {
                    seg = (seg + 1) % segments.length;
                    rowOffset = rowZ - segments[seg][2];
                }
                // Walking backward, the new row is nearer and becomes the bottom; walking forward,
                // it becomes the top.
                if (step < 0) {
                    --segmentDepth;
                    top = bottom;
                    bottom = projectRoad(rowZ, 4000, seg, rowOffset, cullZ, rowShift);
                    topWidth = bottomWidth;
                    bottomWidth = bottom[3] - bottom[0];
                    // Scenery and row index move in opposite directions in the two passes, so each
                    // track row keeps its own entry.
                    scenery = (scenery + 1) % sceneryOffsets.length;
                } else {
                    ++segmentDepth;
                    bottom = top;
                    top = projectRoad(rowZ, 4000, seg, rowOffset, cullZ, rowShift);
                    bottomWidth = topWidth;
                    topWidth = top[3] - top[0];
                    scenery = (scenery + (sceneryOffsets.length - 1)) % sceneryOffsets.length;
                }
                renderDistance += 2048;
                // Stops once the rows cross, with the top row landing below the bottom row by
                // fewer than 5 pixels.
                if (top[1] > bottom[1] && top[1] - bottom[1] < 5) {
                    break;
                }
                // Rows with no scenery distance get one from 1 to 7 the first time they are drawn.
                if (sceneryOffsets[scenery] == -1) {
                    sceneryOffsets[scenery] = 1 + Math.abs(SoundCanvas.random.nextInt()) % 7;
                }
                // Scenery is queued for rows whose top is above screen row 230; the road band
                // itself is painted only above row 220.
                if (top[1] < 230) {
                    if (top[1] < 220) {
                        g.setColor(ROAD_PALETTES[levelIndex][stripe]);
                        if (USE_TRANSPARENT) {
                            if (top[0] > bottom[0]) {
                                g.fillRect(0, top[1], bottom[0], bottom[1] - top[1]);
                                g.fillTriangle(bottom[0], top[1], top[0], top[1], bottom[0], bottom[1]);
                            } else {
                                g.fillRect(0, top[1], top[0], bottom[1] - top[1]);
                                g.fillTriangle(top[0], top[1], top[0], bottom[1], bottom[0], bottom[1]);
                            }
                            if (top[3] < bottom[3]) {
                                g.fillRect(bottom[3], top[1], 176 - bottom[3], bottom[1] - top[1]);
                                g.fillTriangle(top[3], top[1], bottom[3], top[1], bottom[3], bottom[1]);
                            } else {
                                g.fillRect(top[3], top[1], 176 - top[3], bottom[1] - top[1]);
                                g.fillTriangle(top[3], top[1], bottom[3], bottom[1], top[3], bottom[1]);
                            }
                        } else {
                            // Without transparency, each side rectangle reaches to the outer of
                            // the two edges and may cover part of the road. The road surface
                            // trapezoid drawn next must come after these fills.
                            if (top[0] > bottom[0]) {
                                g.fillRect(0, top[1], top[0], bottom[1] - top[1]);
                            } else {
                                g.fillRect(0, top[1], bottom[0], bottom[1] - top[1]);
                            }
                            if (top[3] < bottom[3]) {
                                g.fillRect(top[3], top[1], 176 - top[3], bottom[1] - top[1]);
                            } else {
                                g.fillRect(bottom[3], top[1], 176 - bottom[3], bottom[1] - top[1]);
                            }
                        }
                        if (!USE_TRANSPARENT) {
                            fillTrapezoid(g, GRASS_COLORS[stripe], top[0], top[1], top[3], top[1],
                                    bottom[0], bottom[1], bottom[3], bottom[1]);
                        }
                        // Edge lines are a sixtieth of the row width, on the inside of each edge
                        // plus one pixel outside.
                        int topEdge = topWidth / 60;
                        int bottomEdge = bottomWidth / 60;
                        fillTrapezoid(g, -3092272, top[0] - 1, top[1], top[0] + topEdge, top[1], bottom[0] - 1,
                                bottom[1], bottom[0] + bottomEdge, bottom[1]);
                        fillTrapezoid(g, -3092272, top[3] - topEdge, top[1], top[3] + 1, top[1],
                                bottom[3] - bottomEdge, bottom[1], bottom[3] + 1, bottom[1]);
                        // finish-line grid marks on the last segment
                        int toEnd;
                        // On the last segment, rows 4096, 8192, 12288 and 16384 units before its
                        // end get two marks, each a quarter of the road width, at one eighth and
                        // five eighths across.
                        if (seg == segments.length - 1
                                && (toEnd = segments[seg][0] - rowOffset) <= 16384 && toEnd >= 4096
                                && (toEnd - 4096 & 0xfff) == 0) {
                            int markH = 1 + (bottom[1] - top[1]) / 10;
                            int markW = bottom[3] - bottom[0];
                            g.setColor(-3092272);
                            g.fillRect(bottom[0] + (markW >> 3), bottom[1] - markH, markW >> 2, markH);
                            g.fillRect(bottom[0] + (markW * 5 >> 3), bottom[1] - markH, markW >> 2, markH);
                        }
                        // Flag 0x10 draws a centre line a twenty-fourth of the road wide on even
                        // stripes only, which gives dashes.
                        if ((segments[seg][6] & 0x10) != 0 && (stripe & 1) == 0) {
                            int topHalf = topWidth / 24 >> 1;
                            int bottomHalf = bottomWidth / 24 >> 1;
                            fillTrapezoid(g, -3092272, top[0] + (top[3] - top[0] >> 1) - topHalf, top[1],
                                    top[0] + (top[3] - top[0] >> 1) + topHalf, top[1],
                                    bottom[0] + (bottom[3] - bottom[0] >> 1) - bottomHalf, bottom[1],
                                    bottom[0] + (bottom[3] - bottom[0] >> 1) + bottomHalf, bottom[1]);
                        }
                        // Flag 2 adds a kerb outside the left edge and flag 1 one outside the
                        // right, each a sixth of the row width and alternating colour by stripe.
                        if ((segments[seg][6] & 3) != 0) {
                            int topKerb = topWidth / 6;
                            int bottomKerb = bottomWidth / 6;
                            if ((segments[seg][6] & 2) != 0) {
                                fillTrapezoid(g, (stripe & 1) == 0 ? -1 : -65536, top[0] - topKerb, top[1],
                                        top[0] - 1, top[1],
                                        bottom[0] - bottomKerb, bottom[1],
                                        bottom[0] - 1, bottom[1]);
                            }
                            if ((segments[seg][6] & 1) != 0) {
                                fillTrapezoid(g, (stripe & 1) == 0 ? -1 : -65536, top[3] + 1, top[1],
                                        top[3] + topKerb, top[1],
                                        bottom[3] + 1, bottom[1],
                                        bottom[3] + bottomKerb, bottom[1]);
                            }
                        }
                    }
                    int treeScale;
                    // Size step from depth: one step per 3421 units beyond 5240, clamped to
                    // between 0 and 6.
                    if ((treeScale = (top[2] - 5240) / 3421) > 6) {
                        treeScale = 6;
                    } else if (treeScale < 0) {
                        treeScale = 0;
                    }
                    // Rows take turns by scenery index: remainder 0 puts large scenery on the
                    // left, 1 on the right, and remainders 1 and 2 put small scenery on both
                    // sides.
                    if (scenery % 3 == 0) {
                        int sx = top[0] - (topWidth >> 1) - topWidth * sceneryOffsets[scenery] / 7
                                - topWidth / 5;
                        int sprite = largeScenerySprite + treeScale;
                        // The sprite is queued only if some of it can appear on screen, judged by
                        // its table entries 3 and 5.
                        if (sx > -(SpriteManager.SPRITES[sprite][3] - SpriteManager.SPRITES[sprite][5])) {
                            SpriteManager.addDrawCommand(sprite, 1, sx, top[1] - 1, 0, 0);
                        }
                    } else if (scenery % 3 == 1) {
                        int sx = top[3] + (topWidth >> 1)
                                + topWidth * sceneryOffsets[scenery] / 7 + topWidth
                                / 5;
                        int sprite = largeScenerySprite + treeScale;
                        if (sx < 176 + SpriteManager.SPRITES[sprite][5]) {
                            SpriteManager.addDrawCommand(sprite, 1, sx, top[1] - 1, 0, 0);
                        }
                    }
                    int bushScale;
                    // Small scenery uses steps of 5988 units, clamped to between 0 and 3.
                    if ((bushScale = (top[2] - 5240) / 5988) > 3) {
                        bushScale = 3;
                    } else if (bushScale < 0) {
                        bushScale = 0;
                    }
                    if (scenery % 3 > 0) {
                        int lx = top[0] - topWidth * sceneryOffsets[scenery] / 7 - topWidth / 5;
                        int leftSprite = smallScenerySprite + bushScale;
                        if (lx > -(SpriteManager.SPRITES[leftSprite][3]
                                - SpriteManager.SPRITES[leftSprite][5])) {
                            SpriteManager.addDrawCommand(leftSprite, 0, lx, top[1], 0, 0);
                        }
                        int rx = top[3] + topWidth * sceneryOffsets[scenery] / 7 + topWidth / 5;
                        int rightSprite = smallScenerySprite + bushScale;
                        if (rx < 176 + SpriteManager.SPRITES[rightSprite][5]) {
                            SpriteManager.addDrawCommand(rightSprite, 0, rx, top[1], 0, 0);
                        }
                    }
                    // Flag 8 places a sign left of the road and flag 4 one on the right, scaled
                    // like the large scenery.
                    if ((segments[seg][6] & 0xc) != 0) {
                        int signScale;
                        if ((signScale = (top[2] - 5240) / 3421) > 6) {
                            signScale = 6;
                        } else if (signScale < 0) {
                            signScale = 0;
                        }
                        if ((segments[seg][6] & 8) != 0) {
                            SpriteManager.addDrawCommand(95 + signScale, 1, top[0] - (topWidth >> 1) - topWidth / 5,
                                    top[1], 0, 0);
                        }
                        if ((segments[seg][6] & 4) != 0) {
                            SpriteManager.addDrawCommand(95 + signScale, 1, top[3] + topWidth / 5 + (topWidth >> 1),
                                    top[1], 0, 0);
                        }
                    }
                    // start gate at the beginning of the first segment
                    if (seg == 0
                            && (step < 0 && rowOffset == 0 || step > 0 && rowOffset == 2048)) {
                        int gateScale;
                        if ((gateScale = (bottom[2] - 5240) / 3421) > 6) {
                            gateScale = 6;
                        } else if (gateScale < 0) {
                            gateScale = 0;
                        }
                        SpriteManager.addDrawCommand(102 + gateScale, 1,
                                bottom[0] - (bottomWidth >> 1) - bottomWidth / 5, bottom[1], 0, 0);
                        SpriteManager.addDrawCommand(102 + gateScale, 1,
                                bottom[3] + bottomWidth / 5 + (bottomWidth >> 1), bottom[1], 0, 0);
                        // The start line spans the road and is a tenth of the band's height plus
                        // one pixel.
                        int lineHeight = 1 + (bottom[1] - top[1]) / 10;
                        g.setColor(-3092272);
                        g.fillRect(bottom[0], bottom[1] - lineHeight, bottom[3] - bottom[0], lineHeight);
                    }
                }
                // after the rows behind the camera, restart from the camera and walk forward
                if (rowDepth < startDepth - 4096) {
                    int restartDepth = startDepth;
                    step = 2048;
                    int restartZ = cameraZ - cameraZ % 2048;
                    seg = cameraSegment;
                    int restartOffset = restartZ - segments[seg][2];
                    accumX = 0;
                    projectionCount = 0;
                    segmentDepth = 3;
                    // Going forward, the stripe steps by 3 (minus one in four) instead of 1, and
                    // starts one step back from the backward pass.
                    stripe = firstStripe + 3 & 3;
                    stripeStep = 3;
                    scenery = sceneryOffsets.length - cameraRow % (sceneryOffsets.length * 2048) / 2048;
                    top = projectRoad(restartZ, 4000, seg, restartOffset, cullZ, 0);
                    // The forward pass restarts from the camera block, so the camera row becomes
                    // the first top row.
                    bottomWidth = topWidth;
                    topWidth = top[3] - top[0];
                    rowDepth = restartDepth + 2048;
                    // The first forward row is one block ahead of the camera block.
                    rowZ = (restartZ + trackLength + 2048) % trackLength;
                    rowOffset = restartOffset + 2048;
                    continue;
                }
                // Far limit of the forward walk; it matches the far distance passed to
                // setProjection.
                if (rowDepth >= 29192) {
                    break;
                }
                rowDepth += step;
                rowZ = (rowZ + trackLength + step) % trackLength;
                rowOffset += step;
                // Stripe index wraps within 0 to 3.
                stripe = stripe + stripeStep & 3;
            }
            // Cars are drawn after the road bands, and the queued scenery is flushed after them.
            for (int i = 0; i < carCount; ++i) {
                cars[i].draw(g);
            }
            SpriteManager.flushDrawQueue();
        } catch (Exception e) {
        }

    }

    static final void resetParticles() {
        // Dropping the count frees every slot; the slot permutation is left as it is.
        particleCount = 0;
    }

    public final void tick() {
        if (!active) return;
        // Switches screens only after render has also seen the pending transition, so the last
        // frame is drawn first.
        if (Screen.transitionPending && exitRequested) {
            if (nextScreen == -1) {
                Main.pushScreen(new GameMenu());
                return;
            }
            Main.pushScreen(new StageScreen(nextScreen));
            return;
        }
        now = System.currentTimeMillis();
        // Accumulates frame time during the first 20 seconds of racing.
        if (raceState == 1 && now - raceStart < 20000L)
            SoundCanvas.sessionIndex += Main.frameDelta;
        if (paused) {
            if (pauseConfirmed) {
                // In the quit box, a locked choice either reopens the pause menu on row 3 or
                // leaves for GameMenu.
                if (Carousel.locked)
                    switch (Carousel.selected) {
                        case 0:
                            SoundCanvas.playSound(0, 1);
                            openPauseMenu();
                            Carousel.selected = 3;
                            break;
                        case 1:
                            SoundCanvas.playSound(0, 1);
                            setPendingTransition(6);
                            nextScreen = -1;
                            break;
                        default:
                            break;
                    }

            } else if (Carousel.rotating) {
                // A carousel rotation on the sound row toggles sound; the flag is cleared so each
                // rotation acts once.
                Carousel.rotating = false;
                if (Carousel.selected == 1) {
                    SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
                    SoundCanvas.playSound(0, 1);
                }
            } else if (Carousel.locked) {
                switch (Carousel.selected) {
                    case 0:
                        SoundCanvas.playSound(0, 1);
                        resumeRace();
                        break;
                    case 1:
                        SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
                        SoundCanvas.playSound(0, 1);
                        break;
                    // Row 3 opens the quit box and returns at once, so cars and camera are not
                    // updated on this tick.
                    case 3:
                        SoundCanvas.playSound(0, 1);
                        needsRedraw = true;
                        GameMenu.showMenuBox(96, 0, QUIT_LABELS, 110);
                        pauseConfirmed = true;
                        return;
                    default:
                        break;
                }

            }
            hudOffset = SpriteManager.textWidth(Carousel.font,
                    Main.strings[Carousel.labels[Carousel.selected][Carousel.itemIndex[Carousel.selected]]],
                    Carousel.anchor)
                    / 2 + 7;
        }
        switch (raceState) {
            case 3:
                // After 3.5 seconds of the finish banner, results begin; resultsStart restarts so
                // the 5-second confirm delay counts from here.
                if (now - resultsStart > 3500L) {
                    raceState = 4;
                    resultsStart = now;
                }
                break;
            default:
                break;
        }
        // Cars move only while unpaused, but the camera is refreshed every tick.
        if (!paused) for (int i = 0; i < carCount; ++i)
            cars[i].advance();
        playerIndex = carCount - 1;
        cameraZ = cars[playerIndex].z;
        cameraSegment = cars[playerIndex].segment;
        cameraOffsetY = cars[playerIndex].offset;
        // Heading at the player's point: segment start heading plus its share of the turn. With
        // heading 100, turn 64, length 8192 and offset 4096, the result is 132.
        cameraCurve = segments[cameraSegment][3]
                + cameraOffsetY * segments[cameraSegment][1] / segments[cameraSegment][0];
        cameraRow = cars[playerIndex].distance;
        frameDirty = true;
    }

    static final void buildSegments() {
        int start = 0;
        int angle = 0;
        int point = 0;
        int length = 0;
        for (int s = 0; s < segments.length; ++s) {
            if (segments[s][5] != 0) {
                // Both half-points of a curve move by the same shift. If the curve started at
                // 20480 before scaling and now starts at 30720, both gain 10240.
                int shift = length - pathPoints[point][0];
                for (int k = 0; k < 2; ++k) {
                    pathPoints[point][0] += shift;
                    ++point;
                }
                length += segments[s][0];
            } else {
                // Only straights are rescaled; their new length is rounded down to a multiple of
                // 4096.
                segments[s][0] = segments[s][0] * STRAIGHT_MULTIPLIERS[levelIndex]
                        / STRAIGHT_DIVISORS[levelIndex] / 4096 * 4096;
                pathPoints[point][0] = length;
                length += segments[s][0];
                ++point;
            }
        }

        // The closing point moves to the new lap length.
        pathPoints[point][0] = length;
        trackLength = 0;
        int s;
        for (s = 0; s < segments.length; ++s) {
            // Turns, start positions and headings are recomputed from the new lengths, as in
            // layoutPath.
            segments[s][1] = segments[s][0] / 1024 * segments[s][5];
            segments[s][2] = start;
            segments[s][3] = angle;
            start += segments[s][0];
            angle = (angle + segments[s][1]) % 512;
            trackLength += segments[s][0];
        }
        // trim the track to a whole number of 2048-unit blocks
        int remainder = trackLength - trackLength / 2048 * 2048;
        trackLength -= remainder;
        segments[s - 1][0] -= remainder;
        halfTrackLength = trackLength >> 1;
    }

    static final void openPauseMenu() {
        GameMenu.showMenuBox(59, 0, PAUSE_MENU_LABELS, 110);
        Carousel.selected = 0;
        // Row 1 shows item 0 when sound is on and 1 when off. Row 2 shows 0 or 1 for vibration on
        // or off, and 2 when the device cannot vibrate.
        Carousel.setItemIndex(1, SoundCanvas.soundEnabled ? 0 : 1);
        Carousel.setItemIndex(2, SoundCanvas.deviceVibrates ? SoundCanvas.vibrationEnabled ? 0 : 1 : 2);
        // Coming back from the quit box keeps the original pause start, so the whole pause counts
        // once.
        if (!pauseConfirmed) pauseStart = System.currentTimeMillis();
        paused = true;
        pauseConfirmed = false;
    }

    static final int wrapDistance(int from, int to) {
        int d;
        // Signed shortest distance round the lap. With trackLength 100000, from 95000 to 3000
        // gives -92000, and adding a lap gives 8000.
        if ((d = to - from) > halfTrackLength || d < -halfTrackLength) {
            if (from < halfTrackLength) d -= trackLength;
            else d += trackLength;
        }
        return d;
    }

    // Fixed-point helpers: values are scaled by 1,000,000.
    public static final long toMicro(long val) {
        return val * 1000000L;
    }

    public static final long cosMicro(long a) {
        // Cosine is the sine a quarter turn ahead, wrapped within one circle.
        return sinMicro((a + toMicro(90L)) % toMicro(360L));
    }

    public static final long divMicro(long a, long b) {
        // a is scaled up before dividing, so the result keeps six decimals.
        return a * 1000000L / b;
    }

    public static final int microToInt(long val) {
        return (int) (val / 1000000L);
    }

    public static final long mulMicro(long a, long b) {
        return a * b / 1000000L;
    }

    // Sine of a fixed-point angle in degrees, interpolated from SINE_TABLE.
    public static final long sinMicro(long a) {
        // Negative angles are raised by whole circles until they are at least 0.
        for (; a < 0L; a += 360000000L) {
        }
        long angle = a % 360000000L;
        long sign = 1L;
        // The second half circle mirrors the first with the sign flipped.
        if (angle >= 180000000L) {
            angle -= 180000000L;
            sign = -1L;
        }
        long folded = angle;
        // Angles from 90 to 180 degrees mirror those below 90.
        if (angle >= 90000000L) folded = 180000000L - folded;
        // The exact ends return at once; at 90 degrees the lookup below would read one entry past
        // the table.
        if (folded == 90000000L) return sign * 1000000L;
        if (folded == 0L) return 0L;
        // The index counts whole 5-degree steps: 22.5 degrees gives index 4.
        int index = microToInt(divMicro(folded, toMicro(90 / (SINE_TABLE.length - 1))));
        long base = SINE_TABLE[index];
        // Interpolates within the step: at 22.5 degrees the fraction is 0.5, so 342020 + 80598/2 =
        // 382319.
        return sign * (base + mulMicro(SINE_TABLE[index + 1] - base, divMicro(
                folded - mulMicro(toMicro(90 / (SINE_TABLE.length - 1)), toMicro(index)),
                toMicro(90 / (SINE_TABLE.length - 1)))));
    }
}
