import javax.microedition.lcdui.Graphics;

/**
 * One car of a race; RoadRaceScreen creates them in hide, advances them in tick and draws them in
 * renderRoad.
 */
public final class RacerCar {

    static int showRank;
    static final int[] speedTable = {140, 200, 260};
    static int speedScale = 1;

    boolean human;
    int index;
    int z;
    int segment;
    int offset;
    int distance;
    int lap = -1;
    int place;
    int speed;
    int depth;
    int rank;
    int prevRank;
    int iconId;

    public RacerCar(boolean human, int index, int z, int depth, int iconId) {
        this.human = human;
        this.index = index;
        this.z = z;
        this.depth = depth;
        this.iconId = iconId;
    }

    final void advance() {
    }

    final void draw(Graphics g) {
    }
}
