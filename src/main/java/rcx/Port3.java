/*
 * Maps Port 3's DDR, DR and PCR as one-byte links. Its DDR and DR at 0xFFB4 and 0xFFB6 interleave
 * with Port 4's at 0xFFB5 and 0xFFB7, so no contiguous region is used. Byte reads give 0x01 and
 * writes are discarded.
 */
package rcx;

public final class Port3 extends MMappedPeriphery  {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int DDR = 0xFFB4;              // P3DDR
    private static final int DR  = 0xFFB6;              // P3DR
    private static final int PCR = 0xFFAE;              // P3PCR
    //
    //---------------------------------------------------------
    // constructor and install
    //
    public Port3() {
	id = "Port3";
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(DDR, DDR, this));
	memory.addRegion(new MemoryLink(DR, DR, this));
	memory.addRegion(new MemoryLink(PCR, PCR, this));
    }
    //-------------------------------------------------------------------------------------------------------------
}
