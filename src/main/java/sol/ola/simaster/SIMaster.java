/*
 * Builds a Swing window that simulates punching cards over a serial port. At startup it lists the
 * serial ports in a combo box and creates a fixed range of cards. Each card is stored in siCards
 * by its number and shown as a button panel. Left-clicking a card button sends that card through a
 * ReadOutStation, while the Punch button sends the card whose number is typed in the text field
 * through a FinishUnit. Both open the port selected in the combo at the moment of the click,
 * connect, punch with the current time and disconnect.
 */
package sol.ola.simaster;

import com.cloudgarden.layout.AnchorConstraint;
import com.cloudgarden.layout.AnchorLayout;
import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import sol.ola.simulator.onlineconnection.OnlineConnectionSerial;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.punchingcard.SICardFactory;
import sol.ola.simulator.punchingunit.FinishUnit;
import sol.ola.simulator.readoutunit.ReadOutStation;

public class SIMaster extends javax.swing.JFrame {
	
	/**
	 * Cards shown in the window, keyed by the number each card reports. Read-outs, Config and
	 * Remove all look a card up here when they run, not when their button was built.
	 */
	Map<Integer, SICard> siCards = new HashMap<Integer, SICard>();

	private static final long serialVersionUID = -241487095977562179L;
	private JTextField siCardNo;
	private JButton punchButton;
	private JPanel siCardsPanel;
	private JComboBox serialPortsCombo;
	private JLabel serialPortLabel;
	private JPanel serialPortPanel;
	
	private class ConfigAction extends AbstractAction {

		private static final long serialVersionUID = 1648580161845436431L;
		private int siNumber;
		private String name;
		private JFrame parentFrame;
		
		public ConfigAction(String text, int siNumber, String name, JFrame mainFrame) {
			super(text);
			this.siNumber = siNumber;
			this.name = name;
			this.parentFrame = mainFrame;
		}
		
	    /**
	     * SiCardConfig makes itself modal, so setVisible blocks here until that dialog is
	     * disposed.
	     */
	    public void actionPerformed(ActionEvent e) {
	        SiCardConfig siCardConfig = new SiCardConfig(parentFrame, siCards.get(siNumber), name); 
	        siCardConfig.setLocationRelativeTo(parentFrame);
	        siCardConfig.setVisible(true);
	    }
	}
	
	private class RemoveAction extends AbstractAction {

		private static final long serialVersionUID = 5247788936874515552L;
		private int siNumber;
		private JPanel panel;
		
		public RemoveAction(String text, int siNumber, JPanel panel) {
			super(text);
			this.siNumber = siNumber;
			this.panel = panel;
		}
		
	    /**
	     * Only a Yes answer removes the card. It is dropped from both the map and the grid, and
	     * validate lays out the remaining card panels again.
	     */
	    public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(null, "Do you want to remove SiCard "+siNumber+"?", "Confirm removal", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				siCards.remove(siNumber);
				siCardsPanel.remove(panel);
				siCardsPanel.validate();
			}

	    }
	}

	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SIMaster inst = new SIMaster();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public SIMaster() {
		super();
		initGUI();
	}
	
	/**
	 * Builds the port row at the top, the card grid, then the punch button and the card-number
	 * field at the bottom. Any exception during construction is only printed, leaving a partly
	 * built window.
	 */
	private void initGUI() {
		try {
			AnchorLayout thisLayout = new AnchorLayout();
			getContentPane().setLayout(thisLayout);
			{			
				setTitle("SI Master");
			}
			{
				serialPortPanel = new JPanel();
				getContentPane().add(serialPortPanel, new AnchorConstraint(1, 1001, 96, 1, AnchorConstraint.ANCHOR_REL, AnchorConstraint.ANCHOR_REL, AnchorConstraint.ANCHOR_NONE, AnchorConstraint.ANCHOR_REL));
				serialPortPanel.setPreferredSize(new java.awt.Dimension(438, 34));							
				{
					serialPortLabel = new JLabel();
					serialPortPanel.add(serialPortLabel);
					serialPortLabel.setText("Serial Port:");
				}
				{
					serialPortsCombo = new JComboBox();
					// Ports are listed once here, so a port attached later does not appear until
					// the window is created again.
					addCOmportsToCombo(serialPortsCombo);
					serialPortPanel.add(serialPortsCombo);					
				}
			}
			{
				siCardsPanel = new JPanel();
				FlowLayout siCardsPanelLayout = new FlowLayout();
				siCardsPanelLayout.setAlignment(FlowLayout.LEFT);
				siCardsPanel.setLayout(siCardsPanelLayout);
				getContentPane().add(siCardsPanel, new AnchorConstraint(40, 1001, 60, 1, AnchorConstraint.ANCHOR_ABS, AnchorConstraint.ANCHOR_REL, AnchorConstraint.ANCHOR_ABS, AnchorConstraint.ANCHOR_REL));
				siCardsPanel.setPreferredSize(new java.awt.Dimension(438, 258));
				addSiCards(siCardsPanel);
			}
			{
				punchButton = new JButton();
				getContentPane().add(punchButton, new AnchorConstraint(937, 1001, 30, 1, AnchorConstraint.ANCHOR_NONE, AnchorConstraint.ANCHOR_REL, AnchorConstraint.ANCHOR_ABS, AnchorConstraint.ANCHOR_REL));
				punchButton.setText("Punch!");
				punchButton.setPreferredSize(new java.awt.Dimension(438, 23));
				// The text field, port and card are read only at click time. An empty field does
				// nothing, and text that is not an integer raises NumberFormatException. Any
				// failure is printed without telling the user, and nothing is punched.
				punchButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (!siCardNo.getText().isEmpty()) {
						try {
							String comport = serialPortsCombo.getSelectedItem().toString();					
							OnlineConnectionSerial ocl = OnlineConnectionSerial.getOnlineConnectionSerial(comport, "38400");
							FinishUnit fin = new FinishUnit(10, 10);
							fin.setOnlineConnection(ocl);
							SICard siCard = SICardFactory.GetSICard(Integer.parseInt(siCardNo.getText()));
							// A new unit and connection are made on every click and disconnected
							// right after the punch. If punch throws, disconnect is not reached.
							fin.connect();
							fin.punch(siCard, new Date());
							fin.disconnect();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			});				
			}
			{
				siCardNo = new JTextField();
				getContentPane().add(siCardNo, new AnchorConstraint(867, 1001, 1, 1, AnchorConstraint.ANCHOR_NONE, AnchorConstraint.ANCHOR_REL, AnchorConstraint.ANCHOR_ABS, AnchorConstraint.ANCHOR_REL));
				siCardNo.setPreferredSize(new java.awt.Dimension(438, 23));				
			}
			setSize(454, 396);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates 17 cards numbered 499995 to 500011 inclusive. The label uses i % 10000 + 1: 499995
	 * gives "Test 9996", 500000 gives "Test 1" and 500011 gives "Test 12". A number whose card or
	 * panel fails is printed and left out of the grid, and the loop goes on.
	 */
	private void addSiCards(JPanel siCardsPanel) {
		for (int i = 499995; i <= 500011; i ++) {
			SICard siCard;
			try {
				siCard = SICardFactory.GetSICard(i);
				// Keyed by getSICardNumber rather than i, so the map and every action use the
				// number the card itself reports.
				siCards.put(siCard.getSICardNumber(),siCard);
				JPanel siCardPanel = getSICardPanel(siCard, "Test " + (i % 10000 + 1));
				if (siCardPanel != null) {
					siCardsPanel.add(siCardPanel);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stacks the card button, the card number and the name vertically, each centred on the panel.
	 */
	private JPanel getSICardPanel(SICard siCard, String name) {
		JPanel siCardPanel = new JPanel();
		siCardPanel.setLayout(new BoxLayout(siCardPanel, BoxLayout.Y_AXIS));
		
		JButton button = getSiCardButton(siCard.getSICardNumber(), name, siCardPanel);
		if (button != null) {
			button.setAlignmentX(Component.CENTER_ALIGNMENT);
			siCardPanel.add(button);
		}
		JLabel siNumberLabel = new JLabel(Integer.valueOf(siCard.getSICardNumber()).toString());
		siNumberLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		siCardPanel.add(siNumberLabel);
		JLabel nameLabel = new JLabel(name);
		nameLabel.setAlignmentX(Component.CENTER_ALIGNMENT);		
		siCardPanel.add(nameLabel);
		return siCardPanel;
	}
	
	// Left click reads the card out at a read-out station; the popup trigger opens the card menu.
	private JButton getSiCardButton(final int siNumber, final String name, final JPanel panel) {
		// This menu belongs to one card. Remove is given the whole card panel so it can take that
		// panel out of the grid.
		final JPopupMenu popup = new JPopupMenu();

		Action actionConfig = new ConfigAction("Config", siNumber, name, this);
		JMenuItem m1 = new JMenuItem(actionConfig);		
		popup.add(m1);

		Action actionRemove = new RemoveAction("Remove", siNumber, panel);
		JMenuItem m2 = new JMenuItem(actionRemove);		
		popup.add(m2);
		
		JButton cardButton = new JButton();
		cardButton.setPreferredSize(new Dimension(75,75));
		cardButton.setMaximumSize(new Dimension(75,75));		
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream input;
		// Even card numbers get si5.jpg and odd ones si6.jpg; for example, 500000 shows si5 and
		// 499995 shows si6. Images load through the context class loader, so the resources folder
		// must be on the classpath.
		if (siNumber % 2 == 0) {
			input = classLoader.getResourceAsStream("resources/si5.jpg");
		} else {
			input = classLoader.getResourceAsStream("resources/si6.jpg");
		}
		// The mouse listener is added only after the image reads without IOException. On such an
		// error the button stays without icon, click handling and menu.
		try {
			BufferedImage logoImage = ImageIO.read(input);
			input.close();
			ImageIcon iconLogo = new ImageIcon(logoImage);
			cardButton.setIcon(iconLogo);
			
			cardButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					// Only the left button reads out. The card is fetched from siCards at click
					// time and skipped if it is no longer there.
					if(SwingUtilities.isLeftMouseButton(evt)) {
						try {
							String comport = serialPortsCombo.getSelectedItem().toString();					
							OnlineConnectionSerial ocl = OnlineConnectionSerial.getOnlineConnectionSerial(comport, "38400");
							ReadOutStation ros = new ReadOutStation(10, 10);
							ros.setOnlineConnection(ocl);
							SICard siCard = siCards.get(siNumber);
							if (siCard != null) {
								ros.connect();
								ros.punch(siCard, new Date());	
								ros.disconnect();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// The popup trigger is checked on both press and release because platforms differ
				// in which of the two events carries it.
				public void mousePressed(MouseEvent evt) {
					if(evt.isPopupTrigger()) {
						popup.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
				public void mouseReleased(MouseEvent evt) {
					if(evt.isPopupTrigger()) {
						popup.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			});		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cardButton;
	}
	
	/**
	 * Adds each port's system name, which the click handlers later pass to OnlineConnectionSerial.
	 * With no ports the combo stays empty, getSelectedItem returns null, and the card and punch
	 * clicks end in a printed exception.
	 */
	private void addCOmportsToCombo(JComboBox _serialPortsCombo) {
		SerialPort[] serialPorts = SerialPort.getCommPorts();

		for (SerialPort serialPort : serialPorts) {
			_serialPortsCombo.addItem(serialPort.getSystemPortName());
		}				

	}

}
