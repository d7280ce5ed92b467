package sol.ola.simulator.si;

/**
 * 
 * Beskrivning: Konstanter för ett SI-enhets-anslutningsdon (com-interface)
 * 
 */
class SIConstants {
	/**
	 * Control code
	 */
	static final byte STX = 0x02; 
	
	/**
	 * Control code
	 */
	static final byte ETX = 0x03; 
	
	/**
	 * Control code
	 */
	static final byte ACK = 0x06; 
	
	/**
	 * Control code
	 */
	static final byte NAK = 0x15; 
	
	/**
	 * Data link escape code byte
	 */
	static final byte DLE = 0x10; 
}
