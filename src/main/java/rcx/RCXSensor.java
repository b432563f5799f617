package rcx;

import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JSlider;

/**
 * A sensor input or the battery: the slider sets the 10-bit value (0..1023) the A/D converter
 * samples.
 */
public final class RCXSensor extends JSlider {
    public RCXSensor(GridBagConstraints pos, String name, int orientation) {
        // The slider starts at 1023, so every input reads full scale until it is moved.
        super(orientation, 0, 1023, 1023);
        setBorder(BorderFactory.createTitledBorder(name));
        Simulator.mainWindow.getContentPane().add(this, pos);
    }
}
