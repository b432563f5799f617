/*
 * Parses the command line into static fields that other classes read, then builds the parts in a
 * fixed order: main window, optional debug window, microcontroller, ROM image, optional GDB stub,
 * CPU start. The windows must exist before the microcontroller, because peripherals such as SCI,
 * RCXMotor and RCXSensor add their displays to them in their constructors. Any bad option, missing
 * value, second image or unloadable image prints a message and exits with status 1.
 */
package rcx;

import java.io.IOException;

/**
 * Starts the simulator: reads the options, builds the window and the microcontroller, loads the
 * ROM image and lets the CPU run. The flags below are read by all parts of the simulator.
 */
public final class Simulator {
    //---------------------------------------------------------
    // IR interface selection
    //
    static int irSimulation = 0;                // 2 = IR to the GDB console
    /**
     * Set by -irdev; while it stays null, UDP on irUDPport is chosen.
     */
    static String irDevname = null;             // file or serial device, null = UDP
    /**
     * Set by -irport.
     */
    static int irUDPport = 0;                   // 0 = any free port
    /**
     * Set by -irfeedback.
     */
    static boolean irFeedback = false;          // echo every sent byte
    //
    static int cpuPriority = Thread.NORM_PRIORITY;
    //
    //---------------------------------------------------------
    // debug flags
    //
    static boolean debugMode = false;
    /**
     * Set by -port: peripherals print every register access.
     */
    static boolean dbgPortMode = false;
    static boolean traceMode = false;
    static boolean verboseMode = false;
    static boolean stepMode = false;
    static boolean dbgIrqMode = false;
    static boolean dbgSCIMode = false;
    //
    //---------------------------------------------------------
    // the parts
    //
    static DebugWindow dbgWindow = null;
    static GDBStub myGDBStub = null;
    static Microcontroller system = null;
    static RCXWindow mainWindow = null;
    //
    private static final String USAGE =
        "usage: java -jar rcx.jar [options] ROM-IMAGE\n" +
        "  -debug          open the debug window\n" +
        "  -trace          print every executed instruction\n" +
        "  -verbose        print CCR, stack and registers after every instruction\n" +
        "  -step           wait for a key (Enter) before every CPU tick\n" +
        "  -port           log every peripheral access\n" +
        "  -irq            log interrupt requests\n" +
        "  -sci            log the bytes of the serial (IR) port\n" +
        "  -gdb PORT       wait for a GDB connection on PORT before running\n" +
        "  -irport PORT    IR over UDP on PORT (default 0: any free port)\n" +
        "  -irdev NAME     IR over a file or serial device\n" +
        "  -irgdb          IR output to the GDB console\n" +
        "  -irfeedback     receive every sent IR byte again\n" +
        "  -priority N     priority of the CPU thread (1..10)\n";
    //
    private static void usage(String message) {
        System.err.println(message);
        System.err.print(USAGE);
        System.exit(1);
    }
    //
    private static String value(String[] args, int i) {
        // args[i - 1] is always the option itself, since callers pass ++i; usage exits, so args[i]
        // is never read past the end.
        if (i >= args.length) usage("option " + args[i - 1] + " needs a value");
        return args[i];
    }
    //
    private static int number(String[] args, int i) {
        try {
            // Example: "-gdb x" ends in usage with "not a number: x".
            return Integer.parseInt(value(args, i));
        } catch (NumberFormatException e) {
            usage("option " + args[i - 1] + ": not a number: " + args[i]);
        }
        // Reached only to satisfy the compiler, because usage has already exited.
        return 0;
    }
    //
    //---------------------------------------------------------
    // main
    //
    public static void main(String[] args) {
        String image = null;
        int gdbPort = -1;
        // Options may come before or after the image. Options that take a value advance i, so for
        // "-gdb 1234 rom.bin" the 1234 becomes gdbPort and is not taken as the image.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-debug")) debugMode = true;
            else if (a.equals("-trace")) traceMode = true;
            else if (a.equals("-verbose")) verboseMode = true;
            else if (a.equals("-step")) stepMode = true;
            else if (a.equals("-port")) dbgPortMode = true;
            else if (a.equals("-irq")) dbgIrqMode = true;
            else if (a.equals("-sci")) dbgSCIMode = true;
            else if (a.equals("-gdb")) gdbPort = number(args, ++i);
            else if (a.equals("-irport")) irUDPport = number(args, ++i);
            else if (a.equals("-priority")) cpuPriority = number(args, ++i);
            else if (a.equals("-irgdb")) irSimulation = 2;
            else if (a.equals("-irfeedback")) irFeedback = true;
            else if (a.equals("-irdev")) irDevname = value(args, ++i);
            else if (a.startsWith("-")) usage("unknown option: " + a);
            else if (image != null) usage("more than one ROM image: " + a);
            else image = a;
        }
        // usage exits, so from here on image is never null.
        if (image == null) usage("no ROM image given");

        // RCXMotor and RCXSensor add themselves to mainWindow's content pane when they are built,
        // so the window must exist before the microcontroller.
        mainWindow = new RCXWindow();
        // Besides the timers, SCI and SystemController also add their register displays to this
        // window.
        if (debugMode) {
            // the timers add their register displays to it while the microcontroller is built
            dbgWindow = new DebugWindow();
            dbgWindow.setVisible(true);
        }
        system = new Microcontroller();
        try {
            // ROM.load refuses an image larger than the ROM with an IOException, which ends the
            // program here.
            system.rom.load(image);
        } catch (IOException e) {
            System.err.println("cannot load ROM image: " + e.getMessage());
            System.exit(1);
        }
        // pack comes after the microcontroller, so the layout includes every part that has added
        // itself.
        mainWindow.pack();
        mainWindow.setVisible(true);

        // gdbPort stays -1 unless -gdb was given; port 0 is accepted.
        if (gdbPort >= 0) {
            myGDBStub = new GDBStub(gdbPort, system);
        }
        // Runs last, after the ROM image and the optional GDB stub are in place.
        system.start();
    }
}
