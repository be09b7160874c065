/*
 * Builds every screen when the MIDlet is constructed, shows the menu first, and routes the
 * editor's commands. The editor starts in add mode with the delete, block-choice and exit
 * commands. Choosing delete swaps in the add command and hides block choice, and choosing add
 * swaps back, so each mode offers the other mode's command. startApp and pauseApp do nothing
 * because all set-up happens in the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
    private MenuCanvas menuCanvas;
    private GameCanvas gameCanvas;
    private IconGridCanvas iconCanvas;
    private Display display;
    /**
     * Not attached at start, because the editor begins in add mode.
     */
    private Command addCommand = new Command("Добавить", Command.SCREEN, 1);
    private Command deleteCommand = new Command("Удалить", Command.SCREEN, 1);
    private Command setCommand = new Command("Выбрать блок", Command.SCREEN, 1);
    private Command exitCommand = new Command("Выйти", Command.EXIT, 1);

    public void startApp() {
    }
    public Main() {
        display = Display.getDisplay(this);
        iconCanvas = new IconGridCanvas(this);
        gameCanvas = new GameCanvas();
        menuCanvas = new MenuCanvas(this);
        gameCanvas.addCommand(deleteCommand);
        gameCanvas.addCommand(setCommand);
        gameCanvas.addCommand(exitCommand);
        gameCanvas.setCommandListener(this);
        display.setCurrent(menuCanvas);
    }

    public void pauseApp() {
    }

    /**
     * Called directly by the menu and by the exit command; notifyDestroyed tells the platform the
     * MIDlet has ended.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // The editor is the only screen given this listener, so other displayables are ignored.
        if (d == gameCanvas) {
            if (c == addCommand) {
                gameCanvas.addCommand(deleteCommand);
                gameCanvas.addCommand(setCommand);
                gameCanvas.removeCommand(addCommand);
                gameCanvas.mode = 0;
            } else if (c == deleteCommand) {
                gameCanvas.addCommand(addCommand);
                gameCanvas.removeCommand(deleteCommand);
                gameCanvas.removeCommand(setCommand);
                gameCanvas.mode = 1;
            } else if (c == setCommand) {
                display.setCurrent(iconCanvas);
            }  else if (c == exitCommand) {
                // Saves the map together with the camera before the MIDlet ends. A failed save keeps
                // the MIDlet running with the world in memory, so that exit can be chosen again.
                if (gameCanvas.save()) {
                    destroyApp(true);
                }
            }
        }
    }

    /**
     * Shows the editor, where FIRE in add mode places blocks of this type.
     */
    public final void showEditor(int blockType) {
        display.setCurrent(gameCanvas);
        gameCanvas.blockType = blockType;
    }
}
