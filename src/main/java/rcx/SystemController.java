package rcx;

/**
 * System control registers and the interrupt controller: takes interrupt requests from the
 * peripherals and the buttons and hands the one of highest priority (lowest vector number) to the
 * CPU while the CCR I bit is clear.
 */
public final class SystemController extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int STCR  = 0xFFC3;            // Serial/Timer Control Register
    private static final int SYSCR = 0xFFC4;            // System Control Register
    private static final int MDCR  = 0xFFC5;            // Mode Control Register
    private static final int ISCR  = 0xFFC6;            // IRQ Sense Control Register
    private static final int IER   = 0xFFC7;            // IRQ Enable Register
    //
    // interrupt vectors of the timers, indexed by channel (and compare register)
    static final int[] INT_OCI = {16, 17};              // FRT output compare A, B
    static final int[] INT_OVI = {21, 24};              // 8-bit timer overflow, channel 0, 1
    static final int[][] INT_CMI = {{19, 20}, {22, 23}}; // 8-bit timer compare match A, B
    //
    static final String[] IRQ2String = {
        "Reset", "reserved", "reserved", "NMI", "IRQ0", "IRQ1", "IRQ2", "IRQ3", "IRQ4", "IRQ5",
        "IRQ6", "IRQ7", "ICIA", "ICIB", "ICIC", "ICID", "OCIA", "OCIB", "FOVI", "CMI0A",
        "CMI0B", "OVI0", "CMI1A", "CMI1B", "OVI1", "reserved", "reserved", "ERI", "RXI", "TXI",
        "TEI", "reserved", "reserved", "reserved", "reserved", "ADI", "WOVF" };
    //
    private static final int IRQ0 = 4, IRQ2 = 6;        // vectors of the external IRQs IER enables
    //
    private final CPU cpu;
    private final BinaryRegister stcr, syscr, mdcr, iscr, ier;
    //
    private long pending = 0;                           // bit n set: vector n requested
    //
    //---------------------------------------------------------
    // constructor and install
    //
    SystemController(CPU cpu) {
        // As in SCI, displays are added only in debug mode, which needs Simulator.dbgWindow
        // already built.
        id = "System Controller";
        this.cpu = cpu;
        stcr = new BinaryRegister();
        syscr = new BinaryRegister();
        mdcr = new BinaryRegister();
        iscr = new BinaryRegister();
        ier = new BinaryRegister();
        if (Simulator.debugMode) {
            Simulator.dbgWindow.debugMiscReg.add(
                new RegisterDisplay(stcr, "STCR", "Serial/Timer Control Register",
                    new String[] {"ICKS0","ICKS1","-1-","-1-","-1-","-1-","-1-","-1-"}));
            Simulator.dbgWindow.debugMiscReg.add(
                new RegisterDisplay(syscr, "SYSCR", "System Control Register",
                    new String[] {"RAME","-1-","NMIEG","-1-","STS0","STS1","STS2","SSBY"}));
            Simulator.dbgWindow.debugMiscReg.add(
                new RegisterDisplay(mdcr, "MDCR", "Mode Control Register",
                    new String[] {"MDS0","MDS1","-1-","-1-","-1-","-1-","-1-","-1-"}));
            Simulator.dbgWindow.debugMiscReg.add(
                new RegisterDisplay(iscr, "ISCR", "IRQ Sense Control Register",
                    new String[] {"IRQ0SC","IRQ1SC","IRQ2SC","IRQ3SC","IRQ4SC","IRQ5SC","IRQ6SC","IRQ7SC"}));
            Simulator.dbgWindow.debugMiscReg.add(
                new RegisterDisplay(ier, "IER", "IRQ Enable Register",
                    new String[] {"IRQ0E","IRQ1E","IRQ2E","IRQ3E","IRQ4E","IRQ5E","IRQ6E","IRQ7E"}));
        }
    }
    //
    void install(Memory memory) {
        // Maps the five bytes 0xFFC3..0xFFC7, both bounds inclusive.
        from = STCR;
        to = IER;
        memory.addRegion(this);
    }
    //
    // no reset(): the registers keep their values in software standby, so IRQ0-IRQ2 still wake it
    //
    //---------------------------------------------------------
    // byte access methods
    //
    private BinaryRegister register(int where) throws BusErrorException {
        // install maps only these five addresses here.
        switch (where) {
        case STCR:  return stcr;
        case SYSCR: return syscr;
        case MDCR:  return mdcr;
        case ISCR:  return iscr;
        case IER:   return ier;
        }
        throw new BusErrorException("Invalid address (0x" + Integer.toHexString(where) + ") in: " + id);
    }
    //
    byte readByte(int where) throws BusErrorException {
        if (Simulator.dbgPortMode) {
            System.out.println(id + " readByte" + " [0x" + Integer.toHexString(where) + "]");
        }
        return (byte) register(where).toInteger();
    }
    //
    void writeByte(int where, byte data) throws BusErrorException {
        if (Simulator.dbgPortMode) {
            System.out.println(id + " writeByte" + " [0x" + Integer.toHexString(where) + "]: " + Integer.toBinaryString(data & 0xff));
        }
        // The & 0xff stops sign extension before the register stores the byte.
        register(where).assign(data & 0xff);
    }
    //
    //---------------------------------------------------------
    // interrupts
    //
    /**
     * Records a request; called from the CPU thread (timers, SCI, A/D) and the Swing thread
     * (buttons). IRQ0..IRQ2 are dropped while their IER bit is clear.
     */
    synchronized void irq(int vector) {
        // IER bit (vector - 4) enables IRQ0..IRQ2; for example, IRQ1 (vector 5) needs bit 1. No
        // other vector is filtered by IER. With dbgIrqMode on, vector must be 0..36 to index
        // IRQ2String.
        if (vector >= IRQ0 && vector <= IRQ2 && !ier.get(vector - IRQ0)) {
            if (Simulator.dbgIrqMode) {
                System.out.println("IRQ request " + vector + " (" + IRQ2String[vector] + ") disabled in IER --> dropped");
            }
            return;
        }
        if (Simulator.dbgIrqMode) {
            System.out.println("IRQ request " + vector + " (" + IRQ2String[vector] + ")");
        }
        // Each vector has one bit in pending, so repeated requests made before it is taken count
        // as one. A long holds vectors 0..63.
        pending |= 1L << vector;
    }
    //
    /**
     * Called by the CPU every tick: with the I bit clear, the pending request of the lowest
     * vector number is taken off and handed to the CPU.
     */
    void checkInterrupts() {
        int vector;
        synchronized (this) {
            if (pending == 0 || cpu.ccr.getI() != 0) return;
            // The lowest set bit wins. For example, with 16 and 17 pending, 16 is handed over
            // first.
            vector = Long.numberOfTrailingZeros(pending);
            pending &= ~(1L << vector);
        }
        // The bit is already cleared, so each request is taken once. The CPU call runs outside the
        // lock, so irq() from the Swing thread does not wait for it.
        cpu.interrupt(vector);
    }
}
