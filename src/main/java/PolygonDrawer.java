/*
 * Static helpers for outlining and filling four-point shapes on a Graphics. Fills clip to a size
 * set through setClipSize, which GameCanvas sets to the canvas size; until then both limits are
 * Integer.MAX_VALUE.
 */
import javax.microedition.lcdui.Graphics;

public final class PolygonDrawer {
    private static int clipHeight = Integer.MAX_VALUE;
    private static int clipWidth = Integer.MAX_VALUE;
    public PolygonDrawer() {
    }
    public static void setClipSize(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }
    public static void drawQuad(int nx, int[] x, int[] y, Graphics g) {
        for (int i = 0; i < 4; i++) {
            // Index (i + 1) % 4 closes the shape by joining the last point back to the first.
            g.drawLine(x[i], y[i], x[(i + 1) % 4], y[(i + 1) % 4]);
        }
    }
    public static void fillPolygon(int nx, int[] x, int[] y, Graphics g) {
        int[] crossings = new int[4];

        int max = y[0];
        int min = y[0];

        for (int i = 1; i < 4; i++) {
            max = Math.max(max, y[i]);
            min = Math.min(min, y[i]);
        }

        max = Math.min(max, clipHeight - 1);
        min = Math.max(min, 0);

        for (int i = min; i <= max; i++) {
            int counter = 0;

            int j = 1;
            int a;
            int b;
            while (j <= 4) {
                // An edge counts for row i when i lies past one end's y and at or before the
                // other's, so a vertex shared by two edges is counted once: edge (0,0)-(10,10)
                // crosses row 5 at x = 5. Horizontal edges are drawn directly instead.
                if (i > y[j - 1] && i <= y[j % 4] || i > y[j % 4] && i <= y[j - 1]) {
                    if (y[j - 1] != y[j % 4]) {
                        crossings[counter] = x[j - 1] + (i - y[j - 1]) * (x[j % 4] - x[j - 1]) / (y[j % 4] - y[j - 1]);
                        ++counter;
                    }
                }

                if (i == y[j - 1] && y[j - 1] == y[j % 4]) {
                    a = Math.min(Math.max(x[j - 1], -1), clipWidth);
                    b = Math.min(Math.max(x[j % 4], -1), clipWidth);
                    g.drawLine(a, i, b, i);
                }

                ++j;
            }

            for(j = 0; j < counter; ++j) {
                for(int k = j; k < counter; ++k) {
                    if(crossings[k] < crossings[j]) {
                        a = crossings[j];
                        crossings[j] = crossings[k];
                        crossings[k] = a;
                    }
                }
            }

            // Sorted crossings are filled in pairs, first to second and third to fourth, with x
            // clamped to [-1, clipWidth].
            for(j = 1; j < counter; j += 2) {
                a = Math.min(Math.max(crossings[j - 1], -1), clipWidth);
                b = Math.min(Math.max(crossings[j], -1), clipWidth);
                g.drawLine(a, i, b, i);
            }
        }
    }
}
