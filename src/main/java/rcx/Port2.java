/*
 * Same layout as Port 1, one address higher. Each register is its own one-byte link because the
 * two ports' registers interleave (P1DDR 0xFFB0, P2DDR 0xFFB1, P1DR 0xFFB2, P2DR 0xFFB3). Accesses
 * fall through to the MMappedPeriphery defaults.
 */
package rcx;

public final class Port2 extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int DDR = 0xFFB1;              // P2DDR
    private static final int DR  = 0xFFB3;              // P2DR
    private static final int PCR = 0xFFAD;              // P2PCR
    //
    //---------------------------------------------------------
    // constructor and install
    //
    public Port2() {
	id = "Port2";
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(DDR, DDR, this));
	memory.addRegion(new MemoryLink(DR, DR, this));
	memory.addRegion(new MemoryLink(PCR, PCR, this));
    }
    //-------------------------------------------------------------------------------------------------------------
}
