/*
 * Wraps a read-only text area in a scroll pane whose append also moves the viewport down by the
 * text area's height, so newly added text comes into view.
 */
package rcx;

import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class AutoScrollingJTextArea extends JScrollPane {
  private final JTextArea myJTextArea;

  AutoScrollingJTextArea(String string, int rows, int columns) {
    myJTextArea = new JTextArea(string);
    myJTextArea.setEditable(false);
    setViewportView(myJTextArea);
  }

  public void append(String newText) {
    myJTextArea.append(newText);
    getViewport().setViewPosition(new Point(0, myJTextArea.getHeight()));
    revalidate();
  }

  public void setEditable(boolean flag) {
    myJTextArea.setEditable(flag);
  }
}
