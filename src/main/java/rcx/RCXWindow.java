package rcx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;

/**
 * The brick: sensors 1 2 3 in the top row, the LCD in the middle with On-Off and View on its left
 * and Run and Prgm on its right, motors A B C in the bottom row and the battery at the side. The
 * parts add themselves to the content pane at the positions below.
 */
public final class RCXWindow extends JFrame {
    //
    //   column:   0        1        2        3        4        5
    //   row 0:             S1       S2       S3
    //   row 1:    On-Off   LCD (3 columns)   Run      SBATT (rows 1-2)
    //   row 2:    View                       Prgm
    //   row 3:             MA       MB       MC
    //
    public static GridBagConstraints S1Position = position(1, 0, 1, 1);
    public static GridBagConstraints S2Position = position(2, 0, 1, 1);
    public static GridBagConstraints S3Position = position(3, 0, 1, 1);
    public static GridBagConstraints OnOffBPosition = position(0, 1, 1, 1);
    public static GridBagConstraints ViewBPosition = position(0, 2, 1, 1);
    /**
     * The LCD spans columns 1-3 and rows 1-2, so On-Off/View sit left of it and Run/Prgm right of
     * it.
     */
    public static GridBagConstraints LCDPosition = position(1, 1, 3, 2);
    public static GridBagConstraints RunBPosition = position(4, 1, 1, 1);
    public static GridBagConstraints PrgmBPosition = position(4, 2, 1, 1);
    /**
     * The battery slider spans rows 1 and 2 in the last column.
     */
    public static GridBagConstraints SBATTPosition = position(5, 1, 1, 2);
    public static GridBagConstraints MAPosition = position(1, 3, 1, 1);
    public static GridBagConstraints MBPosition = position(2, 3, 1, 1);
    public static GridBagConstraints MCPosition = position(3, 3, 1, 1);
    //
    private static GridBagConstraints position(int x, int y, int width, int height) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.gridheight = height;
        // Every part fills its whole cell in both directions, with a 4-pixel gap on each side.
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 4, 4, 4);
        return c;
    }
    //
    public RCXWindow() {
        super("RCX");
        // The parts add themselves with GridBagConstraints, which the content pane's default
        // BorderLayout would reject. This must therefore run before any part is built.
        getContentPane().setLayout(new GridBagLayout());
        // Closing the brick window ends the whole program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
