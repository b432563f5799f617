/*
 * Models Port 6, whose bits 5 and 6 are the clock and data lines of the LCD driver. As in Port 4,
 * a DR read combines latched output bits with live input bits, here taken from lcd.getSCL and
 * lcd.getSDA. A DR write changes only output bits and then drives whichever of the two lines are
 * outputs.
 */
package rcx;

public final class Port6 extends MMappedPeriphery  {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int P6DDR = 0xFFB9;                // P6DDR (R/W)
    private static final int P6DR  = 0xFFBB;                // P6DR  (R/W)
    //
    private BinaryRegister p6ddr;                            // Data Direction
    private BinaryRegister p6dr;                             // Data Register
    //
    private LCD_driver lcd;				// LCD attached via SCL (bit 5) and SDA (bit 6)
    //
    //---------------------------------------------------------
    // constructor and install
    //
    public Port6() {
        lcd = new LCD_driver();
	id = "Port6";
        p6ddr = new BinaryRegister(0x00);
        p6dr = new BinaryRegister(0x00);
    }
    //
    protected void install(Memory memory) {
	memory.addRegion(new MemoryLink(P6DDR, P6DDR, this));
	memory.addRegion(new MemoryLink(P6DR, P6DR, this));
    }
    //---------------------------------------------------------
    // reset
    //
    public void reset() {
        // All bits start as inputs, so until DDR is written the LCD lines are only read, never
        // driven.
        p6ddr.assign(0x00); // all bits = input
        p6dr.assign(0x00);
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
	if(where == P6DDR) {
	    return((byte) p6ddr.toInteger());
	} else if(where == P6DR) {
	    for(int i=0; i<8; i++) {
		if(p6ddr.get(i)) {
		    outValue|=p6dr.toInteger()&(1<<i);
		} else {
		    switch(i) {
		    case 5: // SCL
			outValue|=(lcd.getSCL()<<5);
			break;
		    case 6: // SDA
			outValue|=(lcd.getSDA()<<6);
			break;
		    }
		    // As in Port 4, the latched bit is OR-ed in for inputs too, so the line's live value
		    // and any latched 1 combine.
		    outValue|=p6dr.toInteger()&(1<<i);
		}
	    }
	    return ((byte) outValue);
	} else {
	    throw new BusErrorException("readByte: Invalid address at Port 6");
	}
    }
    //
    public void writeByte(int where, byte inData) throws BusErrorException {
	if(Simulator.dbgPortMode) {
	    System.out.print(id + " writeByte" + " [0x" + Integer.toHexString(where) + "]: " + Integer.toBinaryString(inData) + "\n");
	}
	//
	if(where == P6DDR) {
	    p6ddr.assign(inData);
	} else if(where == P6DR) {
	    p6dr.assign_with_mask(inData, p6ddr.toInteger());

	    // Every DR write re-drives both lines while they are outputs, even if their values are
	    // unchanged. For example, DDR 0x60 with a write of 0x20 calls setSCL and clearSDA.
	    for(int i=0; i<8; i++) {
		if(p6ddr.get(i)) {
		    switch(i) {
		    case 5: // SCL
			if(p6dr.get(i)) { // set high
			    lcd.setSCL();
			} else { // set low
			    lcd.clearSCL();
			}
			break;
		    case 6: // SDA
			if(p6dr.get(i)) { // set high
			    lcd.setSDA();
			} else { // set low
			    lcd.clearSDA();
			}
			break;
		    }
		}
	    }
	} else {
	    throw new BusErrorException("writeByte: Invalid address at Port 6");
	}
    }
}
