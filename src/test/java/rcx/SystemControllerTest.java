package rcx;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemControllerTest {
    private static final int IER = 0xffc7;
    // orc #0x80,ccr; mov.b #1,r0l; mov.b r0l,@MASKED; wait until GO; andc #0x7f,ccr; rts
    private static final String MASKED = "0480f8016a8880036a08800447fa067f5470";
    private static Microcontroller mc;

    @BeforeClass
    public static void machine() throws Exception {
        mc = Machine.get();
    }

    private static int frc() {
        // FRC as a big-endian 16-bit value built from its two bytes.
        return Machine.read(0xff92) << 8 | Machine.read(0xff93);
    }

    @After
    public void disableIrqs() throws Exception {
        Machine.write(IER, 0);
    }

    @Test
    public void irq0ReachesItsHandlerAndReturns() throws Exception {
        Machine.run("5470");
        Machine.write(IER, 0x01);
        mc.sysCtrl.irq(4);
        Machine.waitFor(() -> Machine.log().equals("4"));
        // A second run shows the CPU came back from the handler to the idle loop.
        Machine.run("5470");
    }

    @Test
    public void pendingRequestsWaitForTheIBitAndGoLowestVectorFirst() throws Exception {
        Machine.write(IER, 0x01);
        Machine.start(MASKED);
        Machine.waitFor(() -> Machine.read(Machine.MASKED) == 1);
        mc.sysCtrl.irq(21);
        mc.sysCtrl.irq(4);
        Thread.sleep(50);
        assertEquals("", Machine.log());
        Machine.write(Machine.GO, 1);
        Machine.waitFor(() -> Machine.read(Machine.DONE) == 1);
        Machine.waitFor(() -> Machine.log().equals("4 21"));
    }

    @Test
    public void irqDroppedWhileIerBitClear() throws Exception {
        Machine.run("5470");
        mc.sysCtrl.irq(4);
        Machine.write(IER, 0x01);
        Thread.sleep(50);
        Machine.run("5470");
        assertEquals("", Machine.log());
    }

    @Test
    public void softwareStandbyResetsAndFreezesTheTimersUntilAnIrq() throws Exception {
        Machine.write(0xffca, 0x12);                   // TCORA of timer 0
        Machine.write(IER, 0x01);
        // bset #7,@SYSCR; sleep; bclr #7,@SYSCR; rts
        Machine.start("7fc4707001807fc472705470");
        // the peripherals are reset one after another: the FRT after timer 0
        Machine.waitFor(() -> mc.state == Microcontroller.ST_SW_STBY && Machine.read(0xffca) == 0xff && frc() == 0);
        // 20 ms later FRC must still be 0, frozen in standby.
        Thread.sleep(20);
        assertEquals(0, frc());
        mc.sysCtrl.irq(4);
        Machine.waitFor(() -> Machine.read(Machine.DONE) == 1);
        assertEquals("4", Machine.log());
        assertEquals(Microcontroller.ST_RUNNING, mc.state);
    }

    @Test
    public void sleepKeepsTheTimersCounting() throws Exception {
        Machine.write(IER, 0x01);
        Machine.start("01805470");                     // sleep; rts
        Machine.waitFor(() -> mc.state == Microcontroller.ST_SLEEP);
        int frc = frc();
        // In sleep FRC keeps counting, unlike in standby.
        Machine.waitFor(() -> frc() != frc);
        mc.sysCtrl.irq(4);
        Machine.waitFor(() -> Machine.read(Machine.DONE) == 1);
    }
}
