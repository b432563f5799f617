/*
 * Drives a GDBStub over TCP with hand-built remote-protocol packets against the shared Machine:
 * memory and register reads and writes, continue, a stop on a trap, single steps, Ctrl-C and
 * console output. reply and send share the streams of the one connection, so each send waits for
 * its reply, except a continue, whose stop reply is read later with reply.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class GDBStubTest {
    private InputStream in;
    private OutputStream out;

    /** Reads one packet's data, skipping the stub's acknowledgements. */
    private String reply() throws Exception {
        int c;
        while ((c = in.read()) != '$') assertTrue(c == '+');
        String data = "";
        while ((c = in.read()) != '#') data += (char) c;
        // The two checksum digits after '#' are skipped unchecked.
        in.read();
        in.read();
        return data;
    }

    private String send(String data) throws Exception {
        int sum = 0;
        // The checksum is the byte sum modulo 256, so "g" (0x67) goes out as $g#67.
        for (char c : data.toCharArray()) sum += c;
        out.write(String.format("$%s#%02x", data, sum & 0xff).getBytes());
        out.flush();
        return data.startsWith("c") ? null : reply();
    }

    @Test
    public void debuggerReadsWritesContinuesAndStopsOnTrap() throws Exception {
        Microcontroller mc = Machine.get();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The stub is built on a thread of its own so the test can connect meanwhile, retrying for
        // about five seconds.
        Thread stub = new Thread(() -> Simulator.myGDBStub = new GDBStub(port, mc));
        stub.start();
        Socket gdb = null;
        for (int i = 0; gdb == null; i++) {
            try { gdb = new Socket("127.0.0.1", port); }
            catch (java.net.ConnectException e) { if (i > 500) throw e; Thread.sleep(10); }
        }
        try {
            in = gdb.getInputStream();
            out = gdb.getOutputStream();
            assertEquals("S00", reply());
            // 40 hex digits are ten 16-bit registers; the last one, at offset 36, is the one P9
            // sets below.
            assertEquals(40, send("g").length());
            assertEquals("OK", send("M8300,4:57305470"));      // trapa #3; rts
            assertEquals("57305470", send("m8300,4"));
            assertEquals("E03", send("m7ffe,4"));
            assertEquals("E03", send("M4000,1:00"));
            send("c");
            stub.join(5000);

            Machine.start("5e0083005470");                  // jsr @0x8300; rts
            assertEquals("S05", reply());
            assertEquals("8300", send("g").substring(36));
            assertEquals("OK", send("P9=8302"));
            String regs = send("g");
            assertEquals("8302", regs.substring(36));
            regs = regs.substring(0, 12) + "1234" + regs.substring(16);    // r3
            assertEquals("OK", send("G" + regs));
            assertEquals(regs, send("g"));
            assertEquals("S05", send("s"));                 // rts
            // The jsr at 0x8100 is four bytes long, so rts returns to 0x8104.
            assertEquals("8104", send("g").substring(36));
            send("c");
            Machine.waitFor(() -> Machine.read(Machine.DONE) == 1);

            out.write(3);                                   // Ctrl-C
            out.flush();
            assertEquals("S02", reply());
            assertEquals("S05", send("s"));
            send("c");

            new IRIGDBconsole().send((byte) 0x41);           // -irgdb
            assertEquals("O41", reply());
        } finally {
            // Clears the shared static so later tests in the same JVM see no stub.
            Simulator.myGDBStub = null;
        }
    }
}
