/*
 * Marks an address range where every read or write, of any width, fails with a BusErrorException
 * that names the address. It holds no storage; once Memory maps it, accesses there end in an error
 * rather than reaching another region or the unmapped-address error.
 */
package rcx;

//-------------------------------------------------------------------------------------------------------------
//		class Reserved: an address range nothing may touch; every access is a bus error
//-------------------------------------------------------------------------------------------------------------
public final class Reserved extends MemoryRegion {
    //---------------------------------------------------------------------------------------------------------------
    // Constructor
    //
    Reserved(int pfrom, int pto) {
        // Only the bounds are set; Memory.addRegion reads them to fill its table.
        from = pfrom;
        to = pto;
    }
    //
    private BusErrorException error(int where) {
        // Only builds the exception, so each access method can throw it on one line.
        return new BusErrorException("access to reserved address 0x" + Integer.toHexString(where));
    }
    //---------------------------------------------------------------------------------------------------------------
    // access methods
    //
    byte readByte(int where) throws BusErrorException { throw error(where); }
    void writeByte(int where, byte what) throws BusErrorException { throw error(where); }
    short readShort(int where) throws BusErrorException { throw error(where); }
    void writeShort(int where, short what) throws BusErrorException { throw error(where); }
    int readInt(int where) throws BusErrorException { throw error(where); }
}
