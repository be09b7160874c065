import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

//A collection of textured 3D blocks
public final class BlockWorld {
	//Each block is stored in "vertices" as 24 vertices: its four side faces
	//followed by its bottom and top faces, four vertices per face.
	//"blockTypes" holds the texture index of each block.
	//"depths" holds the depth of each face and "order" the face indices,
	//both sorted from the deepest face to the shallowest one.
	private Vector vertices;
	private Vector blockTypes;
	private int[] depths;
	private int[] order;
	//The projected corners of the face being drawn, and the corners of its current texture pixel
	private int[] screenX;
	private int[] screenY;
	private int[] quadX;
	private int[] quadY;
	//The number of cubes
	private int blockCount;
	
	public BlockWorld() {
		//Initialize the Vector's
		vertices=new Vector();
		blockTypes=new Vector();
		blockCount=0;
	}

	//The x and z offsets of the i'th corner of a unit square, going around the square:
	//(0, 1), (1, 1), (1, 0), (0, 0)
	protected static int cornerOffsetX(int i) {
		// Negative i is wrapped into 0..3 because addBlock passes i-1 for some corners: i=-1
		// becomes 3, the corner (0, 0).
		i=i%4;
		if(i<0)
			i+=4;
		return ((i+1)%4)/2;
	}

	protected static int cornerOffsetZ(int i) {
		i=i%4;
		if(i<0)
			i+=4;
		return 1-i/2;
	}

	//Load the map data
	public final Camera load(int w, int h) {
		int x1=0;
		int y1=0;
		int z1=0;
		double head=0;

		//If the map data doesn't exist yet, then make sure that it exists now
		String[] stores=RecordStore.listRecordStores();
		boolean found=false;
		if(stores!=null)
			for(int i=0; i<stores.length; i++)
				if(stores[i].equals("blocks")) {
					found=true;
					break;
				}
		// A new store gets a zero position and heading and no blocks, so the read below finds a
		// header.
		if(!found)
			try {
				BlockStream bs=new BlockStream("blocks", false);
				bs.writeInt(0);
				bs.writeInt(0);
				bs.writeInt(0);
				bs.writeDouble(0);
				bs.close();
			}
			catch(Exception e) {
			}

		// On any failure the camera gets the values read so far (zero otherwise), and blocks
		// already added stay.
		try {
			BlockStream bs=new BlockStream("blocks", true);
			//Read the user's position
			x1=bs.readInt();
			y1=bs.readInt();
			z1=bs.readInt();
			head=bs.readDouble();
			//Read and create all blocks
			boolean eof=false;
			// Blocks follow the header as four ints each: cell x, y, z and type. Arguments are
			// read left to right, so a group cut short by the end of the stream adds no block.
			while(!eof) {
				try {
					addBlock(bs.readInt(), bs.readInt(), bs.readInt(), bs.readInt());
				}
				catch(EOFException eofe) {
					eof=true;
					//Go out of the loop
				}
			}
			bs.close();
		}
		catch(Exception e) {
		}
		
		return new Camera(x1, y1, z1, head, w, h);
	}

	//Save the map data, telling whether it was saved
	public final boolean save(Camera cam) {
		try {
			// The store is deleted and rewritten whole; a missing store is ignored.
			RecordStore.deleteRecordStore("blocks");
		}
		catch(RecordStoreNotFoundException e) {
		}
		catch(RecordStoreException e) {
		}
		try {
			BlockStream bs=new BlockStream("blocks", false);
			//Save the user's position
			bs.writeInt(cam.x);
			bs.writeInt(cam.y);
			bs.writeInt(cam.z);
			bs.writeDouble(cam.heading);
			//Save the position and type of each block
			for(int i=0; i<blockCount; i++) {
				// Vertex 15 of a block is the last one of its fourth side face, its corner (50*x,
				// 50*y, 50*z), so dividing by 50 gives back the cell.
				Point3i p=(Point3i)vertices.elementAt((4*4+4*2)*i+15);
				bs.writeInt(p.getX()/50);
				bs.writeInt(p.getY()/50);
				bs.writeInt(p.getZ()/50);
				bs.writeInt(((Integer)blockTypes.elementAt(i)).intValue());
			}
			bs.close();
		}
		catch(Exception e) {
			//The old store is already deleted, so the map is left only in memory
			return false;
		}
		return true;
	}
	
	//Add a block to the world
	public final void addBlock(int x1, int y1, int z1, int blockType) {
		//Replace any block that is already at these coordinates
		removeBlock(x1, y1, z1);

		//Add the block's type and its four side faces
		blockTypes.addElement(new Integer(blockType));
		// Because removeBlock runs first, each cell holds at most one block, and a replaced block
		// moves to the end of the list. Side face i goes from corner i to corner i-1: top of i,
		// top of i-1, bottom of i-1, bottom of i, so texture rows in render run from the top edge
		// down.
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++) {
				vertices.addElement(new Point3i(50*(x1+cornerOffsetX(i-cornerOffsetX(j))),
												50*(      y1+cornerOffsetZ(j)),
												50*(z1+cornerOffsetZ(i-cornerOffsetX(j)))));
			}
		//Add the block's bottom and top faces
		for(int k1=0; k1<2; k1++) {
			// k1=0 gives the bottom face and k1=1 the top one, making 16+8=24 vertices per block.
			for(int l=0; l<4; l++)
				vertices.addElement(new Point3i(50*(     x1+cornerOffsetX(l)),
												50*(y1+k1),
												50*(     z1+cornerOffsetZ(l))));
		}

		blockCount++;
	}
	
	public final void render(Graphics g, Camera cam) {
		//Compute the depth of each face in the world
		if(blockCount!=0) {
			depths=new int[6*blockCount];
			order=new int[6*blockCount];
		}
		// With no blocks the arrays are not remade, and this loop and the ones below do not run.
		for(int i=0; i<blockCount*6; i++) {
			depths[i]=0;
			for(int j=4*i; j<4*i+4; j++) {
				//The coordinates of the vertex
				Point3i p=(Point3i)vertices.elementAt(j);
				int x1=p.getX();
				int y1=p.getY();
				int z1=p.getZ();
				
				//The distance between the vertex and the camera in the x-z plane
				double d=Math.sqrt((x1-cam.x)*(x1-cam.x)+(z1-cam.z)*(z1-cam.z));
				
				//The angle of the vertex around the camera, from the x axis: the arc cosine
				//of the x offset over the distance, as in the projection
				double f;
				if(d==0)
					f=0;
				else {
					f=Math.PI/2-Camera.arcSin((x1-cam.x)/d);
					if(z1<cam.z)
						f=-f;
				}
				
				//Add the vertex's depth to that of others so far
				int z2=(int)(d*Math.sin(f+cam.heading));
				// The sum of four quarters approximates the mean of z2-200 as used in project: all
				// four corners at z2=400 give 200.
				depths[i]+=(z2-200)/4;
			}
			order[i]=i;
		}
		//Bubble sort, deepest face first
		for(int i=2; i<=blockCount*6; i++)
			for(int j=0; j<=blockCount*6-i; j++)
				if(depths[j]<depths[j+1]) {
					// depths and order are swapped together, so depths[i] stays the depth of face
					// order[i].
					int t1=depths[j];
					depths[j]=depths[j+1];
					depths[j+1]=t1;
					int t2=order[j];
					order[j]=order[j+1];
					order[j+1]=t2;
				}
		
		if(blockCount!=0) {
			screenX=new int[blockCount*6*4];
			screenY=new int[blockCount*6*4];
			quadX=new int[4];
			quadY=new int[4];
		}

		//Project and draw each face, starting with the deepest one
		//and ending with the shallowest one
		for(int i=0; i<blockCount*6; i++) {
			// k is the first vertex of face order[i], and k/24 is its block: face 7 starts at
			// vertex 28, in block 1.
			int k=4*order[i];
			
			//Project the four corners of the face
			for(int p=0; p<4; p++) {
				int[] b=cam.project((Point3i)vertices.elementAt(k+p));
				screenX[p]=b[0];
				screenY[p]=b[1];
			}
			
			// Faces deeper behind the camera than the projection's clamp value are not drawn.
			if(depths[i]>=-319) {
				//Get the current block's properties
				int block=k/(4*4+4*2);
				int blockType=((Integer)blockTypes.elementAt(block)).intValue();

				int width;
				int height;
				int[] cols;
				InputStream res=null;
				try {
					//Open an image; a block type with no image is drawn as an unreadable one
					res=getClass().getResourceAsStream("/bins/"+Integer.toString(blockType));
					if(res==null)
						throw new IOException();
					DataInputStream is=new DataInputStream(res);
					width=is.readInt();
					height=is.readInt();
					//Read each pixel of the texture
					cols=new int[width*height];
					for(int j=0; j<width*height; j++) {
						// Java bytes are signed, so adding 256 and taking the remainder gives 0 to
						// 255: -1 becomes 255.
						int red=(is.readByte()+256)%256;
						int green=(is.readByte()+256)%256;
						int blue=(is.readByte()+256)%256;
						cols[j]=(red<<16)|(green<<8)|blue;
					}
				}
				catch(IOException e) {
					//Use a single black pixel if the texture can't be read
					width=1;
					height=1;
					cols=new int[width*height];
				}
				finally {
					//Close the image, which is opened again for each face of each frame
					try {
						if(res!=null)
							res.close();
					}
					catch(IOException e) {
					}
				}
				
				//Draw the interpolation of the face for each pixel of the texture
				for(int row=0; row<height; row++) {
					for(int column=0; column<width; column++) {
						for(int j=0; j<4; j++) {
							// Corners 0 to 3 of a texture pixel are (column, row), (column+1,
							// row), (column+1, row+1) and (column, row+1) in texture steps,
							// blended between the face's projected edges.
							int topX=screenX[0]+(screenX[1]-screenX[0])*(column+cornerOffsetX(j))/width;
							int bottomX=screenX[3]+(screenX[2]-screenX[3])*(column+cornerOffsetX(j))/width;
							int leftY=screenY[0]+(screenY[3]-screenY[0])*(row+1-cornerOffsetZ(j))/height;
							int rightY=screenY[1]+(screenY[2]-screenY[1])*(row+1-cornerOffsetZ(j))/height;
							quadX[j]=topX+(bottomX-topX)*(row+1-cornerOffsetZ(j))/height;
							quadY[j]=leftY+(rightY-leftY)*(column+cornerOffsetX(j))/width;
						}
					
						//Choose a color for this pixel in the map, darkened by depth,
						//pushing it back into its legal range of values if necessary
						int texel=cols[width*row+column];
						int colorR=(texel>>16)&0xff;
						// Brightness scales by (1500-depth)/1500: depth 750 halves it, depth 1500
						// or more gives black, and negative depth brightens up to the clamp.
						colorR=colorR*(1500-depths[i])/1500;
						if(colorR<0)
							colorR=0;
						else if(colorR>255)
							colorR=255;
						int colorG=(texel>>8)&0xff;
						colorG=colorG*(1500-depths[i])/1500;
						if(colorG<0)
							colorG=0;
						else if(colorG>255)
							colorG=255;
						int colorB=texel&0xff;
						colorB=colorB*(1500-depths[i])/1500;
						if(colorB<0)
							colorB=0;
						else if(colorB>255)
							colorB=255;
						g.setColor(colorR, colorG, colorB);
						
						//Finally, draw the pixel
						PolygonRenderer.fillPolygon(4, quadX, quadY, g);
					}
				}
			}
		}
	}

	//Remove a block from the world
	public final void removeBlock(int x1, int y1, int z1) {
		//Scan through the blocks for one with the desired coordinates
		int i;
		boolean found=false;
		for(i=0; i<blockCount; i++) {
			Point3i p=(Point3i)vertices.elementAt((4*4+4*2)*i+15);
			int x2=p.getX();
			int y2=p.getY();
			int z2=p.getZ();
			if(x2==50*x1&&y2==50*y1&&z2==50*z1) {
				found=true;
				break;
			}
		}

		//Remove this block if it was found
		if(found) {
			blockTypes.removeElementAt(i);
			// Each removal shifts the rest down, so the same index is removed 24 times; later
			// blocks move down by one in both vectors, which stay aligned.
			for(int j=0; j<4*4+4*2; j++)
				vertices.removeElementAt((4*4+4*2)*i);
			
			blockCount--;
		}
	}
}
