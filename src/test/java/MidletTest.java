/*
 * Runs the MIDlet end to end through Phone. Each test starts a fresh host and opens the editor
 * from the menu with key 1. It then presses keys and soft-key commands and checks either the
 * painted 176x176 frame or the ints saved in the store "blocks". The saved world starts with four
 * camera ints, three coordinates followed by the packed angle. Four ints follow for each block:
 * its cell x, y, z and its type. Choosing "Выйти" writes that store and ends the MIDlet, so most
 * tests read the world back with savedInts afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the MIDlet, run as a user runs them in MicroEmulator's headless host. */
public class MidletTest {
    /**
     * Colour of the menu image at its left edge and at its bottom-right corner.
     */
    private static final int MENU_BLUE = 0x2060A0;

    @Before
    public void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * Boxes the ints into a Vector so that it can equal what savedInts returns.
     */
    private static Vector ints(int... values) {
        Vector v = new Vector();
        for (int i = 0; i < values.length; i++) {
            v.addElement(Integer.valueOf(values[i]));
        }
        return v;
    }

    /**
     * Key 1 on the menu switches to the editor canvas, and every editor test starts here.
     */
    private static void openEditor() throws Exception {
        Phone.pressKey(Canvas.KEY_NUM1);
        assertTrue(Phone.current() instanceof GameCanvas);
    }

    /** Counts the pixels whose colour is near the flat colour of a block type, whatever its shade. */
    private static int pixelsOfHue(int[] frame, int colour) {
        int n = 0;
        for (int i = 0; i < frame.length; i++) {
            int p = frame[i];
            // A pixel counts when its blue is more than 20 below its green. For the brown
            // 0x8B5A2B, red must also lead green by more than 20; for any other colour, green must
            // lead red by more than 20. Shading changes the brightness but keeps these gaps, as in
            // 0x8B5A2B's red 139, green 90 and blue 43.
            boolean redFirst = ((p >> 16) & 0xff) > ((p >> 8) & 0xff) + 20;
            boolean greenFirst = ((p >> 8) & 0xff) > ((p >> 16) & 0xff) + 20;
            boolean blueLast = (p & 0xff) + 20 < ((p >> 8) & 0xff);
            if (p != 0xFF0000 && blueLast && (colour == 0x8B5A2B ? redFirst : greenFirst)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void startShowsTheMenuImageCentredOnBlack() throws Exception {
        assertTrue(Phone.current() instanceof MenuCanvas);
        int[] frame = Phone.frame();
        // The 120x80 image spans x 28..147 and y 48..127 of the 176x176 screen.
        assertEquals(0x000000, Phone.pixel(frame, 27, 88));
        assertEquals(MENU_BLUE, Phone.pixel(frame, 28, 88));
        assertEquals(MENU_BLUE, Phone.pixel(frame, 147, 127));
        assertEquals(0x000000, Phone.pixel(frame, 88, 128));
    }

    @Test
    public void menuKeyOneOpensTheEditorAndKeyTwoEnds() throws Exception {
        // Key 5 and FIRE leave the menu showing.
        Phone.pressKey(Canvas.KEY_NUM5);
        Phone.press(Canvas.FIRE);
        assertTrue(Phone.current() instanceof MenuCanvas);
        openEditor();
        // After restart the menu is back, and key 2 ends the MIDlet.
        Phone.restart();
        Phone.pressKey(Canvas.KEY_NUM2);
        assertFalse(Phone.running());
    }

    @Test
    public void arrowsAndGameKeysMoveAndTurnTheCamera() throws Exception {
        openEditor();
        // UP with one repeat, then DOWN, and GAME_A with one repeat, then GAME_C, are each
        // expected to net one 20-unit step, as the saved 20, 20 below show. LEFT then turns ten
        // degrees.
        Phone.press(Canvas.UP);
        Phone.repeat(Canvas.UP);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.GAME_A);
        Phone.repeat(Canvas.GAME_A);
        Phone.press(Canvas.GAME_C);
        Phone.press(Canvas.LEFT);
        int[] frame = Phone.frame();
        // The top-left and bottom-left corners show two different background colours, and at least
        // one pure red pixel is drawn.
        assertEquals(0x303030, Phone.pixel(frame, 0, 0));
        assertEquals(0x808080, Phone.pixel(frame, 0, 175));
        assertTrue(Arrays.stream(frame).anyMatch(p -> p == 0xFF0000));
        Phone.command("Выйти");
        Vector saved = Phone.savedInts();
        assertEquals(ints(0, 20, 20), new Vector(saved.subList(0, 3)));
        // Ten degrees left of heading 0 wraps to 350 degrees, whose sine is -0.1736.
        int angle = ((Integer) saved.elementAt(3)).intValue();
        // A value above 6 radians proves the angle wrapped round to near 2π instead of going
        // negative to -π/18.
        assertTrue(Camera.compare(angle, Camera.fromInt(6)) > 0);
        // 1000 × -0.1736 truncates toward zero to -173.
        assertEquals(-173, Camera.toInt(Camera.multiply(Camera.fromInt(1000), Camera.sin(angle))));
    }

    @Test
    public void fireInAddModePlacesABlockReplacingTheOneThere() throws Exception {
        openEditor();
        // The empty world shows no brown. One FIRE adds a block of over 100 brown pixels, and the
        // second FIRE on the same cell still leaves a single block record.
        assertEquals(0, pixelsOfHue(Phone.frame(), 0x8B5A2B));
        Phone.press(Canvas.FIRE);
        assertTrue(pixelsOfHue(Phone.frame(), 0x8B5A2B) > 100);
        Phone.press(Canvas.FIRE);
        Phone.command("Выйти");
        // The cursor cell lies 150 units ahead: cell z 3. Type 0 is the editor's first type.
        assertEquals(ints(0, 0, 0, 0, 0, 0, 3, 0), Phone.savedInts());
    }

    @Test
    public void deleteModeRemovesAndTheCommandsSwap() throws Exception {
        openEditor();
        Phone.press(Canvas.FIRE);
        // Delete mode drops "Выбрать блок" from the soft key, and switching back to add mode
        // brings it back alongside "Удалить".
        Phone.command("Удалить");
        assertEquals(new HashSet(Arrays.asList("Добавить", "Выйти")), new HashSet(Phone.labels()));
        // FIRE in delete mode removes the block in the cursor cell, so the saved world keeps only
        // the later block.
        Phone.press(Canvas.FIRE);
        assertEquals(0, pixelsOfHue(Phone.frame(), 0x8B5A2B));
        Phone.command("Добавить");
        assertEquals(new HashSet(Arrays.asList("Удалить", "Выбрать блок", "Выйти")), new HashSet(Phone.labels()));
        // Three UP steps move the camera to z 60, so the cursor, 150 units ahead, reaches cell z
        // 4.
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.UP);
        }
        Phone.press(Canvas.FIRE);
        Phone.command("Выйти");
        assertEquals(ints(0, 0, 60, 0, 0, 0, 4, 0), Phone.savedInts());
    }

    @Test
    public void iconGridChoosesTheTypeByRowAndColumnWithWrapAround() throws Exception {
        openEditor();
        Phone.command("Выбрать блок");
        assertTrue(Phone.current() instanceof IconGridCanvas);
        // From row 0, column 0, LEFT wraps to column 2 and UP to row 3: icon 11.
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.UP);
        int[] frame = Phone.frame();
        // These pixels sample the bottom-right icon, now chosen, and the top-left icon, which is
        // not.
        assertEquals(0xFF0000, Phone.pixel(frame, 131, 154));
        assertEquals(0x206020, Phone.pixel(frame, 145, 154));
        assertEquals(0x303030, Phone.pixel(frame, 15, 22));
        assertEquals(0x8B5A2B, Phone.pixel(frame, 29, 22));
        // FIRE takes the chosen type back to the editor, and the next FIRE places a block of type
        // 11.
        Phone.press(Canvas.FIRE);
        assertTrue(Phone.current() instanceof GameCanvas);
        Phone.press(Canvas.FIRE);
        Phone.command("Выйти");
        assertEquals(ints(0, 0, 0, 0, 0, 0, 3, 11), Phone.savedInts());
    }

    @Test
    public void exitSavesTheWorldAndTheNextStartLoadsIt() throws Exception {
        openEditor();
        // The camera moves and turns first, so its saved ints are not all zero.
        Phone.press(Canvas.GAME_A);
        Phone.press(Canvas.RIGHT);
        // Twenty blocks with the camera make 84 ints: the store spans two 256-byte records.
        for (int i = 0; i < 20; i++) {
            // Each round places a block, and the three UP steps then leave its cell before the
            // next FIRE.
            Phone.press(Canvas.FIRE);
            for (int j = 0; j < 3; j++) {
                Phone.press(Canvas.UP);
            }
        }
        Phone.command("Выйти");
        assertFalse(Phone.running());
        Vector saved = Phone.savedInts();
        assertEquals(84, saved.size());
        // The restarted MIDlet loads the store, and exiting at once must write back the same 84
        // ints.
        Phone.restart();
        openEditor();
        Phone.command("Выйти");
        assertEquals(saved, Phone.savedInts());
    }

    @Test
    public void redrawingClosesTheTexturesAndDrawsATypeWithoutOneBlack() throws Exception {
        RecordStore.deleteRecordStore("blocks");
        RecordDataStream world = new RecordDataStream("blocks", false);
        // The camera is at the origin, followed by a type 0 block in cell (0, 0, 3) and a type 12
        // block in cell (0, 1, 3).
        int[] ints = {0, 0, 0, 0, 0, 0, 3, 0, 0, 1, 3, 12};
        for (int i = 0; i < ints.length; i++) {
            world.writeInt(ints[i]);
        }
        world.close();
        Phone.restart();
        openEditor();
        // One paint before counting lets any one-time opening happen first. Twenty more paints
        // must then leave the process's count of open file descriptors unchanged.
        Phone.frame();
        int open = new File("/proc/self/fd").list().length;
        int[] frame = null;
        for (int i = 0; i < 20; i++) {
            frame = Phone.frame();
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
        // The type 0 block still draws brown, and type 12 draws over 100 black pixels.
        assertTrue(pixelsOfHue(frame, 0x8B5A2B) > 100);
        assertTrue(Arrays.stream(frame).filter(p -> p == 0x000000).count() > 100);
    }

    @Test
    public void exitWithTheStorageFullKeepsTheWorldUntilASaveWorks() throws Exception {
        openEditor();
        Phone.press(Canvas.FIRE);
        // With no room left, "Выйти" can't save and the MIDlet keeps running with its world in
        // memory. The next exit, with room again, writes that world into the new empty stores.
        Phone.newStorage(true);
        Phone.command("Выйти");
        assertTrue(Phone.running());
        Phone.newStorage(false);
        Phone.command("Выйти");
        assertFalse(Phone.running());
        assertEquals(ints(0, 0, 0, 0, 0, 0, 3, 0), Phone.savedInts());
    }

    @Test
    public void facesBehindTheCameraAreNotDrawn() throws Exception {
        openEditor();
        Phone.press(Canvas.FIRE);
        // Eighteen ten-degree right turns face the camera the other way, leaving the block behind
        // it.
        for (int i = 0; i < 18; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(0, pixelsOfHue(Phone.frame(), 0x8B5A2B));
    }

    @Test
    public void aNearBlockCoversAFarOne() throws Exception {
        openEditor();
        Phone.press(Canvas.FIRE);
        Phone.command("Выбрать блок");
        // RIGHT picks the next icon in row 0, type 1, which draws green like 0x3C9A3C.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        for (int i = 0; i < 5; i++) {
            Phone.press(Canvas.DOWN);
        }
        // The camera at z -100 puts the cursor in cell z 1, between it and the block in cell z 3.
        Phone.press(Canvas.FIRE);
        int[] frame = Phone.frame();
        // The green block in cell z 1 must hide every pixel of the brown block behind it.
        assertTrue(pixelsOfHue(frame, 0x3C9A3C) > 100);
        assertEquals(0, pixelsOfHue(frame, 0x8B5A2B));
    }
}
