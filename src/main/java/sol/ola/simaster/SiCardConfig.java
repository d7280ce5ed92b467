/*
 * Shows a modal dialog for one card with an editable name field, the card number in a read-only
 * field, a table and a row of buttons. Rawdata opens a SiRawdataViewer for the same card, owned by
 * this dialog. Cancel disposes the dialog, which releases the caller blocked in setVisible. The
 * constructor stores the card and name before initGUI because both the title and the fields read
 * them.
 */
package sol.ola.simaster;

import com.cloudgarden.layout.AnchorLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import sol.ola.simulator.punchingcard.SICard;

public class SiCardConfig extends javax.swing.JDialog {
	private SICard siCard;

	private JTable punchTable;
	private JButton rawdataButton;
	private JPanel namePanel;
	private JPanel siNumberPanel;
	private JPanel buttonPanel;
	private String name;
	/**
	 * Holds this dialog so the anonymous listeners below can pass it on or dispose it, since this
	 * inside them means the listener.
	 */
	private JDialog currentDialog;
	private JTextField siNumberTextField;
	private JLabel siNumberLabel;
	private JPanel siCardPanel;
	private JTextField nameTextBox;
	private JLabel nameLabel;
	private JButton cancelButton;
	private JButton saveButton;

	public SiCardConfig(JFrame frame, SICard siCard, String name) {
		super(frame);
		this.siCard   = siCard;
		this.name 	  = name;
		this.currentDialog = this;
		initGUI();
	}
	
	private void initGUI() {
		try {
			// Calls the private no-argument setTitle below, which builds the text from siCard and
			// name.
			setTitle();
			// Modal is set before the caller's setVisible, so that call blocks until the dialog is
			// disposed.
			setModal(true);
			{
				BorderLayout thisLayout = new BorderLayout();
				getContentPane().setLayout(thisLayout);
			}
			{
				namePanel = new JPanel();
				BoxLayout namePanelLayout = new BoxLayout(namePanel, BoxLayout.X_AXIS);
				namePanel.setLayout(namePanelLayout);
				getContentPane().add(namePanel, BorderLayout.NORTH);
				namePanel.setBounds(33, 9, 182, 23);
				{
					nameLabel = new JLabel();
					BorderLayout nameLabelLayout = new BorderLayout();
					nameLabel.setLayout(nameLabelLayout);
					namePanel.add(nameLabel);
					nameLabel.setText("Name");
					nameLabel.setBounds(33, 12, 32, 16);
					nameLabel.setPreferredSize(new java.awt.Dimension(93, 16));
				}
				{
					nameTextBox = new JTextField();
					namePanel.add(nameTextBox);
					nameTextBox.setBounds(83, 9, 132, 23);
					nameTextBox.setText(name);
					nameTextBox.setPreferredSize(new java.awt.Dimension(171, 23));
					nameTextBox.setMaximumSize(new java.awt.Dimension(50, Integer.MAX_VALUE));
				}
			}
			{
				siCardPanel = new JPanel();
				BorderLayout siCardPanelLayout = new BorderLayout();
				siCardPanel.setLayout(siCardPanelLayout);
				getContentPane().add(siCardPanel, BorderLayout.CENTER);
				siCardPanel.setBounds(12, 38, 360, 180);
				{
					siNumberPanel = new JPanel();
					FlowLayout siNumberPanelLayout = new FlowLayout();
					siNumberPanelLayout.setAlignment(FlowLayout.LEFT);
					siNumberPanel.setLayout(siNumberPanelLayout);
					siCardPanel.add(siNumberPanel, BorderLayout.NORTH);
					siNumberPanel.setPreferredSize(new java.awt.Dimension(382, 32));
					{
						siNumberLabel = new JLabel();
						BorderLayout siNumberLabelLayout = new BorderLayout();
						siNumberLabel.setLayout(siNumberLabelLayout);
						siNumberPanel.add(siNumberLabel);
						siNumberLabel.setText("SI Number");
						siNumberLabel.setPreferredSize(new java.awt.Dimension(85, 23));
					}
					{
						siNumberTextField = new JTextField();
						siNumberPanel.add(siNumberTextField);
						siNumberTextField.setPreferredSize(new java.awt.Dimension(81, 24));
						// The number is shown read-only. It dereferences siCard, so a null card
						// throws here, and the catch in initGUI prints it, leaving the dialog
						// partly built.
						siNumberTextField.setEditable(false);
						siNumberTextField.setText(siCard.getSICardNumber()+"");
					}
					{
						TableModel punchTableModel = 
							new DefaultTableModel(
									new String[][] { { "One", "Two" }, { "Three", "Four" } },
									new String[] { "Column 1", "Column 2" });
						punchTable = new JTable();
						// The table sits in the centre of siCardPanel, below the number row, so it
						// takes any space gained when the dialog grows.
						siCardPanel.add(punchTable, BorderLayout.CENTER);
						punchTable.setModel(punchTableModel);
						punchTable.setPreferredSize(new java.awt.Dimension(346, 140));
					}
				}
			}
			{
				buttonPanel = new JPanel();
				getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				buttonPanel.setBounds(12, 230, 360, 32);
				{
					rawdataButton = new JButton();
					buttonPanel.add(rawdataButton);
					rawdataButton.setText("Rawdata");
					rawdataButton.setBounds(24, 226, 111, 28);
					rawdataButton.setPreferredSize(new java.awt.Dimension(84, 23));
					// Each click opens a new modal viewer owned by this dialog, and
					// setLocationByPlatform lets the platform choose where it appears.
					rawdataButton.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						SiRawdataViewer r = new SiRawdataViewer(currentDialog, siCard);
						r.setLocationByPlatform(true);
						r.setVisible(true);
					}
				});
				}
				{
					saveButton = new JButton();
					buttonPanel.add(saveButton);
					AnchorLayout saveButtonLayout = new AnchorLayout();
					saveButton.setLayout(saveButtonLayout);
					saveButton.setText("Save");
					saveButton.setBounds(142, 226, 111, 28);
					saveButton.setPreferredSize(new java.awt.Dimension(84, 23));
				}
				{
					cancelButton = new JButton();
					buttonPanel.add(cancelButton);
					cancelButton.setText("Cancel");
					cancelButton.setBounds(260, 226, 111, 28);
					cancelButton.setPreferredSize(new java.awt.Dimension(84, 23));
					// Cancel disposes the dialog without reading any of its fields.
					cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							currentDialog.dispose();
						}
					});					
				}
			}
			setSize(399, 300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With a null card the title is just "SI Card Config". Otherwise the number and name are
	 * appended; card 500000 named Test 1 gives "SI Card Config (500000 - Test 1)".
	 */
	private void setTitle() {
		String s = "";
		if (siCard != null) {
			s = " (" + siCard.getSICardNumber() + " - " + name + ")";
		}
		super.setTitle("SI Card Config" + s);
	}
	
	private void cancelButtonActionPerformed(ActionEvent evt) {
		System.out.println("cancelButton.actionPerformed, event="+evt);
	}
	

}
