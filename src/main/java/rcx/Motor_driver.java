/*
 * Models the motor control register at 0xF000 as a one-byte region registered directly, without a
 * MemoryLink. A byte write stores the value and splits it into 2-bit commands for three motors,
 * and a byte read returns the last value written; any other address throws BusErrorException.
 */
package rcx;

public final class Motor_driver extends MMappedPeriphery {
    private static final int MCR = 0xf000;				// Motor Control Register
    //
    private byte mcr;							// Motor Control
    //
    public static final int FREE = 0;
    public static final int REV = 1;
    public static final int FWD = 2;
    public static final int BREAK = 3;
    //
    private RCXMotor motorA = new RCXMotor(RCXWindow.MAPosition);
    private RCXMotor motorB = new RCXMotor(RCXWindow.MBPosition);
    private RCXMotor motorC = new RCXMotor(RCXWindow.MCPosition);
    //
    public Motor_driver() {
        id = "Motor Driver";
        from = MCR;
        to = MCR;
    }
    //
    protected void install(Memory memory) {
        memory.addRegion(this);
    }
    //
    public void reset() {
        // Only the stored byte is cleared; the motors get no new command until the next write.
        mcr = 0x00;
    }
    //---------------------------------------------------------
    // byte access methods
    //
    public byte readByte(int where) throws BusErrorException {
        if(Simulator.dbgPortMode) {
            System.out.println(this.id + " readByte" + " [0x" + Integer.toHexString(where) + "]");
        }
        if(where == MCR) {
            return(mcr);
        } else {
            throw new BusErrorException("readByte: Invalid address (0x" + Integer.toHexString(where) + ") in: " + this.id);
        }
    }
    //
    void writeByte(int where, byte data) throws BusErrorException {
        if(Simulator.dbgPortMode) {
            System.out.println(this.id + " writeByte" + " [0x" + Integer.toHexString(where) + "]: " + Integer.toBinaryString(data&0xff));
        }
        if(where == MCR) {
            mcr = data;
            // Bits 0-1 drive motor C, bits 2-3 motor B and bits 6-7 motor A; bits 4-5 are stored
            // but unused. The &3 also strips the sign extension that >> carries in. Example: 0x89
            // gives C=1 (REV), B=2 (FWD), A=2 (FWD).
            motorC.cmd((mcr)&3);
            motorB.cmd((mcr>>2)&3);
            motorA.cmd((mcr>>6)&3);
        } else {
            throw new BusErrorException("writeByte: Invalid address (0x" + Integer.toHexString(where) + " in: " + this.id);
        }
    }
}
