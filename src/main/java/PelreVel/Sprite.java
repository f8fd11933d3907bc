package PelreVel;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles all the image stuff.
 */
public final class Sprite {	
    private Image         image;
    private byte[][]      frameData;
    private boolean       gridMode;
    public  int           cellWidth, cellHeight;
    private int columns,                rows, 
                frameDelay, frame;
    private long lastFrameTime;
	
    public Sprite ( ) {
    
    }
    public Sprite ( String imageName ) {
   try{
        image = Image.createImage ("/res/"+imageName);
   } catch( Exception ex ) {
      System.out.println("Error During loading image 1: " + imageName);
   }
        gridMode    = false;
        frame       = 0;
        frameDelay  = 50; //Default
        lastFrameTime = 0;
    }
    public Sprite ( String imageName, int r, int g, int b ) {
    	// Loads a PNG and recolours one palette entry before creating the image
    	byte[] buf=null;
    	Image img =null;
        try {
            InputStream s = getClass().getResourceAsStream("/res/"+imageName);
            DataInputStream d = new DataInputStream(s);

           // skip to the end to find the size of the resource
           int imageSize = (int) d.skip(2147483647L);
           d.close();
           s=getClass().getResourceAsStream("/res/"+imageName);
           d = new DataInputStream(s);
           buf = new byte[imageSize];
           d.readFully(buf,0,buf.length);
        } catch( Exception ex ) {
            System.out.println("Error During loading image 2: !"+imageName);
         }

            //Step 1: Find the index of the tag "PLTE" (0x50, 0x4c, 0x54, 0x45)
            int index;
            // Without a PLTE chunk this scan runs off the array and throws out of the constructor.
            for (index=0; (buf[index]!=0x50 || buf[1+index]!=(byte)0x4c || buf[2+index]!=(byte)0x54 || buf[3+index]!=(byte)0x45); index++);
            //
            //Step 2: the colour to overwrite starts 7 bytes after the tag
            index=index+7;
            //
            //Step 3: replace the original Red, Green, and Blue colours with the new colours.
            buf[index++]=(byte)r;
            buf[index++]=(byte)g;
            buf[index++]=(byte)b;
            //
            //Step 4: recompute the CRC from the "PLTE" tag up to the new colour bytes
            long crc=crc32(buf, index-10, index);
            // Store the crc value in the following 4 bytes
            buf[index++]=(byte)( crc >> 24);
            buf[index++]=(byte)( crc >> 16);
            buf[index++]=(byte)( crc >> 8);
            buf[index]=(byte)crc;
            //
            //Step 5: create the image from the modified bytes.
            try {
            	// On a malformed buffer the image stays null.
            	img = Image.createImage(buf, 0, buf.length);
            } catch ( IllegalArgumentException iae ) { 
            	System.out.println("aye, that bit");
            }
            image=img;
        gridMode    = false;
        frame       = 0;
        frameDelay  = 50; //Default
        lastFrameTime = 0;
    }
    public final void setSpans(byte[] spans, int imageHeight) {
    	frameData = new byte[spans.length][3];
    	int x = 0;
    	int y = 0;
    	this.cellHeight = imageHeight;
    	for (int i=0; i<spans.length; i++) {
    		// Values are stored minus 128 so 0..255 fit in a signed byte; readers add 128 back.
    		frameData[i][0]=(byte)(x-128);
    		frameData[i][1]=(byte)(y-128);
    		frameData[i][2]=(byte)(spans[i]-128);
    		x+=spans[i];
    		// Spans pack left to right; once x reaches the image width the next frame starts a row
    		// lower.
    		if (x>=image.getWidth()) {
    			x=0;
    			y+=imageHeight;
    		}
    	}
    	gridMode = false;    	
    }
    public final void setGrid(int sizeX, int sizeY) {
        cellWidth  = image.getWidth()/sizeX;
        cellHeight = image.getHeight()/sizeY;
        columns    = sizeX;
        rows       = sizeY;
        gridMode   = true;
    }
    public final void animate(Graphics g, int x, int y) {
        // The first call only records the time and draws nothing.
        if (lastFrameTime==0){
        	lastFrameTime = System.currentTimeMillis();
        } else {
	        if (System.currentTimeMillis() > lastFrameTime + frameDelay) {
	            frame++;
	            lastFrameTime = System.currentTimeMillis();
	            // Frame count comes from setGrid, so this wrap assumes grid mode.
	            if (frame > columns*rows - 1)
	                frame = 0;
	            drawFrame(g, frame, x, y);
	        } else {
	            drawFrame(g, frame, x, y);
	        }
        }        
    }
    public final void drawFrame(Graphics g,int frame, int x, int y) {
    	if (gridMode) {
            int row  = frame / columns;
            int col  = frame - row * columns;
            int cley = row * cellHeight;
            int clex = col * cellWidth;
            // The clip exposes one cell and the image is shifted so that cell lands at x, y.
            g.setClip( x, y ,cellWidth, cellHeight);
            g.drawImage(image,x-clex,y-cley, Graphics.LEFT|Graphics.TOP); 
    	} else {
    		int clex = frameData[frame][0] + 128;
    		int cley = frameData[frame][1] + 128;
    		g.setClip( x, y ,frameData[frame][2] + 128, cellHeight);
    		g.drawImage(image,x-clex,y-cley, Graphics.LEFT|Graphics.TOP);
    	}
        // Resets the clip to the whole screen after every frame.
        g.setClip( 0, 0, GameState.screenWidth, GameState.screenHeight);

    }
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);	
    }
    final public int frameWidth(int index) {
    	return frameData[index][2] + 128;
    }
    final public int getWidth() {
    	return image.getWidth();
    }

    public final void drawText(Graphics g, String text, int x, int y) {
    	text=text.toUpperCase();
    	int len = text.length();
        int cx = 0;
    	for (int i=0; i<len; ++i) {
    		int c = (int)text.charAt(i);
    		// 124 is '|', which is skipped and takes no width.
    		if (c != 124) {
	    		c -= 32; //32 is ascii code of space used here as the first frame of the image
	    		drawFrame(g, c, x + cx , y);
	    		// +128 restores the stored width and +1 leaves a pixel gap; textWidth must add the
	    		// same.
	    		cx += frameData[c][2]+129;
    		}
    	}
    }
    public final int textWidth(String text) {
    	text=text.toUpperCase();
    	int len = text.length();
        int cx = 0;
    	for (int i=0; i<len; ++i){
    		int c = (int)text.charAt(i);
    		if (c != 124) {
    		c -= 32;
    		cx += frameData[c][2]+129;
     		}
    	}
    	return cx;
    }
	/**
	* crc table,  filled on first use
	*/
    private static void initCrcTable() {
    	if (crcTable == null) {
    		crcTable = new long[256];
    		for (int n = 0; n < 256; n++) {
    		long c = (long) n;
    		for (int k = 0; k < 8; k++) {
    			if ((c & 1) == 1) {
    				// 0xEDB88320 is the standard reflected CRC-32 polynomial.
    				c = 0xEDB88320L ^ (c >> 1);
    			} else {
    					c = c >> 1;
    				}
    			}
    		crcTable[n] = c;
    		}
    	}
    }
    private static long[] crcTable;
    /**
    * calculate CRC32
    * @param  buf     the array that contains the data to calculate a CRC from
    * @param  offset  the offset of the start of the data we want to calc the CRC in the buffer
    * @param  len     the index just past the last byte used to calculate the CRC
    * @return         the CRC checksum
    */
    private long crc32(byte[] buf, int offset, int len) {
    	initCrcTable();
    	long crc = 0xffffffffL;
    	for (int n = offset; n < len; n++) {
    	// buf[n] is sign-extended, but & 0xff keeps only the low byte for the table index.
    	crc = crcTable[(int) ((crc ^ buf[n]) & 0xff)] ^ (crc >> 8);
    	}
    	// The int literal 0xffffffff is -1 and widens to all 64 bits, so the high bits are set
    	// too; only the low 32 bits are stored by the byte casts.
    	return crc ^ 0xffffffff;
    }

}
