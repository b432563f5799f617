/*
 * Builds the debug frame, with a tabbed pane on top that holds the register panels and three log
 * areas, and a row of six checkboxes below that toggle Simulator's static debug flags. The log
 * areas and register panels are public so other code can write into them. setStates copies the
 * current flags into the checkboxes; the constructor runs it once, and it can be called again to
 * resynchronise. Closing the frame clears Simulator.debugMode and disposes it through
 * DebugWindowCloseListener.
 */
package rcx;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class DebugWindow extends JFrame
{
  public final AutoScrollingJTextArea debugCPU = new AutoScrollingJTextArea("CPU Protokoll:\n",5,20);
  public final AutoScrollingJTextArea debugLCD   = new AutoScrollingJTextArea("Display Protokoll:\n",15,20);
  public final AutoScrollingJTextArea debugGDB  = new AutoScrollingJTextArea("GDB Communication:\n",15,20);
  public final RegisterPanel debugSCIReg = new RegisterPanel("SCI");
  public final RegisterPanel debugTimer16Reg = new RegisterPanel("16-Bit FRT");
  public final RegisterPanel[] debugTimer8Reg = {new RegisterPanel("8-Bit-Timer CH1"),
                            new RegisterPanel("8-Bit Timer CH2")};
  public final RegisterPanel debugMiscReg = new RegisterPanel("Misc  ( SystemController )");
  private final JCheckBox stepB = new JCheckBox("Step");
  private final JCheckBox traceB = new JCheckBox("Trace");
  private final JCheckBox verboseB = new JCheckBox("Verbose");
  private final JCheckBox portB = new JCheckBox("Port");
  private final JCheckBox irqB = new JCheckBox("IRQ");
  private final JCheckBox sciB = new JCheckBox("SCI");

  public DebugWindow()
  {
    super("Debug");
    final Container contentPane = this.getContentPane();
    final GridBagLayout gridbag = new GridBagLayout();
    final GridBagConstraints c = new GridBagConstraints();
    contentPane.setLayout(gridbag);

    final JPanel debugPanel = new JPanel(new GridLayout(1,1));
    debugPanel.setPreferredSize(new Dimension(400,700));
    // The tab row spans every column and has weight 1 with BOTH fill, so all extra space from
    // resizing goes to the tabs.
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(debugPanel, c);
    contentPane.add(debugPanel);

    final JPanel registerPanel = new JPanel();
    registerPanel.add(debugSCIReg);
    registerPanel.add(debugTimer16Reg);
    registerPanel.add(debugTimer8Reg[0]);
    registerPanel.add(debugTimer8Reg[1]);
    registerPanel.add(debugMiscReg);

    final JTabbedPane tb = new JTabbedPane();
    tb.addTab("Registers", null, registerPanel, "the registers of the periphery");
    tb.addTab("GDB", null, debugGDB, "the GDB communication");
    tb.addTab("LCD", null, debugLCD, "the I2C-bus communication to the display driver");
    tb.addTab("CPU", null, debugCPU, "CPU status messages");
    debugPanel.add(tb);

    // Weights drop to 0 so the checkbox row keeps its preferred height; each checkbox then takes
    // one cell of row 1, columns 0 to 5.
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridy = 1;

    c.gridx = 0;
    gridbag.setConstraints(stepB,c);
    contentPane.add(stepB);

    c.gridx = 1;
    gridbag.setConstraints(traceB, c);
    contentPane.add(traceB);

    c.gridx = 2;
    gridbag.setConstraints(verboseB, c);
    contentPane.add(verboseB);

    c.gridx = 3;
    gridbag.setConstraints(portB, c);
    contentPane.add(portB);

    c.gridx = 4;
    gridbag.setConstraints(irqB, c);
    contentPane.add(irqB);

    c.gridx = 5;
    gridbag.setConstraints(sciB, c);
    contentPane.add(sciB);

    // The checkboxes start out mirroring the current flags, which matters because the listeners
    // below flip the flags rather than reading the checkbox state.
    setStates();

    pack();

    // Each listener inverts its flag, so a checkbox and its flag agree only while they started in
    // step; setStates brings them back into line.
    stepB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          Simulator.stepMode = !Simulator.stepMode;
        }
    });

    traceB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          Simulator.traceMode = !Simulator.traceMode;
        }
    });

    verboseB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          Simulator.verboseMode = !Simulator.verboseMode;
        }
    });

    portB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
        Simulator.dbgPortMode = !Simulator.dbgPortMode;
        }
    });

    irqB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          Simulator.dbgIrqMode = !Simulator.dbgIrqMode;
        }
    });

    sciB.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          Simulator.dbgSCIMode = !Simulator.dbgSCIMode;
        }
    });

    // On closing, debugMode is turned off and the frame is released.
    this.addWindowListener(new DebugWindowCloseListener(this));
  }

  public void setStates ()
  {
    stepB.setSelected(Simulator.stepMode);
    traceB.setSelected(Simulator.traceMode);
    verboseB.setSelected(Simulator.verboseMode);
    portB.setSelected(Simulator.dbgPortMode);
    irqB.setSelected(Simulator.dbgIrqMode);
    sciB.setSelected(Simulator.dbgSCIMode);
  }
}
