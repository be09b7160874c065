import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

////////////////////////////////////////////////////////////////////////////////

/**
* This class is a bridge fro RMS, so from this, you can open a data file
* from RMS and work on it like it's a bytestream.
*/
public final class RecordDataStream implements DataInput, DataOutput
{

////////////////////////////////////////////////////////////////////////////////

   /**
   * RecordStore to operate on
   */
   private RecordStore recordStore;

   /**
   * Buffer to hold carecord
   */
   private byte[] buffer;

   /**
   * Needs to be saved
   */
   private boolean dirty;

   /**
   * recordnummer van huidige record
   */
   private int currentRecord;

   /**
   * Magic number
   */
   private int magic;

   /**
   * Size
   */
   private int size;

   /**
   * Positie
   */
   private int position;

   /**
   * Record Storage
   */
   private int recordSize = 256;

   /**
   * An error of a record save, thrown by close
   */
   private RecordStoreException saveError;

////////////////////////////////////////////////////////////////////////////////

   /**
   * Load a record
   *
   *@param recordId the record to be loaded
   */
   private void loadRecord(int recordId)
   {
      // A record that cannot be read, such as one not yet added, yields a zero-filled buffer of
      // recordSize bytes, so unsaved regions read as zeros.
      try
      {
         buffer = recordStore.getRecord(recordId);
      }
      catch (RecordStoreException RecordStoreE)
      {
         buffer = new byte[recordSize];
      }
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Save to a Recordstore
   *
   *@param record is the record to be saved
   */
   private void saveRecord(int record)
   {
      // A failure such as a full store is kept and thrown by close, so data that is not stored is
      // not reported as saved.
      try
      {
         // The whole recordSize-byte buffer is always written, even for the last, partly used
         // record.
         recordStore.setRecord(record,buffer,0,recordSize);
      }
      catch (InvalidRecordIDException InvalidRecordIDE)
      {
         try
         {
            // RMS hands out record IDs in sequence, so copies of the buffer are appended until the
            // wanted ID comes back. Writing record 3 to a store holding only record 1 adds records
            // 2 and 3.
            int actual;
            do
            {
               actual = recordStore.addRecord(buffer,0,recordSize);
            }
            while (actual!=record);
         }
         catch (RecordStoreException exception) {saveError = exception;}
      }
      catch (RecordStoreException exception) {saveError = exception;}
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Constructor
   *
   *@param name is the name of the recordstore
   *@param readOnly states whether a missing recordstore must be left uncreated
   */
   public RecordDataStream(String name, boolean readOnly)
   {
      try
      {
         // Byte position p lives in record p/recordSize+1 at offset p%recordSize, since record IDs
         // start at 1. With 256-byte records, position 300 is byte 44 of record 2.
         recordStore = RecordStore.openRecordStore(name,false);
         buffer = null;
         currentRecord = 0;
         dirty = false;
         position = 0;
         // size is set to 8 only so the header can be read past the EOF check in readByte.
         size = 8;
         magic = readInt();
         // Stores in this format start with the magic int and the data length in bytes; data
         // begins at position 8.
         if (magic == 0x52410001)
         {
            size = readInt();
            position = 8;
         }
         else
         {
            // Any other store is read as the raw bytes of its first record, whose length becomes
            // the record size. An empty store reads through loadRecord's zero buffer and lands
            // here with 256 bytes.
            size = buffer.length;
            recordSize = size;
            position = 0;
         }
      }
      catch (RecordStoreNotFoundException RecordStoreNotFoundE)
      {
         // readOnly only decides whether a missing store is created; writes are not blocked. When
         // the store is left missing, size stays 0 and the first read throws EOFException.
         if(!readOnly)
         {
            try
            {
               recordStore = RecordStore.openRecordStore(name, true);
               buffer = null;
               currentRecord = 0;
               dirty = false;
               size = 8;
               // A new store starts at position 8, leaving room for the header that close writes.
               position = 8;
               magic =0x52410001;
            }
            catch (Exception exception)
            {}
         }
      }
      catch (Exception exception)
      {}
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Close the recorstore, throwing an error of a record save
   */
   public final void close() throws RecordStoreException
   {
      // The header is written last because writeByte grows size as data is written, and only
      // magic-format stores get one. Writing at position 0 saves any dirty later record before
      // record 1 is loaded.
      if (magic == 0x52410001)
      {
         position = 0;
         writeInt(0x52410001);
         writeInt(size);
         saveRecord(currentRecord);
      }
      // A missing store opened readOnly was never opened, so there is nothing to close.
      if (recordStore != null)
         recordStore.closeRecordStore();
      if (saveError != null)
         throw saveError;
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read one byte from Recordstore by offset and current record
   *
   *@return the byte read
   */
   public final byte readByte() throws EOFException
   {
      // A negative position yields -1 rather than an exception.
      if (position < 0) return -1;
      // Reading at or past size throws EOFException; this is how loadMap detects the end of the
      // block list.
      if(position >= size) throw new EOFException();
      int record = (position / recordSize) + 1;
      int offset = position % recordSize;
      if (record != currentRecord)
      {
         // The previous record is saved before its buffer is replaced, otherwise its writes would
         // be lost.
         if (dirty)
            saveRecord(currentRecord);
         loadRecord(record);
         currentRecord=record;
         dirty = false;
      }
      byte b = buffer[offset];
      position++;
      return b;
   }

////////////////////////////////////////////////////////////////////////////////

/**
* Writes a byte to the recordstore
*
*@param value the byte to write.
*/
   public final void writeByte(int value)
   {
      if (position < 0) return;
      int record = position / recordSize + 1;
      int offset = position % recordSize;
      if (record != currentRecord)
      {
         if (dirty)
            saveRecord(currentRecord);
         loadRecord(record);
         currentRecord = record;
         dirty = false;
      }
      buffer[offset] = (byte)value;
      dirty = true;
      position++;
      // size only grows, so overwriting earlier bytes never shortens the stream.
      if(position >= size) size = position;
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a boolean from Recordstore, from current record
   *
   *@return The boolean read
   */
   public final boolean readBoolean() throws EOFException
   {
      byte b;
      if ((b = readByte()) < 0)
         throw new EOFException();
      return (b != 0) ? true : false;
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a char from Recordstore, from current record
   *
   *@return The char read
   */
   public final char readChar() throws EOFException
   {
      return (char)readUnsignedShort();
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a double from Recordstore, from current record
   *
   *@return The double read
   */
   public final double readDouble() throws EOFException
   {
      // The eight bytes of writeDouble, high byte first, are the IEEE 754 bits of the value.
      return Double.longBitsToDouble(readLong());
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a float from Recordstore, from current record
   *
   *@return The float read
   */
   public final float readFloat() throws EOFException
   {
      return Float.intBitsToFloat(readInt());
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read bytes from Recordstore, from current record
   *
   *@param inBuffer the byte array where to put the bytes to.
   */
   public final void readFully(byte[] inBuffer) throws EOFException
   {
      for (int i=0; i<inBuffer.length; i++)
         inBuffer[i] = readByte();
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read bytes from Recordstore, from current record
   *
   *@param inBuffer The byte array where to put the bytes to
   *@param offset, at which byte in inBuffer it should start readin
   *@param length, how many bytes that needs to be read
   */
   public final void readFully(byte[] inBuffer, int offset, int length) throws EOFException
   {
      for (int i=offset; i<offset+length; i++)
         inBuffer[i] = readByte();
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read int from Recordstore, from current record
   *
   *@return the int red
   */
   public final int readInt() throws EOFException
   {
      // Big-endian, matching writeInt. Java evaluates the operands left to right, so the four
      // bytes are read in order.
      return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16)
           | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a line from Recordstore, from current record
   *
   *@return The line read, without its end, or null at the end of the stream
   */
   public final String readLine()
   {
      // Each byte becomes one char. The line ends at a '\n', which is dropped with a '\r' right
      // before it, or at the end of the stream, which gives null when no byte was read.
      StringBuffer line = new StringBuffer();
      try
      {
         byte b;
         while ((b = readByte()) != '\n')
            line.append((char)(b & 0xff));
      }
      catch (EOFException eofException)
      {
         return (line.length() == 0) ? null : line.toString();
      }
      int length = line.length();
      if (length > 0 && line.charAt(length-1) == '\r')
         line.setLength(length-1);
      return line.toString();
   }

////////////////////////////////////////////////////////////////////////////////

/**
* Read a long int from the recordstores
*
*@returns the long read
*/
   public final long readLong() throws EOFException
   {
      // The low word is masked so its sign bit is not extended; a low int of -1 adds 0xFFFFFFFF
      // instead of subtracting 1.
      return (((long)readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read a short from Recordstore, from current record
   *
   *@return The short read
   */
   public final short readShort() throws EOFException
   {
      return (short)(((readByte() & 0xff) << 8) | (readByte() & 0xff));
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read byte from Recordstore, from current record
   *
   *@return The read byte
   */
   public final int readUnsignedByte() throws EOFException
   {
      // readByte throws EOFException at the end of the stream; the byte is returned as 0..255.
      return readByte() & 0xff;
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read unsigned short from Recordstore, from current record
   *
   *@return The read short
   */
   public final int readUnsignedShort() throws EOFException
   {
      return ((readByte() & 0xff) << 8) | (readByte() & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Read UTFstring from Recordstore, from current record
   *
   *@return The read String
   */
   public final String readUTF() throws IOException
   {
      int oldPosition = position;
      // Position is rewound so the length prefix is read again with the string, because
      // DataInputStream.readUTF expects it. "abc" takes 5 bytes: 00 03, then 61 62 63.
      int length = readUnsignedShort();
      position = oldPosition;
      byte[] bytes = new byte[length+2];
      readFully(bytes);
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      DataInputStream dis = new DataInputStream(bais);
      return dis.readUTF();
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Skip bytes. Not supported; always throws an IOException.
   *
   *@param nb, how many bytes to skip.
   */
   public final int skipBytes(int nb) throws IOException
   {
      throw new IOException("function not implemented");
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write bytes to Recordstore
   *
   *@param outBuffer the byte array to write.
   */
   public final void write(byte[] outBuffer)
   {
      write(outBuffer,0,outBuffer.length);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write bytes to Recordstore
   *
   *@param outBuffer the byte array to write.
   *@param offset first byte in outBuffer it should start writing
   *@param length, how many bytes there should be written
   */
   public final void write(byte[] outBuffer, int offset, int length)
   {
      for (int i=offset; i<offset+length; i++)
         writeByte(outBuffer[i]);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write b to Recordstore
   *
   *@param b The byte to be written
   */
   public final void write(int b)
   {
      writeByte(b);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write bool v to Recordstore
   *
   *@param v to be written
   */
   public final void writeBoolean(boolean v)
   {
      write(v ? 1 : 0);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write string s to Recordstore
   *
   *@param s to be written
   */
   public final void writeBytes(String s)
   {
      // One byte per char, its low byte, with no length prefix.
      int length = s.length();
      for (int i=0; i<length; i++)
         write(s.charAt(i) & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write char v to Recordstore
   *
   *@param v to be written
   */
   public final void writeChar(int v)
   {
      write((v >>> 8) & 0xff);
      write(v & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write string s to Recordstore
   *
   *@param s to be written
   */
   public final void writeChars(String s)
   {
      // Two bytes per char, high byte first, with no length prefix, so the reader must know the
      // count.
      int length = s.length();
      for (int i=0; i<length; i++)
      {
         int c = s.charAt(i);
         write((c >>> 8) & 0xff);
         write(c & 0xff);
      }
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write double v to Recordstore
   *
   *@param v to be written
   */
   public final void writeDouble(double v)
   {
      // The IEEE 754 bits of v, as a long, high byte first, matching readDouble.
      writeLong(Double.doubleToLongBits(v));
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write float v to Recordstore
   *
   *@param v to be written
   */
   public final void writeFloat(float v)
   {
      writeInt(Float.floatToIntBits(v));
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write integer v to Recordstore
   *
   *@param v to be written
   */
   public final void writeInt(int v)
   {
      // v >>> 24 is already 0..255 and the lower bytes are masked. High byte first, matching
      // readInt.
      writeByte(v >>> 24);
      writeByte((v >> 16) & 0xff);
      writeByte((v >> 8) & 0xff);
      writeByte(v & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

/**
* Write a long integer to the recordstore
*
*@param v is the long to write
*/
   public final void writeLong(long v)
   {
      write((int)(v >>> 56) & 0xFF);
      write((int)(v >>> 48) & 0xFF);
      write((int)(v >>> 40) & 0xFF);
      write((int)(v >>> 32) & 0xFF);
      write((int)(v >>> 24) & 0xFF);
      write((int)(v >>> 16) & 0xFF);
      write((int)(v >>> 8) & 0xFF);
      write((int)v & 0xFF);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write short v to Recordstore
   *
   *@param v to be written
   */
   public final void writeShort(int v)
   {
      writeByte((v >> 8) & 0xff);
      writeByte(v & 0xff);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Write string s to Recordstore
   *
   *@param s to be written
   */
   public final void writeUTF(String s) throws IOException
   {
      ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
      // DataOutputStream writes a two-byte length prefix followed by modified UTF-8, the layout
      // readUTF reads back.
      dataOut.writeUTF(s);
      byte[] bytes = byteArrayOut.toByteArray();
      for (int i=0; i<bytes.length; i++)
         writeByte(bytes[i]);
   }

////////////////////////////////////////////////////////////////////////////////

}

////////////////////////////////////////////////////////////////////////////////

//// End of file "RecordDataStream.java" ////
