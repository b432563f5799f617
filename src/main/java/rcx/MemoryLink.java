/*
 * Forwards byte, short and int reads, plus byte and short writes, to another region with the
 * address unchanged, so one device object can answer at several separate address ranges. from and
 * to give this link's own range in the map, while the worker decides how the address is decoded.
 */
package rcx;

//-------------------------------------------------------------------------------------------------------------------
// class MemoryLink
//
//-------------------------------------------------------------------------------------------------------------------
public final class MemoryLink extends MemoryRegion {
    MemoryRegion realWorker;
    //
    //---------------------------------------------------------------------------------------------------------------
    // Constructor
    //
    MemoryLink(int from, int to, MemoryRegion worker) {
        this.from = from;
        this.to = to;
        this.realWorker = worker;
    }
    //---------------------------------------------------------------------------------------------------------------
    // byte access methods
    //
    byte readByte(int where) throws BusErrorException {
        return realWorker.readByte(where);
    }
    //
    void writeByte(int where, byte what) throws BusErrorException {
        realWorker.writeByte(where, what);
    }
    //---------------------------------------------------------------------------------------------------------------
    // short access methods
    //
    short readShort(int where) throws BusErrorException {
        return realWorker.readShort(where);
    }
    //
    void writeShort(int where, short what) throws BusErrorException {
        realWorker.writeShort(where, what);
    }
    //---------------------------------------------------------------------------------------------------------------
    // int access methods
    //
    // READ
    int readInt(int where) throws BusErrorException {
        return realWorker.readInt(where);
    }
    // WRITE
    //
    // int writes through a link are ignored
    //
    void writeInt(int where, int what) throws BusErrorException {

    }
}
