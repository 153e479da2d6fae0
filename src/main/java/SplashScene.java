/*
 * Shows three splash images in turn, each centred on a 176 by 220 screen, and then opens the main
 * menu. tick loads the next image when none is shown or when the current one has been on screen
 * for over 2000 ms, and render records the time it first draws each one. When the third image is
 * drawn, render sets introState to 2 and the next tick loads saved progress and pushes a GameMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScene extends Screen {
    /**
     * Looked up with the already advanced imageIndex, so the first image is drawn on
     * screenColors[1], the second on screenColors[2] and the third with no fill.
     */
    static final int[] screenColors = new int[]{0, -1, 0};
    /**
     * Image ids passed to SpriteManager.loadImage in display order.
     */
    static final int[] imageIndices = new int[]{30, 31, 23};
    static boolean frameReady = false;
    static boolean imageLoaded = false;
    static int imageHalfWidth = 0;
    static int imageHalfHeight = 0;
    static int introState = 0;
    static int imageIndex = 0;
    Image sceneImage;
    static long currentTime;
    static long frameStartTime;

    public final void render(Graphics g) {
        if (this.sceneImage != null) {
            if (imageIndex < screenColors.length) {
                g.setColor(screenColors[imageIndex]);
                g.fillRect(0, 0, 176, 220);
            }

            g.drawImage(this.sceneImage, 88 - imageHalfWidth, 110 - imageHalfHeight, 0);
            // The timer is reset on the first frame of the third image, when imageLoaded is still
            // false.
            if (!imageLoaded && imageIndex == 3) {
                frameStartTime = System.currentTimeMillis();
            }

            if (imageIndex == 3) {
                introState = 2;
            }

            imageLoaded = true;
        }

        if (introState == 1) {
            // Shows the text on 4 of every 6 frames, making it blink.
            if (Main.frameCounter % 6 > 1) {
                SpriteManager.drawText(g, 0, Main.strings[51], 88, 190, -2, 9);
            }
        } else {
            frameReady = true;
        }

        if (introState == 2) {
            frameReady = true;
        }

    }

    public final void enter() {
        this.sceneImage = null;
        imageLoaded = false;
        SpriteManager.resetSprites(new short[]{1});
        SpriteManager.refreshGraphics();
        frameStartTime = System.currentTimeMillis();
        introState = 0;
        GameMenu.firstEntry = false;
    }

    public final void tick() {
        if (introState == 2) {
            if (frameReady) {
                this.sceneImage = null;
                StageScreen.championshipOngoing = false;
                StageScreen.stageCount = 1;
                Main.loadProgress();
                Main.pushScreen(new GameMenu());
            }

        } else {
            currentTime = System.currentTimeMillis();
            // Example: once an image has been drawn, tick waits until more than 2000 ms have
            // passed since frameStartTime before loading the next.
            if (this.sceneImage == null || imageLoaded && currentTime - frameStartTime > 2000L) {
                // imageIndex 3 means all three images are loaded, so nothing more is read from the
                // table.
                if (imageIndex == 3) {
                    return;
                }

                frameStartTime = System.currentTimeMillis();
                this.sceneImage = (Image) SpriteManager.loadImage(imageIndices[imageIndex]);
                imageHalfWidth = this.sceneImage.getWidth() / 2;
                imageHalfHeight = this.sceneImage.getHeight() / 2;
                ++imageIndex;
                imageLoaded = false;
            }

        }
    }
}
