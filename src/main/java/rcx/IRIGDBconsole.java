/*
 * Sends each outgoing IR byte to the GDB console as an output packet while a GDB stub exists,
 * otherwise prints it to stdout as a character; it never receives, so dataAvailable is false and
 * receive returns 0.
 */
package rcx;

import java.io.IOException;

/**
 * Simulates the IR interface
 */

public final class IRIGDBconsole implements IRI {

   public IRIGDBconsole() {
      if (null == Simulator.myGDBStub) {
         System.err.println("GDB stub not activated -> sending serial data to stdout");
      }
   }


   // from Interface:
   public boolean	dataAvailable() {return false;}
   public synchronized byte receive() {return 0;}	

   public void send( byte data )
   {
      // The stub is checked on every send, not only at construction.
      if (null != Simulator.myGDBStub) {
         try { Simulator.myGDBStub.print2GDBconsole(data); }
         catch (IOException e) {
            System.out.println("IRIGDBconsole: Couldn't send byte to GDB");
            e.printStackTrace();
            return;
         }
      }
      else {
         System.out.print( (char)data );
      }
   }
}
