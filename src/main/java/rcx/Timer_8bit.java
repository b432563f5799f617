/*
 * Emulates one channel of an 8-bit timer with five byte registers at fixed addresses per channel,
 * and increment() advances the counter one tick. Each tick may set overflow or compare-match flags
 * in TCSR, clear the counter on the selected match and raise interrupts through the
 * SystemController. The channel number selects both the address set and the interrupt vectors, and
 * reset() gives the registers their start values.
 */
package rcx;

public final class Timer_8bit extends MMappedPeriphery {
    
    // address shortcuts
    private static final int[] TCR   = { 0xFFC8,0xFFD0 };
	/**
	 * Each address array holds channel 0 and then channel 1, indexed by the channel field.
	 */
	private static final int[] TCSR  = { 0xFFC9,0xFFD1 };
	private static final int[] TCORA = { 0xFFCA,0xFFD2 };
    private static final int[] TCORB = { 0xFFCB,0xFFD3 };
    private static final int[] TCNT  = { 0xFFCC,0xFFD4 };
    
    private final BinaryRegister tcr, tcsr;
    /**
     * Stored as signed bytes; compare() tests them against the byte counter after both are
     * sign-extended, so 0xFF on each side still matches.
     */
    private final byte[] tcor = new byte[2];
    private final static int CORA=0, CORB=1;
    private byte tcnt;

	// for tcsr
	private static final int[] TCSR_CMF = {6,7};
	private static final int TCSR_OVF = 5;

	// for tcr
	private static final int[] TCR_CMIE = {6,7};
	private static final int TCR_OVIE = 5;
	/**
	 * The two CCLR bits act together: only the A bit set clears the counter on match A, only the B
	 * bit set clears it on match B, and with neither or both set no match clears it.
	 */
	private static final int[] TCR_CCLR = {3,4};
	private static final int[] TCR_CKS = {0,1,2};

    private final SystemController IRQCtrl;
    private final int channel;  // 0 or 1 !!!not 1 or 2!!!
    

    public Timer_8bit(SystemController irqc, int ch) {
        // An out-of-range channel ends the whole program with status 2, because the index would
        // fall outside every address and vector array.
        if( ch<0 || ch>=2 ) {
            System.err.print("Timer_8bit was initialized with ch="+ch+"\n"+
                    " but only 0 or 1 is allowed!!\n");
            System.exit(2);
        }
        id = "8 bit Timer (CH"+ch+")";
        IRQCtrl = irqc;
        channel = ch;
        tcr = new BinaryRegister();
        tcsr = new BinaryRegister();
        if(Simulator.debugMode) {
            Simulator.dbgWindow.debugTimer8Reg[ch].add(
                new RegisterDisplay(tcr,"TCR","Timer Control Register",
                    new String[] {"CKS0","CKS1","CKS2","CCLR0","CCLR1","OVIE","CMIEA","CMIEB"}) );
            Simulator.dbgWindow.debugTimer8Reg[ch].add(
                new RegisterDisplay(tcsr,"TCSR","Timer Control/Status Register",
                    new String[] {"OS0","OS1","OS2","OS3","-1-","OVF","CMFA","CMFB"}) );
        }
    }
    
    void install(Memory m) {
        // Maps only this channel's TCR..TCNT addresses through a MemoryLink, so each instance
        // covers its own five registers.
        m.addRegion( new MemoryLink(TCR[channel],TCNT[channel],this) );
    }
    
    void reset() {
        tcr.assign(0x00);
        // TCSR bit 4 (0x10) reads as 1, and writeByte keeps it set as well.
        tcsr.assign(0x10);
        tcor[CORA] = tcor[CORB] = (byte) 0xFF;
        tcnt = 0x00;
    }
    
    byte readByte(int adr) throws BusErrorException{
        if(Simulator.dbgPortMode)
            System.out.println(id+" readByte"+" [0x"+Integer.toHexString(adr)+"]");
        
        if( adr == TCR[channel] )
            return (byte) tcr.toInteger();
        else if(adr == TCSR[channel])
            return (byte) tcsr.toInteger();
        else if(adr == TCORA[channel])
            return tcor[CORA];
        else if(adr == TCORB[channel])
            return tcor[CORB];
        else if(adr == TCNT[channel])
            return tcnt;
        else
            throw new BusErrorException("readByte: Invalid address (0x"+Integer.toHexString(adr)
                        +") in: "+id);
    }
    
    /**
     * In a TCSR write, bits 0–4 take b, bits 5–7 keep old AND new so those flags can only be
     * cleared, and 0x10 stays set. Example: old 0xF0 written with 0x5F gives 0x5F.
     */
    void writeByte(int adr, byte b) throws BusErrorException {
        if(Simulator.dbgPortMode)
            System.out.println(id+" writeByte"+" [0x"+Integer.toHexString(adr)+"]: "
                        +Integer.toBinaryString(b&0xFF));

        if(adr == TCR[channel])
            tcr.assign(b);
        else if(adr == TCSR[channel])
            tcsr.assign((tcsr.toInteger()|0x1F)&b | 0x10);
        else if(adr == TCORA[channel])
            tcor[CORA]=b;
        else if(adr == TCORB[channel])
            tcor[CORB]=b;
        else if(adr == TCNT[channel])
            tcnt=b;
        else
            throw new BusErrorException("writeByte: Invalid address (0x"+Integer.toHexString(adr)
                        +" in: "+id);
    }
    
    void increment() {
        // The & 0xFF is needed because tcnt is a signed byte; 0xFF wraps to 0 with overflow
        // handling, and any other value counts up.
        if( (tcnt&0xFF) == 0xFF ) { tcnt=0;
            tcsr.set(TCSR_OVF);
            if( tcr.get(TCR_OVIE) ) {
                IRQCtrl.irq( SystemController.INT_OVI[channel] );
            }
        } else {
            tcnt++;
        }
        
        // A is checked before B, so after a clear on A, compare B sees 0.
        if( compare(tcnt,CORA) ) {
            if( tcr.get(TCR_CCLR[CORA]) && !tcr.get(TCR_CCLR[CORB]))
                tcnt=0;
        }
        if( compare(tcnt,CORB) ) {
            if( !tcr.get(TCR_CCLR[CORA]) && tcr.get(TCR_CCLR[CORB]))
                tcnt=0;
        }
    }
    
    private boolean compare(int tcnt, int cor) {   // cor = CORA or CORB
        if( tcnt == tcor[cor] ) {
            tcsr.set(TCSR_CMF[cor]);
            if( tcr.get(TCR_CMIE[cor]) ) {
                IRQCtrl.irq( SystemController.INT_CMI[channel][cor] );
            }
            return true;
        }
        return false;
    }
   
}
