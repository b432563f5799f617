package rcx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Simulates the IR interface
 */

public final class IRIfile extends Thread implements IRI
{
	// Member variables

	private FileInputStream in  = null;
	private OutputStream    out = null;
	private final byte[]    inbuffer  = new byte[1];
	private final byte[]    outbuffer = new byte[1];
	private volatile boolean data_available = false; 

	// Constructor

	public IRIfile ( String filename )
	{
		// create an IO thread with the correct Name
		super( "IR deamon" );

		try
		{
			// get a FileInputStream for given filename:
			RandomAccessFile ra = new RandomAccessFile( filename, "rwd" );
			in  = new FileInputStream( ra.getFD() );
			out = new FileOutputStream( ra.getFD() );

			System.out.println( "IRIfile using " + filename );
		}
		catch ( FileNotFoundException e )
		{
			System.out.print( "IRIfile: Couldn't open: "+ filename + "\n" );
			e.printStackTrace();
			System.exit(1);
		}
		catch ( IOException e )
		{
			System.out.print( "IRIfile: Couldn't get filedescriptor of opened: "+ filename + "\n" );
			e.printStackTrace();
			System.exit(1);
		}

		// Starts the reader thread only after both streams are set up; on failure the process has
		// already exited.
		this.start();
	}

	// Implementation of interface IRI:

	public synchronized void run()
	{
		try {
			while ( true )
			{
				// Reads only while the one-byte buffer is empty, so a byte that has not been
				// received is never overwritten.
				if ( !data_available )
				{
					// receiver not busy:
					try
					{
						// At the end of the input the reader stops.
						if ( in.read( inbuffer ) == -1 ) return; // read new data from in
						data_available = true;
					}
					catch ( IOException e )
					{
						System.out.println( "IRIfile.run: receive error" );
						e.printStackTrace();
						return; // irrecoverable
					}
				}
				else
				{
					// let this thread sleep
					wait();
				}
			}
		}
		catch ( InterruptedException e )
		{
			System.out.println( "IRIfile.run: interrupted!" );
			e.printStackTrace();
			return;
		}
	}

	public boolean	dataAvailable()
	{
		return data_available;
	}

	public synchronized byte receive()
	{
		byte b = inbuffer[0];		// copy new data to received byte
		data_available = false;	// signal the IO Thread to continue with reading

		// Wakes the reader thread, which is waiting because the buffer was full.
		notify();				// wake up IO Thread

		return b;
	}	

	public void send( byte data )
	{
		try {
			outbuffer[0] = data;
			out.write( outbuffer );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
}
