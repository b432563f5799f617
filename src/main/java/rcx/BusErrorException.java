/*
 * Checked exception that the A/D converter's accessors throw for addresses outside their
 * registers.
 */
package rcx;

public final class BusErrorException extends Exception {
  BusErrorException() {}
  BusErrorException(String s) { super(s); }
}
