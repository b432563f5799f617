/*
 * Backs a range of the address space with a byte array indexed relative to from, so address from
 * is memory[0]. Multi-byte values are stored big-endian, with the most significant byte at the
 * lowest address. memory must be set before any accessor runs, and subclasses may override
 * accessors to model devices instead of storage.
 */
package rcx;

//-------------------------------------------------------------------------------------------------------------
// MemoryRegion:        class to define behavior of memory for user ( individual memory!! )
//-------------------------------------------------------------------------------------------------------------
public abstract class MemoryRegion {
    public int from;        // start-address (bigEndian)
    public int to;          // end-address
    //
    byte[] memory;        // Memory cells
    //
    //-------------------------------------------------------------------------------------------------------------
    // byte access methods
    //
    byte readByte(int where) throws BusErrorException {
        return(memory[where - from]);
    }
    //
    void writeByte(int where, byte what) throws BusErrorException {
        memory[where - from] = what;
    }
    //-------------------------------------------------------------------------------------------------------------
    // short access methods
    //
    short readShort(int where) throws BusErrorException {
        // The high byte is sign-extended before the shift, but the cast to short drops the extra
        // bits; the low byte is masked to avoid sign extension. Bytes 0x12, 0xF4 give 0x12F4.
        return((short)((((short)memory[where-from])<<8) | (((short)memory[where-from+1])&0xff)));
    }
    //
    void writeShort(int where, short what) throws BusErrorException {
        memory[where-from]   = (byte) (what >> 8);
        memory[where-from+1] = (byte) (what & 0xFF);
    }
    //-------------------------------------------------------------------------------------------------------------
    // int access methods
    //
    // READ
    int readInt(int where) throws BusErrorException {
	try {
	    // Only the top byte is left unmasked, since shifting by 24 pushes its sign extension out;
	    // bytes 0x80, 0x01, 0x02, 0x03 give 0x80010203. An index outside the array becomes a
	    // BusErrorException after the address and the valid from–to range are logged.
	    return(memory[where-from] << 24 | (memory[where-from+1] <<16 & 0xFF0000) | (memory[where-from+2] << 8 & 0xFF00) | (memory[where-from+3] & 0xFF));
	} catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("MemoryRegion.readInt; instance of " + this.getClass().getName() + ": " + e);
	    System.err.println("   access to 0x" + Integer.toHexString(where) + " [valid range: 0x" + Integer.toHexString(from) + " - 0x" + Integer.toHexString(to) + "]");
	    throw new BusErrorException("int access to 0x" + Integer.toHexString(where) +
					" [valid range: 0x" + Integer.toHexString(from) +
					" - 0x" + Integer.toHexString(to) + "]");
	}
    }
    // WRITE
    void writeInt(int where, int what) throws BusErrorException {
	memory[where-from]   = (byte)(what >> 24);
	memory[where-from+1] = (byte)((what & 0xFF0000) >> 16);
	memory[where-from+2] = (byte)((what & 0xFF00) >> 8);
	memory[where-from+3] = (byte)(what & 0xFF);
    }
}
