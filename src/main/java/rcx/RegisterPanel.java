package rcx;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A titled group of register displays, one under another.
 */
public final class RegisterPanel extends JPanel {
    public RegisterPanel(String title) {
        // Y_AXIS stacks each added display under the previous one.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
