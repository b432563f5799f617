/*
 * Models the 16-bit address space as a table of 65536 slots, each pointing at the MemoryRegion
 * that owns that address. addRegion fills the slots from a region's from to its to, and a region
 * added later replaces an earlier one wherever they overlap. Each access looks up the region for
 * the address, then passes the same absolute address on to it. An address that is unmapped or
 * outside 0..0xffff raises BusErrorException.
 */
package rcx;

//-------------------------------------------------------------------------------------------------------------
//		class Memory:   the 16-bit address space; every access goes to the region mapped at its address
//-------------------------------------------------------------------------------------------------------------
public final class Memory {
    /**
     * Index is the address itself; a null slot means nothing is mapped there.
     */
    private final MemoryRegion[] map = new MemoryRegion[0x10000];
    //
    //---------------------------------------------------------------------------------------------------------------
    // mapping
    //
    void addRegion(MemoryRegion region) {
        // Both bounds are inclusive: SCI maps 0xFFD8..0xFFDD, which is six slots.
        for (int a = region.from; a <= region.to; a++) {
            map[a] = region;
        }
    }
    //
    private MemoryRegion regionAt(int where) throws BusErrorException {
        // Checking the range first turns an index such as -1 or 0x10000 into the same bus error as
        // an unmapped address.
        MemoryRegion region = (where >= 0 && where <= 0xffff) ? map[where] : null;
        if (region == null) {
            throw new BusErrorException("no memory at 0x" + Integer.toHexString(where));
        }
        return region;
    }
    //---------------------------------------------------------------------------------------------------------------
    // access methods
    //
    byte readByte(int where) throws BusErrorException {
        return regionAt(where).readByte(where);
    }
    //
    void writeByte(int where, byte what) throws BusErrorException {
        regionAt(where).writeByte(where, what);
    }
    //
    short readShort(int where) throws BusErrorException {
        // Only the region of the first address is looked up; the following byte is left to that
        // region.
        return regionAt(where).readShort(where);
    }
    //
    void writeShort(int where, short what) throws BusErrorException {
        regionAt(where).writeShort(where, what);
    }
    //
    int readInt(int where) throws BusErrorException {
        return regionAt(where).readInt(where);
    }
}
