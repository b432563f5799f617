package rcx;

import static rcx.Instruction.*;

/**
 * Emulates the CPU core on its own thread. Each loop pass is one tick: an interrupt check,
 * peripheral updates, at most one instruction, then console key handling.
 */
final public class CPU extends Thread {
	private final Microcontroller env;

	final Register reg;

	final CCR ccr;

	// register of the stack pointer
	private final static int STACKREG = 7;
	// reset vector
	private final static int RESETVECTOR = 0x0000;
	// MCU starts execution from this address after reset

	// program counter
	private int pc;
	/**
	 * A single Instruction object is reused every tick. Its value is overwritten with the 32 bits
	 * fetched at pc before each decode.
	 */
	private Instruction currentInstr = new Instruction(0);

	/**
	 * Only builds the register files. pc stays 0 until reset() loads it from the reset vector.
	 */
	CPU(Microcontroller env) {
		this.ccr = new CCR(); // condition code register
		this.reg = new Register();
		this.env = env;
	}

	/**
	 * Loads pc from the word at address 0 and sets the interrupt mask. The stack pointer is left
	 * untouched. Any failure here ends the process, because there is no valid pc to run from.
	 */
	void reset() {

		try {

			// placing the reset vector into the PC
			pc = env.memory.readShort(RESETVECTOR) & 0xffff;
			// programm has to preset the stack pointer itself (interrupts may
			// otherwise cause
			// program crash/undetermined behaviour?)

			// active interrupt mask
			ccr.setI();

		} catch (Exception e) {
			System.err.print("CPU: exception in reset: " + e.getClass().getName() + " ("
					+ e.getMessage() + ")\n");
			System.exit(1);
		}

		// The first tick after reset skips the interrupt check, so the reset code gets one
		// instruction before an interrupt can be taken.
		IRQs_deferred = YES;
	}

	// IRQs_deferred indicates, if the next interrupt check has to be deferred
	private int IRQs_deferred = NO;

	/**
	 * IRQs_deferred is only ever compared with YES and NO, so the numeric values themselves carry
	 * no meaning.
	 */
	private static final int YES = 0;

	private static final int NO = 1;

	/**
	 * CPU listens for key presses to enable various of the monitor modes.
	 */
	public void run() {
		// The outer loop keeps the CPU running after an exception once the GDB stub has handled
		// it. Without a stub the catch blocks exit the process instead.
		while (true) {
			try {
				while (true) {

					/**
					 * interrupts are checked every cycle, except right after
					 * reset and after ccr manipulating instructions
					 * (ANDC,ORC,XORC,LDC)
					 */
					if (IRQs_deferred == NO) {
						// This check runs before the fetch, so an accepted interrupt redirects pc
						// before the next instruction is read.
						env.sysCtrl.checkInterrupts(); // check for interrupt
														// requests
					} else {
						// Deferral lasts exactly one tick. The next tick checks interrupts again.
						IRQs_deferred = NO;
					}

					// increment with every cpu tick
					// peripherals keep running while running and in sleep mode
					if ((env.state == Microcontroller.ST_RUNNING) || (env.state == Microcontroller.ST_SLEEP)) {
						// Sleep mode keeps timers, serial and A/D converter running while no
						// instructions execute. Other states freeze them as well.
						env.frc.increment();
						env.timer0.increment();
						env.timer1.increment();

						env.sci.transmit();
						env.sci.receive();
						env.adc.convert();
					}

					// instructions are only executed while running
					if (env.state == Microcontroller.ST_RUNNING) {
						// Four bytes are fetched so that two-word instructions have their second
						// word available to decode.
						currentInstr.value = env.memory.readInt(pc);
						currentInstr.decode();

						if (Simulator.traceMode)
							where();

						exec(currentInstr);

						if (Simulator.verboseMode) {
							System.out.println(ccr + " " + "\n" + "Stack: "
									+ Integer.toHexString(env.memory.readShort(reg.getR(STACKREG, 16)))
									+ " "
									+ Integer
											.toHexString(env.memory.readShort(reg.getR(STACKREG, 16) + 2))
									+ " "
									+ Integer
											.toHexString(env.memory.readShort(reg.getR(STACKREG, 16) + 4))
									+ " "
									+ Integer.toHexString(env.memory
											.readShort(reg.getR(STACKREG, 16) + 6)) + " " + "\n" + reg);
						}
					}

					// The trap is serviced after the instruction, so pc already points at the next
					// instruction, or still at a TRAPA #3 that rewound itself.
					if ((Simulator.myGDBStub != null) && gdbTrap)
						Simulator.myGDBStub.handleTrap();

					// In step mode, read() blocks until a key arrives, so each tick waits for
					// input. Otherwise the read only happens when a byte is already buffered, so
					// the loop never stalls.
					if ((System.in.available() >= 1) || (Simulator.stepMode == true)) {
						int cLetter = System.in.read();
						if (cLetter == 't')
							Simulator.traceMode = !Simulator.traceMode;
						else if (cLetter == 'v')
							Simulator.verboseMode = !Simulator.verboseMode;
						else if (cLetter == 's')
							Simulator.stepMode = !Simulator.stepMode;
						else if (cLetter == 'i')
							Simulator.dbgIrqMode = !Simulator.dbgIrqMode;
						else if (cLetter == 'c')
							Simulator.dbgSCIMode = !Simulator.dbgSCIMode;
						else if (cLetter == 'p')
							Simulator.dbgPortMode = !Simulator.dbgPortMode;
						else if (cLetter == 'G') {
							// 'G' only sets the flag. The stub is entered on the next tick, after
							// that instruction executes.
							gdbTrap = true;
						} else if (cLetter == 'Q') {
							System.exit(0);
						}

						if (Simulator.debugMode) {
							Simulator.dbgWindow.setStates();
						}
					}
					Thread.yield();
				}
			} catch (IllegalOpCodeException e) {
				// pc is assigned only at the end of a successful exec, so the reported address is
				// the faulting instruction.
				System.err.println("CPU.run: illegal opCode: " + e.getMessage() + " at 0x"
						+ Integer.toHexString(pc));
				// With a stub attached, the outer loop resumes after handleTrap. Otherwise the
				// process exits.
				if (Simulator.myGDBStub != null)
					Simulator.myGDBStub.handleTrap();
				else
					System.exit(1);
			} catch (Exception e) {
				System.err.println("CPU.run:unhandled exception:");
				System.err.println(" " + reg);
				System.err.println(" " + ccr + " pc = 0x" + Integer.toHexString(pc) + " ("
						+ currentInstr.disassemble() + ")");
				e.printStackTrace();

				if (Simulator.myGDBStub != null)
					Simulator.myGDBStub.handleTrap();
				else
					System.exit(1);
			}
		} /* while */
	} /* run */

	/**
	 * interrupt handler
	 */
	void interrupt(int vector) {
		// IRQ2String is indexed directly by vector, so vector must be a valid index into that
		// table.
		if (Simulator.dbgIrqMode) {
			System.out.print("Interrupt: " + vector + " (" + SystemController.IRQ2String[vector]
					+ ")\n");
			if (!Simulator.traceMode)
				where();
		}
		// an interrupt wakes the CPU up
		if (env.state != Microcontroller.ST_RUNNING) {
			if (Simulator.debugMode)
				Simulator.dbgWindow.debugCPU.append("...power up\n");
			// Setting ST_RUNNING lets the next tick fetch again and resume from the handler address
			// loaded below.
			env.state = Microcontroller.ST_RUNNING;
		}

		try {

			/*
			 * transfer PC and CCR onto the stack
			 */
			int actualSP = reg.getR(STACKREG, 16);
			// PC is pushed first, then CCR, so the CCR ends up at the lower address. RTE relies on
			// this order when it pops them.
			actualSP -= 2;
			env.memory.writeShort(actualSP & 0xfffe, (short) pc);
			actualSP -= 2;
			// get whole CCR as an short int
			int ccrValue = ccr.getCCR() << 8 | ccr.getCCR();
			// The CCR fills both bytes of the word, so the byte RTE reads back at the even address
			// holds the CCR.
			env.memory.writeShort(actualSP & 0xfffe, (short) ccrValue);
			// SP is written back only after both pushes. Example: SP 0xff80 becomes 0xff7c, with
			// PC at 0xff7e and CCR at 0xff7c.
			reg.setR(STACKREG, 16, actualSP);

			/*
			 * set interrupt mask
			 */
			ccr.setI();

			/*
			 * calculate vector address, move the vector into the PC
			 */
			int vectorAdr = RESETVECTOR + 2 * vector; // start from table offset 0
			// Vectors are words starting at address 0. For example, vector 3 is read from address
			// 6.
			pc = env.memory.readShort(vectorAdr) & 0xffff;

		} catch (Exception e) {
			System.err.print("Error in interrupt sequence: " + e.getClass().getName() + " ("
					+ e.getMessage() + ")\n");
		}
	}

	/**
	 * executes the given instruction by changing registers and (memory)
	 * contents
	 */
	private void exec(Instruction instr) throws IllegalOpCodeException, BusErrorException {

		// address of the following instruction; two-word instructions add 2
		int nextPc = pc + 2;

		// pc is assigned once, after the switch. Any case that throws leaves pc on the current
		// instruction.
		switch (instr.opCode) {
		// Register-source forms copy the source register into imm and fall through, so the
		// immediate form does the work.
		case OP_ADD_B_rd: // [ADD.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_ADD_B_i: { // [ADD.B]: #xx,Rd
			// Byte add: extend 0 gives a half-carry mask of 0xf and a carry mask of 0xff.
			int addResult = add(reg.getR(instr.rd, 8), instr.imm, 0x80, 0, 255);
			reg.setR(instr.rd, 8, addResult);
			break;
		}

		case OP_ADD_W_rd: { // [ADD.W]: Rs,Rd
			// Word add: extend 255 gives masks 0xf + 0xff0 = 0xfff for H and 0xff + 0xff00 =
			// 0xffff for C.
			int addwResult = add(reg.getR(instr.rd, 16), reg.getR(instr.extra, 16), 0x8000, 255,
					65535);
			reg.setR(instr.rd, 16, addwResult);
			break;
		}

		case OP_ADDS_rd: { // [ADDS]: #1/#2,Rd
			// extra 0 adds 1 and extra 8 adds 2. The CCR is never touched.
			int addsResult = reg.getR(instr.rd, 16) + ((instr.extra >>> 3) + 1);
			reg.setR(instr.rd, 16, addsResult);
			break;
		}

		case OP_ADDX_rd: // [ADDX]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_ADDX_i: { // [ADDX]: #xx,Rd
			// The carry is added first, then imm. H and C (0x21) raised by the carry step are ORed
			// back after the second add overwrites the flags; V is the overflow of the whole
			// operation, and Z stays set only if it was already set and this result is zero.
			int zeroBefore = ccr.getZ();
			int withCarry = add(reg.getR(instr.rd, 8), ccr.getC(), 0x80, 0, 255);
			int flags = ccr.getCCR() & 0x21;
			int addxResult = add(withCarry, instr.imm, 0x80, 0, 255);
			ccr.setCCR(ccr.getCCR() | flags);
			checkAddOverflow(reg.getR(instr.rd, 8), instr.imm, addxResult, 0x80);
			if (zeroBefore == 1 && addxResult == 0)
				ccr.setZ();
			else
				ccr.clearZ();
			reg.setR(instr.rd, 8, addxResult);
			break;
		}

		case OP_AND_rd: // [AND.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_AND_i: { // [AND.B]: #xx,Rd
			int andResult = reg.getR(instr.rd, 8) & instr.imm;
			ccr.checkZ(andResult);
			ccr.checkN(andResult, 0x80);
			ccr.clearV();
			reg.setR(instr.rd, 8, andResult);
			break;
		}

		case OP_ANDC_i: // [ANDC]
			// Like ORC, XORC and LDC, this defers the next interrupt check by one tick.
			ccr.setCCR(ccr.getCCR() & instr.imm);
			IRQs_deferred = YES;
			break;

		/* BRANCH INSTRUCTIONS */

		case OP_BRA_pc: // [BRA]
			// The displacement is relative to the address after the branch. pc is masked at the
			// end, so a negative sum wraps: pc 0 with extra -4 gives 0xfffe.
			nextPc += instr.extra;
			break;

		case OP_BRN_pc: // [BRN]
			break;

		case OP_BHI_pc: // [BHI]
			// Taken only when both C and Z are clear.
			if ((ccr.getC() | ccr.getZ()) == 0)
				nextPc += instr.extra;
			break;

		case OP_BLS_pc: // [BLS]
			if ((ccr.getC() | ccr.getZ()) == 1)
				nextPc += instr.extra;
			break;

		case OP_BCC_pc: // [BCC]
			if (ccr.getC() == 0)
				nextPc += instr.extra;
			break;

		case OP_BCS_pc: // [BCS]
			if (ccr.getC() == 1)
				nextPc += instr.extra;
			break;

		case OP_BNE_pc: // [BNE]
			if (ccr.getZ() == 0)
				nextPc += instr.extra;
			break;

		case OP_BEQ_pc: // [BEQ]
			if (ccr.getZ() == 1)
				nextPc += instr.extra;
			break;

		case OP_BVC_pc: // [BVC]
			if (ccr.getV() == 0)
				nextPc += instr.extra;
			break;

		case OP_BVS_pc: // [BVS]
			if (ccr.getV() == 1)
				nextPc += instr.extra;
			break;

		case OP_BPL_pc: // [BPL]
			if (ccr.getN() == 0)
				nextPc += instr.extra;
			break;

		case OP_BMI_pc: // [BMI]
			if (ccr.getN() == 1)
				nextPc += instr.extra;
			break;

		case OP_BGE_pc: // [BGE]
			if ((ccr.getN() ^ ccr.getV()) == 0)
				nextPc += instr.extra;
			break;

		case OP_BLT_pc: // [BLT]
			if ((ccr.getN() ^ ccr.getV()) == 1)
				nextPc += instr.extra;
			break;

		case OP_BGT_pc: // [BGT]
			if ((ccr.getZ() | (ccr.getN() ^ ccr.getV())) == 0)
				nextPc += instr.extra;
			break;

		case OP_BLE_pc: // [BLE]
			if ((ccr.getZ() | (ccr.getN() ^ ccr.getV())) == 1)
				nextPc += instr.extra;
			break;

		/* BIT INSTRUCTIONS */

		case OP_BAND_rd: // [BAND]: Rd
			// Only the low three bits select the bit, so bit numbers 0 to 7 wrap. For example, 9
			// selects bit 1.
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 0)
				ccr.clearC();
			break;

		case OP_BAND_ri: // [BAND]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 0)
				ccr.clearC();
			nextPc += 2;
			break;

		case OP_BAND_aa: // [BAND]: @aa:8
			// The @aa:8 forms address the top page 0xff00 to 0xffff, and their bit number sits in
			// imm rather than extra.
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 0)
				ccr.clearC();
			nextPc += 2;
			break;

		case OP_BIAND_rd: // [BIAND]: Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 1)
				ccr.clearC();
			break;

		case OP_BIAND_ri: // [BIAND]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 1)
				ccr.clearC();
			nextPc += 2;
			break;

		case OP_BIAND_aa: // [BIAND]: @aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 1)
				ccr.clearC();
			nextPc += 2;
			break;

		case OP_BCLR_rrd: // [BCLR]: Rn,Rd
			// The register form replaces extra with the register's value, which then serves as the
			// bit number.
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BCLR_ird: { // [BCLR]: #xx,Rd
			int bclrResult = clearBit(reg.getR(instr.rd, 8), instr.extra & 7);
			reg.setR(instr.rd, 8, bclrResult);
			break;
		}

		case OP_BCLR_rri: // [BCLR]: Rn,@Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BCLR_iri: { // [BCLR]: #xx,@Rd
			int bclrResult = clearBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			env.memory.writeByte(reg.getR(instr.rd, 16), (byte) bclrResult);
			nextPc += 2;
			break;
		}

		case OP_BCLR_raa: // [BCLR]: Rn,@aa:8
			// In @aa:8 forms imm first holds a register number, then that register's value as the
			// bit number.
			instr.imm = reg.getR(instr.imm, 8);
			// fall through
		case OP_BCLR_iaa: { // [BCLR]: #xx,@aa:8
			int bclrResult = clearBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			env.memory.writeByte(0xff00 + instr.extra, (byte) bclrResult);
			nextPc += 2;
			break;
		}

		case OP_BLD_rd: // [BLD]: Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 0)
				ccr.clearC();
			else
				ccr.setC();
			break;

		case OP_BLD_ri: // [BLD]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 0)
				ccr.clearC();
			else
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BLD_aa: // [BLD]: @aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 0)
				ccr.clearC();
			else
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BILD_rd: // [BILD]: Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 1)
				ccr.clearC();
			else
				ccr.setC();
			break;

		case OP_BILD_ri: // [BILD]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 1)
				ccr.clearC();
			else
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BILD_aa: // [BILD]: @aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 1)
				ccr.clearC();
			else
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BNOT_rrd: // [BNOT]: Rn,Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BNOT_ird: { // [BNOT]: #xx,Rd
			int bnotResult = invBit(reg.getR(instr.rd, 8), instr.extra & 7);
			reg.setR(instr.rd, 8, bnotResult);
			break;
		}

		case OP_BNOT_rri: // [BNOT]: Rn,@Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BNOT_iri: { // [BNOT]: #xx,@Rd
			int bnotResult = invBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			env.memory.writeByte(reg.getR(instr.rd, 16), (byte) bnotResult);
			nextPc += 2;
			break;
		}

		case OP_BNOT_raa: // [BNOT]: Rn,@aa:8
			instr.imm = reg.getR(instr.imm, 8);
			// fall through
		case OP_BNOT_iaa: { // [BNOT]: #xx,@aa:8
			int bnotResult = invBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			env.memory.writeByte(0xff00 + instr.extra, (byte) bnotResult);
			nextPc += 2;
			break;
		}

		case OP_BOR_rd: // [BOR]: Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 1)
				ccr.setC();
			break;

		case OP_BOR_ri: // [BOR]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 1)
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BOR_aa: // [BOR]: @aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 1)
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BIOR_rd: // [BIOR]: Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 0)
				ccr.setC();
			break;

		case OP_BIOR_ri: // [BIOR]: @Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 0)
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BIOR_aa: // [BIOR]: @aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 0)
				ccr.setC();
			nextPc += 2;
			break;

		case OP_BSET_rrd: // [BSET]: Rn,Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BSET_ird: { // [BSET]: #xx,Rd
			int bsetResult = setBit(reg.getR(instr.rd, 8), instr.extra & 7);
			reg.setR(instr.rd, 8, bsetResult);
			break;
		}

		case OP_BSET_rri: // [BSET]: Rn,@Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BSET_iri: { // [BSET]: #xx,@Rd
			int bsetResult = setBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			env.memory.writeByte(reg.getR(instr.rd, 16), (byte) bsetResult);
			nextPc += 2;
			break;
		}

		case OP_BSET_raa: // [BSET]: Rn,@aa:8
			instr.imm = reg.getR(instr.imm, 8);
			// fall through
		case OP_BSET_iaa: { // [BSET]: #xx,@aa:8
			int bsetResult = setBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			env.memory.writeByte(0xff00 + instr.extra, (byte) bsetResult);
			nextPc += 2;
			break;
		}

		case OP_BSR_pc: { // [BSR]
			// push return address
			int actualStackPointer = reg.getR(STACKREG, 16) - 2;
			reg.setR(STACKREG, 16, actualStackPointer);
			env.memory.writeShort(actualStackPointer, (short) nextPc);
			nextPc += instr.extra;
			break;
		}

		case OP_BST_rd: { // [BST]: Rd
			int bstResult;
			if (ccr.getC() == 1)
				bstResult = setBit(reg.getR(instr.rd, 8), instr.extra & 7);
			else
				bstResult = clearBit(reg.getR(instr.rd, 8), instr.extra & 7);
			reg.setR(instr.rd, 8, bstResult);
			break;
		}

		case OP_BST_ri: { // [BST]: @Rd
			int bstResult;
			if (ccr.getC() == 1)
				bstResult = setBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			else
				bstResult = clearBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			env.memory.writeByte(reg.getR(instr.rd, 16), (byte) bstResult);
			nextPc += 2;
			break;
		}

		case OP_BST_aa: { // [BST]: @aa:8
			int bstResult;
			if (ccr.getC() == 1)
				bstResult = setBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			else
				bstResult = clearBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			env.memory.writeByte(0xff00 + instr.extra, (byte) bstResult);
			nextPc += 2;
			break;
		}

		case OP_BIST_rd: { // [BIST]: Rd
			int bistResult;
			if (ccr.getC() == 0)
				bistResult = setBit(reg.getR(instr.rd, 8), instr.extra & 7);
			else
				bistResult = clearBit(reg.getR(instr.rd, 8), instr.extra & 7);
			reg.setR(instr.rd, 8, bistResult);
			break;
		}

		case OP_BIST_ri: { // [BIST]: @Rd
			int bistResult;
			if (ccr.getC() == 0)
				bistResult = setBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			else
				bistResult = clearBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			env.memory.writeByte(reg.getR(instr.rd, 16), (byte) bistResult);
			nextPc += 2;
			break;
		}

		case OP_BIST_aa: { // [BIST]: @aa:8
			int bistResult;
			if (ccr.getC() == 0)
				bistResult = setBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			else
				bistResult = clearBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			env.memory.writeByte(0xff00 + instr.extra, (byte) bistResult);
			nextPc += 2;
			break;
		}

		case OP_BTST_rrd: // [BTST]: Rn,Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BTST_ird: // [BTST]: #xx,Rd
			if (extractBit(reg.getR(instr.rd, 8), instr.extra & 7) == 0)
				ccr.setZ();
			else
				ccr.clearZ();
			break;

		case OP_BTST_rri: // [BTST]: Rn,@Rd
			instr.extra = reg.getR(instr.extra, 8);
			// fall through
		case OP_BTST_iri: // [BTST]: #xx,@Rd
			if (extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7) == 0)
				ccr.setZ();
			else
				ccr.clearZ();
			nextPc += 2;
			break;

		case OP_BTST_raa: // [BTST]: Rn,@aa:8
			instr.imm = reg.getR(instr.imm, 8);
			// fall through
		case OP_BTST_iaa: // [BTST]: #xx,@aa:8
			if (extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7) == 0)
				ccr.setZ();
			else
				ccr.clearZ();
			nextPc += 2;
			break;

		case OP_BXOR_rd: { // [BXOR]: Rd
			int bit = extractBit(reg.getR(instr.rd, 8), instr.extra & 7);
			// C + bit equals 1 exactly when the two differ, which is their XOR.
			if (ccr.getC() + bit == 1)
				ccr.setC();
			else
				ccr.clearC();
			break;
		}

		case OP_BXOR_ri: { // [BXOR]: @Rd
			int bit = extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			if (ccr.getC() + bit == 1)
				ccr.setC();
			else
				ccr.clearC();
			nextPc += 2;
			break;
		}

		case OP_BXOR_aa: { // [BXOR]: @aa:8
			int bit = extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			if (ccr.getC() + bit == 1)
				ccr.setC();
			else
				ccr.clearC();
			nextPc += 2;
			break;
		}

		case OP_BIXOR_rd: { // [BIXOR]: Rd
			int bit = extractBit(reg.getR(instr.rd, 8), instr.extra & 7);
			// The inverse of BXOR: C becomes 1 when C and the bit are equal.
			if (ccr.getC() + bit != 1)
				ccr.setC();
			else
				ccr.clearC();
			break;
		}

		case OP_BIXOR_ri: { // [BIXOR]: @Rd
			int bit = extractBit(env.memory.readByte(reg.getR(instr.rd, 16)), instr.extra & 7);
			if (ccr.getC() + bit != 1)
				ccr.setC();
			else
				ccr.clearC();
			nextPc += 2;
			break;
		}

		case OP_BIXOR_aa: { // [BIXOR]: @aa:8
			int bit = extractBit(env.memory.readByte(0xff00 + instr.extra), instr.imm & 7);
			if (ccr.getC() + bit != 1)
				ccr.setC();
			else
				ccr.clearC();
			nextPc += 2;
			break;
		}

		/* ARITHMETIC INSTRUCTIONS */

		case OP_CMP_B_rd: // [CMP.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_CMP_B_i: // [CMP.B]: #xx,Rd
			// The result is discarded. Only the flags set inside sub() remain.
			sub(reg.getR(instr.rd, 8), instr.imm, 0x80, 0, 255);
			break;

		case OP_CMP_W_rd: // [CMP.W]: Rs,Rd
			sub(reg.getR(instr.rd, 16), reg.getR(instr.extra, 16), 0x8000, 255, 65535);
			break;

		case OP_DEC_rd: { // [DEC.B]
			int decResult = reg.getR(instr.rd, 8) - 1;
			ccr.checkZ(decResult);
			ccr.checkN(decResult, 0x80);
			// V is set only when the decrement went from 0x80 to 0x7f.
			if (decResult == 0x7f)
				ccr.setV();
			else
				ccr.clearV();
			reg.setR(instr.rd, 8, decResult);
			break;
		}

		case OP_DIVXU_rd: { // [DIVXU]: 16/8 division
			int divisor = reg.getR(instr.extra, 8);
			ccr.checkN(divisor, 0x80);
			ccr.checkZ(divisor);
			// N and Z come from the divisor. Dividend and divisor are copied first, so writing the
			// quotient into register rd|8 cannot change the values the remainder is taken from.
			int dividend = reg.getR(instr.rd, 16);
			try {
				// store quotient
				reg.setR(instr.rd | 8, 8, dividend / divisor);
				// store remainder
				reg.setR(instr.rd, 8, dividend % divisor);
			} catch (ArithmeticException e) {
				// Division is evaluated before setR, so on a zero divisor both destination
				// registers are left unchanged.
				if (!Simulator.traceMode)
					where();
				verbose("DIVXU: division by zero: " + e.getClass().getName() + " ("
						+ e.getMessage() + ")\n");
			}
			break;
		}

		case OP_INC_rd: { // [INC.B]
			int incResult = (reg.getR(instr.rd, 8) + 1) & 0xff;
			ccr.checkZ(incResult);
			ccr.checkN(incResult, 0x80);
			// V is set only when the increment went from 0x7f to 0x80.
			if (incResult == 0x80)
				ccr.setV();
			else
				ccr.clearV();
			reg.setR(instr.rd, 8, incResult);
			break;
		}

		/* JUMP INSTRUCTIONS */

		case OP_JMP_ri: // [JMP]: @Rn
			// Jump targets drop bit 0, so an odd register value jumps to the even address below
			// it.
			nextPc = reg.getR(instr.extra, 16) & 0xfffe;
			break;

		case OP_JMP_aa: // [JMP]: @aa:16
			nextPc = instr.extra & 0xfffe;
			break;

		case OP_JMP_mi: // [JMP]: @@aa:8
			// Memory indirect: the target is the word stored at the 8-bit address, not the address
			// itself.
			nextPc = env.memory.readShort(instr.extra & 0xfffe) & 0xfffe;
			break;

		case OP_JSR_ri: { // [JSR]: @Rn
			int actualStackPointer = reg.getR(STACKREG, 16) - 2;
			reg.setR(STACKREG, 16, actualStackPointer);
			env.memory.writeShort(actualStackPointer, (short) nextPc);
			nextPc = reg.getR(instr.extra, 16) & 0xfffe;
			break;
		}

		case OP_JSR_aa: { // [JSR]: @aa:16 (two-word instruction)
			int actualStackPointer = reg.getR(STACKREG, 16) - 2;
			reg.setR(STACKREG, 16, actualStackPointer);
			// The pushed return address skips the second instruction word, because nextPc is
			// replaced rather than advanced.
			env.memory.writeShort(actualStackPointer, (short) (nextPc + 2));
			nextPc = instr.extra & 0xfffe;
			break;
		}

		case OP_JSR_mi: { // [JSR]: @@aa:8
			int actualStackPointer = reg.getR(STACKREG, 16) - 2;
			reg.setR(STACKREG, 16, actualStackPointer);
			env.memory.writeShort(actualStackPointer, (short) nextPc);
			nextPc = env.memory.readShort(instr.extra & 0xfffe) & 0xfffe;
			break;
		}

		case OP_LDC_rd: // [LDC]: Rs,CCR
			instr.imm = reg.getR(instr.rd, 8);
			// fall through
		case OP_LDC_i: // [LDC]: #xx,CCR
			ccr.setCCR(instr.imm);
			IRQs_deferred = YES;
			break;

		/* MOVE INSTRUCTIONS */

		case OP_MOV_B_RR_rd: // [MOV.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_MOV_B_MR_i: // [MOV.B]: #xx,Rd
			setCCR4mov(instr.imm, 0x80);
			reg.setR(instr.rd, 8, instr.imm);
			break;

		case OP_MOV_B_MR_ri: { // [MOV.B]: @Rs,Rd
			byte movResult = env.memory.readByte(reg.getR(instr.extra & 0x07, 16));
			setCCR4mov(movResult, 0x80);
			reg.setR(instr.rd, 8, movResult);
			break;
		}

		case OP_MOV_B_RM_ri: { // [MOV.B]: Rs,@Rd
			int movValue = reg.getR(instr.rd, 8);
			setCCR4mov(movValue, 0x80);
			env.memory.writeByte(reg.getR(instr.extra & 0x07, 16), (byte) movValue);
			break;
		}

		case OP_MOV_B_MR_ridis: { // [MOV.B]: @(d:16,Rs),Rd
			// The sum wraps at 16 bits. For example, 0xfff0 + 0x20 reads address 0x0010.
			byte movResult = env.memory
					.readByte((reg.getR(instr.extra & 0x07, 16) + instr.imm) & 0xffff);
			setCCR4mov(movResult, 0x80);
			reg.setR(instr.rd, 8, movResult);
			nextPc += 2;
			break;
		}

		case OP_MOV_B_RM_ridis: { // [MOV.B]: Rs,@(d:16,Rd)
			int movValue = reg.getR(instr.rd, 8);
			setCCR4mov(movValue, 0x80);
			env.memory.writeByte((reg.getR(instr.extra & 0x07, 16) + instr.imm) & 0xffff,
					(byte) movValue);
			nextPc += 2;
			break;
		}

		case OP_MOV_B_MR_riinc: { // [MOV.B]: @Rs+,Rd
			int addr = reg.getR(instr.extra & 0x07, 16);
			byte movResult = env.memory.readByte(addr);
			setCCR4mov(movResult, 0x80);
			reg.setR(instr.rd, 8, movResult);
			// The register is advanced after the load. If Rd is the same register, the increment
			// overwrites the loaded value.
			reg.setR(instr.extra & 0x07, 16, addr + 1);
			break;
		}

		case OP_MOV_B_RM_ridec: { // [MOV.B]: Rs,@-Rd
			int movValue = reg.getR(instr.rd, 8);
			int addr = reg.getR(instr.extra & 0x07, 16);
			setCCR4mov(movValue, 0x80);
			// The register is decremented before the store, so the byte lands at the new register
			// value.
			reg.setR(instr.extra & 0x07, 16, addr - 1);
			env.memory.writeByte(addr - 1, (byte) movValue);
			break;
		}

		case OP_MOV_B_MR_aa8: { // [MOV.B]: @aa:8,Rd
			byte movResult = env.memory.readByte(0xff00 + instr.extra);
			setCCR4mov(movResult, 0x80);
			reg.setR(instr.rd, 8, movResult);
			break;
		}

		case OP_MOV_B_MR_aa16: { // [MOV.B]: @aa:16,Rd
			byte movResult = env.memory.readByte(instr.extra);
			setCCR4mov(movResult, 0x80);
			reg.setR(instr.rd, 8, movResult);
			nextPc += 2;
			break;
		}

		case OP_MOV_B_RM_aa16: { // [MOV.B]: Rs,@aa:16
			int movValue = reg.getR(instr.rd, 8);
			setCCR4mov(movValue, 0x80);
			env.memory.writeByte(instr.extra, (byte) movValue);
			nextPc += 2;
			break;
		}

		case OP_MOV_B_RM_aa8: { // [MOV.B]: Rs,@aa:8
			int movValue = reg.getR(instr.rd, 8);
			setCCR4mov(movValue, 0x80);
			env.memory.writeByte(0xff00 + instr.extra, (byte) movValue);
			break;
		}

		case OP_MOV_W_RR_rd: { // [MOV.W]: Rs,Rd
			int movwResult = reg.getR(instr.extra, 16);
			setCCR4mov(movwResult, 0x8000);
			reg.setR(instr.rd, 16, movwResult);
			break;
		}

		case OP_MOV_W_MR_i: // [MOV.W]: #xx:16,Rd
			setCCR4mov(instr.imm, 0x8000);
			reg.setR(instr.rd, 16, instr.imm);
			nextPc += 2;
			break;

		case OP_MOV_W_MR_ri: { // [MOV.W]: @Rs,Rd
			short movwResult = env.memory.readShort(reg.getR(instr.extra & 0x07, 16) & 0xfffe);
			setCCR4mov(movwResult, 0x8000);
			reg.setR(instr.rd, 16, movwResult);
			break;
		}

		case OP_MOV_W_RM_ri: { // [MOV.W]: Rs,@Rd
			int movwValue = reg.getR(instr.rd, 16);
			setCCR4mov(movwValue, 0x8000);
			int tmp_addr = reg.getR(instr.extra & 0x07, 16);
			// The write still happens, at the even address below. For example, 0x1235 stores to
			// 0x1234.
			if ((tmp_addr & 1) == 1) {
				System.out.println("warning: word write at unaligned address");
			}
			env.memory.writeShort(tmp_addr & 0xfffe, (short) movwValue);
			break;
		}

		case OP_MOV_W_MR_ridis: { // [MOV.W]: @(d:16,Rs),Rd
			short movwResult = env.memory
					.readShort((reg.getR(instr.extra & 0x07, 16) + instr.imm) & 0xfffe);
			setCCR4mov(movwResult, 0x8000);
			reg.setR(instr.rd, 16, movwResult);
			nextPc += 2;
			break;
		}

		case OP_MOV_W_RM_ridis: { // [MOV.W]: Rs,@(d:16,Rd)
			int movwValue = reg.getR(instr.rd, 16);
			setCCR4mov(movwValue, 0x8000);
			int tmp_addr = reg.getR(instr.extra & 0x07, 16) + instr.imm;
			if ((tmp_addr & 1) == 1) {
				System.out.println("warning: word write at unaligned address");
			}
			env.memory.writeShort(tmp_addr & 0xfffe, (short) movwValue);
			nextPc += 2;
			break;
		}

		case OP_MOV_W_MR_riinc: { // [MOV.W]: @Rs+,Rd
			int addr = reg.getR(instr.extra & 0x07, 16);
			short movwResult = env.memory.readShort(addr & 0xfffe);
			setCCR4mov(movwResult, 0x8000);
			reg.setR(instr.rd, 16, movwResult);
			reg.setR(instr.extra & 0x07, 16, addr + 2);
			// Rs is written after Rd, so Rd ends up holding the incremented pointer, not the
			// loaded word.
			if (instr.rd == (instr.extra & 0x07)) {
				System.err.println("caution!! destination == target (do not pop r7) [" + "0x"
						+ Integer.toHexString(pc) + ": " + instr.disassemble() + "]");
			}
			break;
		}

		case OP_MOV_W_RM_ridec: { // [MOV.W]: Rs,@-Rd
			int movwValue = reg.getR(instr.rd, 16);
			int addr = reg.getR(instr.extra & 0x07, 16);
			setCCR4mov(movwValue, 0x8000);
			reg.setR(instr.extra & 0x07, 16, addr - 2);
			env.memory.writeShort((addr - 2) & 0xfffe, (short) movwValue);
			break;
		}

		case OP_MOV_W_MR_aa: { // [MOV.W]: @aa:16,Rd
			short movwResult = env.memory.readShort(instr.extra & 0xfffe);
			setCCR4mov(movwResult, 0x8000);
			reg.setR(instr.rd, 16, movwResult);
			nextPc += 2;
			break;
		}

		case OP_MOV_W_RM_aa: { // [MOV.W]: Rs,@aa:16
			int movwValue = reg.getR(instr.rd, 16);
			setCCR4mov(movwValue, 0x8000);
			env.memory.writeShort(instr.extra & 0xfffe, (short) movwValue);
			nextPc += 2;
			break;
		}

		case OP_MULXU_rd: { // [MULXU]
			// Only the low byte of Rd is multiplied. The 16-bit product replaces all of Rd and the
			// CCR is left as is.
			int mulResult = (reg.getR(instr.rd, 16) & 0xff) * reg.getR(instr.extra, 8);
			reg.setR(instr.rd, 16, mulResult);
			break;
		}

		case OP_NOP: // [NOP]: no operation
			// The whole first word must be zero. Any other bits in the upper half of the fetch are
			// rejected.
			if ((instr.value & 0xffff0000) != 0)
				throw new IllegalOpCodeException("[NOP]: 0x" + Integer.toHexString(instr.value));

			if (Simulator.debugMode) {
				System.out.println("NOP instruction at 0x" + Integer.toHexString(pc)
						+ " --debug--> STOP");
			}
			break;

		case OP_NOT_rd: { // [NOT]
			int notResult = ~reg.getR(instr.rd, 8) & 0xff;
			ccr.checkZ(notResult);
			ccr.checkN(notResult, 0x80);
			ccr.clearV();
			reg.setR(instr.rd, 8, notResult);
			break;
		}

		case OP_OR_rd: // [OR.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_OR_i: { // [OR.B]: #xx,Rd
			int orResult = reg.getR(instr.rd, 8) | instr.imm;
			ccr.checkZ(orResult);
			ccr.checkN(orResult, 0x80);
			ccr.clearV();
			reg.setR(instr.rd, 8, orResult);
			break;
		}

		case OP_NEG_rd: { // [NEG]
			int negResult = sub(0, reg.getR(instr.rd, 8), 0x80, 0, 255);
			reg.setR(instr.rd, 8, negResult);
			break;
		}

		case OP_ORC_i: // [ORC]
			ccr.setCCR(ccr.getCCR() | instr.imm);
			IRQs_deferred = YES;
			break;

		/* SHIFT AND ROTATE INSTRUCTIONS */

		case OP_ROTXL_rd: { // [ROTXL]
			int value = reg.getR(instr.rd, 8);
			// The old C is saved before C is overwritten, because that old value becomes bit 0.
			int carry = ccr.getC();
			if ((value & 0x80) == 0)
				ccr.clearC();
			else
				ccr.setC();
			int rotResult = (value << 1 | carry) & 0xff;
			setCCR4mov(rotResult, 0x80);
			reg.setR(instr.rd, 8, rotResult);
			break;
		}

		case OP_ROTXR_rd: { // [ROTXR]
			int value = reg.getR(instr.rd, 8);
			int carry = ccr.getC();
			if ((value & 1) == 0)
				ccr.clearC();
			else
				ccr.setC();
			int rotResult = value >>> 1 | carry << 7;
			setCCR4mov(rotResult, 0x80);
			reg.setR(instr.rd, 8, rotResult);
			break;
		}

		case OP_RTE: { // [RTE]: return from interrupt processing
			// Only the exact first word is accepted, in the upper half of the 32-bit fetch.
			if ((instr.value & 0xffff0000) != 0x56700000)
				throw new IllegalOpCodeException("[RTE]: 0x" + Integer.toHexString(instr.value));

			// Pops in reverse of interrupt(): the CCR byte at SP, then PC at SP+2, then SP += 4.
			int stackPtr = reg.getR(STACKREG, 16); // read SP

			// byte align for CCR
			ccr.setCCR(env.memory.readByte(stackPtr & 0xfffe) & 0xff);
			stackPtr += 2;

			// read PC
			nextPc = env.memory.readShort(stackPtr & 0xfffe);
			stackPtr += 2;

			// write back stack pointer
			reg.setR(STACKREG, 16, stackPtr);
			break;
		}

		case OP_ROTL_rd: { // [ROTL]
			int value = reg.getR(instr.rd, 8);
			if ((value & 0x80) == 0)
				ccr.clearC();
			else
				ccr.setC();
			// C is set from bit 7 first, so reading it back here rotates bit 7 into bit 0.
			int rotResult = (value << 1 | ccr.getC()) & 0xff;
			setCCR4mov(rotResult, 0x80);
			reg.setR(instr.rd, 8, rotResult);
			break;
		}

		case OP_ROTR_rd: { // [ROTR]
			int value = reg.getR(instr.rd, 8);
			if ((value & 1) == 0)
				ccr.clearC();
			else
				ccr.setC();
			int rotResult = value >>> 1 | ccr.getC() << 7;
			setCCR4mov(rotResult, 0x80);
			reg.setR(instr.rd, 8, rotResult);
			break;
		}

		case OP_RTS: { // [RTS]: return from subroutine
			if ((instr.value & 0xffff0000) != 0x54700000)
				throw new IllegalOpCodeException("[RTS]: 0x" + Integer.toHexString(instr.value));

			int actualSP = reg.getR(STACKREG, 16); // read SP
			reg.setR(STACKREG, 16, actualSP + 2); // increase SP
			// Reads the return address at the old SP. Bit 0 is dropped before it becomes pc.
			nextPc = env.memory.readShort(actualSP) & 0xfffe;
			break;
		}

		case OP_SHLL_rd: { // [SHLL]
			int value = reg.getR(instr.rd, 8);
			if ((value & 0x80) == 0)
				ccr.clearC();
			else
				ccr.setC();
			int shiftResult = value << 1 & 0xff;
			setCCR4mov(shiftResult, 0x80);
			reg.setR(instr.rd, 8, shiftResult);
			break;
		}

		case OP_SHLR_rd: { // [SHLR]
			int value = reg.getR(instr.rd, 8);
			if ((value & 1) == 0)
				ccr.clearC();
			else
				ccr.setC();
			int shiftResult = value >>> 1;
			// Bit 7 always becomes 0, so N is always cleared.
			setCCR4mov(shiftResult, 0x80);
			reg.setR(instr.rd, 8, shiftResult);
			break;
		}

		case OP_SLEEP: // [SLEEP]
			if ((instr.value & 0xffff0000) != 0x01800000)
				throw new IllegalOpCodeException("[SLEEP]: 0x" + Integer.toHexString(instr.value));
			env.powerDown();
			break;

		case OP_SHAL_rd: { // [SHAL]
			int value = reg.getR(instr.rd, 8);
			if ((value & 0x80) == 0)
				ccr.clearC();
			else
				ccr.setC();
			// setCCR4mov clears V, so V ends set only when the shift changed the sign bit.
			int shiftResult = value << 1 & 0xff;
			setCCR4mov(shiftResult, 0x80);
			// overflow, if the sign bit changed
			if (((value & 0x80) ^ (shiftResult & 0x80)) != 0)
				ccr.setV();
			reg.setR(instr.rd, 8, shiftResult);
			break;
		}

		case OP_SHAR_rd: { // [SHAR]
			int value = reg.getR(instr.rd, 8);
			if ((value & 1) == 0)
				ccr.clearC();
			else
				ccr.setC();
			// Bit 7 is kept, so the sign is preserved. For example, 0x81 becomes 0xc0 with C set.
			int shiftResult = value >>> 1 | value & 0x80;
			setCCR4mov(shiftResult, 0x80);
			reg.setR(instr.rd, 8, shiftResult);
			break;
		}

		case OP_STC_rd: // [STC]: CCR,Rd
			reg.setR(instr.rd, 8, ccr.getCCR());
			break;

		case OP_SUB_B_rd: { // [SUB.B]: Rs,Rd
			int subResult = sub(reg.getR(instr.rd, 8), reg.getR(instr.extra, 8), 0x80, 0, 255);
			reg.setR(instr.rd, 8, subResult);
			break;
		}

		case OP_SUB_W_rd: { // [SUB.W]: Rs,Rd
			int subwResult = sub(reg.getR(instr.rd, 16), reg.getR(instr.extra, 16), 0x8000, 255,
					65535);
			reg.setR(instr.rd, 16, subwResult);
			break;
		}

		case OP_SUBS_rd: { // [SUBS]: #1/#2,Rd
			int subsResult = reg.getR(instr.rd, 16) - ((instr.extra >>> 3) + 1);
			reg.setR(instr.rd, 16, subsResult);
			break;
		}

		case OP_SUBX_rd: // [SUBX]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_SUBX_i: { // [SUBX]: #xx,Rd
			// Z stays set only if it was already set and this result is zero, so a chained
			// multi-byte subtract yields Z for the whole value.
			int zeroBefore = ccr.getZ();
			int withBorrow = sub(reg.getR(instr.rd, 8), ccr.getC(), 0x80, 0, 255);
			// H and C (0x21) from the borrow step are ORed back after the second sub overwrites
			// them; V is the overflow of the whole operation.
			int flags = ccr.getCCR() & 0x21;
			int subxResult = sub(withBorrow, instr.imm, 0x80, 0, 255);
			ccr.setCCR(ccr.getCCR() | flags);
			checkSubOverflow(reg.getR(instr.rd, 8), instr.imm, subxResult, 0x80);
			if (zeroBefore == 1 && subxResult == 0)
				ccr.setZ();
			else
				ccr.clearZ();
			reg.setR(instr.rd, 8, subxResult);
			break;
		}

		case OP_XOR_rd: // [XOR.B]: Rs,Rd
			instr.imm = reg.getR(instr.extra, 8);
			// fall through
		case OP_XOR_i: { // [XOR.B]: #xx,Rd
			int xorResult = reg.getR(instr.rd, 8) ^ instr.imm;
			ccr.checkZ(xorResult);
			ccr.checkN(xorResult, 0x80);
			ccr.clearV();
			reg.setR(instr.rd, 8, xorResult);
			break;
		}

		case OP_XORC_i: // [XORC]
			ccr.setCCR(ccr.getCCR() ^ instr.imm);
			IRQs_deferred = YES;
			break;

		case OP_TRAPA: // [TRAPA]: only #3 is supported (breakpoint for the GDB stub)
			if (instr.extra == 3) {
				// TRAPA #3 leaves pc on itself and raises the trap flag. The trap is then handled
				// later in the same tick.
				gdbTrap = true;
				// stay on the trap instruction
				nextPc -= 2;
				break;
			}
			throw new IllegalOpCodeException("[TRAPA]");

		case OP_NO: // [NO]: unknown instruction
			throw new IllegalOpCodeException("[NO]: unknown instruction");

		default:
			throw new IllegalOpCodeException("0x" + Integer.toHexString(instr.opCode)
					+ "(not implemented?)");
		}

		// Every path ends here, so pc stays even and within 16 bits.
		pc = nextPc & 0xfffe;
	}

	private int extractBit(int i, int n) {
		return ((i >>> n) & 0x01);
	}

	private int clearBit(int i, int n) {
		return (i & ~(1 << n));
	}

	private int setBit(int i, int n) {
		return (i | (1 << n));
	}

	private int invBit(int i, int n) {
		return (i ^ (1 << n));
	}
	
	/**
	 * @return True, if adding the masked operands carries out of the mask
	 */
	private boolean checkAddCarry(int s1, int s2, int mask) {
		// Example: 0x0f + 0x01 under mask 0xf gives 0x10, which has a bit outside the mask, so a
		// carry is reported.
		return ((((s1 & mask) + (s2 & mask)) & ~mask) != 0);
	}
	
	private boolean checkSubCarry(int s1, int s2, int mask) {
		// A borrow makes the masked difference negative, which sets bits outside the mask. For
		// example, 0x0 - 0x1 under 0xf gives -1.
		return ((((s1 & mask) - (s2 & mask)) & ~mask) != 0);
	}
	
	// ----- OVERFLOW
	// overflow per addition, only if both numbers have same sign
	// and the sum has not
	private void checkAddOverflow(int s1, int s2, int r, int n) {
		// Overflow occurs when both operands share a sign and the result's sign differs from s2's
		// sign.
		if (((s1 ^ s2) & n) == 0 && (((s2 ^ r) & n) == n)) {
			ccr.setV();
		} else {
			ccr.clearV();
		} 
	}
	
	private void checkSubOverflow(int s1, int s2, int res, int n) {
		// Overflow occurs when the operands' signs differ and the result's sign differs from s1's
		// sign.
		if (((s1 ^ s2) & n) == n && (((s1 ^ res) & n) == n))
			ccr.setV();
		else
			ccr.clearV();
	}
	
	/**
	 * performing an add command as in the hitachi documentation
	 * 
	 * @param s1
	 * @param s2
	 * @param n sign bit
	 * @param extend allows to switch between 8 bit and 16 bit operation
	 * @param modm mask modulo
	 * 
	 * @return result (truncated by modm)
	 */
	private int add(int s1, int s2, int n, int extend, int modm) {
		// n selects the sign bit, 0x80 or 0x8000. extend is 0 for byte and 255 for word, which
		// widens the H and C masks.
		int r; // result

		// calculate the add
		r = (s1 + s2) & modm;

		// ----- HALF CARRY
		if (checkAddCarry(s1, s2, (0xf+(extend<<4)))) ccr.setH();
		else ccr.clearH();

		// ----- CARRY
		if (checkAddCarry(s1, s2, (0xff+(extend<<8)))) ccr.setC();
		else ccr.clearC();

		// ----- OVERFLOW
		checkAddOverflow(s1, s2, r, n);

		ccr.checkZ(r);
		ccr.checkN(r, n);

		return r;
	}

	/**
	 * implementation of hitachi h8 sub instruction
	 * @param s1 is always content for register
	 * @param s2 is one immediate bit or a register content
	 * @param n   sign bit
	 * @param extend allows to switch between 8 bit and 16 bit operation
	 * @param modm : mask for modular operation
	 * @return result (truncated by modm)
	 */
	private int sub(int s1, int s2, int n, int extend, int modm) {
		int r; // result

		// calculate the sub
		r = (s1 - s2) & modm;

		// ----- HALF CARRY
		if (checkSubCarry(s1, s2, (0xF+(extend<<4)))) ccr.setH();
		else ccr.clearH();

		// ----- CARRY
		if (checkSubCarry(s1, s2, (0xff+(extend<<8)))) ccr.setC();
		else ccr.clearC();

		// ----- OVERFLOW
		
		checkSubOverflow(s1, s2, r, n);
		
		// compute the conditions
		ccr.checkZ(r);
		ccr.checkN(r, n);
		return r;
	}

	/**
	 * The flag rule for moves, logic, shifts and rotates: N and Z from the value, V cleared, C and
	 * H untouched.
	 */
	private void setCCR4mov(int op, int n) {
		ccr.checkN(op, n);
		ccr.checkZ( op);
		ccr.clearV();
	}

	/**
	 * prints the memory position together with the disassembled machine code
	 */
	void where() {
		verbose(Integer.toHexString(pc) + ":   ");
		verbose(currentInstr.disassemble() + "\n");
	}

	/**
	 * prints given string to standard output if verbose or trace mode is on.
	 * 
	 * @param s
	 *            The message to be issued.
	 */
	private void verbose(String s) {
		if (Simulator.verboseMode || Simulator.traceMode) {
			System.out.print(s);
		}
	}

	/**
	 * returns value of program counter
	 */
	int getPC() {
		return pc;
	}

	/**
	 * set program counter
	 */
	void setPC(int pc) {
		// Only the 16-bit range is enforced here. An odd value is kept until exec masks pc.
		this.pc = pc & 0xffff;
	}

	/**
	 * set when control should be handed over to the GDB stub
	 */
	public boolean gdbTrap = false;

}
