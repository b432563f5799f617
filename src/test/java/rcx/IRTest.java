/*
 * Checks the infrared links: the serial interface of the shared Machine exchanging bytes with a
 * UDP peer on Machine.irPort, IRIfeedback echoing what it sends, and IRIfile delivering a file's
 * bytes.
 */
package rcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class IRTest {
    private static final int SCR = 0xffda, TDR = 0xffdb, SSR = 0xffdc, RDR = 0xffdd;

    @Test
    public void sciExchangesBytesOverUdp() throws Exception {
        Machine.get();
        // Running an empty program resets the log, so the receive interrupt below is its only
        // entry.
        Machine.run("5470");
        Machine.write(SCR, 0x70);                       // RIE | TE | RE
        try (DatagramSocket peer = new DatagramSocket()) {
            peer.setSoTimeout(5000);
            peer.send(new DatagramPacket(new byte[] {0x3c}, 1, InetAddress.getLoopbackAddress(), Machine.irPort));
            // 0x40 in SSR is the receive-full flag, the same bit the write of 0x3f below clears.
            Machine.waitFor(() -> (Machine.read(SSR) & 0x40) != 0);
            assertEquals(0x3c, Machine.read(RDR));
            // With RIE set the received byte also raises vector 28.
            Machine.waitFor(() -> Machine.log().equals("28"));

            Machine.write(TDR, 0xc3);
            Machine.write(SSR, 0x3f);                   // clear TDRE and RDRF
            DatagramPacket reply = new DatagramPacket(new byte[1], 1);
            peer.receive(reply);
            assertEquals((byte) 0xc3, reply.getData()[0]);
            Machine.waitFor(() -> (Machine.read(SSR) & 0x84) == 0x84);   // TDRE, TEND
        } finally {
            // Turns the serial interface off again so no other test sees its interrupts.
            Machine.write(SCR, 0);
        }
    }

    @Test
    public void feedbackReceivesTheSentByteAgain() {
        byte[] sent = new byte[1];
        IRI line = new IRI() {
            public boolean dataAvailable() { return false; }
            public byte receive() { return 0; }
            public void send(byte data) { sent[0] = data; }
        };
        // The wrapper forwards each sent byte to the line and makes it readable once.
        IRI ir = new IRIfeedback(line);
        ir.send((byte) 0x42);
        assertEquals(0x42, sent[0]);
        assertTrue(ir.dataAvailable());
        assertEquals(0x42, ir.receive());
        assertFalse(ir.dataAvailable());
    }

    @Test
    public void fileDeliversItsBytesThenNothing() throws Exception {
        File f = File.createTempFile("irfile", ".bin");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[] {7, 9}); }
        IRIfile ir = new IRIfile(f.getPath());
        for (int b : new int[] {7, 9}) {
            // The file is read on a thread of its own, so each byte is waited for.
            Machine.waitFor(ir::dataAvailable);
            assertEquals(b, ir.receive());
        }
        // Waits for that thread to end before checking that nothing more arrives.
        ir.join(5000);
        assertFalse(ir.dataAvailable());
    }
}
