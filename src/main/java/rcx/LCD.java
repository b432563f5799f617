package rcx;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * AWT Canvas object simulating the Lego RCX LCD
 *
 * This canvas paints pictures of the LCD segments
 */

public final class LCD extends Canvas
{
	// graphic display:
	private final int[]    displayRAM;
	/**
	 * Nine display bytes of 8 segment bits each, giving 72 segment images.
	 */
	private static final int displayRAMsize= 8+1;

	private static final int posX = 0;
	private static final int posY = 0;
	private final Image[]  LCDSegment;

	LCD( int[] pRAM )
	{
		this.displayRAM= pRAM;

		final MediaTracker tracker = new MediaTracker( this );
		this.LCDSegment= new Image [ 8 * displayRAMsize ];

		// load images:

		String path = "./Images";
		String file = "lcd_0_0.gif";

		// Locate the Images as resources, so that this works from within jar archives, too.
		URL url = getClass().getResource("/Images/"+file);

		if (null != url)
		{
		  // If we're able to retrieve a URL, here's where to look for the images
		  String strPath= url.toString();

		  // For the calculated path, we'll only need the directory information, so
		  // strip off the actual filename
		  int count;
		  // Finds the last '/' so the file name can be cut off and only the directory URL is kept.
		  for (count= 0; strPath.indexOf("/", count+1)!=-1; count= strPath.indexOf("/", count+1));
		  strPath = strPath.substring(0,count);

		  path = strPath;
		}
		System.err.println("Loading Images from:"+path);

		for ( int j=0; j<displayRAMsize; j++ ) // #rows
		  for ( int i=0; i<8; i++ ) // #colums
			{
			  // Image file names follow lcd_<byte>_<bit>.gif, e.g. byte 2 bit 5 is lcd_2_5.gif.
			  final String imageUrl = path+ "/lcd_"+ j +"_"+ i +".gif";
				try
				{

					this.LCDSegment[ j * 8 + i ] =
						Toolkit.getDefaultToolkit().getImage( new URL(imageUrl) );
					// All images are put in tracker group 0 so that waitForAll loads them
					// together.
					tracker.addImage( this.LCDSegment[j*8+i], 0 );
				}
				catch ( MalformedURLException e )
				{
				  System.err.println("LCD: cannot load Image: "+imageUrl );
					continue; // with next Image
				}
			}

		// try to load all images now:
		tracker.checkAll(true);

		try {
			tracker.waitForAll();
		} catch ( Exception e ) {
			System.err.println( "LCD: catches Exception: "+ e );
		}

		tracker.checkAll(true);
		if ( tracker.isErrorAny() ) System.err.println( "LCD: cannot load all Images\n" );

		// paint background:
		this.setBackground( new Color( 150,200,130 ) );
		// Fixed canvas size; all segment images are drawn at the origin and overlap to form the
		// display.
		this.setSize( 374, 116 );
		// Adds itself to the main window, so mainWindow must already exist when an LCD is created.
		Simulator.mainWindow.getContentPane().add( this, RCXWindow.LCDPosition );
	}
	
	// the LCD driver calls this method everytime NEW data is written to the LCD controller
	void refresh()
	{
		repaint();
	}

    public void paint ( Graphics g )
	{
		// we don't have all Images loaded, so do nothing here:
		if ( LCDSegment [ 0 ] == null ) return;

		// draw segments:
		for ( int j=0; j<displayRAMsize; j++ ) // #rows
		  for ( int i=0; i<8; i++ ) // #colums
			if ( ( displayRAM[ j ] & 1<<i ) != 0 )
			  g.drawImage( LCDSegment[ j*8+i ], posX, posY, this );
	}
}
