import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Test helper: drives the MIDlet in MicroEmulator's headless host (176x176, record stores in
 * memory) as a user would, through the host's key and command events.
 */
final class Phone {
    private Phone() {
    }

    /** Starts a new host with empty record stores and the MIDlet Main in it. */
    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitForMain();
    }

    /** Starts Main again in the same host, as its launcher does, keeping the record stores. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMain();
    }

    private static void waitForMain() throws Exception {
        for (int i = 0; i < 200; i++) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (MIDletBridge.getCurrentMIDlet() instanceof Main && access.getDisplayAccess() != null
                    && access.getDisplayAccess().getCurrent() != null) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the MIDlet showed no screen");
    }

    /** Gives the phone new, empty record stores, with no room left for a record when full. */
    static void newStorage(final boolean full) {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return full ? 0 : super.getSizeAvailable(store);
            }
        });
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof Main;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Waits until the host has handled every event put before this call, and the screen changes
     * that those events put in turn, or until the MIDlet ended.
     */
    private static void settle(DisplayAccess display) throws Exception {
        for (int round = 0; round < 2; round++) {
            final boolean[] ran = new boolean[1];
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    ran[0] = true;
                }
            });
            for (int i = 0; i < 400 && !ran[0] && running(); i++) {
                Thread.sleep(5);
            }
        }
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...) on the current canvas. */
    static void press(int gameAction) throws Exception {
        pressKey(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Holds the key of a game action long enough for one repeat. */
    static void repeat(int gameAction) throws Exception {
        DisplayAccess display = display();
        display.keyRepeated(((Canvas) current()).getKeyCode(gameAction));
        settle(display);
    }

    static void pressKey(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle(display);
    }

    /** The labels of the commands that the soft key offers on the current screen. */
    static Vector labels() {
        Vector labels = new Vector();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    /** Chooses the command with this label from the soft key menu. */
    static void command(String label) throws Exception {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                DisplayAccess display = display();
                display.commandAction(command, current());
                settle(display);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels());
    }

    /** Paints the current screen and returns its pixels as 0xRRGGBB, row by row. */
    static int[] frame() throws Exception {
        Displayable screen = current();
        int w = screen.getWidth();
        int h = screen.getHeight();
        Image image = Image.createImage(w, h);
        try {
            screen.getClass().getMethod("paint", Graphics.class).invoke(screen, image.getGraphics());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int[] frame, int x, int y) {
        return frame[y * 176 + x];
    }

    /** Every int of the world that the MIDlet saved in the store "blocks". */
    static Vector savedInts() throws Exception {
        Vector ints = new Vector();
        RecordDataStream stream = new RecordDataStream("blocks", true);
        try {
            while (true) {
                ints.addElement(Integer.valueOf(stream.readInt()));
            }
        } catch (java.io.EOFException end) {
            stream.close();
        }
        return ints;
    }
}
