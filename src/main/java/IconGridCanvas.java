/*
 * Shows a 3 by 4 grid of block icons loaded from /icons/0.png to /icons/11.png and lets the arrow
 * keys move a red selection frame that wraps at each edge. FIRE hands the chosen index to
 * Main.showEditor, which makes it the editor's block type. Icons that fail to load stay null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconGridCanvas extends Canvas {
    private Main main;
    private int width, height;
    /**
     * Twelve icons are laid out as 3 columns by 4 rows. An icon's index is row * 3 + col, which is
     * the same number passed to showEditor.
     */
    private Image[] icons = new Image[12];
    private int iconWidth;
    private int iconHeight;
    private int selectedCol;
    private int selectedRow;

    public IconGridCanvas(Main main) {
        this.main = main;
        width = getWidth();
        height = getHeight();
        for (int i = 0; i < 12; i++) {
            try {
                icons[i] = Image.createImage("/icons/" + Integer.toString(i) + ".png");
            } catch (IOException e) {
                icons[i] = null;
            }
        }
        // The frame size comes from icon 0, so that image must load, and the frame fits other
        // icons only when they share its size.
        iconWidth = icons[0].getWidth();
        iconHeight = icons[0].getHeight();
        selectedCol = 0;
        selectedRow = 0;
        repaint();
    }

    public final void keyPressed(int ks) {
        switch (getGameAction(ks)) {
            case Canvas.LEFT:
                // Adding count - 1 before the modulo steps back with wrap-around: column 0 moves
                // to 2, and UP likewise takes row 0 to 3.
                selectedCol = (selectedCol + 2) % 3;
                break;
            case Canvas.RIGHT:
                selectedCol = (selectedCol + 1) % 3;
                break;
            case Canvas.UP:
                selectedRow = (selectedRow + 3) % 4;
                break;
            case Canvas.DOWN:
                selectedRow = (selectedRow + 1) % 4;
                break;
            case Canvas.FIRE:
                main.showEditor(selectedRow * 3 + selectedCol);
                break;
        }
        repaint();
    }

    public final void keyRepeated(int ks) {
    }

    public final void keyReleased(int ks) {
    }

    public final void paint(Graphics g) {
        g.setColor(0x303030);
        g.fillRect(0, 0, width, height);

        int x, y;
        int iw = width / 3;
        int ih = height / 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                x = iw * j + iw / 2;
                y = ih * i + ih / 2;
                g.drawImage(icons[i * 3 + j], x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        g.setColor(0xFF0000);
        // The frame sits 2 pixels outside the centred icon's corner, using the same centring as
        // the drawImage calls above.
        g.drawRect(iw * selectedCol + (iw - iconWidth) / 2 - 2, ih * selectedRow + (ih - iconHeight) / 2 - 2, iconWidth + 3, iconHeight + 3);
    }
}
