import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

////////////////////////////////////////////////////////////////////////////////

/**
* This class represents the map of blocks drawed by the program.
* It's handled as a 3D space object, and manages adding and removing blocks.
*/
public final class BlockMap
{

////////////////////////////////////////////////////////////////////////////////

   /**
   * Vector of every vertice on map
   */
   private Vector vertices = new Vector();

   /**
   * Vector of block types
   */
   private Vector blockTypes = new Vector();

   /**
   * Array of face scores (Z-distance)
   */
   private int[] faceScores;

   /**
   * Array of face orders, used by sort
   */
   private int[] faceOrder;

   /**
   * Array of x-coordinates for vertices on Screen
   */
   private int[] screenX;

   /**
   * Array of y-coordinates for vertices on Screen
   */
   private int[] screenY;

   /**
   * Array of x-coordinates for subblocks
   */
   private int[] quadX;

   /**
   * Array of y-coordinates for subblocks
   */
   private int[] quadY;

   /**
   * Blockcount
   */
   private int blockCount = 0;

////////////////////////////////////////////////////////////////////////////////

/**
* Returns the x offset of a corner along the x-axis.
*
*@param corner is the number of the corner.
*
*@return the x offset.
*/	
protected static int cornerDx(int corner){
	// Java's % keeps the sign of the dividend, so a negative corner is shifted into 0..3; corner
	// -1 becomes 3.
	int i = (corner%4<0) ? corner%4+4 : corner%4;
	// Corners 0, 1, 2, 3 give x offsets 0, 1, 1, 0, tracing the unit square in order.
	return (i + 1)%4 / 2;
}

/**
* Returns the y offset of a corner along the y-axis.
*
*@param corner is the number of the corner.
*
*@return the y offset.
*/	
protected static int cornerDy(int corner){
	int i = (corner%4<0) ? corner%4+4 : corner%4;
	// Corners 0, 1, 2, 3 give y offsets 1, 1, 0, 0, so the corners are (0,1), (1,1), (1,0) and
	// (0,0).
	return 1 - i/2;
}

////////////////////////////////////////////////////////////////////////////////

   /**
   * Load a map from RMS, if it can't find a existing map,
   * it will make an empty one
   *
   *@param width is the width of the screen
   *@param height is the height of the screen
   *
   *@return the fullLoaded camera
   */
   public final Camera loadMap(int width, int height)
   {
      RecordDataStream recordDataStream;
      boolean recordStoreCreated = false;
      int x = 0;
      int y = 0;
      int z = 0;
      int angle = 0;

      // listRecordStores returns null when no stores exist, hence the null check.
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null)
      {
         for (int i=0; i<recordStores.length; i++)
            if (recordStores[i].equals("blocks"))
            {
               recordStoreCreated = true;
               break;
            }
      }
      // A new store gets a header of four zero ints (camera x, y, z, angle) and no blocks, so the
      // read below always finds a camera.
      if (!recordStoreCreated)
      {
         try
         {
            recordDataStream = new RecordDataStream("blocks",false);
            recordDataStream.writeInt(0);
            recordDataStream.writeInt(0);
            recordDataStream.writeInt(0);
            recordDataStream.writeInt(0);
            recordDataStream.close();
         }
         catch (Exception exception) {}
      }
      // Any failure here is swallowed. The camera then uses whatever values were read before it,
      // zero otherwise.
      try
      {
         recordDataStream = new RecordDataStream("blocks",true);
         x = recordDataStream.readInt();
         y = recordDataStream.readInt();
         z = recordDataStream.readInt();
         angle = recordDataStream.readInt();
         // Blocks follow the camera header as groups of four ints (x, y, z, type) until the stream
         // ends.
         boolean eof = false;
         while (!eof)
         {
            try
            {
               // Arguments are evaluated left to right, so these reads match the x, y, z, type
               // order written by saveMap. An EOF inside a group drops that partial block.
               addBlock(recordDataStream.readInt(),
                        recordDataStream.readInt(),
                        recordDataStream.readInt(),
                        recordDataStream.readInt());
            }
            catch (EOFException eofException) {eof = true;}
         }
         recordDataStream.close();
      }
      catch (Exception exception) {}
      return new Camera(x, y, z, angle, width, height);
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Save a map to RMS
   *
   *@param camera is the camera that's used
   *
   *@return whether the map was saved
   */
   public final boolean saveMap(Camera camera)
   {
      try
      {
         // The store is removed first so the new one starts empty, with a fresh header and no
         // bytes left over from a longer previous map.
         RecordStore.deleteRecordStore("blocks");
      }
      catch (RecordStoreNotFoundException rsnfe) {}
      catch (RecordStoreException rse) {}
      try
      {
         RecordDataStream recordDataStream = new RecordDataStream("blocks",false);
         recordDataStream.writeInt(camera.x);
         recordDataStream.writeInt(camera.y);
         recordDataStream.writeInt(camera.z);
         recordDataStream.writeInt(camera.angle);
         for (int i=0; i<blockCount; i++)
         {
            // Vertex 15 of each block is its (50x, 50y, 50z) corner, so dividing by 50 recovers
            // the grid coordinates passed to addBlock.
            Cell cell = ((Cell)vertices.elementAt(24*i+15));
            recordDataStream.writeInt(cell.getX() / 50);
            recordDataStream.writeInt(cell.getY() / 50);
            recordDataStream.writeInt(cell.getZ() / 50);
            recordDataStream.writeInt(((Integer)blockTypes.elementAt(i)).intValue());
         }
         recordDataStream.close();
      }
      // The old store is already deleted, so a failed write leaves the map only in memory.
      catch (Exception exception) {return false;}
      return true;
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Add a block to the map
   *
   *@param x is the x co-ordinate.
   *@param y is the y co-ordinate.
   *@param z is the z co-ordinate.
   *@param type is the blocktype.
   */
   public final void addBlock(int x, int y, int z, int type)
   {
      // Removing first keeps at most one block per grid cell; adding at an occupied cell replaces
      // that block.
      removeBlock(x, y, z);
      blockTypes.addElement(new Integer(type));
      // Each block appends 24 vertices: four side faces, then bottom and top, with four corners
      // each. Face f owns vertices 4f..4f+3 and belongs to block f/6. Index arithmetic in render,
      // saveMap and removeBlock depends on this order.
      for (int i=0; i<4; i++)
         for (int corner=0; corner<4; corner++)
         {
            // Side face i runs from base corner i (corners with dx 0) to base corner i-1 (dx 1),
            // top corners first. For i=3 and corner 3 this yields (50x, 50y, 50z), the vertex at
            // index 15.
            vertices.addElement(new Cell(50*(x+cornerDx(i-cornerDx(corner))),
                                         50*(y+cornerDy(corner))            ,
                                         50*(z+cornerDy(i-cornerDx(corner)))));
         }
      // Bottom face at y, then top face at y+1. World units are 50 per grid cell.
      for (int i=0; i<2; i++)
         for (int corner=0; corner<4; corner++)
            vertices.addElement(new Cell(50*(x+cornerDx(corner)),
                                         50*(y+i)               ,
                                         50*(z+cornerDy(corner))));
      blockCount++;
   }

////////////////////////////////////////////////////////////////////////////////

/**
* Renders the map.
*
*@param graphics is the graphics object to draw to.
*@param camera is the camera object that is used.
*/
   public final void render(Graphics graphics, Camera camera)
{
      // With no blocks, the arrays are not reallocated and none of the loops below run.
      if (blockCount != 0)
      {
         faceScores = new int[blockCount * 6];
         faceOrder = new int[blockCount * 6];
      }
      // A face's score is the sum, over its four vertices, of a value computed with Camera's
      // helpers from the vertex's x and z offset to the camera and the camera angle. The y
      // coordinate plays no part.
      for (int i=0; i<(blockCount * 6); i++)
      {
         faceScores[i] = 0;
         for (int j=i*4; j<(i*4+4); j++)
         {
            Cell cell = (Cell)vertices.elementAt(j);
            int x = cell.getX();
            int z = cell.getZ();
            int radius = 0;
            try
            {
               // If this throws RangeException, radius stays 0 and the angle below is
               // forced to 0.
               radius = Camera.sqrt(Camera.fromInt(((x-camera.x)*(x-camera.x)+(z-camera.z)*(z-camera.z))));
            }
            catch (RangeException RangeE) {}
            int angle;
            if (Camera.compare(radius,0) == 0) angle = 0;
            else
            {
               try
               {
                  angle = Camera.acos(Camera.divide(Camera.fromInt(x-camera.x),radius));
               }
               catch (RangeException rangeE)
               {
                  // An out-of-range acos falls back to one of two fixed angles, chosen by which
                  // side of the camera in x the vertex lies.
                  angle = x>camera.x ? 0 : Camera.PI;
               }
               // A vertex with z below the camera's gets the mirrored angle.
               if (z<camera.z) angle = Camera.negate(angle);
            }
            angle = Camera.add(angle,camera.angle);
            faceScores[i] += (Camera.toInt(Camera.multiply(radius,Camera.sin(angle)))-200)/4;
         }
         faceOrder[i] = i;
      }
      // Bubble sort into descending score, swapping faceOrder along with it so that faceOrder[i]
      // names the face drawn i-th. Higher-scored faces are drawn first and covered by later ones.
      for (int i=2; i<=(blockCount * 6); i++)
         for (int j=0; j<=(blockCount * 6)-i; j++)
            if (faceScores[j] < faceScores[j+1])
            {
               int a = faceScores[j];
               faceScores[j] = faceScores[j+1];
               faceScores[j+1] = a;
               a = faceOrder[j];
               faceOrder[j] = faceOrder[j+1];
               faceOrder[j+1] = a;
            }
      if (blockCount != 0)
      {
         screenX = new int[blockCount * 24];
         screenY = new int[blockCount * 24];
         quadX = new int[4];
         quadY = new int[4];
      }
      for (int i=0; i<(blockCount * 6); i++)
      {
         // Index of the face's first vertex; a/24 is its block.
         int a = faceOrder[i]*4;
         for (int j=0; j<4; j++)
         {
            int[] coordinates = camera.project((Cell)vertices.elementAt(a+j));
            screenX[j] = coordinates[0];
            screenY[j] = coordinates[1];
         }
         // Faces scoring below -319 are projected but not drawn.
         if (faceScores[i] >= -319)
         {
            int type,nU,nV;
            int[] texture;
            InputStream resource = null;
            try
            {
               type = ((Integer)blockTypes.elementAt(a/24)).intValue();
               // The texture is read again for every drawn face on every render, and closed after.
               // The layout is two ints nU and nV, then nU*nV RGB byte triples in row-major order.
               resource = getClass().getResourceAsStream("/bins/"+Integer.toString(type));
               // A type with no texture resource is drawn as a texture that cannot be read.
               if (resource == null) throw new IOException();
               DataInputStream dataStream = new DataInputStream(resource);
               nU =  dataStream.readInt();
               nV =  dataStream.readInt();
               texture = new int[nU*nV];
               // Adding 256 and taking % 256 turns each signed byte into 0..255 before it is
               // packed as 0xRRGGBB.
               for (int j=0; j<nU*nV; j++)
                  texture[j] =  (dataStream.readByte() + 256) % 256 << 16 | (dataStream.readByte() + 256) % 256 << 8 | (dataStream.readByte() + 256) % 256;
            }
            catch (IOException exception)
            {
               // On a read failure the face is drawn as a single cell of colour 0, then shaded.
               nU = 1;
               nV = 1;
               texture = new int[nU * nV];
            }
            finally
            {
               try
               {
                  if (resource != null) resource.close();
               }
               catch (IOException exception) {}
            }
            // u walks the nV rows and v the nU columns; the texel is texture[u*nU + v].
            for (int u=0; u<nV; u++)
               for (int v=0; v<nU; v++)
               {
                  for (int corner=0; corner<4; corner++)
                  {
                     // Sub-quad x is interpolated along edges 0-1 and 3-2 at column fraction
                     // (v+dx)/nU, then between those by row fraction (u+1-dy)/nV. Corners 0 and 1
                     // lie on row line u, corners 2 and 3 on u+1. With nU=2, v=1 and corner 1, the
                     // fraction is 2/2, the right edge. Multiplying before dividing keeps integer
                     // precision.
                     int topX = screenX[0] + (screenX[1] - screenX[0]) * (v + cornerDx(corner)) / nU;
                     int bottomX = screenX[3] + (screenX[2] - screenX[3]) * (v + cornerDx(corner)) / nU;
                     // Sub-quad y is interpolated the other way round: along edges 0-3 and 1-2 by
                     // row fraction, then between those by column fraction.
                     int leftY = screenY[0] + (screenY[3] - screenY[0]) * (u + 1 - cornerDy(corner)) / nV;
                     int rightY = screenY[1] + (screenY[2] - screenY[1]) * (u + 1 - cornerDy(corner)) / nV;
                     quadX[corner] = topX + (bottomX - topX) * (u + 1 - cornerDy(corner)) / nV;
                     quadY[corner] = leftY + (rightY - leftY) * (v + cornerDx(corner)) / nU;
                  }
                  int texel = texture[u * nU + v];
                  // Each channel scales by (1500 - score)/1500, clamped to 0..255. A score of 300
                  // turns 200 into 160, scores of 1500 or more give black, and negative scores
                  // brighten.
                  int red = ((texel >> 16) & 0xff) * (1500 - faceScores[i]) / 1500;
                  if (red < 0) red = 0;
                  else if (red > 255) red = 255;
                  int green = ((texel >> 8) & 0xff) * (1500 - faceScores[i]) / 1500;
                  if (green < 0) green = 0;
                  else if (green > 255) green = 255;
                  int blue = ((texel) & 0xff) * (1500 - faceScores[i]) / 1500;
                  if (blue < 0) blue = 0;
                  else if (blue > 255) blue = 255;
                  graphics.setColor(red,green,blue);
                  PolygonDrawer.fillPolygon(4,quadX,quadY,graphics);
               }
         }
      }
   }

////////////////////////////////////////////////////////////////////////////////

   /**
   * Deletes a block
   *
   *@param x is the x co-ordinate.
   *@param y is the y co-ordinate.
   *@param z is the z co-ordinate.
   */
   public final void removeBlock(int x, int y, int z)
   {
      int j = -1;
      // Blocks are identified by vertex 15, their (50x, 50y, 50z) corner. addBlock keeps cells
      // unique, so the first match is the only one.
      for (int i=0; i<blockCount; i++)
      {
         Cell cell = ((Cell)vertices.elementAt(24*i+15));
         if ((cell.getX() == 50*x) &&
             (cell.getY() == 50*y) &&
             (cell.getZ() == 50*z))
         {
            j=i;
            break;
         }
      }
      if (j!=-1)
      {
         blockTypes.removeElementAt(j);
         // Vector shifts later elements down, so removing at j*24 twenty-four times deletes the
         // whole block and keeps vertex groups aligned with blockTypes.
         for (int i=0; i<24; i++)
            vertices.removeElementAt(j*24);
         blockCount--;
      }
   }
}

////////////////////////////////////////////////////////////////////////////////

///// End of file "BlockMap.java" /////
