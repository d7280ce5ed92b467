/*
 * Builds a fixed 15-byte punch record with no framing or checksum. It holds the low byte of the
 * control code at index 1, the card number little-endian in bytes 3 to 6, and time since midnight
 * in tenths of a second little-endian in bytes 11 to 14. All other bytes stay 0.
 */
package sol.ola.simulator.si;

import java.util.Date;

/**
 * 
 * Beskrivning:
 * <ul>
 *   <li> Klass som representa Sirap Stämpelpaket</li> 
 * </ul>
 * 
 */
public class SISirapPunchPacket  {
	private final static int MASK = 0xFF;
	
	public SISirapPunchPacket() {		
	}
	
	public static byte[] getSirapPacket(int controlcode, int sicard, Date punchingtime) {
		byte[] data = new byte[15];
		data[1] = (byte) controlcode;
		data[3] = (byte) ((sicard >> 0) & MASK);
		data[4] = (byte) ((sicard >> 8) & MASK);
		data[5] = (byte) ((sicard >> 16) & MASK);
		data[6] = (byte) ((sicard >> 24) & MASK);
		int timesincemidnight = (punchingtime.getHours()*60+punchingtime.getMinutes())*60+punchingtime.getSeconds();
		// In tenths of a second, 10:00:00 is 36000 s, stored as 360000 = 0x057E40, so bytes 11 to
		// 13 are 0x40, 0x7E, 0x05.
		timesincemidnight *= 10;
		data[11] = (byte) ((timesincemidnight >> 0) & MASK);
		data[12] = (byte) ((timesincemidnight >> 8) & MASK);
		data[13] = (byte) ((timesincemidnight >> 16) & MASK);
		data[14] = (byte) ((timesincemidnight >> 24) & MASK);
		return data;		
	}	
}
