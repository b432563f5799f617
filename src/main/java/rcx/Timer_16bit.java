/*
 * Emulates a 16-bit free-running timer mapped at 0xFF90–0xFF9F. Memory forwards byte and word
 * accesses to the counter, the two output compare registers and the control registers, and
 * increment() advances the counter one tick. Each tick may set overflow and compare-match flags in
 * TCSR, drive the FTO outputs and raise interrupts through the SystemController. Both compare
 * registers share one address pair, and the TOCR select bit decides which one ocrNOW points at.
 * reset() must run before any access so that ocrNOW is not null.
 */
package rcx;

public final class Timer_16bit extends MMappedPeriphery {

    // address shortcuts
	// FRT
    private final static int TIER   = 0xFF90;
    private final static int TCSR   = 0xFF91;
    
    private final static int FRC_H  = 0xFF92;
    private final static int FRC_L  = 0xFF93;
    private final static int OCRAB_H= 0xFF94;
    private final static int OCRAB_L= 0xFF95;
	private final static int TCR    = 0xFF96;
    private final static int TOCR   = 0xFF97;
    
    private final static int ICRA_H = 0xFF98;
    private final static int ICRA_L = 0xFF99;
    private final static int ICRB_H = 0xFF9A;
    private final static int ICRB_L = 0xFF9B;
    private final static int ICRC_H = 0xFF9C;
    private final static int ICRC_L = 0xFF9D;
    private final static int ICRD_H = 0xFF9E;
    private final static int ICRD_L = 0xFF9F;
    
    /**
     * Holds an unsigned value 0..0xFFFF in an int; increment() wraps it from 0xFFFF back to 0.
     */
    private int frc;	                                // free running counter
    /**
     * The entries are Int holders rather than ints so ocrNOW can alias one of them, and writes
     * made through ocrNOW land in the objects that compare() reads.
     */
    private Int[] ocr = new Int[2];    // output compare registers (A and B)
	private final static int OCA = 0, OCB = 1;
    /**
     * Null until reset() runs; both OCRAB byte addresses and word accesses at OCRAB_H go through
     * it, and every TOCR write re-points it.
     */
    private Int ocrNOW;			                        // refers to current ocr (A or B)
    private int icrA, icrB, icrC, icrD;	                // input capture registers
    private BinaryRegister tier, tcsr, tcr, tocr;
    /**
     * Latched only at a compare match whose output is enabled; reset() drives both outputs low.
     */
    private boolean[] FTO = new boolean[2];               // free-running timer output (A and B)
    
    // interrupt enable bits (0 = disable, 1 = enable) for
    private static final int[] TIER_OCIE = {3,2};   // compare match
    private static final int TIER_OVIE = 1;         // overflow
    
    // for tocr:
    private static final int TOCR_OCRS = 4;             // output compare registers set
    /**
     * Like TIER_OCIE and TCSR_OCF, these arrays are indexed by OCA/OCB, so entry 0 is channel A
     * and entry 1 is channel B.
     */
    private static final int[] TOCR_OE = {3,2};         // output enable of FTO(A,B)
    private static final int[] TOCR_OLVL = {1,0};       // output level bits for FTO(A,B)
    
    // for tcsr:
	private static final int[] TCSR_OCF = {3,2};// output compare match flag
	private static final int TCSR_OVF = 1;              // overflow flag bit
	private static final int TCSR_CCLRA = 0;            // counter clear A bit
    
    private final SystemController IRQCtrl;
    
    /**
     * Leaves the counters and ocrNOW unset until reset(); in debug mode it also hands each
     * BinaryRegister to the debug window so its bits are shown.
     */
    Timer_16bit(SystemController irqctrl) {
        id = "16 bit Timer (FRT):";
        IRQCtrl = irqctrl;
        ocr[OCA] = new Int();
        ocr[OCB] = new Int();
        tier = new BinaryRegister(); // timer interrupt enable
        tcsr = new BinaryRegister(); // timer control/status
        tcr = new BinaryRegister();  // timer control
        tocr = new BinaryRegister(); // timer output compare

        if (Simulator.debugMode) {
            Simulator.dbgWindow.debugTimer16Reg.add(
                new RegisterDisplay(tier,"TIER","Timer Interrupt Enable Register",
                    new String[] {"-1-","OVIE","OCIBE","OCIAE","ICIDE","ICICE","ICIBE","ICIAE"} ) );
            Simulator.dbgWindow.debugTimer16Reg.add(
                new RegisterDisplay(tcsr,"TCSR","Timer Control/Status Register",
                    new String[] {"CCLRA","OVF","OCFB","OCFA","ICFD","ICFC","ICFB","ICFA"} ) );
            Simulator.dbgWindow.debugTimer16Reg.add(
                new RegisterDisplay(tcr,"TCR","Timer Control Register",
                    new String[] {"CKS0","CKS1","BUFEB","BUFEA","IEDGD","IEDGC","IEDGB","IEDGA"} ) );
            Simulator.dbgWindow.debugTimer16Reg.add(
                new RegisterDisplay(tocr,"TOCR","Timer Output Compare Control Register",
                    new String[] {"OLVLB","OLVLA","OEB","OEA","OCRS","-1-","-1-","-1-"} ) );

        }
    }
    
    /**
     * Claims the whole range TIER..ICRD_L (0xFF90–0xFF9F), so Memory routes every access in it
     * here.
     */
    void install(Memory m) {
        from = TIER;
        to =  ICRD_L;
        m.addRegion(this);
    }
    
    void reset() {
        frc = 0;
        // With the counter at 0, a compare value of 0xFFFF first matches after 0xFFFF ticks.
        ocr[OCA].data = ocr[OCB].data = 0xFFFF;
        // Matches the TOCR reset value 0xE0, whose select bit is clear, so OCRA is selected.
        ocrNOW = ocr[OCA];
        icrD = icrC = icrB = icrA = 0;
        // Bit 0 of TIER is held at 1, and the write path forces it too.
        tier.assign(0x01);
        tcsr.assign(0x00);
        tcr.assign(0x00);
        tocr.assign(0xE0);
        FTO[OCB] = FTO[OCA] = false;
    }
    
    byte readByte(int adr) throws BusErrorException {
        if(Simulator.dbgPortMode)
            System.out.println(id+" readByte"+" [0x"+Integer.toHexString(adr)+"]");

        // Each half is read from the live counter, so the counter can tick between a high-byte
        // read and a low-byte read.
        if (adr == FRC_H)
            return (byte) (frc >>> 8);
		
		else if (adr == FRC_L)
			return (byte) (frc & 0xFF);

		else if (adr == OCRAB_H)
			return (byte)(ocrNOW.data >>> 8);
		
		else if (adr == OCRAB_L)
			return (byte)(ocrNOW.data & 0xFF);

        else if (adr == TIER)
            return (byte) tier.toInteger();

        else if (adr == TCSR)
            return (byte) tcsr.toInteger();
        
        else if (adr == TCR)
            return (byte) tcr.toInteger();
        
        else if (adr == TOCR)
            return (byte) tocr.toInteger();

        else if (adr >= ICRA_H && adr <= ICRD_L) {
            // high byte at the even address
            int icr = new int[] {icrA, icrB, icrC, icrD}[(adr - ICRA_H) >> 1];
            // Example: 0xFF9B gives index (0xFF9B - 0xFF98) >> 1 = 1, which is icrB, and because
            // the address is odd the low byte is returned.
            return (byte) (((adr & 1) == 0) ? icr >>> 8 : icr);
        }

        else
            throw new BusErrorException("readByte: Invalid address (0x"+Integer.toHexString(adr)
            		+") in: Free-running timer");
    }
    
    /**
     * TIER writes keep bit 0 set. A TCSR write takes bit 0 from b, and bits 1–7 become old AND
     * new, so software can clear flags by writing 0 but cannot set them. Example: old 0x0A written
     * with 0xF7 gives 0x03.
     */
    void writeByte(int adr, byte b) throws BusErrorException {
        if(Simulator.dbgPortMode)
            System.out.println(id+" writeByte"+" [0x"+Integer.toHexString(adr)+"]: "
                        +Integer.toBinaryString(b&0xFF));

        // A byte write replaces one half and keeps the other: frc 0x12AB with 0x34 written to
        // FRC_H becomes 0x34AB.
        if (adr == FRC_H)
            frc = (frc&0xFF) | (b&0xFF)<<8;
		
		else if (adr == FRC_L)
			frc = (frc&0xFF00) | b&0xFF;

		else if (adr == OCRAB_H)
			ocrNOW.data = (ocrNOW.data&0xFF) | (b&0xFF)<<8;
		
		else if (adr == OCRAB_L)
			ocrNOW.data = (ocrNOW.data&0xFF00) | b&0xFF;

        else if (adr == TIER)
            tier.assign(b | 0x01);

        else if (adr == TCSR)
            tcsr.assign((tcsr.toInteger()|0x01)&b);

        else if (adr == TCR)
            tcr.assign(b);

        else if (adr == TOCR) {
            // Every TOCR write re-evaluates the select bit, so ocrNOW always follows the latest
            // TOCR value and the unselected register keeps its contents.
            tocr.assign(b|0b11100000);	// upper 3 bits always read as 1
			if( !tocr.get(TOCR_OCRS) ) {	// wants to write OCRA?
				ocrNOW = ocr[OCA];
			} else {							// wants to write OCRB?
				ocrNOW = ocr[OCB];
			}
		}
            
		else
			throw new BusErrorException("writeByte: Invalid address (0x"+Integer.toHexString(adr)
			+" in: free-running timer");
    }
    
    /**
     * Word access is accepted only at the even (high) address of the counter and of the selected
     * compare register; the ICRs and the control registers raise a bus error here.
     */
    short readShort(int adr) throws BusErrorException {
        if(Simulator.dbgPortMode)
            System.out.println(id+" readShort"+" [0x"+Integer.toHexString(adr)+"]");

        if (adr == FRC_H)
            return (short) frc;
		
		else if(adr == OCRAB_H)
			return (short) ocrNOW.data;
		
		else
			throw new BusErrorException("readShort: Invalid address (0x"+Integer.toHexString(adr)
					+" in: free-running timer");
    }
    
    /**
     * The & 0xFFFF strips the short's sign extension, so (short)0x8000 is stored as 0x8000 rather
     * than as a negative int.
     */
    void writeShort(int adr, short s) throws BusErrorException {
        if(Simulator.dbgPortMode)
            System.out.println(id+" writeShort"+" [0x"+Integer.toHexString(adr)+"]: "
                        +Integer.toBinaryString(s&0xFFFF));

        if (adr == FRC_H)
            frc = s & 0xFFFF;

		else if(adr == OCRAB_H)
			ocrNOW.data = s & 0xFFFF;

		else
			throw new BusErrorException("writeShort: Invalid address (0x"+Integer.toHexString(adr)
			+" in: free-running timer");
    }
    
    /**
     * One tick: the counter wraps 0xFFFF to 0 with the overflow flag and, if enabled, interrupt
     * 18, and then compare A and then compare B are checked against the new count.
     */
    void increment() {
        if( frc == 0xFFFF ) {
            // overflow
            frc = 0x0000;
            tcsr.set(TCSR_OVF);
            if(tier.get(TIER_OVIE)) {
                IRQCtrl.irq( 18 );  // free-running timer overflow interrupt
            }
        } else {
            frc++;
        }
            
        // Compare A is always evaluated for its flag, output and interrupt, but clears the counter
        // only when CCLRA is set, and B then sees the cleared value. Example: with OCRA=0x0100 and
        // CCLRA set, frc 0x00FF→0x0100 matches A, frc becomes 0, and B is compared with 0.
        if( compare(frc, OCA) && tcsr.get(TCSR_CCLRA)) {
            // counter clear A
            frc = 0x0000;
        }    
        // A match on B never clears the counter, so its result is ignored.
        compare(frc, OCB);
    }
    
    /**
     * On equality it sets the channel's OCF flag, copies the OLVL bit to FTO if the output is
     * enabled, and requests the OCI interrupt if it is enabled.
     */
    private boolean compare(int frc, int OCRx) { // OCRx = OCA or OCB
        if( frc == ocr[OCRx].data ) {
            // compare match
            tcsr.set( TCSR_OCF[OCRx] );
            if( tocr.get(TOCR_OE[OCRx]) )
                FTO[OCRx] = tocr.get(TOCR_OLVL[OCRx]);
            if(tier.get(TIER_OCIE[OCRx])) {
                IRQCtrl.irq( SystemController.INT_OCI[OCRx] );
            }
            return true;
        }
        return false;
    }

    final class Int {
        // stores unsigned short int (= integer)
        public int data;
    }
}
