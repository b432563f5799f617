package rcx;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows one 8-bit register bit by bit: the name (with the description as tool tip) and the hex
 * value on the left, then bit 7 down to bit 0, each under its name. The register calls value()
 * whenever it changes.
 */
public final class RegisterDisplay extends JPanel {
    private final JLabel hex = new JLabel("", SwingConstants.CENTER);
    private final JLabel[] bits = new JLabel[8];
    //
    RegisterDisplay(MMappedPeriphery.BinaryRegister reg, String name, String description, String[] bitNames) {
        // Two rows of nine, filled in add order. The top row holds the name and the eight bit
        // names; the bottom row holds the hex value and the eight bit values.
        super(new GridLayout(2, 9, 4, 0));
        JLabel nameLabel = new JLabel(name, SwingConstants.CENTER);
        nameLabel.setToolTipText(description);
        add(nameLabel);
        // bitNames is indexed by bit number with bit 0 first, but the columns run from bit 7 down.
        for (int i = 7; i >= 0; i--) {
            add(new JLabel(bitNames[i], SwingConstants.CENTER));
        }
        add(hex);
        for (int i = 7; i >= 0; i--) {
            bits[i] = new JLabel("", SwingConstants.CENTER);
            bits[i].setToolTipText(bitNames[i]);
            add(bits[i]);
        }
        // Shows the current value at once; every later change arrives through value().
        value(reg.toInteger());
        reg.setVisual(this);
    }
    //
    void value(int v) {
        // Only the low 8 bits are shown.
        hex.setText("0x" + Integer.toHexString(v & 0xff));
        for (int i = 0; i < 8; i++) {
            bits[i].setText(((v >> i) & 1) == 1 ? "1" : "0");
        }
    }
}
