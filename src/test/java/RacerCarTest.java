/*
 * Calls RacerCar.advance directly on the first track while the started game idles. Setup rebuilds
 * the track and resets the clock, the finish count and the result arrays. grid installs
 * hand-placed cars, and each test sets speeds, keys or clock fields before calling advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a car follows, on the first track, with the game idle on its language carousel. */
public class RacerCarTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    /**
     * Also called mid-test to reset. now is fixed here, so each raceStart offset becomes an exact
     * race time in crossLine.
     */
    @Before
    public void raceOnTheFirstTrack() {
        RoadRaceScreen.levelIndex = 0;
        RoadRaceScreen.loadTrack(0);
        RoadRaceScreen.layoutPath(88, 34);
        RoadRaceScreen.buildSegments();
        RoadRaceScreen.raceState = 1;
        RoadRaceScreen.finishedCount = 0;
        RoadRaceScreen.now = System.currentTimeMillis();
        RoadRaceScreen.raceStart = RoadRaceScreen.now;
        RoadRaceScreen.pausedTotal = 0;
        Arrays.fill(StageScreen.finishOrder, -1);
        Arrays.fill(StageScreen.racePoints, -1);
    }

    /**
     * Order matters, because updatePlace and draw treat the last car as the player's.
     */
    static RacerCar[] grid(RacerCar... cars) {
        RoadRaceScreen.carCount = cars.length;
        System.arraycopy(cars, 0, RoadRaceScreen.cars, 0, cars.length);
        return cars;
    }

    @Test
    public void runningIntoACarSlowsAndPushesAsideButPassingBesideItDoesNot() {
        // The gaps of 300 along the road and 500 across are under the 600 and CAR_WIDTH limits. So
        // speed halves and depth becomes 2000 - 1800 = 200, because the player lies left of the
        // rival.
        RacerCar rival = new RacerCar(false, 0, 30300, 2000, 0);
        RacerCar player = grid(rival, new RacerCar(true, 1, 30000, 1500, 0))[1];
        player.speed = 800;
        player.advance();
        assertTrue(player.speed <= 400);
        assertEquals(200, player.depth);

        // Here the gap across is 2000, which is not under 1800, so no collision occurs.
        RacerCar beside = grid(rival, new RacerCar(true, 1, 30000, 0, 0))[1];
        beside.speed = 800;
        beside.advance();
        assertTrue(beside.speed > 400);
        assertEquals(0, beside.depth);
    }

    @Test
    public void offTheRoadSpeedIsHeldLowAndTheCarStaysOnTheVerge() {
        // Depth 4500 is past the 4000 edge, so top is 333. Each frame adds 12, then cuts up to 60
        // but not below 333, so speed settles at 333 while steering right drives depth into the
        // 5500 clamp.
        RacerCar player = grid(new RacerCar(true, 0, 10000, 4500, 0))[0];
        player.speed = RacerCar.speedScale;
        RoadRaceScreen.keyUp = true;
        RoadRaceScreen.keyRight = true;
        for (int i = 0; i < 60; i++) {
            player.advance();
        }
        RoadRaceScreen.keyUp = false;
        RoadRaceScreen.keyRight = false;
        assertEquals(RacerCar.speedScale / 3, player.speed);
        assertEquals(5500, player.depth);
    }

    @Test
    public void nothingMovesDuringTheLights() {
        RacerCar player = grid(new RacerCar(true, 0, 10000, 0, 0))[0];
        player.speed = 500;
        // In state 2, advance returns before driving or moving the car.
        RoadRaceScreen.raceState = 2;
        player.advance();
        assertEquals(10000, player.z);
    }

    @Test
    public void aTimeTrialFinishTakesItsPlaceAmongTheFiveBestAndLapTimesSkipPauses() {
        GameMenu.selectedMode = 2;
        StageScreen.levelIndex = 0;
        StageScreen.stageTimes[0] = new int[] {10000, 20000, 30000, 40000, 50000};
        RoadRaceScreen.lapCount = 1;
        RoadRaceScreen.pausedTotal = 5000;
        // Race time is 30000 - 5000 paused = 25000. One advance carries the car past the line and
        // lap becomes 1, which meets lapCount, so the lap is timed and the race finishes.
        RoadRaceScreen.raceStart = RoadRaceScreen.now - 30000;
        RacerCar player = grid(new RacerCar(true, 0, RoadRaceScreen.trackLength - 100, 0, 0))[0];
        player.lap = 0;
        player.speed = 500;
        player.advance();
        assertEquals(3, RoadRaceScreen.raceState);
        assertEquals("0'25\"0", RoadRaceScreen.lapTimeLabel);
        // 25000 takes slot 2, after 10000 and 20000. 30000 and 40000 shift down, 50000 drops off,
        // and menuCursor is set to 2.
        assertArrayEquals(new int[] {10000, 20000, 25000, 30000, 40000}, StageScreen.stageTimes[0]);
        assertEquals(2, StageScreen.menuCursor);
        assertEquals(25000, StageScreen.bestTimes[0]);
        assertEquals("0'25\"0", RoadRaceScreen.messageText);

        raceOnTheFirstTrack();
        // 60000 is above all five kept times, so slot runs to 5, nothing is inserted and bestTimes
        // keeps 25000.
        RoadRaceScreen.raceStart = RoadRaceScreen.now - 60000;
        RacerCar slow = grid(new RacerCar(true, 0, RoadRaceScreen.trackLength - 100, 0, 0))[0];
        slow.lap = 0;
        slow.speed = 500;
        slow.advance();
        assertArrayEquals(new int[] {10000, 20000, 25000, 30000, 40000}, StageScreen.stageTimes[0]);
        assertEquals(5, StageScreen.menuCursor);
        assertEquals(25000, StageScreen.bestTimes[0]);
    }
}
