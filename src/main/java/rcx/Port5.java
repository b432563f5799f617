/*
 * Maps Port 5's DDR and DR as one-byte links to this object. With no accessor overridden, reads
 * return 0x01 and writes are dropped apart from the debug print.
 */
package rcx;

public final class Port5 extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int DDR = 0xFFB8;              // P5DDR
    private static final int DR  = 0xFFBA;              // P5DR
    //

    //---------------------------------------------------------
    // constructor and install
    //
    public Port5() {
	id = "Port5";
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(DDR, DDR, this));
	memory.addRegion(new MemoryLink(DR, DR, this));
    }
    //
}
