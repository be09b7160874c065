/*
 * Runs the block editor view: the constructor loads a BlockMap and the Camera it returns, key
 * presses turn, move, raise or lower the camera, and FIRE adds or removes a block at the camera's
 * cursor cell depending on mode, which Main sets to 0 for add and 1 for remove. Every key
 * repaints, and paint draws a dark upper half and a grey lower half, then the scene, then the
 * cursor cube on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private Camera camera;
    private BlockMap  scene;
    public int mode;
    public int blockType;
    /**
     * Read while the canvas is constructed, then passed to both the polygon clip size and the
     * map's camera.
     */
    private int width = getWidth();
    private int height = getHeight();

    public GameCanvas() {
        PolygonDrawer.setClipSize(width, height);
        blockType = 0;
        mode = 0;
        scene  = new BlockMap();
        camera = scene.loadMap(width, height);
        repaint();
    }

    public final boolean save() {
        return scene.saveMap(camera);
    }

    public final void keyPressed(int ks) {
        switch (getGameAction(ks)) {
            case Canvas.LEFT:
                camera.turnLeft();
                break;
            case Canvas.RIGHT:
                camera.turnRight();
                break;
            case Canvas.UP:
                // Steps 20 units along the heading on the same sin/cos axes as Camera.getCell, so
                // the cursor stays ahead; DOWN steps back the same way.
                camera.x += Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.sin(camera.angle)));
                camera.z += Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.cos(camera.angle)));
                break;
            case Canvas.DOWN:
                camera.x -= Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.sin(camera.angle)));
                camera.z -= Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.cos(camera.angle)));
                break;
            case Canvas.FIRE:
                Cell c = camera.getCell();
                if (mode == 0) {
                    scene.addBlock(c.getX(), c.getY(), c.getZ(), blockType);
                } else if (mode == 1) {
                    scene.removeBlock(c.getX(), c.getY(), c.getZ());
                }
                break;
            case Canvas.GAME_A:
                camera.y += 20;
                break;
            case Canvas.GAME_C:
                camera.y -= 20;
                break;
        }
        repaint();
    }

    public final void keyRepeated(int ks) {
        keyPressed(ks);
    }

    public final void keyReleased(int ks) {
    }

    public final void paint(Graphics g) {
        g.setColor(0x303030);
        g.fillRect(0, 0, width, height / 2);
        g.setColor(0x808080);
        g.fillRect(0, height / 2, width, height / 2);

        scene.render(g, camera);
        camera.drawGrid(g);
    }
}
