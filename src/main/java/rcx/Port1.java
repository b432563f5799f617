/*
 * Maps Port 1's DDR, DR and PCR registers as three one-byte links to this object. It overrides no
 * accessor, so byte reads return 0x01 and byte writes are dropped by the MMappedPeriphery
 * defaults.
 */
package rcx;

public final class Port1 extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int DDR = 0xFFB0;              // P1DDR
    private static final int DR  = 0xFFB2;              // P1DR
    private static final int PCR = 0xFFAC;              // P1PCR

    //---------------------------------------------------------
    // constructor and install
    //
    public Port1() {
	id = "Port1";
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(DDR, DDR, this));
	memory.addRegion(new MemoryLink(DR, DR, this));
	memory.addRegion(new MemoryLink(PCR, PCR, this));
    }
}
