import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//This canvas is shown while the game is running.
//It allows the user to move the view point and to add or remove blocks.
public final class MazeCanvas extends Canvas {
	//The size of the screen
	private int screenWidth=getWidth();
	/**
	 * The size is read once, when the canvas is made, and never updated afterwards.
	 */
	private int screenHeight=getHeight();

	//The objects which are drawn to the screen
	private Camera camera;
	private BlockMap blockWorld;

	//The current mode
	//(0=construction, 1=destruction)
	public int mode;

	//The type of new blocks being made
	public int selectedBlock;

	public MazeCanvas() {
		//Give the renderer the size of the screen
		PolygonDrawer.setClipSize(screenWidth, screenHeight);

		selectedBlock=0;
		mode=0;

		//Load the map data
		blockWorld=new BlockMap();
		camera=blockWorld.loadMap(screenWidth, screenHeight);

		//Show the map
		repaint();
	}

	//Save the map data, telling whether it was saved
	public final boolean save() {
		return blockWorld.saveMap(camera);
	}

	public final void keyPressed(int keyCode) {
		switch(getGameAction(keyCode)) {
			// A step is 20 units along the heading, truncated per axis: heading 0 moves along +z,
			// and at PI/4 each axis gains 14.
			case UP:
				//Move forward
				camera.x+=Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.sin(camera.angle)));
				camera.z+=Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.cos(camera.angle)));
				break;
			case LEFT:
				//Turn to the left
				camera.turnLeft();
				// Each press turns 10 degrees, so 36 presses make a full turn; turnLeft and
				// turnRight wrap the angle into [0, 2*PI).
				break;
			case RIGHT:
				//Turn to the right
				camera.turnRight();
				break;
			case DOWN:
				//Move backward
				camera.x-=Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.sin(camera.angle)));
				camera.z-=Camera.toInt(Camera.multiply(Camera.fromInt(20), Camera.cos(camera.angle)));
				break;
			// The edited cell is the one 150 units ahead, the same cell the camera outlines.
			case FIRE:
				//Make or destroy a block
				Cell p=camera.getCell();
				// Any other mode value makes FIRE do nothing.
				if(mode==0)
					blockWorld.addBlock(p.getX(), p.getY(), p.getZ(), selectedBlock);
				else if(mode==1)
					blockWorld.removeBlock(p.getX(), p.getY(), p.getZ());
				break;
			case GAME_A:
				// 20 units is two fifths of a 50-unit cell.
				camera.y+=20;
				break;
			case GAME_C:
				camera.y-=20;
				break;
		}
		repaint();
	}

	//The same keys do the same actions
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
	}

	public final void paint(Graphics g) {
		//Draw the top part of the screen as charcoal gray
		g.setColor(0x303030);
		g.fillRect(0, 0, screenWidth, screenHeight/2);

		//Draw the bottom part of the screen as gray
		g.setColor(0x808080);
		g.fillRect(0, screenHeight/2, screenWidth, screenHeight/2);
		
		//Draw the map and the current position in the map
		blockWorld.render(g, camera);
		// Drawn after the world so the outline stays on top of it.
		camera.drawGrid(g);
	}
}
