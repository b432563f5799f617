package rcx;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

/**
 * The one started machine of the test run, built as Simulator builds it with -debug. Its image
 * stores 0x5a at RESET_MARK, clears the I bit and waits in an idle loop: a byte written to
 * MAILBOX calls the program at that byte << 8 and then sets DONE. Every vector but reset leads to
 * a handler that appends its vector number to the log at LOG and returns with RTE.
 */
final class Machine {
    /**
     * Addresses of the test image's variables in RAM; the idle loop, the programs and the handlers
     * all use them.
     */
    static final int MAILBOX = 0x8000, RESET_MARK = 0x8001, DONE = 0x8002, MASKED = 0x8003,
                     GO = 0x8004, MARK = 0x8005, LOG_PTR = 0x8010, PROGRAM = 0x8100, LOG = 0xa000;
    static int irPort;
    private static Microcontroller mc;

    static synchronized Microcontroller get() throws Exception {
        if (mc == null) {
            // A free UDP port is found by binding port 0 and closing the socket.
            try (DatagramSocket s = new DatagramSocket()) { irPort = s.getLocalPort(); }
            Simulator.irUDPport = irPort;
            Simulator.debugMode = true;
            Simulator.mainWindow = new RCXWindow();
            Simulator.dbgWindow = new DebugWindow();
            Simulator.dbgWindow.setVisible(true);
            mc = Simulator.system = new Microcontroller();
            mc.rom.load(image().getPath());
            Simulator.mainWindow.pack();
            Simulator.mainWindow.setVisible(true);
            mc.start();
            // Waits until the reset code has run, so the log and the idle loop are ready.
            waitFor(() -> read(RESET_MARK) == 0x5a);
        }
        return mc;
    }

    private static File image() throws Exception {
        // The image is 0x500 bytes, enough for the shared handler at 0x0400.
        byte[] rom = new byte[0x500];
        // Vectors 0 to 36, two big-endian bytes each. Every stub is 8 bytes at 0x200 + 8v; the
        // last, for vector 36, starts at 0x320 and ends before 0x400.
        for (int v = 0; v <= 36; v++) {                 // vector table
            int handler = v == 0 ? 0x0100 : 0x0200 + 8 * v;
            rom[2 * v] = (byte) (handler >> 8);
            rom[2 * v + 1] = (byte) handler;
            if (v > 0) {                                // mov.w r0,@-r7; mov.b #v,r0l; jmp @0x400
                put(rom, handler, "6df0f8" + String.format("%02x", v) + "5a000400");
            }
        }
        // mov.w #0xff00,r7; mov.w #0xa000,r0; mov.w r0,@LOG_PTR; mov.b #0x5a,r0l;
        // mov.b r0l,@RESET_MARK; andc #0x7f,ccr
        // idle: mov.b @MAILBOX,r0l; beq idle; mov.b r0l,r0h; mov.b #0,r0l; mov.b r0l,@MAILBOX;
        // jsr @r0; mov.b #1,r1l; mov.b r1l,@DONE; bra idle
        put(rom, 0x0100, "7907ff007900a0006b808010f85a6a888001067f6a08800047fa0c80f8006a888000"
                         + "5d00f9016a89800240e8");
        // mov.w r1,@-r7; mov.w @LOG_PTR,r1; mov.b r0l,@r1; adds #1,r1; mov.w r1,@LOG_PTR;
        // mov.w @r7+,r1; mov.w @r7+,r0; rte
        put(rom, 0x0400, "6df16b01801068980b016b8180106d716d705670");
        File f = File.createTempFile("rcx", ".bin");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(rom); }
        return f;
    }

    /**
     * Two hex digits per byte; an odd trailing digit is ignored, and a non-hex digit throws
     * NumberFormatException.
     */
    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static void put(byte[] rom, int at, String hex) {
        byte[] b = bytes(hex);
        System.arraycopy(b, 0, rom, at, b.length);
    }

    static void write(int at, String hex) throws Exception {
        byte[] b = bytes(hex);
        for (int i = 0; i < b.length; i++) write(at + i, b[i]);
    }

    static void write(int at, int value) throws Exception {
        mc.memory.writeByte(at, (byte) value);
    }

    /**
     * A bus error becomes an AssertionError, so BooleanSupplier lambdas can call this without a
     * checked exception.
     */
    static int read(int at) {
        try {
            return mc.memory.readByte(at) & 0xff;
        } catch (BusErrorException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the program at PROGRAM; the log and the flags start empty. */
    static void start(String hex) throws Exception {
        write(PROGRAM, hex);
        // Everything is reset before MAILBOX is written, because a non-zero mailbox makes the idle
        // loop call the program. 0x8100 >> 8 = 0x81, and the loop calls 0x81 << 8.
        mc.memory.writeShort(LOG_PTR, (short) LOG);
        write(DONE, 0);
        write(MASKED, 0);
        write(GO, 0);
        write(MAILBOX, PROGRAM >> 8);
    }

    /** Runs the program at PROGRAM until it returns. */
    static void run(String hex) throws Exception {
        start(hex);
        waitFor(() -> read(DONE) == 1);
    }

    /** The vector numbers the handlers logged, in order. */
    static String log() {
        String s = "";
        // LOG_PTR is big-endian. Vectors 4 and then 21 read back as "4 21".
        for (int a = LOG; a < (read(LOG_PTR) << 8 | read(LOG_PTR + 1)); a++) s += read(a) + " ";
        return s.trim();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 5000 times, 1 ms apart, then checks once more.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) Thread.sleep(1);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
