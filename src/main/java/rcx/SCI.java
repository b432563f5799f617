/*
 * Models the serial interface as six byte registers at 0xFFD8..0xFFDD, reached through Memory once
 * install has mapped them. Programs hand over a byte by writing TDR and clearing TDRE; transmit
 * then sends it through the IRI and sets TDRE and TEND again. receive moves a byte from the IRI
 * into RDR and sets RDRF, which software must clear before the next byte is taken. Both raise RXI,
 * TXI or TEI through the SystemController when the matching SCR enable bit is set.
 */
package rcx;

/**
 * Serial communication interface: the serial port that carries the IR link. A byte written to TDR
 * leaves through the IR interface; a byte arriving there lands in RDR.
 */
public final class SCI extends MMappedPeriphery {
    //---------------------------------------------------------
    // constants and attributes
    //
    private static final int SMR = 0xFFD8;              // Serial Mode Register
    private static final int BRR = 0xFFD9;              // Bit Rate Register
    private static final int SCR = 0xFFDA;              // Serial Control Register
    private static final int TDR = 0xFFDB;              // Transmit Data Register
    private static final int SSR = 0xFFDC;              // Serial Status Register
    private static final int RDR = 0xFFDD;              // Receive Data Register (R)
    //
    // for scr:
    private static final int SCR_TIE = 7, SCR_RIE = 6, SCR_TE = 5, SCR_RE = 4, SCR_TEIE = 2;
    // for ssr:
    private static final int SSR_TDRE = 7, SSR_RDRF = 6, SSR_TEND = 2;
    /**
     * Bits 7..3 of SSR: a write can leave them or clear them, but never set them.
     */
    private static final int SSR_CLEAR_ONLY = 0xF8;     // TDRE, RDRF, ORER, FER, PER: written 0 clears
    private static final int SSR_MPBT = 0x01;           // the only bit a write sets
    //
    private static final int INT_RXI = 28, INT_TXI = 29, INT_TEI = 30;
    //
    private final SystemController IRQCtrl;
    private final IRI iri;
    /**
     * Registers shown in the debug window are BinaryRegisters; BRR, TDR and RDR are plain bytes.
     */
    private final BinaryRegister smr, scr, ssr;
    private byte brr, tdr, rdr;
    //
    //---------------------------------------------------------
    // constructor and install
    //
    SCI(SystemController irqctrl, IRI iri) {
        id = "SCI";
        IRQCtrl = irqctrl;
        this.iri = iri;
        smr = new BinaryRegister();
        scr = new BinaryRegister();
        ssr = new BinaryRegister();
        // Simulator must create dbgWindow before an SCI is built in debug mode; the displays are
        // added in the order SMR, SCR, SSR.
        if (Simulator.debugMode) {
            Simulator.dbgWindow.debugSCIReg.add(
                new RegisterDisplay(smr, "SMR", "Serial Mode Register",
                    new String[] {"CKS0","CKS1","MP","STOP","O/E","PE","CHR","C/A"}));
            Simulator.dbgWindow.debugSCIReg.add(
                new RegisterDisplay(scr, "SCR", "Serial Control Register",
                    new String[] {"CKE0","CKE1","TEIE","MPIE","RE","TE","RIE","TIE"}));
            Simulator.dbgWindow.debugSCIReg.add(
                new RegisterDisplay(ssr, "SSR", "Serial Status Register",
                    new String[] {"MPBT","MPB","TEND","PER","FER","ORER","RDRF","TDRE"}));
        }
    }
    //
    void install(Memory memory) {
        from = SMR;
        to = RDR;
        memory.addRegion(this);
    }
    //
    void reset() {
        smr.assign(0x00);
        brr = (byte) 0xFF;
        scr.assign(0x00);
        tdr = (byte) 0xFF;
        // 0x84 sets TDRE (bit 7) and TEND (bit 2): the transmitter starts empty, so nothing is
        // sent until software clears TDRE.
        ssr.assign(0x84);
        rdr = 0x00;
    }
    //
    //---------------------------------------------------------
    // byte access methods
    //
    byte readByte(int where) throws BusErrorException {
        if (Simulator.dbgPortMode) {
            System.out.println(id + " readByte" + " [0x" + Integer.toHexString(where) + "]");
        }
        // These six cases are the whole mapped range, so the throw below is reached only for an
        // address outside it.
        switch (where) {
        case SMR: return (byte) smr.toInteger();
        case BRR: return brr;
        case SCR: return (byte) scr.toInteger();
        case TDR: return tdr;
        case SSR: return (byte) ssr.toInteger();
        case RDR: return rdr;
        }
        throw new BusErrorException("readByte: Invalid address (0x" + Integer.toHexString(where) + ") in: " + id);
    }
    //
    void writeByte(int where, byte data) throws BusErrorException {
        if (Simulator.dbgPortMode) {
            System.out.println(id + " writeByte" + " [0x" + Integer.toHexString(where) + "]: " + Integer.toBinaryString(data & 0xff));
        }
        switch (where) {
        // Masking with 0xff keeps a negative byte from sign-extending into the register value.
        case SMR: smr.assign(data & 0xff); break;
        case BRR: brr = data; break;
        case SCR: scr.assign(data & 0xff); break;
        case TDR: tdr = data; break;
        case SSR: {
            // Write 0x00 with old 0x84: the clear-only part is 0x84 & 0x00 & 0xF8 = 0, bits 2..1
            // of old give 0x04, and MPBT from data is 0. With TDRE now clear, TEND is dropped too,
            // so the result is 0x00. Write 0xFF with old 0x84: 0x80 | 0x04 | 0x01 gives 0x85.
            int old = ssr.toInteger();
            // flags can only be cleared by writing 0; TEND goes with TDRE
            int value = (old & data & SSR_CLEAR_ONLY) | (old & ~SSR_CLEAR_ONLY & ~SSR_MPBT) | (data & SSR_MPBT);
            if ((value & (1 << SSR_TDRE)) == 0) value &= ~(1 << SSR_TEND);
            ssr.assign(value);
            break;
        }
        case RDR:
            // A write to RDR is reported and ignored instead of raising a bus error.
            System.err.println(id + ": RDR is read-only --> ignoring write");
            break;
        default:
            throw new BusErrorException("writeByte: Invalid address (0x" + Integer.toHexString(where) + ") in: " + id);
        }
    }
    //
    //---------------------------------------------------------
    // serial transfer, once per CPU tick
    //
    void transmit() {
        // The whole byte leaves in a single call as soon as TE is set and TDRE has been cleared.
        if (scr.get(SCR_TE) && !ssr.get(SSR_TDRE)) {
            if (Simulator.dbgSCIMode) {
                System.out.println(id + ": sending 0x" + Integer.toHexString(tdr & 0xff));
            }
            iri.send(tdr);
            ssr.set(SSR_TDRE);
            ssr.set(SSR_TEND);
            // Both TXI and TEI may be requested in the same call.
            if (scr.get(SCR_TIE)) IRQCtrl.irq(INT_TXI);
            if (scr.get(SCR_TEIE)) IRQCtrl.irq(INT_TEI);
        }
    }
    //
    void receive() {
        // A byte already in RDR is never overwritten: nothing is taken while RDRF is still set.
        if (scr.get(SCR_RE) && !ssr.get(SSR_RDRF) && iri.dataAvailable()) {
            rdr = iri.receive();
            if (Simulator.dbgSCIMode) {
                System.out.println(id + ": received 0x" + Integer.toHexString(rdr & 0xff));
            }
            ssr.set(SSR_RDRF);
            if (scr.get(SCR_RIE)) IRQCtrl.irq(INT_RXI);
        }
    }
}
