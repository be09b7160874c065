/*
 * Start screen that draws /menu.png centred on black. It reads raw key codes rather than game
 * actions, so key 1 opens the editor with block type 0 and key 2 ends the MIDlet, while other keys
 * do nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    private Main main;
    private Image image;
    private int width, height;

    public MenuCanvas(Main main) {
        this.main = main;
        width = getWidth();
        height = getHeight();
        try {
            image = Image.createImage("/menu.png");
        } catch (IOException e) {
            image = null;
        }
        repaint();
    }

    public final void keyPressed(int ks) {
        switch (ks) {
            case KEY_NUM1:
                main.showEditor(0);
                break;
            case KEY_NUM2:
                main.destroyApp(true);
                break;
        }
    }

    public final void keyRepeated(int ks) {
    }

    public final void keyReleased(int ks) {
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // Centre anchors place the image's middle at the screen's middle, whatever its size.
        g.drawImage(image, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
}
