/*
 * Builds the byte frames the simulated serial device sends: card-memory packets, the "down" and
 * "up" notices for card types 5 and 6, and old-style punch records. Every frame starts with STX
 * and ends with ETX. Payload bytes at or below 0x1F get a DLE in front of them from addDLE. Card
 * memory is protected by a byte-sum checksum and punch records by the 16-bit CRC. In MEOS mode the
 * "up" notices are empty arrays.
 */
package sol.ola.simulator.si;

import java.util.Date;

import sol.ola.simulator.Simulator;
import sol.ola.simulator.punchingcard.SICard;

/**
 * 
 * Beskrivning:
 * <ul>
 *   <li> Ger mjukvarusimulerad funktionalitet mot en läs/-skriv-enhet</li> 
 * </ul>
 * 
 */
public class SIPacket {
	protected static final byte F_ASCII = 0x46;
	protected static final byte I_ASCII = 0x49;
	protected static final byte O_ASCII = 0x4F;
	protected final static int MASK = 0xFF;
	
	/**
	 * @param data
	 * @param start
	 * @return data with added DLE characters
	 */
	private static byte[] addDLE(byte[] data, int start) {
		// In the worst case every byte needs escaping, so twice the input length is enough; the
		// result is then trimmed to pos bytes.
		byte[] temp = new byte[data.length * 2];
		int pos = 0;
		for (int i = 0; i < data.length; i++) {
			// Only bytes from index start onward are escaped. toRawComFormatOldMode passes 2 so
			// its STX and command byte stay bare; the card packets pass 0.
			if (((data[i] & MASK) <= 0x1F) && (i >= start))
				temp[pos++] = SIConstants.DLE;
			temp[pos++] = data[i];
		}
		data = new byte[pos];
		System.arraycopy(temp, 0, data, 0, pos);
		return data;
	}
	
	/**
	 * Generera en 2 byte CRC på ett byte-array med data
	 * @param buffer
	 * @param start
	 * @param count
	 * @return The CRC data
	 */
	private static short crc(byte[] buffer, int start, int count) {
		// Shift-register CRC over big-endian 16-bit words. tmp is seeded with the first two bytes,
		// then each later word is shifted in bit by bit, with an XOR by 0x8005 whenever the top
		// bit of tmp was set.
		short POLY = (short) 0x8005;
		short BITF = (short) 0x8000;
		int pos = start;
		short tmp = (short) (buffer[pos++] & MASK);
		tmp = (short)((tmp << 8) + (buffer[pos++] & MASK));
		// Runs count/2 rounds, and the last round shifts in a zero word instead of data, so
		// exactly count bytes are read. With start 1 and count 10, bytes 1 to 10 are read.
		for (int i = count / 2; i > 0; i--) {
			short val;
			if (i > 1) {
				val = (short)(buffer[pos++] & MASK);
				val = (short) ((val << 8) + (buffer[pos++] & MASK));
			} else
				val = 0;
			for (int j = 0; j < 16; j++) {
				if ((tmp & BITF) != 0) {
					tmp <<= 1;

					if ((val & BITF) != 0)
						tmp++;

					tmp = (short)(tmp ^ (BITF|POLY));
				} else {
					tmp <<= 1;

					if ((val & BITF) != 0)
						tmp++;
				}
				val <<= 1;
			}
		}
		return tmp;
	}
	
	/**
	 * Ger SI-enheten ett paket med ett brickminne enligt SI 5-protokollet
	 * @param cardData
	 */
	public static byte[] getSICard5Data(byte[] cardData) {
		// Calculate checksum
		int cs = simpleBlockChecksum(cardData, 0, 128);
		// The stored checksum is the low byte of the sum of the 128 card bytes plus 0x28. Only the
		// low eight bits survive the cast below.
		cs += 0x28;
		// Holds 128 card bytes plus one checksum byte, so cardData must be at most 128 bytes long.
		byte[] packet = new byte[129];
		System.arraycopy(cardData, 0, packet, 0, cardData.length);
		packet[128] = (byte)cs;
		
		// Add DLE chars where needed
		byte[] data = addDLE(packet, 0);
		
		// The four extra bytes are STX and two unescaped header bytes before the payload, and ETX
		// after it.
		byte[] returndata = new byte[data.length+4];
		
		// Add control chars
		returndata[0] = SIConstants.STX;
		returndata[1] = 0x31;
		returndata[2] = 0x28;
		
		System.arraycopy(data, 0, returndata, 3, data.length);
				
		returndata[returndata.length-1] = SIConstants.ETX;
		return returndata;
	}
	
	/**
	 * Fixed frame STX, 'F', 'I', ETX; the letters are above 0x1F, so no escaping is needed.
	 */
	public static byte[] getSICard5DownBytes() {
		byte[] data = new byte[4];		
		data[0] = SIConstants.STX;
		data[1] = F_ASCII;
		data[2] = I_ASCII;
		data[3] = SIConstants.ETX;
		return data;
	}
	
	/**
	 * Same frame with 'O' instead of 'I'. In MEOS mode an empty array is returned, so nothing is
	 * sent.
	 */
	public static byte[] getSICard5UpBytes() {
		if (Simulator.getSimulator().IsMEOS_Mode()) return new byte[]{};
		byte[] data = new byte[4];		
		data[0] = SIConstants.STX;
		data[1] = F_ASCII;
		data[2] = O_ASCII;
		data[3] = SIConstants.ETX;
		return data;
	}
		
	/**
	 * Frames one 128-byte block taken at offset block*128, so cardData needs at least
	 * (block+1)*128 bytes. The header byte, block number, data and checksum (low byte of the sum
	 * of indices 0 to 129) are all escaped. Only STX and one byte go in front unescaped.
	 */
	private static byte[] getSICard6BlockData(byte[] cardData, int block) {		
		byte[] block_packet = new byte[131];
		block_packet[0] = 0x28;
		block_packet[1] = (byte) block;
		System.arraycopy(cardData, block*128, block_packet, 2, 128);
		int cs = simpleBlockChecksum(block_packet, 0, 130);
		block_packet[130] = (byte)cs;
		
		byte[] data = addDLE(block_packet, 0);
		
		byte[] returndata = new byte[data.length+3];
		returndata[0] = SIConstants.STX;		
		returndata[1] = 0x61;		
		System.arraycopy(data, 0, returndata, 2, data.length);
				
		returndata[returndata.length-1] = SIConstants.ETX;		
		return returndata;
	}
	
	/**
	 * Sends blocks 0, 6 and 7 back to back as three separate STX…ETX frames, so cardData must hold
	 * at least 1024 bytes.
	 */
	public static byte[] getSICard6Data(byte[] cardData) {		
		byte[] block0 = getSICard6BlockData(cardData, 0);
		byte[] block6 = getSICard6BlockData(cardData, 6);
		byte[] block7 = getSICard6BlockData(cardData, 7);
		byte[] data = new byte[block0.length+block6.length+block7.length];
		System.arraycopy(block0, 0, data, 0, block0.length);
		System.arraycopy(block6, 0, data, block0.length, block6.length);
		System.arraycopy(block7, 0, data, block0.length+block6.length, block7.length);
		return data;
	}
	
	/**
	 * The card number is split big-endian, e.g. 0x00012345 gives 00 01 23 45. After escaping, 00
	 * and 01 each gain a DLE. The escaped bytes follow STX, a command byte and three 0xFF bytes.
	 */
	public static byte[] getSICard6DownBytes(SICard sicard) {
		int cn = sicard.getSICardNumber();
		byte[] cardNo = new byte[4];		
		cardNo[0] = (byte)(cn  >> 24);
		cardNo[1] = (byte)(cn  >> 16);
		cardNo[2] = (byte)(cn  >>  8);
		cardNo[3] = (byte)(cn  >>  0);
		byte[] cardNo_dle = addDLE(cardNo, 0);
		byte[] data = new byte[cardNo_dle.length+6];
		data[0] = SIConstants.STX;
		data[1] = 0x66;
		data[2] = (byte) 0xFF;
		data[3] = (byte) 0xFF;
		data[4] = (byte) 0xFF;
		System.arraycopy(cardNo_dle, 0, data, 5, cardNo_dle.length);
		data[data.length-1] = SIConstants.ETX;
		return data;
	}
	
	/**
	 * Identical to getSICard5UpBytes, including the empty result in MEOS mode.
	 */
	public static byte[] getSICard6UpBytes() {	
		if (Simulator.getSimulator().IsMEOS_Mode()) return new byte[]{};
		byte[] data = new byte[4];		
		data[0] = SIConstants.STX;
		data[1] = F_ASCII;
		data[2] = O_ASCII;
		data[3] = SIConstants.ETX;
		return data;
	}
	
	/**
	 * Sums unsigned values of block[startPos] through block[length-1], so length acts as an end
	 * index; every caller here passes startPos 0.
	 */
	private static int simpleBlockChecksum(byte[] block, int startPos, int length) {
		int sum = 0;
		for (int i = startPos; i < length; i++)
			sum += block[i] & MASK;
			
		return sum;
	}
	
	public static byte[] toRawComFormatOldMode(int controlcode, int sicard, Date punchingtime) {
		// Uses the local-time getters of Date, so the result depends on the default time zone.
		long secondsSinceMidnight = (punchingtime.getHours()*60 + punchingtime.getMinutes())*60 + punchingtime.getSeconds();		
		// Exactly noon (43200 s) is not past the limit, so it stays in the first half with twd 0.
		// 13:00:05 is 46805 s, giving twd 1 and punchTime 3605.
		int twd = secondsSinceMidnight > 12*60*60 ? 1 : 0;
		int punchTime = (int) (secondsSinceMidnight > 12*60*60 ? (secondsSinceMidnight - 12*60*60) : secondsSinceMidnight); 
				
		byte[] data = new byte[13];
		data[0] = SIConstants.STX;
		data[1] = 0x53;
		data[2] = (byte) (twd & MASK);
		data[3] = (byte) (controlcode & MASK);
		// There are three encodings. Below 200000 the top byte is 0. From 200000 to 499999 the top
		// byte holds sicard/100000 and the low two bytes hold the remainder: 312345 gives 3, 0x30,
		// 0x39. From 500000 upward the plain 24-bit value is used.
		if (sicard < 200000) {
			data[4] = 0;
			data[5] = (byte) ((sicard >> 8) & MASK);
			data[6] = (byte) (sicard & MASK);
		} else if (sicard < 500000) {
			data[4] = (byte) ((sicard / 100000) & MASK);
			data[5] = (byte) (((sicard % 100000) >> 8) & MASK);
			data[6] = (byte) ((sicard % 100000) & MASK);
		} else {
			data[4] = (byte) ((sicard >> 16) & MASK);
			data[5] = (byte) ((sicard >> 8) & MASK);
			data[6] = (byte) (sicard & MASK);			
		}
		data[7] = (byte) 0xFE;
		data[8] = (byte) ((punchTime >> 8) & MASK);
		data[9] = (byte) (punchTime & MASK);
		data[10] = 0;
		
		// The CRC covers indices 1 to 10, everything after STX, and is stored high byte first.
		short crcCode = crc(data, 1, 10);
		data[11] = (byte) ((crcCode >> 8) & MASK);
		data[12] = (byte) (crcCode & MASK);		
		// Escaping starts at index 2, after the CRC is computed. ETX is appended afterwards, so it
		// is never escaped.
		data = addDLE(data, 2);
		
		byte[] punch = new byte[data.length+1];
		System.arraycopy(data, 0, punch, 0, data.length);
		punch[data.length] = SIConstants.ETX;
		return punch;		
	}
}
