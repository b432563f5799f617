/*
 * Checks that reads from reserved or unmapped addresses of the shared Machine's memory throw
 * BusErrorException, while a mapped word reads back what was written.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MemoryTest {
    private static void busError(Memory memory, int address) {
        try {
            memory.readByte(address);
            fail("no bus error at 0x" + Integer.toHexString(address));
        } catch (BusErrorException e) {
            // The message must name the address in lowercase hex, e.g. 7fff for 0x7fff.
            assertEquals(true, e.getMessage().contains(Integer.toHexString(address)));
        }
    }

    @Test
    public void reservedAndUnmappedAddressesGiveBusErrors() throws Exception {
        Memory memory = Machine.get().memory;
        busError(memory, 0x4000);
        busError(memory, 0x7fff);
        busError(memory, 0xff88);
        busError(memory, 0x10000);
        memory.writeShort(0xef00, (short) 0x1234);
        assertEquals(0x1234, memory.readShort(0xef00));
    }
}
