package rcx;

/**
 * Simulates the IR interface
 *
 * Echoes all sent data, like an unterminated Network
 */

public final class IRIfeedback implements IRI
{
	/**
	 * Holds one echoed byte; a second send before receive overwrites it.
	 */
	private final byte[] buffer = new byte[1];
	private 	      boolean data_available = false; 
	private final IRI ir;

	public IRIfeedback( IRI ir )
	{
		this.ir = ir;
            System.out.println("IRIfeedback active");
	}

	// interface:

	public boolean dataAvailable()
	{
		// The echoed byte is returned before any byte from the wrapped interface.
		return data_available || ir.dataAvailable();
	}

	public synchronized byte receive()
	{
		if (data_available)
		{
			data_available = false;
			return buffer[0];
		}
		else return ir.receive();
	}	

	public void send( byte data )
	{
		// send data on
		ir.send( data );	
	
		// echo it on our own, too
		data_available = true;
		buffer[0] = data;
	}
}
