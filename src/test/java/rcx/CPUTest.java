package rcx;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CPUTest {
    private static Microcontroller mc;

    @BeforeClass
    public static void machine() throws Exception {
        mc = Machine.get();
    }

    private static int r8(int n) {
        return mc.cpu.reg.getR(n, 8);
    }

    @Test
    public void runsTheImageFromItsResetVector() throws Exception {
        assertEquals(0x5a, Machine.read(Machine.RESET_MARK));
        // R7, the stack pointer, is expected to hold 0xff00 after the image has started.
        assertEquals(0xff00, mc.cpu.reg.getR(7, 16));
    }

    @Test
    public void instructionSequenceGivesDocumentedRegistersAndFlags() throws Exception {
        // mov.b #0x7f,r2l; add.b #1,r2l; stc ccr,r6l; mov.w #0xbeef,r4; mov.w r4,@0x8200;
        // mov.w @0x8200,r5; rts
        Machine.run("fa7f8a01020e7904beef6b8482006b0582005470");
        // r8(10) is R2L and r8(14) is R6L, since 8-bit numbers 8..15 are the low bytes. 0x7f + 1 =
        // 0x80.
        assertEquals(0x80, r8(10));
        // 127 + 1 carries out of bit 3, goes negative and overflows signed. The mask leaves out
        // bits 7, 6 and 4 of the stored CCR.
        assertEquals(CCR.CCR_HALFCARRY | CCR.CCR_NEGATIVE | CCR.CCR_OVERFLOW, r8(14) & 0x2f);
        assertEquals(0xbeef, mc.cpu.reg.getR(5, 16));
    }

    @Test
    public void flagRules() throws Exception {
        // mov.b #0xff,r2l; inc r2l; stc ccr,r6l; rts
        Machine.run("faff0a0a020e5470");
        assertEquals(0, r8(10));
        assertEquals(CCR.CCR_ZERO, r8(14) & CCR.CCR_ZERO);
        // mov.b #0xff,r2l; not r2l; stc ccr,r6l; rts
        Machine.run("faff170a020e5470");
        assertEquals(0, r8(10));
        assertEquals(CCR.CCR_ZERO, r8(14) & CCR.CCR_ZERO);
        // mov.b #0,r2h; ldc #0,ccr; addx #0,r2h; stc ccr,r6l; rts: Z stays clear
        Machine.run("f20007009200020e5470");
        assertEquals(0, r8(14) & CCR.CCR_ZERO);
        // mov.b #0x7f,r2l; ldc #1,ccr; addx #0x80,r2l: 127 + -128 + 1 = 0, no overflow
        Machine.run("fa7f07019a80020e5470");
        assertEquals(0, r8(10));
        assertEquals(CCR.CCR_CARRY, r8(14) & 0x0f);
        // mov.b #0x80,r2l; ldc #1,ccr; subx #0xff,r2l: -128 - -1 - 1 = -128, no overflow
        Machine.run("fa800701baff020e5470");
        assertEquals(0x80, r8(10));
        assertEquals(CCR.CCR_NEGATIVE | CCR.CCR_CARRY, r8(14) & 0x0f);
    }

    @Test
    public void rteRestoresAStackedCcrWithBit7Set() throws Exception {
        // orc #0x80,ccr; wait for GO; push cont and CCR 0x81; rte
        // cont: xorc #0x80,ccr (the pending interrupt is taken); brn; stc ccr,r6l; ldc #0,ccr; rts
        Machine.start("0480f8016a8880036a08800447fa7902811c6df2790281816df25670058041fc020e07005470");
        Machine.waitFor(() -> Machine.read(Machine.MASKED) == 1);
        mc.sysCtrl.irq(2);
        Machine.write(Machine.GO, 1);
        Machine.waitFor(() -> Machine.read(Machine.DONE) == 1);
        assertEquals("2", Machine.log());
        // rte restores 0x81, and xorc then clears bit 7, leaving only C: 0x01.
        assertEquals(0x01, r8(14));
    }

    @Test
    public void interruptVectorAbove0x8000() throws Exception {
        // at 0x9000: mov.b #0x5a,r3l; mov.b r3l,@MARK; rte
        Machine.write(0x9000, "fb5a6a8b80055670");
        Machine.write(Machine.MARK, 0);
        // Vector n's 16-bit entry sits at address 2 * n, so address 6 is vector 3, the one
        // requested below.
        mc.memory.writeShort(6, (short) 0x9000);
        try {
            mc.sysCtrl.irq(3);
            Machine.waitFor(() -> Machine.read(Machine.MARK) == 0x5a);
        } finally {
            // Writes 0x0218 (0x0200 + 8 * 3) back even if the wait fails, so later tests are not
            // sent to 0x9000.
            mc.memory.writeShort(6, (short) (0x0200 + 8 * 3));
        }
        Machine.run("5470");
    }
}
