/*
 * Reads a tab-separated file into a map from SI card number to barcode and builds the scanners it
 * names. Lines starting with "#" are skipped. A line whose first field starts with "COM" lists
 * comma-separated ports that share one baud rate; any other line holds a card number and its
 * barcode.
 */
package sol.ola.simulator.scanner;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibNumberMap extends HashMap<Integer, String> {

	public List<BarCodeScanner> loadBibNumbersFromFile(String fileName) {
		List<BarCodeScanner> scanners = new ArrayList<BarCodeScanner>();
		try {
			FileReader fr = new FileReader(fileName);
			String line;
			try (BufferedReader br = new BufferedReader(fr)) {
				while ((line = br.readLine()) != null) {
					if (!line.startsWith("#")) {
						String[] splitArray = line.split("\t");
						if (splitArray[0].startsWith("COM")) {
							String comports = splitArray[0];
							String baudrate = splitArray[1];
							// For example, "COM3,COM4<tab>9600" yields two scanners, both at 9600
							// baud.
							String[] comportArray = comports.split(",");
							for (String comport : comportArray) {
								scanners.add(new BarCodeScanner(comport, Integer.parseInt(baudrate)));
							} 
						} else {
							int siCardNo = Integer.parseInt(splitArray[0]);
							String barCode = splitArray[1];
							// A repeated card number replaces the earlier barcode.
							this.put(siCardNo, barCode);					
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return scanners;
	}

}
