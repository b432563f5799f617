package rcx;

import java.io.FileInputStream;
import java.io.IOException;

//-------------------------------------------------------------------------------------------------------------
//		class ROM:      holds the raw binary image the CPU runs from address 0
//-------------------------------------------------------------------------------------------------------------
public final class ROM extends MemoryRegion {
    //---------------------------------------------------------------------------------------------------------------
    // Constructor
    //
    ROM(int pfrom, int pto) {
        from = pfrom;
        to = pto;
        // Both bounds are inclusive, so the array holds to - from + 1 bytes; 0x0000..0x7fff gives
        // 32768.
        memory = new byte[to - from + 1];
    }
    //---------------------------------------------------------------------------------------------------------------
    // load a raw image from its first byte on; a file larger than the ROM is refused
    //
    void load(String file) throws IOException {
        // The file is closed on every path, including when the size check throws.
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] image = in.readAllBytes();
            if (image.length > memory.length) {
                throw new IOException(file + ": " + image.length + " bytes do not fit into the ROM ("
                                      + memory.length + " bytes)");
            }
            // An image shorter than the ROM fills only its start; the remaining bytes are left as
            // they were.
            System.arraycopy(image, 0, memory, 0, image.length);
        }
    }
    //-------------------------------------------------------------------------------------------------------------
}
