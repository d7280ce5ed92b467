/*
 * Supplies the short fixed replies of the simulated device link: the answer to a card-5 "down"
 * notice, acknowledgements of card data, and the answer to a card-6 "down" notice. In MEOS mode
 * the acknowledgements are a bare ACK byte, and the card-6 reply has no DLE before 0x08.
 */
package sol.ola.simulator.si;

import sol.ola.simulator.Simulator;

/**
 * 
 * Beskrivning:
 * <ul>
 *   <li> Klass som representerar anslutningsdon (com med Backup94)</li> 
 * </ul>
 * 
 */
public class TASystem {
	public static byte[] getSICard5DownResponse() {		
		return new byte[]{SIConstants.STX, 0x31, SIConstants.ETX};
	}
	
	public static byte[] getSICard5DataAck() {
		if (Simulator.getSimulator().IsMEOS_Mode())
			return new byte[]{SIConstants.ACK};		
		return new byte[]{SIConstants.STX, SIConstants.ACK, SIConstants.ETX};
	}
	
	public static byte[] getSICard6DownResponse() {
		if (Simulator.getSimulator().IsMEOS_Mode())
			return new byte[]{SIConstants.STX, 0x61, 0x08, SIConstants.ETX};
		return new byte[]{SIConstants.STX, 0x61, SIConstants.DLE, 0x08, SIConstants.ETX};
	}
	
	public static byte[] getSICard6DataAck() {
		if (Simulator.getSimulator().IsMEOS_Mode())
			return new byte[]{SIConstants.ACK};		
		return new byte[]{SIConstants.STX, SIConstants.ACK, SIConstants.ETX};
	}
}
