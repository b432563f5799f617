package rcx;

/**
 * The eight 16-bit general registers R0..R7 (R7 is the stack pointer). As 8-bit registers,
 * numbers 0..7 are R0H..R7H and 8..15 are R0L..R7L.
 */
public final class Register {
    /**
     * Each entry stays within 16 bits, because setR masks every write.
     */
    private final int[] r = new int[8];
    //
    //---------------------------------------------------------
    // access
    //
    /**
     * Returns the unsigned value: 0..255 for size 8, 0..65535 for size 16.
     */
    int getR(int n, int size) {
        if (size == 8) {
            int word = r[n & 7];
            // Bit 3 of n picks the half: clear means the high byte, set means the low byte. For
            // example, n = 10 is R2L, the low byte of r[2].
            return ((n & 8) == 0) ? (word >>> 8) : (word & 0xff);
        }
        // Any size other than 8 returns the whole 16-bit word.
        return r[n & 7];
    }
    //
    /**
     * Keeps only the low 8 or 16 bits of value.
     */
    void setR(int n, int size, int value) {
        if (size == 8) {
            if ((n & 8) == 0) {
                // The other half of the word is kept, so writing R2H leaves R2L unchanged.
                r[n & 7] = (r[n & 7] & 0x00ff) | ((value & 0xff) << 8);
            } else {
                r[n & 7] = (r[n & 7] & 0xff00) | (value & 0xff);
            }
        } else {
            r[n & 7] = value & 0xffff;
        }
    }
    //
    //---------------------------------------------------------
    // names
    //
    static String to8String(int n) {
        // For example, 10 gives "r2l" and 2 gives "r2h".
        return "r" + (n & 7) + (((n & 8) == 0) ? "h" : "l");
    }
    //
    static String to16String(int n) {
        return "r" + (n & 7);
    }
    //
    public String toString() {
        String s = "";
        for (int i = 0; i < 8; i++) {
            s += to16String(i) + ": " + Integer.toHexString(r[i]) + ((i < 7) ? "  " : "");
        }
        return s;
    }
}
