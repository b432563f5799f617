package rcx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Simulates the IR interface
 */

public final class IRIudp extends Thread implements IRI
{
	// Member variables

	private DatagramSocket 		 socket;
	private final byte[] 		 outbuffer = new byte[1];
	private final byte[] 		 inbuffer = new byte[1];
	private final DatagramPacket outpacket;
	private final DatagramPacket inpacket;

	/**
	 * Replies go to localhost:8001 until the first datagram arrives; after that they go to the
	 * last sender.
	 */
	private SocketAddress 	last_receiver = new InetSocketAddress("localhost", 8001);

	private volatile boolean 		data_available = false; 

	// Constructor

	public IRIudp ( int port )
	{
		// create an IO thread with the correct Name
		super( "IR deamon" );

		// create IN and OUT packets
		inpacket = new DatagramPacket( this.inbuffer, 1 );
		// One-byte packets: every datagram carries exactly one IR byte, and longer incoming
		// datagrams are truncated.
		outpacket = new DatagramPacket( this.outbuffer, 1 );

		try
		{
			// open a UDP socket

			if ( port == 0 )
			{
				socket = new DatagramSocket();	// create UDP socket on any free port
			}
			else
			{
				// create socket on given port
				socket = new DatagramSocket( port );                                
			}

			System.out.println( "IRIudp listening on port "+ socket.getLocalPort() );
		}
		catch ( SocketException e )
		{
			System.out.println( "IRIudp: Couldn't open UDP socket on Port "+ port );
			e.printStackTrace();
			System.exit(1);
		}

		// As a daemon thread it does not keep the simulator running at exit.
		this.setDaemon( true );

		// let it go
		this.start();
	}

	// Implementation of interface IRI:

	public synchronized void run()
	{
		try 
		{
			while ( true )
			{
				// Same handshake as IRIfile: a new datagram is taken only after the previous byte
				// has been received.
				if ( !data_available )
				{
					// receiver not busy:
					try
					{
						// read new data from in
						socket.receive( inpacket );
						// Remembers the sender, so send answers the peer that spoke last.
						last_receiver = inpacket.getSocketAddress();

						// new data is waiting for some client
						data_available = true;
					}
					catch ( SocketException e )
					{
						System.out.println( "IRIudp: soreceive error" );
						e.printStackTrace();
						// Leaves the loop, so no more bytes are ever received.
						break; // irrecoverable
					}
					catch ( IOException e )
					{
						System.out.println( "IRIudp: receive error" );
						e.printStackTrace();
						break; // irrecoverable
					}
				}
				else wait(); // data is needed by some client, wait for it
			}
		}
		catch ( InterruptedException e )
		{
			System.out.println( "IRIudp: interrupted" );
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
		// copy new data to received byte
		byte b = this.inbuffer[0];		

		// indicate that we're no longer waiting for new data
		data_available = false;	

		// wake up IO Thread
		notify();				

		// return information received
		return b;
	}

	public void send( byte data )
	{
		// let's send the data to the last address
		// this assumes that it's the same as from the datagrams received before
        outpacket.setSocketAddress( last_receiver );
		outbuffer[0] = data;
		try
		{
			socket.send( outpacket );
		}
		catch ( IOException e )
		{
			System.out.println( "IRIudp: Couldn't send byte" );
			e.printStackTrace();
			return;
		}

	}
}
