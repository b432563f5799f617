package rcx;

/**
 * special exception indicating an illegal op code
 */

public final class IllegalOpCodeException extends Exception
  {
  /**
   * Thrown with or without a message describing the op code.
   */
  IllegalOpCodeException              () { super (); }
  IllegalOpCodeException( String msg )   { super ( msg ); }  
  }
