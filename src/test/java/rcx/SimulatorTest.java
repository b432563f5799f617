/*
 * Runs Simulator as a separate JVM and checks what it prints and its exit status: a traced run
 * driven by console keys, refused command lines, and stops on an illegal opcode or a bus error.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Runs the program as its users do, in a JVM of its own. */
public class SimulatorTest {
    private static Process start(String... args) throws Exception {
        // The child uses the same Java installation and class path as the test, so it runs the
        // classes under test.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "rcx.Simulator"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one stream carry every message.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static String finish(Process p, int status) throws Exception {
        // Waits up to 20 s for the exit, then reads the whole output and shows it as the failure
        // message if the status differs.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, status, p.exitValue());
        return out;
    }

    /** An image whose reset vector points to code at 0x0100. */
    private static String image(String code, int size) throws Exception {
        byte[] rom = new byte[size];
        // The reset vector is the big-endian word at offset 0, here 0x01 then 0 for 0x0100; size
        // sets the file length, so 0x4001 gives the image the test expects to be refused as too
        // large.
        rom[0] = 0x01;
        Machine.put(rom, 0x100, code);
        File f = File.createTempFile("rcx", ".bin");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(rom); }
        return f.getPath();
    }

    private static String readUntil(BufferedReader in, String text) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            // Returns the first line containing text and skips the lines before it; the end of
            // output fails the test.
            if (line.contains(text)) return line;
        }
        throw new AssertionError("no line with " + text);
    }

    @Test
    public void startsTracesAndTakesConsoleKeys() throws Exception {
        // or.b #0x12,r0l; xorc #0x80,ccr; bra .
        Process p = start("-trace", image("c812058040fe", 0x200));
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertEquals("100:   or  #0x12,r0l", readUntil(in, "100:"));
        assertEquals("102:   xorc  #0x80,CCR", readUntil(in, "102:"));
        OutputStream keys = p.getOutputStream();
        // v asks for the registers, whose dump must show r0 as 12 after the or.b; Q then quits
        // with status 0.
        keys.write("v\n".getBytes());
        keys.flush();
        assertTrue(readUntil(in, "r0:").contains("r0: 12"));
        keys.write("Q\n".getBytes());
        keys.flush();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void refusesBadCommandLines() throws Exception {
        assertTrue(finish(start(), 1).contains("usage"));
        assertTrue(finish(start("-bogus", "x.bin"), 1).contains("unknown option"));
        assertTrue(finish(start("x.bin", "-gdb"), 1).contains("needs a value"));
        assertTrue(finish(start("-irport", "x", "x.bin"), 1).contains("not a number"));
        assertTrue(finish(start("/no/such/image.bin"), 1).contains("cannot load ROM image"));
        assertTrue(finish(start(image("", 0x4001)), 1).contains("do not fit"));
    }

    @Test
    public void stopsOnIllegalOpCodesAndBusErrors() throws Exception {
        // daa r0l
        assertTrue(finish(start(image("0f08", 0x200)), 1).contains("CPU.run: illegal opCode"));
        // mov.b @0x4000:16,r0l
        String out = finish(start(image("6a0840000000", 0x200)), 1);
        // The bus error message must name the faulting address.
        assertTrue(out, out.contains("CPU.run:unhandled exception") && out.contains("0x4000"));
    }
}
