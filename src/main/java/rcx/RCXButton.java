/*
 * Swing button for one RCX key, added to the main window at the position given by its
 * ButtonParameter. Pressing sets State to down (0). A normal release sets it back to up (1) and,
 * when the parameter's irq is nonzero, raises that interrupt through the system controller. Port4
 * and Port7 read State through getState.
 */
package rcx;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public final class RCXButton extends JButton {
    public final static ButtonParameter paramOnOff = new ButtonParameter("On-Off", RCXWindow.OnOffBPosition,5, Color.red);
    public final static ButtonParameter paramRun = new ButtonParameter("Run", RCXWindow.RunBPosition,4, Color.green);
    public final static ButtonParameter paramView = new ButtonParameter("View", RCXWindow.ViewBPosition, 0, Color.darkGray);
    public final static ButtonParameter paramPrgm = new ButtonParameter("Prgm", RCXWindow.PrgmBPosition, 0, Color.lightGray);
    //
    final ButtonParameter myParam;
    //
    private static final int BTN_DOWN = 0;
    private static final int BTN_UP = 1;
    //
    int State = BTN_UP;       // BTN_UP/BTN_DOWN
    //
    //---------------------------------------------------------
    // constructor
    //
    public RCXButton(ButtonParameter pm) {
        super(pm.name);
        myParam = pm;
        setBackground(myParam.color);
        Simulator.mainWindow.getContentPane().add(this,myParam.pos);
        //
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                State = BTN_DOWN;
            }
            public void mouseReleased(MouseEvent e) {
                // right button keeps the button held down
                if((e.getModifiers()&InputEvent.BUTTON3_MASK)!=0) {
                    getModel().setArmed(true);
                    getModel().setPressed(true);
                } else {
                    State = BTN_UP;
                    if (myParam.irq!=0) { // generate IRQ
                        Simulator.system.sysCtrl.irq(myParam.irq);
                    }
                }
            }
        });
    }
    //
    //---------------------------------------------------------

     public int getState() {
        return(State);
    }
    //
}
