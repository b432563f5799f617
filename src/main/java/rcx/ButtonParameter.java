/*
 * Holds a button's label, grid-bag placement, interrupt number and colour as public fields, all
 * set by the constructor.
 */
package rcx;

import java.awt.Color;
import java.awt.GridBagConstraints;

final class ButtonParameter {
  public String name = "xxx";
  public int irq = 0;
  public GridBagConstraints pos;
  public Color color = Color.white;

  ButtonParameter(String iname, GridBagConstraints ipos, int iirq, Color icolor) {
    name = iname;
    pos = ipos;
    irq = iirq;
    color = icolor;
  }
}
