/*
 * Builds the simulated controller: the address map of ROM, a reserved gap, two RAM blocks and
 * memory-mapped peripherals, the CPU, and the list of peripherals to re-initialise. The
 * constructor must finish before start, which resets the CPU and every listed peripheral, marks
 * the state as running and starts the CPU. powerDown reads the standby control register to choose
 * between sleep and software standby, and only the latter resets the peripherals. state holds one
 * of the ST_ constants.
 */
package rcx;

import java.util.Vector;

//-------------------------------------------------------------------------------------------------------------
//		class Microcontroller
//-------------------------------------------------------------------------------------------------------------
public final class Microcontroller {
    //----------------------------------------------------------------------------------
    // Attributes
    //
    final ROM rom;
    final Memory memory = new Memory();
    final CPU cpu;
    final SystemController sysCtrl;
    final Timer_16bit frc;
    final Timer_8bit timer0;
    final Timer_8bit timer1;
    final SCI sci;
    final ADConverter adc;
    //
    int state;
    //
    public static final int ST_RUNNING	= 0;	// running...
    public static final int ST_SLEEP	= 1;	// => sleep mode
    public static final int ST_SW_STBY	= 2;	// => software-standby
    public static final int ST_HW_STBY	= 3;	// => hardware-standby
    //
    //---------------------------------------------------------------------------------
    // list of all installed objects which need to be re-initialized at reset-time
    //
    private final Vector  resetList;
    //---------------------------------------------------------------------------------
    // constructor
    //
    Microcontroller() {
        rom = new ROM(0x0000, 0x3FFF);          memory.addRegion(rom);
        memory.addRegion(new Reserved(0x4000, 0x7FFF));
        memory.addRegion(new RAM(0x8000, 0xEFFF));
        // The RAM blocks leave out 0xF000, the single address the motor driver claims, and the top
        // block ends at 0xFF87, below the port registers at 0xFFAC and up.
        memory.addRegion(new RAM(0xF001, 0xFF87));

        // The CPU is built first because SystemController takes it as an argument.
        cpu = new CPU(this);
        //
        // do all MMappedPeriphery objects ( all memory like objects ) here
        //
        resetList = new Vector();               // list of all installed PeripheralObjects
        //
        new Port1().install(memory, resetList);
        new Port2().install(memory, resetList);
        new Port3().install(memory, resetList);
        new Port4().install(memory, resetList);
        new Port5().install(memory, resetList);
        new Port6().install(memory, resetList);
        new Port7().install(memory, resetList);
        //
        sysCtrl = new SystemController(cpu);
        sysCtrl.install(memory, resetList);
        //
        timer0 = new Timer_8bit(sysCtrl, 0);    timer0.install(memory, resetList);
        timer1 = new Timer_8bit(sysCtrl, 1);    timer1.install(memory, resetList);
        //
        frc = new Timer_16bit(sysCtrl);		frc.install(memory, resetList);
        new Timer_WD().install(memory, resetList);
        //
        IRI iri;
              // The IR link is chosen in priority order: the GDB console when irSimulation is 2,
              // otherwise a named file or device if one was given, otherwise a UDP port. Feedback
              // mode wraps whichever was picked, and the result is handed to SCI.
              if(Simulator.irSimulation == 2) {		// *** IR_GDB ***
                  iri = new IRIGDBconsole();
        } else if(Simulator.irDevname != null) {			// *** IR file or device ***
            iri = new IRIfile(Simulator.irDevname);
        } else {							// *** IR UDP port ***
            iri = new IRIudp(Simulator.irUDPport);
        }
        if(Simulator.irFeedback) {					// *** IR feedback ***
            iri = new IRIfeedback(iri);
        }
        //
        sci = new SCI(sysCtrl, iri);
        sci.install(memory, resetList);
        //
        adc = new ADConverter(sysCtrl);         adc.install(memory, resetList);
        //
        new Motor_driver().install(memory, resetList);
    }
    //
    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //
    void start() {
        cpu.reset();
        resetPeriphery();
        state = ST_RUNNING;
        try {
            // An out-of-range priority ends the program. Any other exception from starting the CPU
            // is printed along with cpu.where(), and start then returns.
            cpu.setPriority(Simulator.cpuPriority);
            cpu.start();
        } catch(IllegalArgumentException e) {
            System.out.println("Illegal Argument");
            System.out.println("Priority is: "+Simulator.cpuPriority);
            System.out.println("         should be between 1 and 10");
            System.exit(0);
        } catch(Exception e) {
            System.out.print("Exception while running (");
            System.out.print(e.getClass().getName() + " [" + e.getMessage() + "] )\n\n");
            cpu.where();
        }
    }
    //
    void powerDown() {
        // If the register read fails, the exception is ignored and the value stays 0, which
        // selects sleep.
        byte standby_mode = 0;
        try {
            standby_mode = memory.readByte(0xFFC4) ;	// read Standby-Mode Control register
        }catch(Exception e){
        };
        // Bit 7 of the register picks the mode: 0x80 gives software standby, which also resets the
        // peripherals, while 0x00 gives sleep.
        if((standby_mode&0x80) == 0) {
            state = ST_SLEEP;
        } else {
            state = ST_SW_STBY;
            resetPeriphery();
        }
        if(Simulator.debugMode) {
            switch(state) {
            case ST_SLEEP:
                Simulator.dbgWindow.debugCPU.append("SLEEP Mode!!");
                break;
            case ST_SW_STBY:
                Simulator.dbgWindow.debugCPU.append("Software Standby Mode!!");
                break;
            default:
                Simulator.dbgWindow.debugCPU.append("unknown sleep mode!!! (--> error!!?)\n");
                break;
            }
        }
    }
    //
    private void resetPeriphery() {
        // The cast holds because resetList is filled only through MMappedPeriphery.install, which
        // adds the device itself.
        for(int i=0; i<resetList.size(); i++) {
            (((MMappedPeriphery) resetList.elementAt(i))).reset();
        }
    }
    //
    //-----------------------------------------------------------------------------------------------------------------
}
