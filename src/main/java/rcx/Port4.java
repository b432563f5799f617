/*
 * Models Port 4, where bit 1 reads the On-Off button and bit 2 the Run button when those bits are
 * inputs. DDR and DR are kept in BinaryRegisters. A DR read takes output bits from the latched
 * value and input bits from the buttons, and a DR write changes only the bits that DDR marks as
 * outputs.
 */
package rcx;

public final class Port4 extends MMappedPeriphery  {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int P4DDR = 0xFFB5;            // P4DDR (R/W)
    private static final int P4DR  = 0xFFB7;            // P4DR
    //
    private BinaryRegister p4ddr;                       // Data Direction
    private BinaryRegister p4dr;                        // Data Register
    //
    private RCXButton onoffButton;
    private RCXButton runButton;
    //
    //---------------------------------------------------------
    // constructor and install
    //
    public Port4() {
	onoffButton = new RCXButton(RCXButton.paramOnOff);
	runButton = new RCXButton(RCXButton.paramRun);
        id = "Port4";
        p4ddr = new BinaryRegister(0x00);
        p4dr = new BinaryRegister(0x00);
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(P4DDR, P4DDR, this));
	memory.addRegion(new MemoryLink(P4DR, P4DR, this));
    }
    //
    //---------------------------------------------------------
    // reset
    //
    public void reset() {
        // After reset, a DR read with both buttons up gives 0x06; pressing Run clears bit 2,
        // giving 0x02.
        p4ddr.assign(0x40); // only bit 6 is an output
        p4dr.assign(0x00);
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
	if(where == P4DDR) {
	    return((byte) p4ddr.toInteger());
	} else if(where == P4DR) {
	    for(int i=0; i<8; i++) {
		if(p4ddr.get(i)) {
		    outValue|=p4dr.toInteger()&(1<<i);
		} else {
		    switch(i) {
		    // A button reads 1 when up and 0 when down.
		    case 1: // bit 1 (On/Off button)
			outValue|=(onoffButton.getState()<<1);
			break;
		    case 2: // bit 2 (Run button)
			outValue|=(runButton.getState()<<2);
			break;
		    }
		    // The latched bit is OR-ed in even for inputs, so a 1 written while the bit was an
		    // output still reads as 1 after it becomes an input.
		    outValue|=p4dr.toInteger()&(1<<i);
		}
	    }
	    return ((byte) outValue);
	} else {
	    throw new BusErrorException("readByte: Invalid address at Port 4");
	}
    }
    //
    public void writeByte(int where, byte inData) throws BusErrorException {
	if(Simulator.dbgPortMode) {
	    System.out.print(id + " writeByte" + " [0x" + Integer.toHexString(where) + "]: " + Integer.toBinaryString(inData) + "\n");
	}
	//
	if(where == P4DDR) {
	    // inData is sign-extended to int, so bits above 7 may be set; only bits 0-7 are ever
	    // tested.
	    p4ddr.assign(inData);
	} else if(where == P4DR) {
	    p4dr.assign_with_mask(inData, p4ddr.toInteger());

	    // Warns whenever bit 1 or 2 is configured as an output, on every DR write, regardless of
	    // the data written.
	    for(int i=0; i<8; i++) {
		if(p4ddr.get(i)) {
		    switch(i) {
		    case 1:
			System.err.println("writeByte: can't write to on/off button at Port 4");
			break;
		    case 2:
			System.err.println("writeByte: can't write to run button at Port 4");
			break;
		    }
		}
	    }
	} else {
	    throw new BusErrorException("writeByte: Invalid address at Port 4");
	}
    }
    //
}
