/*
 * Provides a Swing window for driving the shared Simulator. The user picks a controls file and a
 * schedule file, which are loaded through the simulator and copied into the Controls and Schedule
 * table tabs. The user then sets options on the Simulation tab and starts, pauses, single-steps or
 * stops a run. The frame registers itself as the simulator's SimulationDoneCallback, so the
 * simulator reports progress, the current event, simulation time, pauses and the end of the run
 * through the overriding methods, which update the fields and re-enable the option widgets. Three
 * flags (running, paused and singelStep) carry the run state between the button handlers and those
 * callbacks, and canStart rechecks the loaded data and option fields before every start, resume or
 * step.
 */
package sol.ola.simgui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import sol.ola.simulator.SimulationDoneCallback;
import sol.ola.simulator.Simulator;
import sol.ola.simulator.control.Control;
import sol.ola.simulator.control.ControlMap;
import sol.ola.simulator.schedule.Event;
import sol.ola.simulator.schedule.Schedule;
import sol.ola.simulator.simulation.CheckInHandler;
import sol.ola.simulator.simulation.ReadOutHandler;

/**
 * Acts both as the top-level window and as the simulator's callback target, so methods here are
 * called by the button listeners and also by the simulator.
 */
public class SimulatorMainFrame extends javax.swing.JFrame implements SimulationDoneCallback {
	
	private static final long serialVersionUID = 2395720167989405956L;
	/**
	 * Shown in the window title built in initGUI.
	 */
	private static final String version = "2025-02-12";
	/**
	 * Set once in the constructor from Simulator.getSimulator(); every load, start, pause, step
	 * and stop handler goes through this reference.
	 */
	private Simulator olaSimulator;
	/**
	 * True while the run is held; it decides whether the Pause button continues or pauses, and the
	 * pause and setCurrentEventDescription callbacks also set it.
	 */
	private boolean paused = false;
	/**
	 * Replaced by a new thread on each start; the loop in that thread reads the running flag to
	 * know when to exit.
	 */
	private Thread statusThread;
	private JTabbedPane mainTabs;
	private JPanel controlsPanel;
	private JMenu createMenu;
	private JMenu fileMenu;
	private JMenuBar mainMenuBar;
	private JScrollPane controlsTableScrollPane;
	private JScrollPane scheduleTableScrollPane;
	private JTable controlsTable;
	private JTable scheduleTable;
	private JPanel scedulePanel;
	
	/**
	 * One chooser is shared by all four Select buttons, so each handler resets the dialog title
	 * before showing it, and the chooser reopens in the folder picked last.
	 */
	JFileChooser fileChooser = new JFileChooser();

	/**
	 * Holds a DefaultTableModel created in initGUI; the load handlers cast it back to
	 * DefaultTableModel to remove and add rows.
	 */
	TableModel controlsTableModel;
	TableModel scheduleTableModel;
	private JPanel simulationPanel;
	private JLabel controlsFileLabel;
	private JLabel scheduleLabel;
	private JLabel checkInFileLabel;
	private JTextField controlsFileField;
	private JTextField scheduleFileField;
	private JTextField checkInFileField;
	private JCheckBox restartCheckBox;
	private JButton selectControlsFileButton;
	private JButton selectScheduleFileButton;
	private JButton selectCheckInFileButton;
	private JLabel eventRaceIdLabel;
	private JTextField eventRaceIdTextField;
	private JCheckBox zeroTimeCheckBox;
	private JLabel initialZeroTimeLabel;
	private JLabel dbConfigFileLabel;
	private JTextField initialZeroTimeTextField;
	private JTextField dbConfigFileField;
	private JButton selectDbConfigFileButton;
	private JCheckBox ffwToNextEventCheckBox;
	private JLabel pauseAfterLabel;
	private JTextField pauseAfterTextField;
	private JLabel simulationSpeedLabel;
	private JSlider simulationSpeed;
	private JPanel buttonPanel;
	private JButton simulationStartButton;
	private JButton simulationStopButton;
	private JButton simulationPauseButton;
	private JButton simulationSingleStepButton;
	private JLabel simulationStartTimeLabel;
	private JTextField simulationStartTimeTextField;
	private JLabel simulationFinishTimeLabel;
	private JTextField simulationFinishTimeTextField;
	private JLabel nextEventLabel;
	private JTextField nextEventTextField;
	private JLabel simulationTimeLabel;
	private JTextField simulationTimeTextField;
	private JProgressBar simulationProgressBar;
	private JLabel readoutDelayLimitLabel;
	private JTextField readoutDelayLimitTextField;
	private JTextField readoutQueueTextField;
	private JLabel checkInDelayLimitLabel;
	private JTextField checkInDelayLimitTextField;
	private JTextField checkInQueueTextField;
	private JLabel readoutDelayLabel;
	private JTextField readoutDelayTextField;
	private JLabel LROCPortLabel;
	private JTextField LROCPortTextField;
	
	/**
	 * Becomes true only when a database config file is approved in its chooser, and nothing resets
	 * it; canStart requires it when either auto-handle box is checked.
	 */
	private boolean dbConfigFileSet = false;
	/**
	 * Set when a start or step runs in single-step mode; setCurrentEventDescription consumes it
	 * and turns the finished step into the paused state.
	 */
	private boolean singelStep = false;
	/**
	 * True from startSimulation until simulationIsFinished; it is the loop condition of the queue
	 * status thread.
	 */
	private boolean running = false;
	private JCheckBox realTimeCheckBox;
	private JLabel referenceTimeLabel;
	private JTextField referenceTimeTextField;
	private JCheckBox meosModeCheckBox;
	/**
	 * Taken from the loaded schedule and used as the base that getPauseTime adds the typed offset
	 * to; it stays null until a schedule is loaded.
	 */
	private Date referenceTime;

	/**
	* Main method to display this JFrame
	*/
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SimulatorMainFrame inst = new SimulatorMainFrame();
				// A null argument centres the window on the screen.
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public SimulatorMainFrame() {
		super();
		// Takes the simulator from the static Simulator.getSimulator() instead of creating one.
		olaSimulator = Simulator.getSimulator();
		// The frame is registered as the callback before initGUI has created the widgets that the
		// callback methods update.
		olaSimulator.setSimulationEndCallback(this);
		initGUI();
	}
	
	private void initGUI() {
		try {
			// Closing the window disposes only this frame.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			GroupLayout thisLayout = new GroupLayout(getContentPane());
			getContentPane().setLayout(thisLayout);
			setTitle("OLA Simulator (" + version + ")");
			{
				mainMenuBar = new JMenuBar();
				setJMenuBar(mainMenuBar);
				// The menu bar and its two menus are created but hidden, and no items are added to
				// them.
				mainMenuBar.setVisible(false);
				{
					fileMenu = new JMenu();
					mainMenuBar.add(fileMenu);
					fileMenu.setText("File");
				}
				{
					createMenu = new JMenu();
					mainMenuBar.add(createMenu);
					createMenu.setText("Create...");
				}
			}
			{
				mainTabs = new JTabbedPane();
				// Row counter for the Simulation tab's GridBag layout. Each block places its
				// widgets at currentY, and currentY++ moves to the next row, so a new row is added
				// by inserting a block plus an increment. It starts at 1, so row 0 (height 30) and
				// column 0 (width 80) stay empty as margins.
				int currentY = 1;
				{
					simulationPanel = new JPanel();
					mainTabs.addTab("Simulation", null, simulationPanel, null);
					GridBagLayout gbl_simulationPanel = new GridBagLayout();
					// Five columns: column 0 and column 4 are margins, columns 1 to 3 hold label,
					// field and button.
					gbl_simulationPanel.columnWidths = new int[] {80, 100, 400, 100, 30};
					gbl_simulationPanel.rowHeights = new int[] {30, 30, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					gbl_simulationPanel.columnWeights = new double[] {0.0, 1.0, 1.0, 0.0, 1.0};
					// Only the last row has weight 1.0, so extra height goes below the widgets and
					// the form stays at the top.
					gbl_simulationPanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
					simulationPanel.setLayout(gbl_simulationPanel);
					{
						controlsFileLabel = new JLabel();
						controlsFileLabel.setText("Controls File");
						GridBagConstraints gbc_controlsFileLabel = new GridBagConstraints();
						gbc_controlsFileLabel.anchor = GridBagConstraints.WEST;
						gbc_controlsFileLabel.insets = new Insets(0, 0, 5, 5);
						gbc_controlsFileLabel.gridx = 1;
						gbc_controlsFileLabel.gridy = currentY;
						simulationPanel.add(controlsFileLabel, gbc_controlsFileLabel);
					}
					{
						controlsFileField = new JTextField();
						// The text "no file selected" is also compared in
						// setSelectCheckInFileButtonEnabled and startSimulation, so those checks
						// must change along with it.
						controlsFileField.setText("no file selected");
						// The path fields are read-only and are filled only from an approved
						// chooser selection.
						controlsFileField.setEditable(false);
						GridBagConstraints gbc_controlsFileField = new GridBagConstraints();
						gbc_controlsFileField.fill = GridBagConstraints.HORIZONTAL;
						gbc_controlsFileField.insets = new Insets(0, 0, 5, 5);
						gbc_controlsFileField.gridx = 2;
						gbc_controlsFileField.gridy = currentY;
						simulationPanel.add(controlsFileField, gbc_controlsFileField);
					}
					{
						selectControlsFileButton = new JButton();
						selectControlsFileButton.addActionListener(new ActionListener() {
	
							public void actionPerformed(ActionEvent evt) {
								selectControlsFileButtonActionPerformed(evt);
							}
						});
						selectControlsFileButton.setText("Select");
						GridBagConstraints gbc_selectControlsFileButton = new GridBagConstraints();
						gbc_selectControlsFileButton.insets = new Insets(0, 0, 5, 5);
						gbc_selectControlsFileButton.gridx = 3;
						gbc_selectControlsFileButton.gridy = currentY;
						simulationPanel.add(selectControlsFileButton, gbc_selectControlsFileButton);
					}
					currentY++;
					{
						scheduleLabel = new JLabel();
						scheduleLabel.setText("Schedule File");
						GridBagConstraints gbc_scheduleLabel = new GridBagConstraints();
						gbc_scheduleLabel.anchor = GridBagConstraints.WEST;
						gbc_scheduleLabel.insets = new Insets(0, 0, 5, 5);
						gbc_scheduleLabel.gridx = 1;
						gbc_scheduleLabel.gridy = currentY;
						simulationPanel.add(scheduleLabel, gbc_scheduleLabel);
					}
					{
						scheduleFileField = new JTextField();
						scheduleFileField.setText("no file selected");
						scheduleFileField.setEditable(false);
						GridBagConstraints gbc_scheduleFileField = new GridBagConstraints();
						gbc_scheduleFileField.fill = GridBagConstraints.HORIZONTAL;
						gbc_scheduleFileField.insets = new Insets(0, 0, 5, 5);
						gbc_scheduleFileField.gridx = 2;
						gbc_scheduleFileField.gridy = currentY;
						simulationPanel.add(scheduleFileField, gbc_scheduleFileField);
					}
					{
						selectScheduleFileButton = new JButton();
						// Kept disabled until a controls file has been approved in
						// selectControlsFileButtonActionPerformed.
						selectScheduleFileButton.setEnabled(false);
						selectScheduleFileButton.addActionListener(new ActionListener() {
	
							public void actionPerformed(ActionEvent evt) {
								selectScheduleFileButtonActionPerformed(evt);
							}
						});
						selectScheduleFileButton.setText("Select");
						GridBagConstraints gbc_selectScheduleFileButton = new GridBagConstraints();
						gbc_selectScheduleFileButton.insets = new Insets(0, 0, 5, 5);
						gbc_selectScheduleFileButton.gridx = 3;
						gbc_selectScheduleFileButton.gridy = currentY;
						simulationPanel.add(selectScheduleFileButton, gbc_selectScheduleFileButton);
					}
					
					currentY++;
					{
						referenceTimeLabel = new JLabel("Reference time");
						GridBagConstraints gbc_referenceTimeLabel = new GridBagConstraints();
						gbc_referenceTimeLabel.anchor = GridBagConstraints.WEST;
						gbc_referenceTimeLabel.insets = new Insets(0, 0, 5, 5);
						gbc_referenceTimeLabel.gridx = 1;
						gbc_referenceTimeLabel.gridy = currentY;
						simulationPanel.add(referenceTimeLabel, gbc_referenceTimeLabel);
					}
					{
						referenceTimeTextField = new JTextField();
						// Display only; it is filled with the schedule's reference time when a
						// schedule is loaded.
						referenceTimeTextField.setEnabled(false);
						referenceTimeTextField.setEditable(false);
						GridBagConstraints gbc_referenceTimeTextField = new GridBagConstraints();
						gbc_referenceTimeTextField.insets = new Insets(0, 0, 5, 5);
						gbc_referenceTimeTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_referenceTimeTextField.gridx = 2;
						gbc_referenceTimeTextField.gridy = currentY;
						simulationPanel.add(referenceTimeTextField, gbc_referenceTimeTextField);
						referenceTimeTextField.setColumns(10);
					}
					currentY++;
					// The second increment leaves an empty row between the file rows and the mode
					// check box.
					currentY++;
					
					{
						meosModeCheckBox = new JCheckBox();
						// A ChangeListener fires on every model change of the box, including
						// presses and rollovers, and each time it re-runs all the dependent enable
						// rules. Passing true is acceptable because this box is itself disabled
						// while a run is active.
						meosModeCheckBox.addChangeListener(new ChangeListener() {

							public void stateChanged(ChangeEvent evt) {
								// Each of these setters combines the passed flag with
								// !meosModeCheckBox.isSelected(), so checking the box disables the
								// check-in, auto-handle, race id and database config widgets.
								setSelectCheckInFileButtonEnabled(true);
								setZeroTimeCheckBoxEnabled(true);
								setInitialZeroTimeEnabled(true);
								setRestartCheckBoxEnabled(true);
								setEventRaceIdEnabled(true);
								setDbConfigEnabled(true);
							}
						});
						meosModeCheckBox.setText("MEOS Mode");
						meosModeCheckBox.setEnabled(true);
						GridBagConstraints gbc_meosModeCheckBox = new GridBagConstraints();
						gbc_meosModeCheckBox.anchor = GridBagConstraints.WEST;
						gbc_meosModeCheckBox.gridwidth = 2;
						gbc_meosModeCheckBox.insets = new Insets(0, 0, 5, 5);
						gbc_meosModeCheckBox.gridx = 1;
						gbc_meosModeCheckBox.gridy = currentY;
						simulationPanel.add(meosModeCheckBox, gbc_meosModeCheckBox);
					}
					currentY++;
					{
						checkInFileLabel = new JLabel();
						checkInFileLabel.setText("CheckIn File");
						GridBagConstraints gbc_checInFileLabel = new GridBagConstraints();
						gbc_checInFileLabel.anchor = GridBagConstraints.WEST;
						gbc_checInFileLabel.insets = new Insets(0, 0, 5, 5);
						gbc_checInFileLabel.gridx = 1;
						gbc_checInFileLabel.gridy = currentY;
						{
							checkInFileField = new JTextField();
							checkInFileField.setText("no file selected");
							checkInFileField.setEditable(false);
							GridBagConstraints gbc_checkInFileField = new GridBagConstraints();
							gbc_checkInFileField.fill = GridBagConstraints.HORIZONTAL;
							gbc_checkInFileField.insets = new Insets(0, 0, 5, 5);
							gbc_checkInFileField.gridx = 2;
							gbc_checkInFileField.gridy = currentY;
						}
						{
							selectCheckInFileButton = new JButton();
							// Starts disabled; setSelectCheckInFileButtonEnabled enables it once a
							// schedule file has been chosen and the mode box is unchecked.
							selectCheckInFileButton.setEnabled(false);
							selectCheckInFileButton.addActionListener(new ActionListener() {
		
								public void actionPerformed(ActionEvent evt) {
									selectCheckInFileButtonActionPerformed(evt);
								}
							});
							selectCheckInFileButton.setText("Select");
							GridBagConstraints gbc_selectCheckInFileButton = new GridBagConstraints();
							gbc_selectCheckInFileButton.insets = new Insets(0, 0, 5, 5);
							gbc_selectCheckInFileButton.gridx = 3;
							gbc_selectCheckInFileButton.gridy = currentY;
							{
								restartCheckBox = new JCheckBox();
								// Checking or unchecking this box changes whether the race id and
								// database config widgets are usable, since both require one of
								// the auto-handle boxes.
								restartCheckBox.addChangeListener(new ChangeListener() {

									public void stateChanged(ChangeEvent evt) {
										setDbConfigEnabled(true);
										setEventRaceIdEnabled(true);
									}
								});
								restartCheckBox.setText("Automatically handle \"RestartTime\"");
								// Calls the setter rather than setEnabled directly, so the initial
								// state follows the mode box. This relies on meosModeCheckBox
								// having been created earlier in initGUI.
								setRestartCheckBoxEnabled(true);
								GridBagConstraints gbc_restartCheckBox = new GridBagConstraints();
								gbc_restartCheckBox.anchor = GridBagConstraints.WEST;
								gbc_restartCheckBox.gridwidth = 2;
								gbc_restartCheckBox.insets = new Insets(0, 0, 5, 5);
								gbc_restartCheckBox.gridx = 1;
								gbc_restartCheckBox.gridy = currentY;
								simulationPanel.add(restartCheckBox, gbc_restartCheckBox);
							}
						}
					}
					currentY++;
					{
						zeroTimeCheckBox = new JCheckBox();
						// Does the same job as the restart box listener: either auto-handle box
						// makes the race id and database config inputs usable.
						zeroTimeCheckBox.addChangeListener(new ChangeListener() {
							
							@Override
							public void stateChanged(ChangeEvent e) {
								setDbConfigEnabled(true);
								setEventRaceIdEnabled(true);
							}
						});
						zeroTimeCheckBox.setText("Automatically handle \"ZeroTime\"");
						// Reads meosModeCheckBox, so it also depends on that box having been
						// created first.
						setZeroTimeCheckBoxEnabled(true);
						GridBagConstraints gbc_zeroTimeCheckBox = new GridBagConstraints();
						gbc_zeroTimeCheckBox.anchor = GridBagConstraints.WEST;
						gbc_zeroTimeCheckBox.gridwidth = 2;
						gbc_zeroTimeCheckBox.insets = new Insets(0, 0, 5, 5);
						gbc_zeroTimeCheckBox.gridx = 1;
						gbc_zeroTimeCheckBox.gridy = currentY;
						simulationPanel.add(zeroTimeCheckBox, gbc_zeroTimeCheckBox);
					}
					currentY++;
					{
						eventRaceIdLabel = new JLabel();
						eventRaceIdLabel.setText("EventRaceId");
						// The label and text field start disabled; setEventRaceIdEnabled turns
						// them on when an auto-handle box is checked.
						eventRaceIdLabel.setEnabled(false);
						GridBagConstraints gbc_eventRaceIdLabel = new GridBagConstraints();
						gbc_eventRaceIdLabel.anchor = GridBagConstraints.WEST;
						gbc_eventRaceIdLabel.insets = new Insets(0, 0, 5, 5);
						gbc_eventRaceIdLabel.gridx = 1;
						gbc_eventRaceIdLabel.gridy = currentY;
						simulationPanel.add(eventRaceIdLabel, gbc_eventRaceIdLabel);
						{
							eventRaceIdTextField = new JTextField();
							// canStart requires this text to match [0-9]+ whenever either
							// auto-handle box is checked, and startSimulation parses it as an int.
							eventRaceIdTextField.setColumns(4);
							eventRaceIdTextField.setEnabled(false);
							eventRaceIdTextField.setEditable(false);
							GridBagConstraints gbc_eventRaceIdTextField = new GridBagConstraints();
							gbc_eventRaceIdTextField.anchor = GridBagConstraints.WEST;
							gbc_eventRaceIdTextField.insets = new Insets(0, 0, 5, 5);
							gbc_eventRaceIdTextField.gridx = 2;
							gbc_eventRaceIdTextField.gridy = currentY;
							simulationPanel.add(eventRaceIdTextField, gbc_eventRaceIdTextField);
						}
					}
					currentY++;
					{
						dbConfigFileLabel = new JLabel();
						dbConfigFileLabel.setText("DB Config");
						dbConfigFileLabel.setEnabled(false);
						GridBagConstraints gbc_dbConfigFileLabel = new GridBagConstraints();
						gbc_dbConfigFileLabel.anchor = GridBagConstraints.WEST;
						gbc_dbConfigFileLabel.insets = new Insets(0, 0, 5, 5);
						gbc_dbConfigFileLabel.gridx = 1;
						gbc_dbConfigFileLabel.gridy = currentY;
						simulationPanel.add(dbConfigFileLabel, gbc_dbConfigFileLabel);
					}
					{
						dbConfigFileField = new JTextField();
						dbConfigFileField.setText("no file selected");
						// Starts disabled; setDbConfigEnabled follows the same rule as the race id
						// inputs.
						dbConfigFileField.setEnabled(false);
						dbConfigFileField.setEditable(false);
						GridBagConstraints gbc_dbConfigFileField = new GridBagConstraints();
						gbc_dbConfigFileField.insets = new Insets(0, 0, 5, 5);
						gbc_dbConfigFileField.fill = GridBagConstraints.HORIZONTAL;
						gbc_dbConfigFileField.gridx = 2;
						gbc_dbConfigFileField.gridy = currentY;
						simulationPanel.add(dbConfigFileField, gbc_dbConfigFileField);
					}
					{
						selectDbConfigFileButton = new JButton();
						selectDbConfigFileButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								selectDbConfigFileButtonActionPerformed(evt);
							}
						});
						selectDbConfigFileButton.setText("Select");
						selectDbConfigFileButton.setEnabled(false);
						GridBagConstraints gbc_selectDbConfigFileButton = new GridBagConstraints();
						gbc_selectDbConfigFileButton.insets = new Insets(0, 0, 5, 5);
						gbc_selectDbConfigFileButton.gridx = 3;
						gbc_selectDbConfigFileButton.gridy = currentY;
						simulationPanel.add(selectDbConfigFileButton, gbc_selectDbConfigFileButton);
					}
					currentY++;
					{
						ffwToNextEventCheckBox = new JCheckBox();
						// An ActionListener fires only on real toggles, which is enough to keep
						// the derived Real time box current.
						ffwToNextEventCheckBox.addActionListener(new ActionListener() {
							
							@Override
							public void actionPerformed(ActionEvent e) {
								setRealTimeState();
							}
						});
						ffwToNextEventCheckBox.setText("Fast Forward to first event");
						GridBagConstraints gbc_ffwToNextEventCheckBox = new GridBagConstraints();
						gbc_ffwToNextEventCheckBox.anchor = GridBagConstraints.WEST;
						gbc_ffwToNextEventCheckBox.gridwidth = 2;
						gbc_ffwToNextEventCheckBox.insets = new Insets(0, 0, 5, 5);
						gbc_ffwToNextEventCheckBox.gridx = 1;
						gbc_ffwToNextEventCheckBox.gridy = currentY;
						simulationPanel.add(ffwToNextEventCheckBox, gbc_ffwToNextEventCheckBox);
					}
					currentY++;
					{
						pauseAfterLabel = new JLabel();
						pauseAfterLabel.setText("Pause time (relative reference)");
						GridBagConstraints gbc_pauseAfterLabel = new GridBagConstraints();
						gbc_pauseAfterLabel.anchor = GridBagConstraints.WEST;
						gbc_pauseAfterLabel.insets = new Insets(0, 0, 5, 5);
						gbc_pauseAfterLabel.gridx = 1;
						gbc_pauseAfterLabel.gridy = currentY;
						simulationPanel.add(pauseAfterLabel, gbc_pauseAfterLabel);
					}
					{
						pauseAfterTextField = new JTextField();
						// The value is an offset from the schedule's reference time and is parsed
						// by getPauseTime, for example 09:00:00.
						pauseAfterTextField.setToolTipText("HH:mm:ss\r\n(ex 09:00:00)");
						GridBagConstraints gbc_pauseAfterTextField = new GridBagConstraints();
						gbc_pauseAfterTextField.insets = new Insets(0, 0, 5, 5);
						gbc_pauseAfterTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_pauseAfterTextField.gridx = 2;
						gbc_pauseAfterTextField.gridy = currentY;
						simulationPanel.add(pauseAfterTextField, gbc_pauseAfterTextField);
					}
					currentY++;
					{
						simulationSpeedLabel = new JLabel();
						simulationSpeedLabel.setText("Simulation speed");
						GridBagConstraints gbc_simulationSpeedLabel = new GridBagConstraints();
						gbc_simulationSpeedLabel.anchor = GridBagConstraints.WEST;
						gbc_simulationSpeedLabel.insets = new Insets(0, 0, 5, 5);
						gbc_simulationSpeedLabel.gridx = 1;
						gbc_simulationSpeedLabel.gridy = currentY;
						simulationPanel.add(simulationSpeedLabel, gbc_simulationSpeedLabel);
					}
					{
						simulationSpeed = new JSlider();
						// The value is set before the minimum is raised to 1. With Swing's default
						// maximum of 100, the slider range is 1 to 100, and 1 counts as real time
						// in setRealTimeState.
						simulationSpeed.setValue(1);
						simulationSpeed.setToolTipText("Sets the speed of the simulation");
						simulationSpeed.setMinimum(1);
						GridBagConstraints gbc_simulationSpeed = new GridBagConstraints();
						gbc_simulationSpeed.fill = GridBagConstraints.HORIZONTAL;
						gbc_simulationSpeed.insets = new Insets(0, 0, 5, 5);
						gbc_simulationSpeed.gridx = 2;
						gbc_simulationSpeed.gridy = currentY;
						simulationPanel.add(simulationSpeed, gbc_simulationSpeed);
					}
					currentY++;
					{
						realTimeCheckBox = new JCheckBox();
						// Display only: it is never user-editable and is recomputed by
						// setRealTimeState from the fast-forward box and the slider.
						realTimeCheckBox.setSelected(true);
						realTimeCheckBox.setEnabled(false);
						realTimeCheckBox.setText("Real time");
						GridBagConstraints gbc_realTimeCheckBox = new GridBagConstraints();
						gbc_realTimeCheckBox.anchor = GridBagConstraints.WEST;
						gbc_realTimeCheckBox.gridwidth = 2;
						gbc_realTimeCheckBox.insets = new Insets(0, 0, 5, 5);
						gbc_realTimeCheckBox.gridx = 1;
						gbc_realTimeCheckBox.gridy = currentY;
						simulationPanel.add(realTimeCheckBox, gbc_realTimeCheckBox);
					}
					currentY++;
					{
						checkInDelayLimitLabel = new JLabel();
						checkInDelayLimitLabel.setText("CheckIn delay limit");
						GridBagConstraints gbc_checkInDelayLimitLabel = new GridBagConstraints();
						gbc_checkInDelayLimitLabel.anchor = GridBagConstraints.WEST;
						gbc_checkInDelayLimitLabel.insets = new Insets(0, 0, 5, 5);
						gbc_checkInDelayLimitLabel.gridx = 1;
						gbc_checkInDelayLimitLabel.gridy = currentY;
						{
							// Default 60; an empty field leaves the simulator's own value, and any
							// other text must parse as an int when a run starts.
							checkInDelayLimitTextField = new JTextField("60");
							checkInDelayLimitTextField.setColumns(4);
							GridBagConstraints gbc_checkInDelayLimitTextField = new GridBagConstraints();
							gbc_checkInDelayLimitTextField.anchor = GridBagConstraints.WEST;
							gbc_checkInDelayLimitTextField.insets = new Insets(0, 0, 5, 5);
							gbc_checkInDelayLimitTextField.gridx = 2;
							gbc_checkInDelayLimitTextField.gridy = currentY;
							
							// Read-only; the status thread writes the check-in queue length here
							// about every 100 ms while a run is active.
							checkInQueueTextField = new JTextField("0");
							checkInQueueTextField.setEditable(false);
							checkInQueueTextField.setColumns(4);
							GridBagConstraints gbc_checkInQueueTextField = new GridBagConstraints();
							gbc_checkInQueueTextField.anchor = GridBagConstraints.WEST;
							gbc_checkInQueueTextField.insets = new Insets(0, 0, 5, 5);
							gbc_checkInQueueTextField.gridx = 3;
							gbc_checkInQueueTextField.gridy = currentY;
						}
					}
					{
						readoutDelayLimitLabel = new JLabel();
						readoutDelayLimitLabel.setText("Readout delay limit");
						GridBagConstraints gbc_readoutDelayLimitLabel = new GridBagConstraints();
						gbc_readoutDelayLimitLabel.anchor = GridBagConstraints.WEST;
						gbc_readoutDelayLimitLabel.insets = new Insets(0, 0, 5, 5);
						gbc_readoutDelayLimitLabel.gridx = 1;
						gbc_readoutDelayLimitLabel.gridy = currentY;
						simulationPanel.add(readoutDelayLimitLabel, gbc_readoutDelayLimitLabel);
						{
							// Default 120; it is passed to setReadoutDelayLimit when the field is
							// non-empty.
							readoutDelayLimitTextField = new JTextField("120");
							readoutDelayLimitTextField.setColumns(4);
							GridBagConstraints gbc_readoutDelayLimitTextField = new GridBagConstraints();
							gbc_readoutDelayLimitTextField.anchor = GridBagConstraints.WEST;
							gbc_readoutDelayLimitTextField.insets = new Insets(0, 0, 5, 5);
							gbc_readoutDelayLimitTextField.gridx = 2;
							gbc_readoutDelayLimitTextField.gridy = currentY;
							simulationPanel.add(readoutDelayLimitTextField, gbc_readoutDelayLimitTextField);
							
							// Read-only; the status thread writes the readout queue length here.
							readoutQueueTextField = new JTextField("0");
							readoutQueueTextField.setEditable(false);
							readoutQueueTextField.setColumns(4);
							GridBagConstraints gbc_readoutQueueTextField = new GridBagConstraints();
							gbc_readoutQueueTextField.anchor = GridBagConstraints.WEST;
							gbc_readoutQueueTextField.insets = new Insets(0, 0, 5, 5);
							gbc_readoutQueueTextField.gridx = 3;
							gbc_readoutQueueTextField.gridy = currentY;
							simulationPanel.add(readoutQueueTextField, gbc_readoutQueueTextField);
						}
					}
					currentY++;
					{
						readoutDelayLabel = new JLabel();
						readoutDelayLabel.setText("Readout delay");
						GridBagConstraints gbc_readoutDelayLabel = new GridBagConstraints();
						gbc_readoutDelayLabel.anchor = GridBagConstraints.WEST;
						gbc_readoutDelayLabel.insets = new Insets(0, 0, 5, 5);
						gbc_readoutDelayLabel.gridx = 1;
						gbc_readoutDelayLabel.gridy = currentY;
						simulationPanel.add(readoutDelayLabel, gbc_readoutDelayLabel);
						{
							// Default 0; it is passed to setReadoutDelay when the field is
							// non-empty.
							readoutDelayTextField = new JTextField("0");
							readoutDelayTextField.setColumns(4);
							GridBagConstraints gbc_readoutDelayTextField = new GridBagConstraints();
							gbc_readoutDelayTextField.anchor = GridBagConstraints.WEST;
							gbc_readoutDelayTextField.insets = new Insets(0, 0, 5, 5);
							gbc_readoutDelayTextField.gridx = 2;
							gbc_readoutDelayTextField.gridy = currentY;
							simulationPanel.add(readoutDelayTextField, gbc_readoutDelayTextField);
						}
					}
					currentY++;
					{
						LROCPortLabel = new JLabel();
						LROCPortLabel.setText("LROC Port");
						GridBagConstraints gbc_lrocPortLabel = new GridBagConstraints();
						gbc_lrocPortLabel.anchor = GridBagConstraints.WEST;
						gbc_lrocPortLabel.insets = new Insets(0, 0, 5, 5);
						gbc_lrocPortLabel.gridx = 1;
						gbc_lrocPortLabel.gridy = currentY;
						simulationPanel.add(LROCPortLabel, gbc_lrocPortLabel);
					}
					{
						// Default 8081; it is parsed as an int and passed to setLROCPort at start.
						LROCPortTextField = new JTextField("8081");
						LROCPortTextField.setColumns(4);
						GridBagConstraints gbc_lrocPortTextField = new GridBagConstraints();
						gbc_lrocPortTextField.anchor = GridBagConstraints.WEST;
						gbc_lrocPortTextField.insets = new Insets(0, 0, 5, 5);
						gbc_lrocPortTextField.gridx = 2;
						gbc_lrocPortTextField.gridy = currentY;
						simulationPanel.add(LROCPortTextField, gbc_lrocPortTextField);
					}
					currentY++;
					{
						// Spans the three content columns and lays out its buttons in a horizontal
						// box.
						buttonPanel = new JPanel();
						GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
						gbc_buttonPanel.gridwidth = 3;
						gbc_buttonPanel.insets = new Insets(0, 0, 5, 5);
						gbc_buttonPanel.fill = GridBagConstraints.VERTICAL;
						gbc_buttonPanel.gridx = 1;
						gbc_buttonPanel.gridy = currentY;
						simulationPanel.add(buttonPanel, gbc_buttonPanel);
						buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
						{
							simulationStartButton = new JButton();
							// Stays disabled until enableStartButtons finds both a non-empty
							// control map and a loaded schedule.
							simulationStartButton.setEnabled(false);
							// Preferred, minimum and maximum sizes are all 86x37, so BoxLayout
							// keeps the four buttons the same fixed size.
							simulationStartButton.setPreferredSize(new java.awt.Dimension(86, 37));
							simulationStartButton.setMaximumSize(new java.awt.Dimension(86, 37));
							simulationStartButton.setMinimumSize(new java.awt.Dimension(86, 37));
							simulationStartButton.addActionListener(new ActionListener() {
		
								public void actionPerformed(ActionEvent evt) {
									simulationStartButtonActionPerformed(evt);
								}
							});
							simulationStartButton.setToolTipText("Start simulation");
							simulationStartButton.setText("Start");
							buttonPanel.add(simulationStartButton);
						}
						{
							// A 10-pixel rigid gap between neighbouring buttons.
							buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
						}
						{
							simulationStopButton = new JButton();
							simulationStopButton.setMaximumSize(new java.awt.Dimension(86, 37));
							simulationStopButton.setMinimumSize(new java.awt.Dimension(86, 37));
							simulationStopButton.setPreferredSize(new java.awt.Dimension(86, 37));
							simulationStopButton.addActionListener(new ActionListener() {
		
								public void actionPerformed(ActionEvent evt) {
									simulationStopButtonActionPerformed(evt);
								}
							});
							simulationStopButton.setText("Stop");
							// Enabled only by startSimulation, and disabled again by the stop
							// handler or simulationIsFinished.
							simulationStopButton.setEnabled(false);
							buttonPanel.add(simulationStopButton);
						}
						{
							buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
						}
						{
							simulationPauseButton = new JButton();
							simulationPauseButton.setPreferredSize(new java.awt.Dimension(86, 37));
							simulationPauseButton.setMinimumSize(new java.awt.Dimension(86, 37));
							simulationPauseButton.setMaximumSize(new java.awt.Dimension(86, 37));
							simulationPauseButton.addActionListener(new ActionListener() {
		
								public void actionPerformed(ActionEvent evt) {
									simulationPauseButtonActionPerformed(evt);
								}
							});
							simulationPauseButton.setText("Pause");
							simulationPauseButton.setEnabled(false);
							buttonPanel.add(simulationPauseButton);
						}
						{
							buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
						}
						{
							simulationSingleStepButton = new JButton("Step");
							// Enabled together with Start by enableStartButtons; while paused it
							// is also enabled by the pause handler and callbacks.
							simulationSingleStepButton.setEnabled(false);
							simulationSingleStepButton.setMaximumSize(new java.awt.Dimension(86, 37));
							simulationSingleStepButton.setMinimumSize(new java.awt.Dimension(86, 37));
							simulationSingleStepButton.setPreferredSize(new java.awt.Dimension(86, 37));
							simulationSingleStepButton.addActionListener(new ActionListener() {
								
								@Override
								public void actionPerformed(ActionEvent e) {
									simulationSingleStepButtonActionPerformed();
								}
							});
							buttonPanel.add(simulationSingleStepButton);
						}
					}
					currentY++;
					{
						simulationStartTimeLabel = new JLabel("Simulation start time");
						GridBagConstraints gbc_simulationStartTimeLabel = new GridBagConstraints();
						gbc_simulationStartTimeLabel.anchor = GridBagConstraints.WEST;
						gbc_simulationStartTimeLabel.insets = new Insets(0, 0, 5, 5);
						gbc_simulationStartTimeLabel.gridx = 1;
						gbc_simulationStartTimeLabel.gridy = currentY;
						simulationPanel.add(simulationStartTimeLabel, gbc_simulationStartTimeLabel);
					}
					{
						simulationStartTimeTextField = new JTextField();
						simulationStartTimeTextField.setEditable(false);
						GridBagConstraints gbc_simulationStartTimeTextField = new GridBagConstraints();
						gbc_simulationStartTimeTextField.insets = new Insets(0, 0, 5, 5);
						gbc_simulationStartTimeTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_simulationStartTimeTextField.gridx = 2;
						gbc_simulationStartTimeTextField.gridy = currentY;
						simulationPanel.add(simulationStartTimeTextField, gbc_simulationStartTimeTextField);
						simulationStartTimeTextField.setColumns(10);
					}
					currentY++;
					{
						simulationFinishTimeLabel = new JLabel("Simulation finish time");
						GridBagConstraints gbc_simulationFinishTimeLabel = new GridBagConstraints();
						gbc_simulationFinishTimeLabel.anchor = GridBagConstraints.WEST;
						gbc_simulationFinishTimeLabel.insets = new Insets(0, 0, 5, 5);
						gbc_simulationFinishTimeLabel.gridx = 1;
						gbc_simulationFinishTimeLabel.gridy = currentY;
						simulationPanel.add(simulationFinishTimeLabel, gbc_simulationFinishTimeLabel);
					}
					{
						simulationFinishTimeTextField = new JTextField();
						simulationFinishTimeTextField.setEditable(false);
						GridBagConstraints gbc_simulationFinishTimeTextField = new GridBagConstraints();
						gbc_simulationFinishTimeTextField.insets = new Insets(0, 0, 5, 5);
						gbc_simulationFinishTimeTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_simulationFinishTimeTextField.gridx = 2;
						gbc_simulationFinishTimeTextField.gridy = currentY;
						simulationPanel.add(simulationFinishTimeTextField, gbc_simulationFinishTimeTextField);
						simulationFinishTimeTextField.setColumns(10);
					}
					currentY++;
					{
						nextEventLabel = new JLabel("Next event");
						GridBagConstraints gbc_nextEventLabel = new GridBagConstraints();
						gbc_nextEventLabel.anchor = GridBagConstraints.WEST;
						gbc_nextEventLabel.insets = new Insets(0, 0, 5, 5);
						gbc_nextEventLabel.gridx = 1;
						gbc_nextEventLabel.gridy = currentY;
						simulationPanel.add(nextEventLabel, gbc_nextEventLabel);
					}
					{
						nextEventTextField = new JTextField();
						nextEventTextField.setEditable(false);
						GridBagConstraints gbc_nextEventTextField = new GridBagConstraints();
						gbc_nextEventTextField.insets = new Insets(0, 0, 5, 5);
						gbc_nextEventTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_nextEventTextField.gridx = 2;
						gbc_nextEventTextField.gridy = currentY;
						simulationPanel.add(nextEventTextField, gbc_nextEventTextField);
						nextEventTextField.setColumns(10);
					}
					currentY++;
					{
						simulationTimeLabel = new JLabel("Simulation time");
						GridBagConstraints gbc_simulationTimeLabel = new GridBagConstraints();
						gbc_simulationTimeLabel.anchor = GridBagConstraints.WEST;
						gbc_simulationTimeLabel.insets = new Insets(0, 0, 5, 5);
						gbc_simulationTimeLabel.gridx = 1;
						gbc_simulationTimeLabel.gridy = currentY;
						simulationPanel.add(simulationTimeLabel, gbc_simulationTimeLabel);
					}
					{
						simulationTimeTextField = new JTextField();
						simulationTimeTextField.setEditable(false);
						GridBagConstraints gbc_simulationTimeTextField = new GridBagConstraints();
						gbc_simulationTimeTextField.insets = new Insets(0, 0, 5, 5);
						gbc_simulationTimeTextField.fill = GridBagConstraints.HORIZONTAL;
						gbc_simulationTimeTextField.gridx = 2;
						gbc_simulationTimeTextField.gridy = currentY;
						simulationPanel.add(simulationTimeTextField, gbc_simulationTimeTextField);
						simulationTimeTextField.setColumns(10);
					}
					currentY++;
					{
						simulationProgressBar = new JProgressBar();
						// startSimulation sets the maximum to the simulator's step count, and each
						// step callback adds one, so the painted percentage shows completed steps.
						simulationProgressBar.setStringPainted(true);
						GridBagConstraints gbc_simulationProgressBar = new GridBagConstraints();
						gbc_simulationProgressBar.fill = GridBagConstraints.HORIZONTAL;
						gbc_simulationProgressBar.insets = new Insets(0, 0, 5, 5);
						gbc_simulationProgressBar.gridx = 2;
						gbc_simulationProgressBar.gridy = currentY;
						simulationPanel.add(simulationProgressBar, gbc_simulationProgressBar);
					}
					// Added after both the slider and the Real time box exist, because the
					// listener reads the slider and writes the box.
					simulationSpeed.addChangeListener(new ChangeListener() {
						
						@Override
						public void stateChanged(ChangeEvent e) {
							setRealTimeState();
							
						}
					});
				}
				{
					controlsPanel = new JPanel();
					GroupLayout controlsPanelLayout = new GroupLayout(controlsPanel);
					controlsPanel.setLayout(controlsPanelLayout);
					mainTabs.addTab("Controls", null, controlsPanel, null);
					{
						controlsTableScrollPane = new JScrollPane();
						{
							// The model starts with one blank row and the six column names;
							// selectControlsFileButtonActionPerformed removes it before filling in
							// controls.
							controlsTableModel =
								new DefaultTableModel(new String[][] { {} },
									new String[] { "Type", "Control Code", "Punching Code", "Protocol", "Addres", "Parameter", }
								);
							((DefaultTableModel) controlsTableModel).setColumnCount(6);
						}
						{
							controlsTable = new JTable();
							controlsTableScrollPane.setViewportView(controlsTable);
							GroupLayout controlsTableLayout =
								new GroupLayout(
									controlsTable);
							controlsTable.setLayout(null);
							controlsTable.setModel(controlsTableModel);
							controlsTable.setBorder(new LineBorder(Color.BLACK, 1, false));
							controlsTableLayout.setHorizontalGroup(controlsTableLayout.createSequentialGroup().addComponent(controlsTable.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(150, 150));
							controlsTableLayout.setVerticalGroup(controlsTableLayout.createSequentialGroup().addComponent(controlsTable.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(32, 32));
							// Column 3 is the Protocol column; editing it opens a combo box
							// instead of a text field.
							TableColumn protocolColumn = controlsTable.getColumnModel().getColumn(3);
							JComboBox<String> comboBox = new JComboBox<String>(); 
							// The null first entry lets a user clear the protocol cell.
							comboBox.addItem(null);
							comboBox.addItem("COM");
							comboBox.addItem("SIRAP");
							protocolColumn.setCellEditor(new DefaultCellEditor(comboBox));
						}
					}
					// The scroll pane's width can grow without limit; its height stays at 467 with
					// a flexible gap below.
					controlsPanelLayout.setHorizontalGroup(controlsPanelLayout.createSequentialGroup().addComponent(controlsTableScrollPane, 0, 788, Short.MAX_VALUE));
					controlsPanelLayout.setVerticalGroup(controlsPanelLayout.createSequentialGroup().addComponent(controlsTableScrollPane, GroupLayout.PREFERRED_SIZE, 467, GroupLayout.PREFERRED_SIZE).addContainerGap(58, Short.MAX_VALUE));
				}
				{
					scedulePanel = new JPanel();
					GroupLayout scedulePanelLayout = new GroupLayout(scedulePanel);
					scedulePanel.setLayout(scedulePanelLayout);
					mainTabs.addTab("Schedule", null, scedulePanel, null);
					{
						scheduleTableScrollPane = new JScrollPane();
						{
							// Three columns that selectScheduleFileButtonActionPerformed fills per
							// event with time, punching unit description and card number.
							scheduleTableModel =
								new DefaultTableModel(new String[][] { {} },
									new String[] { "Event Time", "Punching Code", "SI Card", }
								);
							((DefaultTableModel) scheduleTableModel).setColumnCount(3);
						}
						{
							scheduleTable = new JTable();
							scheduleTableScrollPane.setViewportView(scheduleTable);
							GroupLayout scheduleTableLayout =
								new GroupLayout(
									scheduleTable);
							scheduleTable.setLayout(null);
							scheduleTable.setModel(scheduleTableModel);
							scheduleTable.setBorder(new LineBorder(Color.BLACK, 1, false));
							scheduleTableLayout.setHorizontalGroup(scheduleTableLayout.createSequentialGroup().addComponent(scheduleTable.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(150, 150));
							scheduleTableLayout.setVerticalGroup(scheduleTableLayout.createSequentialGroup().addComponent(controlsTable.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(32, 32));
						}
					}
					scedulePanelLayout.setHorizontalGroup(scedulePanelLayout.createSequentialGroup().addComponent(scheduleTableScrollPane, 0, 788, Short.MAX_VALUE));
					scedulePanelLayout.setVerticalGroup(scedulePanelLayout.createSequentialGroup().addComponent(scheduleTableScrollPane, GroupLayout.PREFERRED_SIZE, 467, GroupLayout.PREFERRED_SIZE).addContainerGap(58, Short.MAX_VALUE));
				}
				// A small minimum size lets the window shrink below the tab contents' preferred
				// size.
				mainTabs.setMinimumSize(new Dimension(5, 5));
			}
			thisLayout.setVerticalGroup(thisLayout.createSequentialGroup().addComponent(mainTabs, 0, 553, Short.MAX_VALUE));
			thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup().addComponent(mainTabs, 0, 777, Short.MAX_VALUE));
			pack();
			// Runs after pack(), so the fixed 900x750 size replaces the packed size.
			this.setSize(900, 750);
		} catch (Exception e) {
			// Any exception while building is only printed, so the frame may still be shown with
			// the widgets created before the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Real time is shown only when fast-forward is off and the slider is at 1. For example, speed
	 * 1 with fast-forward unchecked gives true; speed 5, or fast-forward checked, gives false.
	 */
	protected void setRealTimeState() {
		realTimeCheckBox.setSelected(!ffwToNextEventCheckBox.isSelected() && simulationSpeed.getValue() == 1);
	}

	/**
	 * Only records the chosen path; the check-in file is read later in startSimulation, and only
	 * if the field is enabled and not still showing "no file selected".
	 */
	private void selectCheckInFileButtonActionPerformed(ActionEvent evt) {
		fileChooser.setDialogTitle("Select CheckIn File");
		int res = fileChooser.showOpenDialog(null);
		if( res == JFileChooser.APPROVE_OPTION){ 
			checkInFileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}
	
	/**
	 * Loads the chosen file into the simulator, then rebuilds the Controls table from the
	 * simulator's control map instead of from the file.
	 */
	private void selectControlsFileButtonActionPerformed(ActionEvent evt) {
		fileChooser.setDialogTitle("Select Controls File");
		int res = fileChooser.showOpenDialog(null);
		if( res == JFileChooser.APPROVE_OPTION){ 
			controlsFileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			olaSimulator.loadControlsFile(fileChooser.getSelectedFile().getAbsolutePath());

			//remove existing controls
			while(((DefaultTableModel)controlsTableModel).getRowCount()>0) {
				((DefaultTableModel)controlsTableModel).removeRow(((DefaultTableModel)controlsTableModel).getRowCount()-1);
			}
			
			ControlMap controlMap = olaSimulator.getControlMap();
			// Rows follow the key order of the control map, one row per control code.
			Iterator<Integer> i = controlMap.keySet().iterator();
			while (i.hasNext()) {
				Integer controlCode = i.next();
				Control control = controlMap.get(controlCode);
				// Type, code and punching code are always added; the three online values are
				// appended only when non-null, and DefaultTableModel pads a short row with empty
				// cells.
				Vector vector = new Vector(6);
				vector.add(control.getUnitTypeString());
				vector.add(controlCode);
				vector.add(control.getPunchingCode());
				if(control.getOnlineProtocol()!=null)vector.add(control.getOnlineProtocol());
				if(control.getOnlineAddres()!=null)vector.add(control.getOnlineAddres());
				if(control.getOnlineParameter1()!=null)vector.add(control.getOnlineParameter1());
				((DefaultTableModel)controlsTableModel).addRow(vector);
			 }
			
			// Schedule loading becomes possible only after a controls file has been approved.
			selectScheduleFileButton.setEnabled(true);
		}
		// Runs even if the dialog was cancelled, so Start reflects the simulator's current state
		// either way.
		enableStartButtons();
	}
	
	/**
	 * Start and Step are usable only when the control map is non-null and non-empty and the
	 * simulator reports a loaded schedule.
	 */
	private void enableStartButtons() {
		boolean readyToStart = olaSimulator.getControlMap() != null && olaSimulator.getControlMap().values().size() > 0 && olaSimulator.isScheduleLoaded();
		simulationStartButton.setEnabled(readyToStart);
		simulationSingleStepButton.setEnabled(readyToStart);
	}

	private void selectScheduleFileButtonActionPerformed(ActionEvent evt) {
		fileChooser.setDialogTitle("Select Schedule File");
		int res = fileChooser.showOpenDialog(null);
		if( res == JFileChooser.APPROVE_OPTION){ 
			scheduleFileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			// The simulator loads and keeps the schedule; the returned Schedule is used here only
			// to fill the reference time and the table.
			Schedule schedule = olaSimulator.loadScheduleFile(fileChooser.getSelectedFile().getAbsolutePath());
			
			SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");
			// The reference time is shown as HH:mm:ss and also stored, because getPauseTime adds
			// the typed pause offset to it.
			referenceTimeTextField.setText(dateFormat.format(schedule.getReferenceTime()));
			referenceTime = schedule.getReferenceTime();

			//remove existing events
			while(((DefaultTableModel)scheduleTableModel).getRowCount()>0) {
				((DefaultTableModel)scheduleTableModel).removeRow(((DefaultTableModel)scheduleTableModel).getRowCount()-1);
			}

			// Events come in the TreeSet's sorted order, so the table rows follow that ordering.
			TreeSet<Event> events = schedule.getEvents();
			Iterator<Event> i = events.iterator();
			while (i.hasNext()) {
				Event event = i.next();
				Vector vector = new Vector(3);
				vector.add(dateFormat.format(event.getEventTime()));
				// The Punching Code column shows the description of the control's first punching
				// unit.
				vector.add(event.getControl().getFirstPunchingUnit().getDescription());
				vector.add(event.getSicard().getSICardNumber());
				((DefaultTableModel)scheduleTableModel).addRow(vector);
			 }
			// With a schedule chosen, the check-in Select button can now be enabled, unless the
			// mode box is checked.
			setSelectCheckInFileButtonEnabled(true);
		}
		// Also runs on cancel, re-evaluating readiness from the simulator's state.
		enableStartButtons();
	}
	
	/**
	 * Checks the conditions in order and shows a dialog for the first one that fails, returning
	 * false. It is called before a start, before a continue and before a step during a run.
	 */
	private boolean canStart() {
		if(olaSimulator.getControlMap()==null || olaSimulator.getControlMap().values().size() == 0) {
			JOptionPane.showMessageDialog(null, "You must load a control file");
			return false;
		}
		
		if(!olaSimulator.isScheduleLoaded()) {
			JOptionPane.showMessageDialog(null, "You must load a schedule file");
			return false;
		}
		
		if(zeroTimeCheckBox.isSelected()) {
			// One or more ASCII digits are required, so an empty field or a signed number fails.
			if(!eventRaceIdTextField.getText().matches("[0-9]+")) {
				JOptionPane.showMessageDialog(null, "You must set the eventRaceId");
				return false;
			}
			// The database config requirement depends only on a file having been approved at some
			// point, because dbConfigFileSet is never cleared.
			if(!dbConfigFileSet) {
				JOptionPane.showMessageDialog(null, "You must select a database config file");
				return false;
			}
		}
		
		if(restartCheckBox.isSelected()) {
			if(!eventRaceIdTextField.getText().matches("[0-9]+")) {
				JOptionPane.showMessageDialog(null, "You must set the eventRaceId");
				return false;
			}
			if(!dbConfigFileSet) {
				JOptionPane.showMessageDialog(null, "You must select a database config file");
				return false;
			}
		}
		
		// An empty pause field is allowed and means no pause. Any other text must give a non-null
		// result from getPauseTime, which also needs a loaded schedule for its reference time.
		if(!pauseAfterTextField.getText().equals("") && getPauseTime() == null) {
			JOptionPane.showMessageDialog(null, "Pause time must have format HH:mm:ss");
			return false;
		}
		
		return true;
	}
	
	private void simulationStartButtonActionPerformed(ActionEvent evt) {
		// false selects a normal continuous run instead of single-step mode.
		startSimulation(false);
	}
	
	/**
	 * Splits the field on ':' and adds hours, minutes and seconds to the schedule's reference
	 * time. For example, 09:30:15 gives 9*3600+30*60+15 = 34215 seconds, so 34215000 ms is added.
	 * Missing parts, non-numeric parts or a null referenceTime throw inside the try block, and the
	 * method then returns null. Extra parts after the third are ignored, and values are not
	 * range-checked, so 1:75:0 is accepted.
	 */
	private Date getPauseTime() {
		Date pauseTime = null;
		try {
			String[] timeparts = pauseAfterTextField.getText().split(":");
			int hours = Integer.parseInt(timeparts[0]);
			int minutes = Integer.parseInt(timeparts[1]);
			int seconds = Integer.parseInt(timeparts[2]);
			// The product is computed in int and only then widened to long.
			long timeInMillis = (hours*3600+minutes*60+seconds)*1000;
			pauseTime = new Date(referenceTime.getTime() + timeInMillis);
		}catch(Exception e) {
		}
		return pauseTime;
	}
	
	/**
	 * Shared by Start and the first Step press. It validates, pushes every option into the
	 * simulator, locks the option widgets, starts the run, and in step mode runs one step and
	 * pauses.
	 */
	private void startSimulation(boolean stepMode) {
		// Nothing is changed if validation fails, so the form stays editable.
		if(!canStart())return;

		// New log files are opened for every run.
		olaSimulator.openNewLogFiles();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		simulationStartTimeTextField.setText(dateFormat.format(new Date()));
		simulationFinishTimeTextField.setText("");

		int eventRaceId = 0;
		if(zeroTimeCheckBox.isSelected() || restartCheckBox.isSelected()) {
			// canStart has already checked that this text is digits whenever either box is
			// checked; otherwise 0 is passed.
			eventRaceId = Integer.parseInt(eventRaceIdTextField.getText());
		}
		
		// Load checkins
		if(checkInFileField.isEnabled() && !checkInFileField.getText().equalsIgnoreCase("no file selected")) {
			olaSimulator.loadCheckInFile(checkInFileField.getText());
			olaSimulator.addCheckInEvents();
		}
		
		// The remaining options are applied after reset().
		olaSimulator.reset();
		olaSimulator.setMeosMode(meosModeCheckBox.isSelected());
		olaSimulator.setFfwToNextEvent(ffwToNextEventCheckBox.isSelected());
		olaSimulator.setPauseTime(getPauseTime());
		olaSimulator.setSimulationSpeed(simulationSpeed.getValue());
		// Each auto-handle flag is passed only if its box is both enabled and checked, so checking
		// the mode box turns both off. The database config path is passed as displayed, which may
		// be the "no file selected" text.
		olaSimulator.setAutoManageControl(zeroTimeCheckBox.isEnabled() && zeroTimeCheckBox.isSelected(), restartCheckBox.isEnabled() && restartCheckBox.isSelected(), eventRaceId, dbConfigFileField.getText());
		// An empty field leaves the simulator's value unchanged; non-numeric text makes parseInt
		// throw, and the handler then stops before the widgets below are disabled.
		if(!checkInDelayLimitTextField.getText().isEmpty())olaSimulator.setCheckInDelayLimit(Integer.parseInt(checkInDelayLimitTextField.getText()));
		if(!readoutDelayLimitTextField.getText().isEmpty())olaSimulator.setReadoutDelayLimit(Integer.parseInt(readoutDelayLimitTextField.getText()));
		if(!readoutDelayTextField.getText().isEmpty())olaSimulator.setReadoutDelay(Integer.parseInt(readoutDelayTextField.getText()));
		if(!LROCPortTextField.getText().isEmpty())olaSimulator.setLROCPort(Integer.parseInt(LROCPortTextField.getText()));
		
		
		// The option widgets are locked for the duration of the run; simulationIsFinished unlocks
		// them again.
		meosModeCheckBox.setEnabled(false);
		ffwToNextEventCheckBox.setEnabled(false);
		pauseAfterTextField.setEnabled(false);
		checkInDelayLimitTextField.setEnabled(false);
		readoutDelayLimitTextField.setEnabled(false);
		readoutDelayTextField.setEnabled(false);
		LROCPortTextField.setEnabled(false);
		simulationSpeed.setEnabled(false);
		selectControlsFileButton.setEnabled(false);
		selectScheduleFileButton.setEnabled(false);
		selectCheckInFileButton.setEnabled(false);
		simulationStartButton.setEnabled(false);
		simulationSingleStepButton.setEnabled(false);
		zeroTimeCheckBox.setEnabled(false);
		selectDbConfigFileButton.setEnabled(false);
		restartCheckBox.setEnabled(false);
		eventRaceIdTextField.setEnabled(false);
				
		// The loading flag is set around startSimulation and the step-mode step, and it is cleared
		// only at the end of this method.
		olaSimulator.setIsLoading(true);
		olaSimulator.startSimulation();

		simulationProgressBar.setValue(0);
		// Read after startSimulation so the bar's maximum matches the run that has just begun.
		simulationProgressBar.setMaximum(olaSimulator.getSingleSteps());
		
		if(stepMode) {
			// In step mode, exactly one step runs before the simulation is paused.
			olaSimulator.doSingleStep();
			olaSimulator.pauseSimulation();
		}
		simulationStopButton.setEnabled(true);
		simulationPauseButton.setEnabled(true);

		nextEventTextField.setText("");
		paused = false;
		// Lets setCurrentEventDescription switch the UI to the paused state when the first step
		// reports its event.
		singelStep = stepMode;
		running = true;
		// Starts the queue poller; the thread ends about 100 ms after running becomes false.
		startStatusThread();
		
		olaSimulator.setIsLoading(false);
}
	
	/**
	 * Only requests a stop. running stays true until simulationIsFinished, so the queue poller and
	 * the other locked widgets wait for that callback.
	 */
	private void simulationStopButtonActionPerformed(ActionEvent evt) {
		simulationStopButton.setEnabled(false);
		simulationPauseButton.setEnabled(false);

		nextEventTextField.setText("");
		simulationPauseButton.setText("Pause");
		paused = false;
		olaSimulator.stopSimulation();
	}
	
	/**
	 * Toggles between pause and continue using the paused flag.
	 */
	private void simulationPauseButtonActionPerformed(ActionEvent evt) {
		if(paused) {
			// Speed and pause time could be edited while paused, so they are revalidated and sent
			// to the simulator again before continuing.
			if(!canStart())return;
		
			olaSimulator.setSimulationSpeed(simulationSpeed.getValue());
			olaSimulator.setPauseTime(getPauseTime());
			olaSimulator.continueSimulation();
			// While running, Step, the slider and the pause field are locked, and the button goes
			// back to reading Pause.
			simulationSingleStepButton.setEnabled(false);
			simulationSpeed.setEnabled(false);
			pauseAfterTextField.setEnabled(false);
			nextEventTextField.setText("");
			simulationPauseButton.setText("Pause");
			paused = false;
		}else {
			// Pausing unlocks Step, the slider and the pause field so the next run segment can be
			// adjusted.
			olaSimulator.pauseSimulation();
			simulationSingleStepButton.setEnabled(true);
			simulationSpeed.setEnabled(true);
			pauseAfterTextField.setEnabled(true);
			simulationPauseButton.setText("Continue");
			paused = true;
		}
	}
	
	/**
	 * Every 100 ms, copies the static queue lengths of CheckInHandler and ReadOutHandler into the
	 * two read-only fields, until running turns false.
	 */
	private void startStatusThread() {
		statusThread = new Thread() {
			public void run() {
				while(running) {
					try {
						checkInQueueTextField.setText(Integer.valueOf(CheckInHandler.getQueueLength()).toString());
						readoutQueueTextField.setText(Integer.valueOf(ReadOutHandler.getQueueLength()).toString());
						Thread.sleep(100);
					} catch (InterruptedException e) {
					} catch (Exception e) {
					// Any other exception is printed and polling continues.
					e.printStackTrace();
					}
				}
			}
		};
		// A daemon thread so it does not keep the JVM alive after the window closes.
		statusThread.setDaemon(true);
		statusThread.start();
	}
	
	/**
	 * During a run, applies the current speed and pause time and asks the simulator for one step;
	 * outside a run, it starts a new run in step mode.
	 */
	private void simulationSingleStepButtonActionPerformed() {
		if(running) {
			// Uses the same validation as Start, mainly so an edited pause time is checked before
			// it is applied.
			if(!canStart())return;
			olaSimulator.setSimulationSpeed(simulationSpeed.getValue());
			olaSimulator.setPauseTime(getPauseTime());
			olaSimulator.doSingleStep();
			nextEventTextField.setText("");
			// Below speed 100, the slider is locked and the UI shows a running state until
			// setCurrentEventDescription sees singelStep and returns it to paused. At 100, the
			// slider and Pause label stay as they were.
			if(simulationSpeed.getValue()<100) {
				simulationSpeed.setEnabled(false);
				simulationPauseButton.setText("Pause");
				paused = false;
			}
			// Marks that the next event description ends this step and should put the UI back into
			// the paused state.
			singelStep  = true;
		}else {
			startSimulation(true);
		}
	}

	/**
	 * Called by the simulator at the end of a run. It stamps the finish time, clears the
	 * simulation time and unlocks the options that startSimulation disabled.
	 */
	@Override
	public void simulationIsFinished() {
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		simulationFinishTimeTextField.setText(dateFormat.format(new Date()));
		simulationTimeTextField.setText("");
		simulationStopButton.setEnabled(false);
		simulationPauseButton.setEnabled(false);
		meosModeCheckBox.setEnabled(true);
		ffwToNextEventCheckBox.setEnabled(true);
		pauseAfterTextField.setEnabled(true);
		checkInDelayLimitTextField.setEnabled(true);
		readoutDelayLimitTextField.setEnabled(true);
		readoutDelayTextField.setEnabled(true);
		LROCPortTextField.setEnabled(true);
		simulationSpeed.setEnabled(true);
		selectControlsFileButton.setEnabled(true);
		selectScheduleFileButton.setEnabled(true);
		// Start and Step are re-enabled directly, without enableStartButtons, because a control
		// map and a schedule were already required to start this run.
		simulationStartButton.setEnabled(true);
		simulationSingleStepButton.setEnabled(true);
		// These setters are called with true so the mode box and auto-handle boxes again decide
		// which dependent widgets are usable.
		setSelectCheckInFileButtonEnabled(true);
		setZeroTimeCheckBoxEnabled(true);
		setRestartCheckBoxEnabled(true);
		setEventRaceIdEnabled(true);
		setDbConfigEnabled(true);
		// Clearing this flag ends the status thread's loop and makes the next Step press start a
		// new run.
		running = false;
	}
	
	/**
	 * The label and field are enabled whenever the mode box is unchecked. The button also needs a
	 * schedule path in scheduleFileField, meaning the field no longer shows "no file selected".
	 */
	private void setSelectCheckInFileButtonEnabled(boolean simulationNotRunning) {
		boolean enabled = simulationNotRunning && !meosModeCheckBox.isSelected();
		boolean enabledButton = enabled && !scheduleFileField.getText().equalsIgnoreCase("no file selected");
		selectCheckInFileButton.setEnabled(enabledButton);
		checkInFileLabel.setEnabled(enabled);
		checkInFileField.setEnabled(enabled);
	}
	
	private void setZeroTimeCheckBoxEnabled(boolean simulationNotRunning) {
		// Passing false disables the box; passing true enables it only when the mode box is
		// unchecked.
		zeroTimeCheckBox.setEnabled(simulationNotRunning && !meosModeCheckBox.isSelected());
	}
	
	private void setRestartCheckBoxEnabled(boolean simulationNotRunning) {
		restartCheckBox.setEnabled(simulationNotRunning && !meosModeCheckBox.isSelected());
	}
	
	/**
	 * Accepts the flag but changes nothing.
	 */
	private void setInitialZeroTimeEnabled(boolean simulationNotRunning) {
	}
	
	private void setDbConfigEnabled(boolean simulationNotRunning) {
		// Enabled only when not running, the mode box is unchecked, and at least one auto-handle
		// box is checked. For example, with zero-time checked and restart unchecked, the database
		// config row is enabled.
		boolean enabled = simulationNotRunning && !meosModeCheckBox.isSelected() && (zeroTimeCheckBox.isSelected() || restartCheckBox.isSelected());
		dbConfigFileLabel.setEnabled(enabled);
		dbConfigFileField.setEnabled(enabled);
		selectDbConfigFileButton.setEnabled(enabled);
	}
	
	private void setEventRaceIdEnabled(boolean simulationNotRunning) {
		// Uses the same rule as setDbConfigEnabled, so the race id and database config inputs
		// always switch together.
		boolean enabled = simulationNotRunning && !meosModeCheckBox.isSelected() && (zeroTimeCheckBox.isSelected() || restartCheckBox.isSelected());
		eventRaceIdTextField.setEnabled(enabled);
		eventRaceIdLabel.setEnabled(enabled);
		// Editable status follows enabled status, since the field starts non-editable in initGUI.
		eventRaceIdTextField.setEditable(enabled);
	}
	
	private void selectDbConfigFileButtonActionPerformed(ActionEvent evt) {
		fileChooser.setDialogTitle("Select DB Config File");
		int res = fileChooser.showOpenDialog(null);
		if( res == JFileChooser.APPROVE_OPTION){
			dbConfigFileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			// Once set, the flag stays true even if the auto-handle boxes are later unchecked and
			// checked again.
			dbConfigFileSet = true;
		}
	}
	
	@Override
	public void setCurrentEventDescription(String description) {
		nextEventTextField.setText(description);
		if (singelStep) {
			simulationSingleStepButton.setEnabled(true);
			simulationSpeed.setEnabled(true);
			simulationPauseButton.setText("Continue");
			paused = true;
			singelStep = false;
		}
	}
	

	@Override
	public void step() {
		simulationProgressBar.setValue(simulationProgressBar.getValue()+1);
	}
	
	@Override
	public void setCurrentSimulationTime(Date simulationTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");
		simulationTimeTextField.setText(dateFormat.format(simulationTime));
	}
	
	@Override
	public void pause() {
		pauseAfterTextField.setText("");
		// Unlocks the same widgets as a manual pause and sets paused, so the Pause button now acts
		// as Continue.
		simulationSingleStepButton.setEnabled(true);
		simulationSpeed.setEnabled(true);
		pauseAfterTextField.setEnabled(true);
		simulationPauseButton.setText("Continue");
		paused = true;
	}

}
