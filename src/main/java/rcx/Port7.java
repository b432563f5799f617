/*
 * Models the read-only pin register of Port 7 at 0xFFBE. Bit 6 follows the View button and bit 7
 * the Prgm button; the other bits read 0, and any byte write is logged to stderr and ignored.
 * There is no reset override, since the register holds no state of its own.
 */
package rcx;

public final class Port7 extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int P7PIN  = 0xFFBE;                // P7PIN (R)
    //
    private RCXButton viewButton;
    private RCXButton prgmButton;
    //
    //---------------------------------------------------------
    // constructor and install
    //
    public Port7() {
        viewButton = new RCXButton(RCXButton.paramView);
        prgmButton = new RCXButton(RCXButton.paramPrgm);
        id = "Port7";
    }
    //
    protected void install(Memory memory) {
        memory.addRegion(new MemoryLink(P7PIN, P7PIN, this));
    }
    //
    //---------------------------------------------------------
    // byte access methods
    //
    public byte readByte(int where) throws BusErrorException {
        int outValue=0;
        //
	if(Simulator.dbgPortMode) {
	    System.out.print(id + " readByte" + " [0x" + Integer.toHexString(where) + "]\n");
	}
        //
        if(where == P7PIN) {
            // With both buttons up (state 1) the read gives 0xC0; holding Prgm gives 0x40.
            for(int i=0; i<8; i++) {
                switch(i) {
                case 6: // P76 (View button)
                    outValue|=(viewButton.getState()<<6);
                case 7: // P77 (Prgm button)
                    outValue|=(prgmButton.getState()<<7);
                    break;
                }
            }
            return ((byte) outValue);
        } else {
            throw new BusErrorException("readByte: Invalid address at Port 7");
	}
    }
    //
    public void writeByte(int where, byte inData) throws BusErrorException {
        System.err.println(id + ": write (byte) 0x" + Integer.toHexString(inData&0xFF) + " not allowed at phys addr: 0x" + Integer.toHexString(where) + " --> ignoring");
    }
}
