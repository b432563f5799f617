/*
 * Base for peripherals that sit in the simulated address space. install first records the device
 * in the caller's reset list and then calls the one-argument install, which subclasses override to
 * register their regions or links with Memory. By default, byte reads log (when port debugging is
 * on) and return 0x01, and byte writes log and are discarded. Every short or int access throws
 * BusErrorException, so a subclass only overrides what its registers support. The nested
 * BinaryRegister holds one register's bits and pushes each change to an optional RegisterDisplay.
 */
package rcx;

import java.util.Vector;

//-------------------------------------------------------------------------------------------------------------
// MMappedPeriphery     empty shell class for mapping memory-mapped objects to virtual memory
//-------------------------------------------------------------------------------------------------------------
public abstract class MMappedPeriphery extends MemoryRegion {
    String id = "unknown Periphery";
    //
    void install(Memory memory, Vector resetList) {
       resetList.addElement(this);
       install(memory);
    }
    //
    void install(Memory memory) {}
    //
    void reset() {}
    //
    //-------------------------------------------------------------------------------------------------------------
    // byte access methods
    //
    byte readByte(int address) throws BusErrorException {
	if (Simulator.dbgPortMode) {
	    System.out.print(id + " readByte" + " [from 0x" + Integer.toHexString(address) + "]\n");
	}
        return((byte) 0x01);
    }
    //
    void writeByte(int address, byte data) throws BusErrorException {
	if (Simulator.dbgPortMode) {
	    System.out.print(id + " writeByte 0x" + Integer.toHexString(data & 0xFF) + " to 0x" + Integer.toHexString(address) + "\n");
	}
    }
    //
    //-------------------------------------------------------------------------------------------------------------
    // short access methods
    //
    short readShort(int address) throws BusErrorException {
	throw new BusErrorException("MMappedPeriphery (" + id + "): read (short) failed at phys addr: 0x" + Integer.toHexString(address));
    }
    //
    void writeShort(int address, short data) throws BusErrorException {
	throw new BusErrorException("MMappedPeriphery (" + id + "): write (short) failed at phys addr: 0x" + Integer.toHexString(address));
    }
    //
    //-------------------------------------------------------------------------------------------------------------
    // int access methods
    //
    int readInt(int wordNr) throws BusErrorException {
        throw new BusErrorException("MMappedPeriphery (" + id + "): read (int) failed at phys addr: 0x" + Integer.toHexString(wordNr));
    }
    //
    void writeInt(int wordNr, int data) throws BusErrorException {
        throw new BusErrorException("MMappedPeriphery (" + id + "): write (int) failed at phys addr: 0x" + Integer.toHexString(wordNr));
    }
    //
    //-------------------------------------------------------------------------------------------------------------
    //                     BinaryRegister class
    //-------------------------------------------------------------------------------------------------------------
    //
    final class BinaryRegister {
        private int value;                              // integer  (word/array) containing all bits
        //
        private RegisterDisplay visual = null;          // visual representation of hex field if any
        //
        BinaryRegister() {
            this(0);
        }
        //
        BinaryRegister(int n) {
            assign(n);
        }
        //
        void setVisual(RegisterDisplay d) {
            visual = d;
        }
        //
        void assign(int n) {
            value = n;
            update_visual();
        }
        /**
         * Replaces only the bits set in mask and keeps the rest. With value 0b1010, n 0b0101 and
         * mask 0b0011, clearing gives 0b1000, and OR-ing n&mask (0b0001) gives 0b1001.
         */
        void assign_with_mask(int n,final int mask) {
            value&=~mask;
            value|=(n&mask);
            update_visual();
        }
        //
        void assign_with_mask(BinaryRegister r,int mask) {
            assign_with_mask(r.toInteger(),mask);
        }
        //
        int toInteger() {
            return(value);
        }
        //
        public String toString() {
            return(Integer.toBinaryString(value));
        }
        //
        boolean get(int nr) {
            // Bit numbers are used as Java shift counts, so nr is meant to be 0 to 31; larger
            // values wrap modulo 32.
            if((value&(1<<nr)) != 0)
                return(true);
            else
                return(false);
        }
        //
        void set(int nr) {
            value |= (1<<nr);
            update_visual();
        }
        //
        void clear(int nr) {
            value &= ~(1<<nr);
            update_visual();
        }
        //
        //--------------------------------------------------------------------------------------
        // helper-functions:
        //
        private final void update_visual() {
            if(visual != null) {
                visual.value(value);
           }
        }
    }
}
