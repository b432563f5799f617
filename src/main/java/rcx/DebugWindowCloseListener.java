/*
 * When the debug window starts closing, this listener switches off Simulator.debugMode and
 * disposes that window.
 */
package rcx;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DebugWindowCloseListener extends WindowAdapter
{
  private final DebugWindow debugWindow;
  
  DebugWindowCloseListener(DebugWindow debugWindow)
  {
    this.debugWindow = debugWindow;
  }
  
  public final void windowClosing(WindowEvent e)
  {
    Simulator.debugMode = false;
    debugWindow.dispose();
  }
}
