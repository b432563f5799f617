package rcx;

/**
 * Simulates the IR interface
 */

public interface IRI
{
	/**
	 * A byte-wide IR link that the CPU polls with dataAvailable and then reads with receive.
	 */
	public boolean	dataAvailable();
	public byte 	receive();
	public void 	send( byte data );
}
