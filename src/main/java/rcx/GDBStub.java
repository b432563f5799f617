package rcx;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

/*
   RCXemul can be used in combination with the gdb debugger from the gnu project.
   This class implements the gdb protocol handling.
*/


final class GDBStub {
   /**
    * Register and status calls go through mc.cpu; mc.memory is used for the 'm' and 'M' packets.
    */
   private final Microcontroller mc;
   /**
    * Count of 16-bit general registers exchanged in the 'g' and 'G' packets.
    */
   private static final int REGCOUNT = 8;

   private Reader in;
   private Writer out;
   private  int last_signal = 0;
   /**
    * Set while the simulation thread is blocked in handleTrap; cleared only by 'c' or 's', both
    * under this object's lock.
    */
   private  boolean SimulatorStopped = false;


   /* Waits for a GDB connection on the given port, starts the packet
    * processing thread and stops the simulation until GDB continues it.
    */
   GDBStub(int port, Microcontroller mc) {
      this.mc = mc;
      
      // test if it's a Java v1.4 or newer
      int java_version;
      try {
         // Takes the third character of the version string, so "1.4.2" gives 4 and "1.8.0" gives
         // 8.
         java_version = Integer.parseInt(System.getProperty( "java.version" ).substring(2, 3));
      }
      catch (RuntimeException e) {
         // version strings like "9" or "11.0.2" have no minor digit at this position
         java_version = 4;
      }
      if (java_version <4) {
          System.err.println(
             "\n\n"+
             "It seems that you do not uses Java 1.4 or newer. --> The "+
             "GDBStub may not work!\n"+java_version);
      }
       
      try {
         // A backlog of 1 is enough because only one debugger connection is ever accepted.
         ServerSocket serv = new ServerSocket(port, 1 /* backlog*/);

         System.out.print("\n"+"waiting for GDB connection on port "+ port+" ...");
         // Blocks the constructor, and so the simulator start-up, until a debugger connects.
         Socket sock = serv.accept();
         System.out.print("\n");
         
         in = new InputStreamReader(sock.getInputStream());
         out = new OutputStreamWriter(sock.getOutputStream());

         // Packets are read on their own thread, so commands are still handled while the
         // simulation thread waits in handleTrap.
         new Thread("GDBProcessor") {
            public final void run() {
               try { while (true) { packetParser(); } }
               catch (NoSuchMethodError e) {
                  e.printStackTrace();
                  System.err.println("Are you using Java 1.4??");
               }
               catch (IOException e) { System.err.println(""+e); }
         }}.start();

         // The trap flag is set before handleTrap so the CPU stays halted until a continue packet
         // clears it.
         mc.cpu.gdbTrap = true;
         handleTrap();
      }
      catch (IOException e) { System.err.println(""+e); }

   }


      /**
       * Runs on the simulation thread: reports the stop signal and then blocks until a 'c' or 's'
       * packet clears SimulatorStopped and calls notify.
       */
      void handleTrap() {
         System.out.println("GDBStub: Simulation stopped. Processing GDB commands.");

         SimulatorStopped = true;

         try {
            // The stop reply carries the last signal as two hex digits, e.g. signal 2 gives
            // "$S02#b5".
            String out_packet = buildPacket("S"+mk2digitHexString(last_signal));
            debugPrint("<- "+out_packet+"\n");
            out.write(out_packet);
            out.flush();

            synchronized (this) {
               while (SimulatorStopped) {
                  // The wait is in a loop because wait can return spuriously; only
                  // SimulatorStopped ends it.
                  try {wait();}
                  catch( InterruptedException e) { return; }
               }
            }  
         }
         catch (IOException e) { System.err.println(""+e); }
      }

   
   /**
    * Sends one byte as an 'O' console-output packet, e.g. byte 0x41 gives "$O41#90".
    */
   void print2GDBconsole(byte d) throws IOException {      
      String out_packet = buildPacket("O"+mk2digitHexString(d));
      debugPrint("<- "+out_packet+"\n");
      out.write(out_packet);
      out.flush();
   }


   /**
    * Handles one incoming unit per call: a Ctrl-C byte, a whole '$' packet, or an ACK/NACK byte.
    * It always returns false.
    */
   final boolean packetParser() throws IOException {
      int c;
      String answer;
      
         // At end of stream read returns -1, which reaches the default branch and throws an Error.
         switch(c = in.read()) {
         case 3: // Ctrl-C from GDB
            debugPrint("-> SIGINT\n");
            // Signal 2 is reported in the next stop reply; setting gdbTrap makes the CPU stop and
            // call handleTrap.
            last_signal = 2;
            mc.cpu.gdbTrap = true;
            break;

         case '$':
            String msg;
            if (null == (msg = parseMessage())) {
               // A NACK makes the debugger send the packet again.
               out.write('-');
               return false; //packet error
            }
            
            out.write('+');

            /* decode the command. The reply is null if no reply packet
             * is to be sent */
            debugPrint("-> "+msg+" ");
            answer = decodeMessage(msg);

            // Send the reply packet of this command
            if (null != answer) {
               String outmsg = buildPacket(answer);
               debugPrint("<- "+outmsg+"\n");
               out.write(outmsg);
            }
            // The flush sends the '+' even when no reply packet follows.
            out.flush();
            break;

         case '+': // ACK frames
            debugPrint("-> +\n");
            break;

         case '-': // NACK frames
            debugPrint("-> -\n");
            break;

         default:
            System.err.println("packetParser: protokoll error ("+c+":"+(char)c+")");
            // Any unexpected byte ends the processor thread, because Error is not caught by its
            // IOException handler.
            throw( new Error ("GDBStub: protocoll error"));
         }

      return false;
   }



   /* Reads a message whose beginning ('$') was already read from the
    * input stream:
    *    $<data>#<checksum>
    *
    * returns the message or null when the checksum failed
    */
   private String parseMessage() throws IOException {
      // Bytes are collected until '#'; an end of stream before '#' ends the packet thread.
      String cmd = "";

      int c;

      // read all bytes until the '#'
      int checksum = 0;
      while ('#' != (c = in.read())) {
         if (c == -1) throw new IOException("GDBStub: connection closed");
         cmd += (char)c;
         // Checksum is the byte sum modulo 256, e.g. "g" (0x67) gives checksum 0x67.
         checksum = (checksum+c) % 256; 
      }

      // read the checksum, two hex digits
      char high = (char)in.read();
      char low = (char)in.read();

      // Get the 2 hex digits into an integer and compare it with the
      // checksum calculated locally over the message data.
      if (checksum != Integer.parseInt( ""+high+low, 16)) {
         System.err.println("GDBStub: wrong checksum");
         return null;
      }

      return cmd;
   }

   
   
   /* We received a command which we should decode here. The return string
    * is the data of the reply packet, "" for an empty reply or null if no
    * reply packet is to be sent.
    */
   private synchronized String decodeMessage(String cmd) {
      String answer = null;

      // An empty packet "$#00" throws StringIndexOutOfBoundsException here.
      switch (cmd.charAt(0)) {
      case '?':	// last signal
         debugPrint("(last signal)\n");
         answer = "S"+mk2digitHexString(last_signal);
         break;
         
      case 'G':  // write registers to simulator
         debugPrint("(write registers)\n");
         try {
            // Same layout as the 'g' reply: 4 hex characters (16 bits) per register.
            int i = 0;
            for (; i< REGCOUNT; i++)
               mc.cpu.reg.setR(i, 16, Integer.parseInt(cmd.substring(1+(i*4), 1+(i*4)+4),16));

            // The CCR is read at offsets 35..36 (low byte of its word) and the PC at 37..40;
            // shorter packets fall into the E01 catch.
            mc.cpu.ccr.setCCR(Integer.parseInt(cmd.substring(35, 37),16));
            mc.cpu.setPC(Integer.parseInt(cmd.substring(37, 41),16));
            answer = "OK";
         }
         // the following happens when value is not hex or there are not enough
         // characters for all registers
         catch(Exception e) { System.out.println("catched Exception: "+e); answer = "E01"; }
         break;

      case'H': // Set thread (not implemented)
         Integer.parseInt(cmd.substring(2),16);
         switch(cmd.charAt(1)) {
            case'c':
                debugPrint("(set continue thread => ignoring)\n");
                answer = "";
                break;
            case'g':
                debugPrint("(set general thread => ignoring)\n");
                answer = "";
                break;
            default:
                debugPrint("(set thread) unexpected parameter: "+cmd+"\n");
                answer = "E01";
         }
         break;

      case 'M': // write simulator memory in ASCII mode
         debugPrint("(write Memory)\n");

         try {
           String[] substrings = cmd.substring(1).split(",");
           // The address is masked to the 16-bit address space.
           int addr = Integer.parseInt(substrings[0],16) & 0xffff;
           substrings = substrings[1].split(":");
           int len = Integer.parseInt(substrings[0],16);

            answer = "";
            for (int i = 0; i < len; i++) {
               // Each byte takes two hex characters from the data after ':'.
               try {mc.memory.writeByte(addr+i, (byte)Integer.parseInt( substrings[1].substring(i*2,(i*2)+2), 16));}
               catch (BusErrorException e) {
                  System.out.println("illegal address 0x"+ Integer.toHexString(addr+i));
                  answer = "E03"; // format of error code not specified
               }
            }
            if (answer.equals("")) answer = "OK";
         }
         // the following happens when value is not hex or the packet is malformed
         catch(Exception e) { System.out.println("caught an Exception: "+e); answer = "E01"; }
         break;

      case 'P': // write single register
         debugPrint("(write single reg)\n");
         try {
           String[] substrings = cmd.substring(1).split("=");
           // Register numbers follow the layout of the 'g' reply: 0-7 general, 8 CCR, 9 PC.
           int reg = Integer.parseInt(substrings[0],16);
           int regval = Integer.parseInt(substrings[1],16);

           answer = "OK";
           switch (reg) {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                 // 8 general registers (16-bit)
                 mc.cpu.reg.setR(reg, 16, regval);
                 break;
              case 8: // condition code register
                  mc.cpu.ccr.setCCR(regval & 0xff);
                  debugPrint("setreg PC"+reg+" "+regval+"\n");
                  break;
              case 9: // program counter
                  mc.cpu.setPC(regval);
                  debugPrint("setreg PC"+reg+" "+regval+"\n");
                  break;
              default:
                  answer = "E02";
           }
         }
         // the following happens when value is not hex or the packet is malformed
         catch(Exception e) { System.out.println("caught an Exception: "+e); answer = "E01"; }
         break;

      case 'X': // write simulator memory in binary mode
         debugPrint("(write Memory binary => ignoring)\n"); 
         answer = "";
         break;

      case 'Z': // insert a break or watchpoint
         debugPrint("(set break-/watchpoint => ignoring)\n");
         answer = "";
         break;

      case 'c': // Continue
         debugPrint("(continue)\n");
         if (cmd.length()>2) debugPrint("not implemented (addr)\n");
         // Clearing gdbTrap lets the CPU run freely; a step leaves it set so the CPU traps again
         // after one instruction. The next stop is a trap (SIGTRAP) unless a Ctrl-C comes first.
         last_signal = 5;
         SimulatorStopped = false;
         mc.cpu.gdbTrap = false;
         notify();
         answer = null;
         break;

      case 'g': // read simulator registers in ASCII mode
         debugPrint("(read registers)\n");

         // the reply must be ASCII hex digits
         String gdbPacket= "";

         for (int i = 0; i < REGCOUNT; i++) {
            // The high and low bytes of each 16-bit register come from byte registers i and i+8.
            gdbPacket += mk2digitHexString(mc.cpu.reg.getR(i,8))+
                         mk2digitHexString(mc.cpu.reg.getR(i+8,8)); 
         }

         // Append the condition code register
         gdbPacket += "00";
         gdbPacket += mk2digitHexString(mc.cpu.ccr.getCCR()); 

         // program counter, high byte first
         gdbPacket += mk2digitHexString(mc.cpu.getPC()>>8)+
                      mk2digitHexString(mc.cpu.getPC() & 0xff);


         answer = gdbPacket;
         break;

      case 'm': // read simulator memory in ASCII mode
         debugPrint("(read Memory)\n");
         try {
           String[] substrings = cmd.substring(1).split(",");

           int addr = Integer.parseInt(substrings[0],16) & 0xffff;
           int len = Integer.parseInt(substrings[1],16);

            answer = "";
            // addr+len is not wrapped at 0x10000.
            for (int i = addr; i < addr+len; i++) {
               try {answer += mk2digitHexString(mc.memory.readByte(i));}
               catch (BusErrorException e) {
                  System.out.println("illegal address 0x"+ Integer.toHexString(i));
                  // Replaces the hex bytes read so far, and no later byte is read.
                  answer = "E03"; // format of error code not specified
                  break;
               }
            }
         }
         // the following happens when value is not hex or the packet is malformed
         catch(Exception e) { System.out.println("caught an Exception: "+e); answer = "E01"; }
         break;

      case 's': // Step
         debugPrint("(step)\n");
         if (cmd.length()>2) System.out.println("not implemented (addr)\n");
         last_signal = 5;
         SimulatorStopped = false;
         notify();
         answer = null;
         break;

      case 'q': // answer "do not support qXXXX" in contrast to unknown packet
         // A bare "q" packet throws StringIndexOutOfBoundsException here.
         if (cmd.charAt(1)=='C') {
            debugPrint("(query: current thread ID => ignoring)\n");
            answer = "";
            break;   
         }
         debugPrint("(unsupported query command => ignoring)\n");
         answer = "";
         break;

      default:
         debugPrint("(unknown => ignoring)\n");
         // An empty reply tells the debugger the command is not supported.
         answer = "";
      }

      return answer;
   }


   /**
    * Frames data as $data#xx, with xx being the byte sum modulo 256 in two hex digits; "OK" gives
    * "$OK#9a".
    */
   private String buildPacket (String cmd) {
      int checksum = 0;
      for (int i =0; i<cmd.length(); i++) {
         checksum = (checksum+cmd.charAt(i)) % 256; 
      }

      return("$"+cmd+"#"+mk2digitHexString(checksum));
   }

   /**
    * Only the low 8 bits are used, so 0x1234 gives "34"; the length check can never fail after
    * masking.
    */
   private String mk2digitHexString (int val) {
      String s=Integer.toHexString(val & 0xff);
      if (1==s.length()) s = "0"+s;
      if (2!=s.length()) throw (new Error("mk2digitHexString: length() != 2: "+s));

      return s;
   }

   private void debugPrint(String s) {
      if (Simulator.dbgWindow != null) {
         Simulator.dbgWindow.debugGDB.append(s);
      }
   }
}
