/*
 * Checks that SCR writes made through memory show up in SCR's RegisterDisplay, and that closing
 * the debug window turns debug mode off and disposes of it. The finally block afterwards clears
 * SCR and sets debugMode back to true.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DebugWindowTest {
    private static String shown(Container display, int component) {
        return ((JLabel) display.getComponent(component)).getText();
    }

    @Test
    public void registerWritesShowAndClosingEndsDebugMode() throws Exception {
        Machine.get();
        // Index 1 is SCR, because SCI adds the SMR, SCR and SSR displays in that order.
        Container scr = (Container) Simulator.dbgWindow.debugSCIReg.getComponent(1);
        assertEquals("SCR", shown(scr, 0));
        Machine.write(0xffda, 0x30);
        Machine.write(0xffda, 0);
        Machine.write(0xffda, 0x20);
        // In the 2×9 grid, index 9 holds the hex label and indices 10..17 hold bits 7..0, so bit 5
        // is at index 12 and bit 4 at index 13.
        assertEquals("0x20", shown(scr, 9));
        assertEquals("1", shown(scr, 12));                 // TE, bit 5
        assertEquals("0", shown(scr, 13));                 // RE, bit 4

        DebugWindow window = Simulator.dbgWindow;
        try {
            SwingUtilities.invokeAndWait(() ->
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            assertFalse(Simulator.debugMode);
            assertFalse(window.isDisplayable());
        } finally {
            // Leaves SCR at 0 with debug mode back on, for the other tests that share the machine.
            Machine.write(0xffda, 0);
            Simulator.debugMode = true;
        }
    }
}
