package rcx;

import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows the command the motor driver gives one motor output: FREE, REV, FWD or BREAK.
 */
public final class RCXMotor extends JLabel {
    private static final String[] COMMANDS = {"FREE", "REV", "FWD", "BREAK"};  // Motor_driver's 0..3
    //
    public RCXMotor(GridBagConstraints pos) {
        super(COMMANDS[Motor_driver.FREE], SwingConstants.CENTER);
        setBorder(BorderFactory.createEtchedBorder());
        Simulator.mainWindow.getContentPane().add(this, pos);
    }
    //
    void cmd(int command) {
        // The mask keeps every command inside the four-entry table. For example, 5 & 3 = 1 shows
        // REV.
        setText(COMMANDS[command & 3]);
    }
}
