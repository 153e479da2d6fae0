import javax.microedition.lcdui.Graphics;

/**
 * One car of a race. RoadRaceScreen builds the grid in enter, calls advance for each car on every
 * frame that is not paused and draw from renderRoad. z runs along the lap, depth across the road
 * (its edges at -4000 and 4000, positive to the right) and speed from 0 to speedScale.
 */
public final class RacerCar {

    /** Frames left to blink the previous gear after a change. */
    static int gearBlink;
    /** Top speed in km/h of each class, indexed by StageScreen.raceClass; 0 is class 3. */
    static final int[] speedTable = { 180, 220, 260 };
    /**
     * Unit of speed, and the full speed on the road: 1000 here. The km/h of speedTable are reached
     * at this value.
     */
    static final int speedScale = 1000;
    /** Rival cut for each size step, nearest first. */
    static final short[] RIVAL_SPRITES = { 43, 46, 49, 51, 53, 55, 56 };
    /** Rival top speed in percent of speedScale at skill 0, per class; each skill step takes 3 off. */
    static final int[] RIVAL_TOP = { 86, 91, 96 };
    static final int ACCEL = 12;
    static final int BRAKE = 40;
    static final int ROLL = 4;
    static final int STEER = 300;
    static final int PUSH = 50;
    /** Cars closer than this across the road are side by side. */
    static final int CAR_WIDTH = 1800;

    /**
     * Only human cars read the keys in advance. The flag goes false at the finish, so from then on
     * the car drives itself.
     */
    boolean human;
    int index;
    int z;
    int segment;
    int offset;
    int distance;
    /**
     * Starts at -1 because the first crossing of the line comes from the grid. That crossing makes
     * it 0, and distance is then z.
     */
    int lap = -1;
    int place;
    int speed;
    int depth;
    int gear;
    int prevGear;
    int iconId;
    /** The depth a car that drives itself keeps to. */
    private int lane;
    /** How hard the player steers, -3 (left) to 3 (right); picks its sprite. */
    private int steer;
    /** Race time at which the current lap's clock started. */
    private long lapMark;
    /**
     * Higher than any real lap in ms, so the first timed lap replaces it.
     */
    private long bestLap = 599999;
    private boolean finished;

    public RacerCar(boolean human, int index, int z, int depth, int iconId) {
        this.human = human;
        this.index = index;
        this.z = z;
        this.depth = depth;
        this.lane = depth;
        this.iconId = iconId;
        // Needs RoadRaceScreen.segments already built.
        locate();
    }

    final void advance() {
        int frames = Main.frameDelta;
        // Runs before the move, so places come from the last frame's distances, and they are kept
        // even during the lights.
        updatePlace();
        // State 2 is the lights: nobody moves.
        if (RoadRaceScreen.raceState == 2) {
            return;
        }
        if (human) {
            drive(frames);
        } else {
            driveSelf(frames);
        }
        // At top speed a car runs speedScale * km/h / 144 units a frame: 1250 in class 3.
        z += speed * speedTable[StageScreen.raceClass] / 144 * frames;
        // One wrap per frame; each wrap counts a lap.
        if (z >= RoadRaceScreen.trackLength) {
            z -= RoadRaceScreen.trackLength;
            lap++;
            crossLine();
        }
        int oldSegment = segment;
        locate();
        // The next curve is only looked up for the player, and only when the segment changes.
        if (human && segment != oldSegment) {
            RoadRaceScreen.findNextCurve();
        }
    }

    /** The player's car: the keys, the curve's pull, the verge, the gears and crashes. */
    private void drive(int frames) {
        if (RoadRaceScreen.keyUp) {
            speed += ACCEL * frames;
        } else if (RoadRaceScreen.keyDown) {
            speed -= BRAKE * frames;
        } else {
            speed -= ROLL * frames;
        }
        // Beyond the road edge (|depth| > 4000) the top speed is a third: 333.
        int top = Math.abs(depth) > 4000 ? speedScale / 3 : speedScale;
        if (speed > top) {
            // Above the top speed, the car loses 60 a frame rather than dropping at once. Leaving
            // the road at 1000 takes about 12 frames to reach 333.
            speed = Math.max(top, speed - 60 * frames);
        }
        if (speed < 0) {
            speed = 0;
        }
        int turn = RoadRaceScreen.keyLeft ? -1 : RoadRaceScreen.keyRight ? 1 : 0;
        // Steering grows by one a call while a key is held, up to ±3. Without a key it steps back
        // by one toward 0.
        steer = turn != 0 ? Math.max(-3, Math.min(3, steer + turn)) : steer - Integer.signum(steer);
        // The curve value pushes the car toward negative depth when positive. Both the push and
        // the steering scale with speed: right at full speed is +300 a frame, and curve 2 alone at
        // full speed is -100.
        depth += (turn * STEER - RoadRaceScreen.segments[segment][5] * PUSH) * speed / speedScale * frames;
        // Keeps the car at most 1500 beyond either edge, on the verge.
        depth = Math.max(-5500, Math.min(5500, depth));

        // Gears run 2 to 8: speed 1 gives 2 and 1000 gives 7000 / 1001 = 6, so 8. Without the +1,
        // full speed would give 9.
        int newGear = speed == 0 ? 0 : 2 + speed * 7 / (speedScale + 1);
        if (newGear != gear) {
            prevGear = gear;
            gear = newGear;
            // gearBlink is shared by all cars, so only drive may set it, and drive runs only for
            // the player.
            gearBlink = 20;
        } else if (gearBlink > 0) {
            gearBlink = Math.max(0, gearBlink - frames);
        }

        // This runs after the sideways move. A crash halves speed and puts the car exactly
        // CAR_WIDTH beside the other, on the side it was on; ties go right. Rival at 2000 and
        // player at 1500 gives 200. Only one crash counts per frame.
        for (int i = 0; i < RoadRaceScreen.carCount; i++) {
            RacerCar other = RoadRaceScreen.cars[i];
            if (other != this && Math.abs(RoadRaceScreen.wrapDistance(z, other.z)) < 600
                    && Math.abs(other.depth - depth) < CAR_WIDTH) {
                speed /= 2;
                depth = other.depth + (depth >= other.depth ? CAR_WIDTH : -CAR_WIDTH);
                SoundCanvas.playSound(4, 1);
                SoundCanvas.vibrate(200);
                break;
            }
        }
    }

    /** A car that drives itself: slows for curves, keeps its lane and steers round slower cars. */
    private void driveSelf(int frames) {
        int[][] segments = RoadRaceScreen.segments;
        // Class 0 at rank 2: 1000 * (86 - 6) / 100 = 800.
        int target = speedScale * (RIVAL_TOP[StageScreen.raceClass] - 3 * StageScreen.ranks[index]) / 100;
        int curve = segments[segment][5];
        // On a straight, once offset comes within 8192 of the segment's [0] value, the car already
        // slows for the next segment's curve. The modulo takes the first segment after the last.
        if (curve == 0 && segments[segment][0] - offset < 8192) {
            curve = segments[(segment + 1) % segments.length][5];
        }
        // Each curve step costs 6 percent: curve 3 turns 800 into 656.
        target = target * (100 - 6 * Math.abs(curve)) / 100;
        for (int i = 0; i < RoadRaceScreen.carCount; i++) {
            RacerCar other = RoadRaceScreen.cars[i];
            int gap = RoadRaceScreen.wrapDistance(z, other.z);
            // A slower car up to 8000 ahead in this car's lane: the car swaps to the mirrored lane
            // if it is free, else it follows at the slower car's speed.
            if (other != this && gap > 0 && gap < 8000 && other.speed < speed
                    && Math.abs(other.depth - lane) < CAR_WIDTH) {
                if (laneFree(-lane)) {
                    lane = -lane;
                } else {
                    target = Math.min(target, other.speed);
                }
            }
        }
        // Speeds up by ACCEL and slows by 12 a frame, never passing the target.
        speed = speed < target ? Math.min(target, speed + ACCEL * frames) : Math.max(target, speed - ROLL * 3 * frames);
        int move = 120 * frames;
        // Moves at most 120 across a frame toward its lane.
        depth += Math.max(-move, Math.min(move, lane - depth));
    }

    /**
     * A lane is taken by any car within 4000 along the lap either way and 2500 across it.
     */
    private boolean laneFree(int laneDepth) {
        for (int i = 0; i < RoadRaceScreen.carCount; i++) {
            RacerCar other = RoadRaceScreen.cars[i];
            if (other != this && Math.abs(RoadRaceScreen.wrapDistance(z, other.z)) < 4000
                    && Math.abs(other.depth - laneDepth) < 2500) {
                return false;
            }
        }
        return true;
    }

    /** Passing the line: the player's lap time from the second start of a lap on, then the finish. */
    private void crossLine() {
        // Race time in ms, without the time spent paused.
        long raceTime = RoadRaceScreen.now - RoadRaceScreen.raceStart - RoadRaceScreen.pausedTotal;
        if (human && lap >= 1) {
            long lapTime = raceTime - lapMark;
            // lapMark starts at 0, so the first timed lap counts from the race start.
            lapMark = raceTime;
            bestLap = Math.min(bestLap, lapTime);
            RoadRaceScreen.formatTime(lapTime, StageScreen.timeBuffer);
            RoadRaceScreen.lapTimeLabel = new String(StageScreen.timeBuffer);
            RoadRaceScreen.flashUntil = RoadRaceScreen.now + 3000L;
            RoadRaceScreen.lastLapTime = RoadRaceScreen.now;
            SoundCanvas.playSound(3, 1);
        }
        // Finishes once only. racePoints other than -1 means points are already given; racePoints
        // is only set in mode 0.
        if (finished || lap < RoadRaceScreen.lapCount || StageScreen.racePoints[index] != -1) {
            return;
        }
        finished = true;
        // row 0 is the winner.
        int row = RoadRaceScreen.finishedCount++;
        StageScreen.finishOrder[row] = index;
        if (GameMenu.selectedMode == 0) {
            StageScreen.racePoints[index] = StageScreen.weights[row];
            StageScreen.scores[index] += StageScreen.racePoints[index];
        }
        if (!human) {
            return;
        }
        RoadRaceScreen.raceState = 3;
        RoadRaceScreen.resultsStart = RoadRaceScreen.now;
        RoadRaceScreen.finishTime = raceTime;
        SoundCanvas.playSound(2, 1);
        // From here on advance drives this car by itself. draw still shows it as the player's car,
        // because that follows the last grid slot.
        human = false;
        if (GameMenu.selectedMode == 2) {
            int[] times = StageScreen.stageTimes[StageScreen.levelIndex];
            int time = (int) raceTime;
            // slot is how many stored times are at most this time, so a tie goes after the older
            // time. 25000 into 10000..50000 gives slot 2.
            int slot = 0;
            while (slot < times.length && times[slot] <= time) {
                slot++;
            }
            // Shifts from the end, so the slowest time drops out.
            for (int i = times.length - 1; i > slot; i--) {
                times[i] = times[i - 1];
            }
            // A time slower than all five is not stored, and menuCursor becomes times.length.
            if (slot < times.length) {
                times[slot] = time;
            }
            StageScreen.menuCursor = slot;
            // The level keeps the best lap, not the race time.
            StageScreen.bestTimes[StageScreen.levelIndex] = (int) Math.min(StageScreen.bestTimes[StageScreen.levelIndex], bestLap);
            RoadRaceScreen.formatTime(raceTime, StageScreen.timeBuffer);
            RoadRaceScreen.messageText = new String(StageScreen.timeBuffer);
        }
    }

    /** Finds the segment that holds z and the distance run. */
    private void locate() {
        int[][] segments = RoadRaceScreen.segments;
        segment = 0;
        // The scan assumes segment start z values ([2]) ascend. A z past the last start stays in
        // the last segment.
        while (segment < segments.length - 1 && z >= segments[segment + 1][2]) {
            segment++;
        }
        offset = z - segments[segment][2];
        // Lap 1 at z 500 gives 2 * trackLength + 500.
        distance = (lap + 1) * RoadRaceScreen.trackLength + z;
    }

    private void updatePlace() {
        int ahead = 0;
        for (int i = 0; i < RoadRaceScreen.carCount; i++) {
            RacerCar other = RoadRaceScreen.cars[i];
            if (other != null && other != this
                    && (other.distance > distance || other.distance == distance && other.index < index)) {
                ahead++;
            }
        }
        // Only the player's car, the last slot, marks a place change.
        if (ahead != place && this == RoadRaceScreen.cars[RoadRaceScreen.carCount - 1]) {
            RoadRaceScreen.lastPlaceChange = RoadRaceScreen.now;
        }
        place = ahead;
    }

    final void draw(Graphics g) {
        int[] view = RoadRaceScreen.projectSegment(z, depth);
        if (view == null) {
            return;
        }
        int viewDepth = view[1];
        int[] screen = RoadRaceScreen.projectRow(view[0], viewDepth);
        // Clamps to the 7 rival cuts: viewDepth 12082 gives step 2.
        int step = Math.max(0, Math.min(6, (viewDepth - 5240) / 3421));
        if (this == RoadRaceScreen.cars[RoadRaceScreen.carCount - 1]) {
            // The player's sprite is 38 to 41 by steering strength, mirrored when steering left.
            SpriteManager.addDrawCommand(38 + Math.abs(steer), 1, screen[0], screen[1], 0,
                    steer < 0 ? SpriteManager.FLIP_X : 0);
        } else {
            SpriteManager.addDrawCommand(RIVAL_SPRITES[step], 1, screen[0], screen[1], iconId, 0);
        }
    }
}
