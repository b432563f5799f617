/*
 * Simulates a memory-mapped analog-to-digital converter with four 16-bit result registers, a
 * control/status register (ADCSR) and a control register (ADCR). The CPU side goes through
 * readByte, writeByte and readShort, while each call to convert counts one state toward the
 * current conversion time. When that count is reached, convert samples the three sensors and the
 * battery into the result registers, sets the done flag and raises interrupt 35 if enabled.
 * Writing the clock-select bit switches the conversion time between 133 and 67 states, and scan
 * mode keeps conversions repeating instead of stopping after one pass.
 */
package rcx;

public final class ADConverter extends MMappedPeriphery {
  // memory map

  private static final int ADDRAH   = 0xffe0;	// Read Only!
  private static final int ADDRAL   = 0xffe1;	// Read Only!
  private static final int ADDRBH   = 0xffe2;	// Read Only!
  private static final int ADDRBL   = 0xffe3;	// Read Only!
  private static final int ADDRCH   = 0xffe4;	// Read Only!
  private static final int ADDRCL   = 0xffe5;	// Read Only!
  private static final int ADDRDH   = 0xffe6;	// Read Only!
  private static final int ADDRDL   = 0xffe7;	// Read Only!

  private static final int ADCSR    = 0xffe8;
  private static final int ADCR     = 0xffe9;

  // registers

  private MMappedPeriphery.BinaryRegister adcsr;
  private MMappedPeriphery.BinaryRegister adcr;
  private static final int ADCSR_ADF   = 7;  // A/D flag
  private static final int ADCSR_ADIE  = 6;  // A/D interrupt enable
  private static final int ADCSR_ADST  = 5;  // A/D start
  private static final int ADCSR_SCAN  = 4;  // A/D scan mode (0=single,1=scanning)
  private static final int ADCSR_CKS   = 3;  // A/D clock select: 0->133 States, 1->67 States
  private static final int[] ADCSR_CH  = {0,1,2}; // Channel select

  private int conversionStates = 0;
  private int conversionStateCounter = 0;

  private RCXSensor S1, S2, S3, SBATT;
  private SystemController IRQCtrl;

  public ADConverter(SystemController IRQ) {
    id = "A/D Converter";

    IRQCtrl = IRQ;
    // Here from/to span only the eight result bytes, so memory gets exactly 8 entries; install
    // later widens the range without resizing the array.
    from = ADDRAH; to = ADDRDL;	// only channels, adcsr, adcr are separately installed
    memory = new byte[to - from + 1];

    conversionStates = 133;
    conversionStateCounter = 0;

    S1 		= new RCXSensor(RCXWindow.S1Position, "Sensor 1", 0);
    S2 		= new RCXSensor(RCXWindow.S2Position, "Sensor 2", 0);
    S3 		= new RCXSensor(RCXWindow.S3Position, "Sensor 3", 0);
    SBATT 	= new RCXSensor(RCXWindow.SBATTPosition, "Battery Voltage", 1);

    adcsr = new MMappedPeriphery.BinaryRegister();
    adcr  = new MMappedPeriphery.BinaryRegister();
  }

  protected void install(Memory M) {
    // Widening to ADCR makes the registered region cover 0xffe0..0xffe9, while memory still holds
    // only the 8 result bytes; ADCSR and ADCR never index memory because readByte and writeByte
    // test them first.
    from = ADDRAH; to = ADCR;
    M.addRegion(this);
  }

  public void reset() {
    adcsr.assign(0);
    // adcsr.assign(0) clears CKS, so the conversion time must go back to 133 states to match it.
    conversionStates = 133;	// CKS is clear again
    adcr.assign(0x7f);
    for (int i = 0; i < memory.length; i++) memory[i] = 0;
  }

  public byte readByte(int addr) throws BusErrorException {
    if (Simulator.dbgPortMode) System.out.println(id + " readByte" + " [0x" + Integer.toHexString(addr) + "]");

    // separate read operations

    if (addr == ADCSR) {
      return ((byte) adcsr.toInteger());
    } else if (addr == ADCR) {
      return ((byte) adcr.toInteger());

    // normal read operations
    } else if (addr >= ADDRAH && addr <= ADDRDL) {
      return(memory[addr - from]);
    }

    // invalid address --> bus error exception

    throw new BusErrorException("readByte: Invalid address (0x" + Integer.toHexString(addr) + ") in: " + id);
  }

  public void writeByte(int addr, byte value) throws BusErrorException {
    if (Simulator.dbgPortMode) System.out.println(id + " writeByte" + " [0x" + Integer.toHexString(addr) + "]: " + Integer.toBinaryString(value & 0xff));

    // separate write operations

    if (addr == ADCSR) {
      adcsr.assign(value);
      // The new time is used at the next comparison in convert; the running counter is not reset,
      // so a conversion already under way finishes against the new limit.
      if (adcsr.get(ADCSR_CKS) == true) conversionStates = 67;
      else conversionStates = 133;

    } else if (addr == ADCR) {
      // Only bit 7 is writable and the low seven bits always read back as 1: writing 0x00 stores
      // 0x7f, writing 0x80 stores 0xff.
      adcr.assign(0x7f | value);

    // normal write operations

    } else if (addr >= ADDRAH && addr <= ADDRDL) {
      // Result registers are read-only: the write is reported on stderr and dropped instead of
      // raising a bus error.
      System.err.println("write operations on the A/D Data Register 0x"+Integer.toHexString(addr)+"  are not allowed --> ignoring");
      return;

    // invalid address --> bus error exception

    } else {
      throw new BusErrorException("writeByte: Invalid address (0x" + Integer.toHexString(addr) + " in: " + id);
    }
  }

  public short readShort(int addr) throws BusErrorException {
    if (Simulator.dbgPortMode) System.out.println(id + " readShort" + " [0x" + Integer.toHexString(addr) + "]");

    // The upper bound is exclusive so that addr + 1 stays within the result bytes; the high byte
    // comes first and the low byte is masked to stop sign extension.
    if (addr >= ADDRAH && addr < ADDRDL) {
      return ((short) ((((short)  memory[addr - from    ]) << 8) |
                        ((short)  memory[addr - from + 1]) & 0x00ff));
    } else {
      throw new BusErrorException("readShort: Invalid address (0x" + Integer.toHexString(addr) + " in: " + id);
    }
  }

  /**
   * Left-aligns a 10-bit value in a high/low pair: the top 8 bits go to the high byte and the
   * lowest 2 bits to bits 7-6 of the low byte, e.g. 0x3ff gives 0xff/0xc0 and 0x201 gives
   * 0x80/0x40.
   */
  private void writeADDR(int addr, int adValue) {
    memory[addr - from] = (byte) (adValue >>> 2);
    memory[addr - from + 1] = (byte) ((adValue << 6)&0xff);
  }

  public void convert() {
    // Resetting the counter while ADST is clear makes every started conversion count its full time
    // from zero.
    if (adcsr.get(ADCSR_ADST) == false) {
      conversionStateCounter = 0;
    } else {
      conversionStateCounter++;
      // With CKS clear, results appear on the 133rd call after ADST is set.
      if (conversionStateCounter >= conversionStates) {
        conversionStateCounter = 0;

        // read values from sensors

        writeADDR(ADDRAH, S3.getValue());
        writeADDR(ADDRBH, S2.getValue());
        writeADDR(ADDRCH, S1.getValue());
        writeADDR(ADDRDH, SBATT.getValue());

        // single mode --> no repeat: clear adst

        adcsr.set(ADCSR_ADF);
        if (adcsr.get(ADCSR_ADIE)) IRQCtrl.irq(35);	// ADC IRQ

        // In scan mode ADST stays set, so the counter keeps running and all four results refresh
        // every conversionStates calls.
        if (adcsr.get(ADCSR_SCAN) == false) {
          adcsr.clear(ADCSR_ADST);
        }
      }
    }
  }
}
