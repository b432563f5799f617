package rcx;

public final class CCR {
  public static final int CCR_CARRY      = 0x01;
  public static final int CCR_OVERFLOW   = 0x02;
  public static final int CCR_ZERO       = 0x04;
  public static final int CCR_NEGATIVE   = 0x08;
  public static final int CCR_USER4      = 0x10;
  public static final int CCR_HALFCARRY  = 0x20;
  public static final int CCR_USER6      = 0x40;
  public static final int CCR_INT_MASK   = 0x80;

  private int ccr = 0;

  public String toString() {
    String flags = "CCR: " + Integer.toBinaryString(ccr) + " ";

    // A bit is present when clearing it changes the value; letters are appended from bit 7 down to
    // bit 0, so 0x85 gives "CCR: 10000101 IZC".
    if ((ccr & ~CCR_INT_MASK)  != ccr) flags = flags + "I";
    if ((ccr & ~CCR_USER6)     != ccr) flags = flags + "6";
    if ((ccr & ~CCR_HALFCARRY) != ccr) flags = flags + "H";
    if ((ccr & ~CCR_USER4)     != ccr) flags = flags + "4";
    if ((ccr & ~CCR_NEGATIVE)  != ccr) flags = flags + "N";
    if ((ccr & ~CCR_ZERO)      != ccr) flags = flags + "Z";
    if ((ccr & ~CCR_OVERFLOW)  != ccr) flags = flags + "V";
    if ((ccr & ~CCR_CARRY)     != ccr) flags = flags + "C";
    return flags;
  }

  public void setCCR(int iccr)  { ccr = iccr; }
  public int getCCR() { return ccr; }

  public int getI() { return (ccr & CCR_INT_MASK) >>> 7; }
  public int getZ() { return (ccr & CCR_ZERO)     >>> 2; }
  public int getH() { return (ccr & CCR_HALFCARRY)>>> 5; }
  public int getN() { return (ccr & CCR_NEGATIVE) >>> 3; }
  public int getV() { return (ccr & CCR_OVERFLOW) >>> 1; }
  public int getC() { return (ccr & CCR_CARRY); }

  public void setI() { ccr = ccr | CCR.CCR_INT_MASK;  }
  public void setZ() { ccr = ccr | CCR.CCR_ZERO;      }
  public void setH() { ccr = ccr | CCR.CCR_HALFCARRY; }
  public void setN() { ccr = ccr | CCR.CCR_NEGATIVE;  }
  public void setV() { ccr = ccr | CCR.CCR_OVERFLOW;  }
  public void setC() { ccr = ccr | CCR.CCR_CARRY;     }

  public void clearZ() { ccr = ccr & ~CCR.CCR_ZERO;  }
  public void clearH() { ccr = ccr & ~CCR.CCR_HALFCARRY;  }
  public void clearN() { ccr = ccr & ~CCR.CCR_NEGATIVE;  }
  public void clearV() { ccr = ccr & ~CCR.CCR_OVERFLOW;  }
  public void clearC() { ccr = ccr & ~CCR.CCR_CARRY; }

  // for set CCRs like N and Z

  public void checkZ(int res) {
    if (res == 0) setZ();
    else clearZ();
  }

  /**
   * With a single-bit mask such as 0x80, N follows that bit of res; a mask with several bits sets
   * N only when all of them are set.
   */
  public void checkN(int res, int mask) {
    if ((res & mask) == mask) setN();
    else clearN();
  }
}
