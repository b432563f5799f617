/*
 * Checks the simulated peripherals of the shared Machine from both sides: clicks on main-window
 * buttons, sensor values set on the Swing thread and small programs run by the CPU, followed by
 * reads of registers, window texts, the debug window and the handler log. parts looks only at the
 * direct children of the main window's content pane, in their order there, which the tests rely on
 * when they take the first sensor or LCD or the motors by index.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PeripheryTest {
    private static Microcontroller mc;

    @BeforeClass
    public static void machine() throws Exception {
        mc = Machine.get();
    }

    private static <T> List<T> parts(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : Simulator.mainWindow.getContentPane().getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
        }
        return found;
    }

    private static RCXButton button(String name) {
        for (RCXButton b : parts(RCXButton.class)) if (b.getText().equals(name)) return b;
        throw new AssertionError(name);
    }

    private static void click(RCXButton b, int id, int button) throws Exception {
        // invokeAndWait runs the event on the Swing thread and returns only after the button has
        // handled it, so the register checks that follow see its effect.
        SwingUtilities.invokeAndWait(() -> b.dispatchEvent(new MouseEvent(b, id, 0, 0, 5, 5, 1, false, button)));
    }

    @Test
    public void buttonsRaiseIrqsAndReadOnTheirPorts() throws Exception {
        // Resets the log so only the button's interrupt ends up in it.
        Machine.run("5470");
        // IER bit 0 enables IRQ0, whose handler logs vector 4.
        Machine.write(0xffc7, 0x01);
        try {
            RCXButton run = button("Run");
            click(run, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
            // Pressing clears bit 0x04 of 0xffb7 but raises no interrupt yet; the release sets it
            // again and the interrupt follows.
            assertEquals(0, Machine.read(0xffb7) & 0x04);
            assertEquals("", Machine.log());
            click(run, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
            assertEquals(0x04, Machine.read(0xffb7) & 0x04);
            Machine.waitFor(() -> Machine.log().equals("4"));

            RCXButton view = button("View");
            click(view, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
            // View held clears bit 0x40 of 0xffbe, leaving 0x80; the release restores 0xc0.
            assertEquals(0x80, Machine.read(0xffbe));
            click(view, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
            assertEquals(0xc0, Machine.read(0xffbe));

            RCXButton prgm = button("Prgm");                // a right click keeps it held
            click(prgm, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3);
            click(prgm, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3);
            // Prgm held clears bit 0x80, leaving 0x40; the left click then releases it.
            assertEquals(0x40, Machine.read(0xffbe));
            click(prgm, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
            click(prgm, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
            assertEquals(0xc0, Machine.read(0xffbe));
            assertEquals(0x02, Machine.read(0xffb7) & 0x02);
        } finally {
            // Disables the IRQ again so later tests get no stray log entries.
            Machine.write(0xffc7, 0);
        }
    }

    @Test
    public void motorRegisterShowsInTheWindow() throws Exception {
        Machine.run("fa866a8af0005470");               // mov.b #0x86,r2l; mov.b r2l,@0xf000; rts
        List<RCXMotor> motors = parts(RCXMotor.class);
        assertEquals("FWD", motors.get(0).getText());
        assertEquals("REV", motors.get(1).getText());
        assertEquals("FWD", motors.get(2).getText());
    }

    @Test
    public void adConverterSamplesTheSensors() throws Exception {
        RCXSensor s1 = parts(RCXSensor.class).get(0);
        // Sets the first sensor's value on the Swing thread before the conversion starts.
        SwingUtilities.invokeAndWait(() -> s1.setValue(0x2a5));
        Machine.run("fa733ae85470");                   // ADCSR = ADIE|ADST|SCAN|CH3; rts
        // The handler logging 35 shows the conversion interrupt ran; bit 0x80 of 0xffe8 must be
        // set too.
        Machine.waitFor(() -> Machine.log().startsWith("35"));
        assertEquals(0x80, Machine.read(0xffe8) & 0x80);
        Machine.run("fa003ae85470");                   // ADCSR = 0 on the CPU thread, as convert() runs; rts
        // The 10-bit value sits left-aligned in 16 bits: 0x2a5 << 6 = 0xa940, read as 0xa9 and
        // 0x40.
        assertEquals(0xa9, Machine.read(0xffe4));
        assertEquals(0x40, Machine.read(0xffe5));
        // 1023 << 6 = 0xffc0, so the upper byte is 0xff.
        assertEquals(0xff, Machine.read(0xffe6));      // battery at 1023
    }

    @Test
    public void lcdDriverDecodesI2cFromPort6() throws Exception {
        // P6DDR bits 5, 6; start; 0x7c, 0x00, 0xa5 each with a ninth clock (SDA an input); stop
        Machine.run("7fb970507fb970607fbb70607fbb70507fbb72607fbb7250f87c5516f8005512f8a5550e"
                    + "7fbb72607fbb70507fbb70605470f908100844067fbb706040047fbb72607fbb7050"
                    + "7fbb72501a0946e67fb972607fbb70507fbb72507fb970605470");
        LCD lcd = parts(LCD.class).get(0);
        // displayRAM is private, so it is read by reflection; its first cell must hold 0xa5, the
        // byte sent after 0x7c and 0x00.
        Field ram = LCD.class.getDeclaredField("displayRAM");
        ram.setAccessible(true);
        assertEquals(0xa5, ((int[]) ram.get(lcd))[0]);
        String log = ((JTextArea) Simulator.dbgWindow.debugLCD.getViewport().getView()).getText();
        assertTrue(log, log.contains("received: 0x7c") && log.contains("data received: 0xa5"));
    }

    @Test
    public void timersRaiseTheirInterrupts() throws Exception {
        Machine.run("5470");
        mc.memory.writeShort(0xff94, (short) 0x0100);  // OCRA
        Machine.write(0xff90, 0x08);                    // TIER: OCIAE
        // OCRA 0x0100 with the compare-match A interrupt enabled leads to vector 16; the interrupt
        // is then turned off, but its flag stays set.
        Machine.waitFor(() -> Machine.log().contains("16"));
        Machine.write(0xff90, 0);
        assertEquals(0x08, Machine.read(0xff91) & 0x08); // OCFA
        Machine.write(0xffc8, 0x20);                    // timer 0 TCR: OVIE
        // Timer 0 overflow leads to vector 21.
        Machine.waitFor(() -> Machine.log().contains("21"));
        Machine.write(0xffc8, 0);
        assertEquals(0x20, Machine.read(0xffc9) & 0x20); // OVF
        assertEquals(0, Machine.read(0xff98));           // ICRA
        // Only checks that the read raises no bus error; Machine.read turns one into an
        // AssertionError.
        Machine.read(0xffa8);                            // watchdog TCSR
    }

    @Test
    public void port4OutputBitReadsBackWhatWasWritten() throws Exception {
        // Bit 0x40 is set in 0xffb5 first, then set and cleared in 0xffb7, which must read back
        // each value.
        Machine.write(0xffb5, 0x40);
        Machine.write(0xffb7, 0x40);
        assertEquals(0x40, Machine.read(0xffb7) & 0x40);
        Machine.write(0xffb7, 0x00);
        assertEquals(0, Machine.read(0xffb7) & 0x40);
    }

    @Test
    public void portLogNamesDeviceAndAddress() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard output, where the port log is printed while dbgPortMode is on; the
        // finally block restores both so other tests run quietly.
        System.setOut(new PrintStream(log, true));
        Simulator.dbgPortMode = true;
        try {
            for (int port : new int[] {0xffb2, 0xffb3, 0xffb6, 0xffba}) {   // Ports 1, 2, 3, 5
                Machine.write(port, 0x55);
                Machine.read(port);
            }
        } finally {
            Simulator.dbgPortMode = false;
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("Port1 readByte [from 0xffb2]"));
        assertTrue(log.toString(), log.toString().contains("Port5 writeByte 0x55 to 0xffba"));
    }
}
