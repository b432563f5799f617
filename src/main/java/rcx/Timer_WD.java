/*
 * Reserves the watchdog's two register addresses, 0xFFA8–0xFFA9, as its own memory region.
 */
package rcx;

public final class Timer_WD extends MMappedPeriphery {
    
    // address shortcuts
    private final static int TCSR = 0xFFA8;
    private final static int TCNT = 0xFFA9;
    
    Timer_WD() {
        id = "Watchdog Timer";
    }
    
    void install(Memory m) {
        from = TCSR;
        to =  TCNT;
        m.addRegion(this);
    }
}
