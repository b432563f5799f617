package rcx;

/**
 * Simulated I2C interface of the LCD controller.
 */

public final class LCD_driver
{

	// separator conditions of the bit stream:
	private static final int BC_STOP  = -1;
	/**
	 * bit_counter is -1 when idle, 0 after a start condition, and counts clock rising edges up to
	 * 9, the ACK clock.
	 */
	private static final int BC_START =  0;
	private static final int BC_ACK   =  9;

	// state of the Command decoder:
	private static final int  ST_ADDRESS   = 0;
	private static final int  ST_COMMAND   = 1;
	private static final int  ST_DATA      = 2;
	private static final int  ST_IGNORE    = 3;

	// global varriables:
	private       int     state      = ST_COMMAND;  // state of the Command Decoder state machine
	private       int     bit_counter= BC_STOP;     // number of received bits
	private       boolean scl;                      // local copy of the clock to detect falling and rising edges
	private       boolean sda        = true;        // local copy of the data line
	private       int     input;                    // input byte shift register

	// special controll varriables:
	private       static final int     MYi2cADDRESS   = 0x7C;
	private		int 		     dataPointer    = 0;

	// draw the Matrix:
	private final int[]     RAM;
	private final LCD display;
	private boolean refresh_display_needed= true;

	public LCD_driver()
	{
		// create ram, same size as the display RAM of LCD
		this.RAM= new int[9];

		// create Display with connection to RAM
		this.display= new  LCD( RAM );
	}
	
	// Inputs from MCU:
	public void setSCL()
	{
		// edge?
                if ( scl == true ) return;

		// store new level
		scl = true;

		// not started at all?
		if ( bit_counter == BC_STOP ) return;

		// clock it in and execute commands
		bit_counter++;
		if ( bit_counter == BC_ACK )
		{
			// Pulls SDA low for the ACK before the byte is decoded, so the MCU sees the
			// acknowledge.
			sda = false; // send ACK
			commandDecoder();
		}
		else
		if ( sda == true ) input |= 1<<( BC_ACK - bit_counter - 1); // clock in received bits
	}

	public void clearSCL()
	{
		// edge?
                if ( scl == false ) return;

		// store new level
		scl = false;

		// The falling edge after the ACK clock ends the byte; clearing input is needed because
		// bits are only ever ORed in.
		if ( bit_counter == BC_ACK )
		{
			sda = true;    // release SDA again
			bit_counter = BC_START; // reset state machine for next receive
			input = 0;     // new input shift register
		}
	}

	public void setSDA()
	{
		// edge?:
                if ( sda == true ) return;

		// store new level
		sda = true;

		// SDA rising while SCL is high is an I2C stop; the display is repainted once per transfer,
		// not once per byte.
		if ( scl == true ) // setsda: stop call
		{
			// wake up Display, if new data received
			if ( refresh_display_needed )
			{
				display.refresh();
				refresh_display_needed= false;
			}
			// and reset state machine    
			bit_counter = BC_STOP;
		}
	}

	public void clearSDA()
	{
		// edge: ?
                if ( sda == false ) return;

		// store new level
		sda = false; 

		// SDA falling while SCL is high is an I2C start; the next byte is treated as an address.
		if ( scl == true ) // clearsda: start call
		{
		     bit_counter = BC_START; // reset state machine for next receive
		     state = ST_ADDRESS; 
		}
	}

	// Outputs to MCU:
	public int getSCL() { return scl?1:0; }
	
	public int getSDA() { return sda?1:0; }

	// Command decoder part:
	private void commandDecoder()
	{
		switch ( state )
		{
		case ST_ADDRESS: // address transfer

			if ( Simulator.debugMode )
				Simulator.dbgWindow.debugLCD.append( "LCD driver: adddress received: 0x" + Integer.toHexString( input ) + "\n" );

			if ( input == MYi2cADDRESS ) // is that my address?
			{
				// yes, my address is correct, so we need a command transfer now
				state = ST_COMMAND;
			}
			else
			{
				// no, i must ignore all data:
				state = ST_IGNORE;
			}
			break;    
		case ST_COMMAND: // command transfer:

			if ( Simulator.debugMode )
				Simulator.dbgWindow.debugLCD.append( "LCD driver: command received: 0x" + Integer.toHexString(input) + "\n" );

			// Each command restarts the data at display byte 0.
			dataPointer= 0;

			// A command byte with bit 7 clear starts data bytes; with bit 7 set the decoder stays
			// in the command state.
			if ( (input & 0x80) == 0) // data transfer
			{
				// ok, i can accept data transfers:
				state = ST_DATA;
			}
			break;    
		case ST_DATA:

			if ( Simulator.debugMode )
				Simulator.dbgWindow.debugLCD.append( "LCD driver: data received: 0x" + Integer.toHexString (input) + "\n" );

			// Compare bytes to avoid needles re-paint events....
			if (RAM[dataPointer]!=input)
			{
				RAM[dataPointer]     = input;
				refresh_display_needed= true;
			}
			dataPointer = (dataPointer + 1) % RAM.length;	// wraps at the end of the display RAM
			break;
		case ST_IGNORE:
			if ( Simulator.debugMode )
				Simulator.dbgWindow.debugLCD.append( "LCD driver: ignoring: 0x" + Integer.toHexString (input) + "\n" );
			break;
		default:
			Simulator.dbgWindow.debugLCD.append( "LCD driver: error command decoder in unknown state: " + state + "\n" );
			break;
		}
	}
}
