/*
 * Paints a 14x14 isometric tile map from a four-column atlas of 32x16 tiles, then two wall rows
 * along its lower edges; bindMap must supply the image and map first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroundRenderer {

    private static boolean initialized;
    static {
        initialized = false;
    }

    private Image tileImage;
    public int[][] map;
    public int backgroundColor;
    private Image overlayImage;

    public GroundRenderer() {
        overlayImage = null;
    }

    private void drawTile(Graphics g, int index, int x, int y) {
        g.setClip(x, y, 32, 16);
        // Clips to one cell and shifts the whole atlas so the chosen tile lands there; index 5 is
        // column 1, row 1, taken from (32, 16).
        g.drawImage(tileImage, x - ((index % 4) << 5), y - ((index / 4) << 4), 20);
    }

    public final void bindMap(int dim, Image groundRes, int w, int h, int[][] m) {
        tileImage = groundRes;
        map = m;
    }

    public final void paintGround(Graphics g) {
        // Render the main grid diagonally (isometric layout).
        for (int sum = 0; sum < 14; sum++) {
            for (int i = 0; i < 14; i++) {
                // Map values are 1-based; map[0][0] is drawn at (208, 0).
                drawTile(g, map[sum][i] - 1, (i - sum + 13) << 4, (sum + i) << 3);
            }
        }
        // Draw the perimeter walls on both edges.
        for (int j = 0; j < 14; j++) {
            drawTile(g, 31, (27 - j) << 4, (j + 14) << 3);
            drawTile(g, 30, (j - 1) << 4, (j + 14) << 3);
        }
        // Widens the clip again so later drawing is not confined to the last tile.
        g.setClip(0, -200, 1000, 1000);
    }
}
