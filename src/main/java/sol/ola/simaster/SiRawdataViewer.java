/*
 * Shows a card's raw data as a read-only hex dump in a modal dialog owned by the given dialog. The
 * constructor builds the widgets first, then fills the text and moves the caret to the start so
 * the view opens at the first line.
 */
package sol.ola.simaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import sol.ola.simulator.punchingcard.SICard;

public class SiRawdataViewer extends javax.swing.JDialog {
	private JTextArea rawdataTextPane;
	private JScrollPane rawdataScrollPane;

	public SiRawdataViewer(JDialog dialog, SICard siCard) {
		super(dialog);
		initGUI();
		setTitle("SI Card "+ siCard.getSICardNumber());
		rawdataTextPane.setText(byteArrayToHex(siCard.getCardData()));
		rawdataTextPane.setCaretPosition(0);
		setModal(true);
	}
	
	// Hex dump with 16 bytes per line, each line prefixed by its offset and bytes grouped by 4.
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		int i = 0;
		for(byte b: a) {
			// A 20-byte array yields "0x0000 " and four space-separated groups of eight hex
			// digits, then a platform line break and "0x0010 " with the last four bytes. An empty
			// array yields "".
			if (i % 16 == 0) {
				if (i > 0) {
					sb.append(String.format("%n"));
				}	
				sb.append(String.format("0x%04x ", i&0xffff));
			} else  if ((i > 0) && (i % 4 == 0)) {
				sb.append(" ");
			}
			// Masking with 0xff stops sign extension, so byte -1 prints as ff rather than
			// ffffffff.
			sb.append(String.format("%02x", b&0xff));
			i++;
		}
		return sb.toString();
	}

	
	private void initGUI() {
		try {
			{
				BorderLayout thisLayout = new BorderLayout();
				getContentPane().setLayout(thisLayout);
			}
			{
				rawdataScrollPane = new JScrollPane();
				getContentPane().add(rawdataScrollPane, BorderLayout.CENTER);
				rawdataScrollPane.setPreferredSize(new java.awt.Dimension(384, 262));
				{
					rawdataTextPane = new JTextArea();
					rawdataScrollPane.setViewportView(rawdataTextPane);
					rawdataTextPane.setAutoscrolls(false);
					rawdataTextPane.setEditable(false);
					rawdataTextPane.setBackground(Color.LIGHT_GRAY);
					rawdataTextPane.setFont(new java.awt.Font("monospaced",Font.PLAIN,12));
				}
			}
			setSize(400, 300);
			// pack resizes the dialog to its preferred sizes, so the scroll pane's 384 by 262 sets
			// the size rather than setSize.
			this.pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
