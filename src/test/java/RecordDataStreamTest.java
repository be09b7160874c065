/*
 * Checks RecordDataStream, which keeps a stream of bytes across the records of a named record
 * store and reads them back in order after reopening. The host starts once for the whole class, so
 * stores persist between tests, and each test uses its own store name. The tests cover streams
 * split into 256-byte records behind an eight-byte header, stores without that header, each typed
 * read and write, a save that fails at close, and a missing store opened for reading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;

/** RecordDataStream over real record stores of MicroEmulator's headless host. */
public class RecordDataStreamTest {
    @BeforeClass
    public static void startHost() throws Exception {
        Phone.start();
    }

    /**
     * Any further byte read must throw EOFException, and readByte serves as the probe.
     */
    private static void assertEnded(RecordDataStream stream) {
        try {
            stream.readByte();
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void aStreamPastOneRecordReadsBackWholeAfterReopening() throws Exception {
        RecordDataStream out = new RecordDataStream("long", false);
        for (int i = 0; i < 300; i++) {
            // Multiplying by 1000003 gives the ints different bytes, so a misplaced record
            // boundary would show in the values read.
            out.writeInt(i * 1000003);
        }
        out.close();
        RecordStore store = RecordStore.openRecordStore("long", false);
        // 8 header bytes and 1200 data bytes fill five 256-byte records.
        assertEquals(5, store.getNumRecords());
        byte[] first = store.getRecord(1);
        store.closeRecordStore();
        // The first record starts with a fixed eight-byte header before any data.
        assertArrayEquals(new byte[] {0x52, 0x41, 0x00, 0x01, 0, 0, 0x04, (byte) 0xB8}, Arrays.copyOf(first, 8));
        RecordDataStream in = new RecordDataStream("long", true);
        for (int i = 0; i < 300; i++) {
            assertEquals(i * 1000003, in.readInt());
        }
        // All 300 ints read back across four record boundaries, with nothing after them.
        assertEnded(in);
    }

    @Test
    public void aStoreWithoutTheHeaderIsReadRaw() throws Exception {
        RecordStore store = RecordStore.openRecordStore("raw", true);
        // The record is added directly, without RecordDataStream, so it has no header, and the
        // stream must return its five bytes as plain data.
        store.addRecord(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        store.closeRecordStore();
        RecordDataStream in = new RecordDataStream("raw", true);
        byte[] read = new byte[5];
        in.readFully(read);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, read);
        assertEnded(in);
    }

    @Test
    public void everyTypedWriteReadsBackTheSame() throws Exception {
        RecordDataStream out = new RecordDataStream("typed", false);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeByte(-7);
        out.writeShort(-12345);
        out.writeChar('Ж');
        out.writeInt(Integer.MIN_VALUE);
        out.writeLong(-2L);
        out.writeFloat(-1.5e-3f);
        out.writeDouble(Math.PI);
        // readUTF and readChar must return the Cyrillic text and characters unchanged.
        out.writeUTF("Выйти");
        out.writeChars("Ab");
        // writeBytes stores one byte per char. readLine then splits at \r\n and returns null once
        // nothing is left.
        out.writeBytes("line\r\nend");
        out.close();
        RecordDataStream in = new RecordDataStream("typed", true);
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(-7, in.readByte());
        assertEquals(-12345, in.readShort());
        assertEquals('Ж', in.readChar());
        assertEquals(Integer.MIN_VALUE, in.readInt());
        assertEquals(-2L, in.readLong());
        assertEquals(-1.5e-3f, in.readFloat(), 0f);
        assertEquals(Math.PI, in.readDouble(), 0d);
        assertEquals("Выйти", in.readUTF());
        assertEquals('A', in.readChar());
        assertEquals('b', in.readChar());
        assertEquals("line", in.readLine());
        assertEquals("end", in.readLine());
        assertNull(in.readLine());
    }

    @Test
    public void offsetReadsAndWritesAndUnsignedBytesGiveTheRightBytes() throws Exception {
        RecordDataStream out = new RecordDataStream("offsets", false);
        // Only 1, 2, 3 from offset 2 are written, and write(int) keeps the low byte of 0x80 and of
        // 0xFF.
        out.write(new byte[] {9, 9, 1, 2, 3, 9}, 2, 3);
        out.write(0x80);
        out.write(0xFF);
        out.close();
        RecordDataStream in = new RecordDataStream("offsets", true);
        byte[] read = new byte[5];
        // readFully fills read[1..3] and leaves both ends 0. readUnsignedByte then gives 128 and
        // 255, not -128 and -1.
        in.readFully(read, 1, 3);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 0}, read);
        assertEquals(0x80, in.readUnsignedByte());
        assertEquals(0xFF, in.readUnsignedByte());
        try {
            in.readUnsignedByte();
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void closeReportsARecordThatCouldNotBeSaved() throws Exception {
        Phone.newStorage(true);
        RecordDataStream out = new RecordDataStream("full", false);
        // With storage full the write itself passes, and close must report the failure as
        // RecordStoreFullException.
        out.writeInt(1);
        try {
            out.close();
            fail("closed as saved");
        } catch (RecordStoreFullException expected) {
        } finally {
            // The finally gives back room so that later tests in this shared host can save.
            Phone.newStorage(false);
        }
    }

    @Test
    public void aMissingStoreOpenedReadOnlyStaysUncreated() throws Exception {
        // A read-only open of a store that doesn't exist reads as empty. listRecordStores may
        // return null when no store exists, hence the null check.
        RecordDataStream in = new RecordDataStream("missing", true);
        assertEnded(in);
        in.close();
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("missing"));
    }
}
