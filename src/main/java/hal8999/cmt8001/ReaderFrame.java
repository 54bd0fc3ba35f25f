/*
 * Provides the main window of a cassette-tape reader: the user picks a .wav or .fsk image by Open,
 * by drag-and-drop or as a REC target, sees the settings stored in its header, edits wave and FSK
 * options, and starts record, wav2wav or convert jobs. loadFile classifies inputFile, finds fresh
 * sibling .wav, .fsk and .log files, and fills the controls; setControlsEnabled then enables each
 * control from fileType and logFile, so applyMode always loads before it enables. Long jobs go
 * through startTask, which stores runMode and starts a worker Thread running run(). Modes 1 to 3
 * of run bracket the job with StateUpdater.schedule calls that carry the same numbers applyMode
 * switches on.
 */
package hal8999.cmt8001;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;

import app.waveform.AudioRecorder;
import app.waveform.Config;
import app.waveform.ConfigDialog;
import app.waveform.FskEditor;
import app.waveform.FskEditorDialog;
import app.waveform.RecorderDialog;
import app.waveform.cmt8001;

import hal8999.util.Log;
import hal8999.swing.StateUpdater;
import hal8999.swing.SwingUtil;

/**
 * The frame is its own listener for actions, mouse, drag-and-drop, the slider and the editor, so
 * each handler tells its sources apart by component identity or by action-command string.
 */
public final class ReaderFrame extends javax.swing.JFrame
	implements FskEditor.EditorListener,
		java.awt.dnd.DropTargetListener, java.awt.event.ActionListener,
		java.awt.event.MouseListener, java.lang.Runnable, javax.swing.event.ChangeListener
{
	// baud rate labels per frequency
	private static final String[][] baudLabels =
	{
		{ Log.pad("\u2007150 baud", '\u2007', 16), Log.pad("\u2007300 baud", '\u2007', 16),
		  Log.pad("\u2007600 baud", '\u2007', 16), Log.pad("1200 baud", '\u2007', 16) },
		{ Log.pad("\u2007150 baud", '\u2007', 16), Log.pad("\u2007300 baud", '\u2007', 16),
		  Log.pad("\u2007600 baud", '\u2007', 16), Log.pad("1800 baud", '\u2007', 16) },
		{ Log.pad("\u2007300 baud", '\u2007', 16), Log.pad("\u2007600 baud", '\u2007', 16),
		  Log.pad("1200 baud", '\u2007', 16), Log.pad("2400 baud", '\u2007', 16) },
		{ Log.pad("\u2007125 baud", '\u2007', 16), Log.pad("\u2007250 baud", '\u2007', 16),
		  Log.pad("\u2007500 baud", '\u2007', 16), Log.pad("1000 baud", '\u2007', 16) },
		{ Log.pad("\u2007300 baud", '\u2007', 16), Log.pad("\u2007600 baud", '\u2007', 16),
		  Log.pad("1200 baud", '\u2007', 16), Log.pad("2400 baud", '\u2007', 16) },
	};

	/**
	 * Both extensions go to the Open and drop filter; only the first, ".wav", is used for
	 * recording targets.
	 */
	private static final String[] fileExtensions = { ".wav", ".fsk" };

	private static final String defaultExtension = fileExtensions[0];

	// FileFilter, FileChooser
	private static javax.swing.filechooser.FileFilter fskFileFilter = SwingUtil.createExtensionFilter("wav,fsk - CassetteTape Image", fileExtensions);
	/**
	 * Used only by the REC save chooser, so new recordings are always .wav files.
	 */
	private static javax.swing.filechooser.FileFilter wavFileFilter = SwingUtil.createSuffixFilter("wav - Wave File", defaultExtension);

	/**
	 * Worker thread of the last startTask; isRunning treats a null or finished thread as idle.
	 */
	private Thread thread;
	/**
	 * Job number that run() dispatches on; startTask sets it before starting the thread, and run
	 * resets it to 0 when done.
	 */
	private int runMode;

	// Converter

	private AudioRecorder recorder;

	// DropTarget

	private java.awt.dnd.DropTarget[] dropTargets;

	// Frame Components

	private javax.swing.JMenu fileMenu;
	private javax.swing.JMenuItem saveMenuItem;
	private javax.swing.JButton fskEditButton;
	private javax.swing.JButton actionButton;
	/**
	 * Row 0 holds the preamplifier, low pass and high pass toggles and row 1 the phase and BLANK
	 * level toggles; showHeader and currentSettings use these same fixed indexes.
	 */
	private hal8999.swing.StateCheckBox[][] stateToggles;
	/**
	 * Rate buttons come first; the last entry, at fskButtonIndex, is the "-fsk=" button that makes
	 * fskCode use the free-text field instead.
	 */
	private javax.swing.JRadioButton[] baudButtons;
	private javax.swing.JCheckBox parityBox;
	private javax.swing.JCheckBox parityCheckBox;
	private javax.swing.JTextField fskCodeField;
	private javax.swing.JTextArea infoArea;
	private javax.swing.JComboBox frequencyCombo;
	private javax.swing.JPopupMenu fskPopupMenu;
	private javax.swing.JPopupMenu infoPopupMenu;
	private javax.swing.JPopupMenu settingsPopupMenu;
	private javax.swing.JSlider levelSlider;
	private javax.swing.JLabel levelIcon;

	// Frame Components Icon

	private javax.swing.Icon[] markIcons;

	// Fsk Edit
	private int abendDelay;
	/**
	 * Equals baudButtons.length - 1, so it is both the count of rate buttons and the index of the
	 * "-fsk=" button.
	 */
	private int fskButtonIndex;
	/**
	 * Indexed [frequency][entry][0 = code text, 1 = menu caption]; rebuildFskMenu skips entries
	 * whose code is null.
	 */
	private String[][][] fskCodes;

	// Settings
	private boolean autoConvert;   // "Auto Convert"
	private int rate;              // REC Sampling Rate

	// Current Target (File|Audio)
	private java.io.File inputFile;   // selected file or directory
	/**
	 * Set only by loadFile; setControlsEnabled enables the wave settings only for values above 0
	 * and every other file control only for values of 0 or more.
	 */
	private int fileType;            // 0: ".fsk", 1: ".wav", 2: recording target, -1: none

	/**
	 * The three file fields are reset to null on every loadFile and only keep siblings that are
	 * not older than the .wav they belong to.
	 */
	private java.io.File wavFile;     // current ".wav"
	private java.io.File fskFile;     // current ".fsk"
	private java.io.File logFile;     // current ".log"

	// Dialogs
	private FskEditorDialog fskEditor;
	private ConfigDialog configDialog;

	// constructor
	public ReaderFrame(Config config, boolean needUpdate)
	{
		super();

		String name;

		SwingUtil.setLookAndFeel(this, config.lookAndFeel);

		autoConvert = config.guiMode;
		abendDelay = config.abendDelay;
		int frequency = config.frequency.selected;
		fskCodes = config.fskEntries;
		rate = config.sampleRate;
		// sourceDir may name a file or a directory; the steps below keep it only if it is a usable
		// file or a directory.
		inputFile = config.sourceDir;

		// A source that is an existing file without a .fsk or .wav ending is replaced by its
		// parent folder, so the Open chooser still starts in the right place.
		if (inputFile.isFile())
		{
			name = inputFile.getName().toLowerCase();
			if (!name.endsWith(".fsk") && !name.endsWith(".wav") && inputFile.isFile())
			{
				inputFile = inputFile.getParentFile();
			}
		}

		// mark level icons
		markIcons = new javax.swing.Icon[] {
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_m3.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_m2.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_m1.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_p0.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_p1.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_p2.png")),
			new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/mark_p3.png"))
		};

		// wave states

		String[][] waveCaptions =
		{
			{ "Preamplifier", "Low Pass Filter", "High Pass Filter" },
			{ "Wave Phase", "BLANK Level" },
		};

		// Icon counts must match the states each toggle can take, in the same [row][toggle] layout
		// as waveCaptions and waveStates.
		javax.swing.Icon[][][] waveIcons =
		{
			{
				{ new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/amp0.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/amp1.png")) },

				{ new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/noizy0.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/noizy1.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/noizy2.png")) },

				{ new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/base0.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/base1.png")) },
			},

			{
				{ new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/phase0.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/phase1.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/phase2.png")) },

				{ new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/level0.png")),
				  new hal8999.swing.StateCheckBox.FocusIcon(getClass().getResource("/res/level1.png")) },
			},
		};

		// Boolean settings become state 0 or 1; low pass and phase take element 0 of their config
		// arrays as the starting state.
		int[][] waveStates =
		{
			{ config.amplify ? 1 : 0, config.lowPassFilter[0], config.highPassFilter ? 1 : 0 },
			{ config.phase[0], config.weak ? 1 : 0 },
		};

		stateToggles = new hal8999.swing.StateCheckBox[waveCaptions.length][];

		for (int i = 0; i < waveCaptions.length; i ++)
		{
			stateToggles[i] = new hal8999.swing.StateCheckBox[waveCaptions[i].length];

			for (int j = 0; j < waveCaptions[i].length; j ++)
			{
				stateToggles[i][j] = new hal8999.swing.StateCheckBox(
					waveCaptions[i][j], waveIcons[i][j], waveStates[i][j]);
				stateToggles[i][j].setOpaque(false);
			}
		}

		// level slider
		javax.swing.JPanel sliderPane = new javax.swing.JPanel();
		sliderPane.setLayout(new javax.swing.BoxLayout(sliderPane, javax.swing.BoxLayout.X_AXIS));
		sliderPane.setAlignmentX(LEFT_ALIGNMENT);

		// The range comes from config.mark[1] to the last element of config.mark, and the start
		// value from config.mark[0]; that range must stay within -3..+3 because of markIcons.
		levelSlider = new javax.swing.JSlider(
			config.mark[1], config.mark[config.mark.length - 1], config.mark[0]);
		levelSlider.setMajorTickSpacing(3);
		levelSlider.setMinorTickSpacing(1);
		levelSlider.setPaintTicks(true);
		levelSlider.addChangeListener(this);

		levelIcon = new javax.swing.JLabel(markIcons[3]);
		levelIcon.addMouseListener(this);

		sliderPane.add(levelIcon);
		sliderPane.add(levelSlider);

		// The slider row is sized from the high pass toggle, less the width of the icon, so the
		// icon and slider together take the same width as the toggles above.
		javax.swing.JComponent topBox = stateToggles[0][2];
		levelIcon.setBorder(new javax.swing.border.EmptyBorder(topBox.getInsets()));

		java.awt.Dimension sliderSize = topBox.getPreferredSize();
		sliderSize.width -= levelIcon.getPreferredSize().width;
		levelSlider.setMinimumSize(sliderSize);
		levelSlider.setMaximumSize(sliderSize);
		levelSlider.setPreferredSize(sliderSize);

		// separator between the wave state groups
		java.awt.Component bitRuleV = Box.createVerticalStrut(12);
		javax.swing.JSeparator bitRuleH = new javax.swing.JSeparator(
			javax.swing.SwingConstants.HORIZONTAL);
		java.awt.Component bitRuleV2 = Box.createVerticalStrut(12);

		// baud rate buttons
		javax.swing.ButtonGroup baudGroup = new javax.swing.ButtonGroup();
		// config.baud[0] is the selected value and config.baud[1..] are the choices, so the array
		// gets one button per choice plus one slot for "-fsk=".
		baudButtons = new javax.swing.JRadioButton[config.baud.length];
		fskButtonIndex = baudButtons.length - 1;

		int value;
		for (int i = 0; i < fskButtonIndex; i ++)
		{
			value = config.baud[i + 1];
			// The selected frequency picks the label row. Each row has four labels, so at
			// most four rate choices fit.
			baudButtons[i] = new javax.swing.JRadioButton(baudLabels[frequency][i], value == config.baud[0]);
			// The number after "optBAUD=" is read back by fskCode through Log.getInt and ORed into
			// the option byte, and setFskCode selects a button by the low two bits of that byte.
			baudButtons[i].setActionCommand(new StringBuffer("optBAUD=").append(value).toString());
			baudButtons[i].addActionListener(this);
			baudGroup.add(baudButtons[i]);
		}

		baudButtons[fskButtonIndex] = new javax.swing.JRadioButton("-fsk=");
		baudButtons[fskButtonIndex].setActionCommand("FSK_CHECK");
		baudButtons[fskButtonIndex].addActionListener(this);
		baudGroup.add(baudButtons[fskButtonIndex]);

		// Editable Fsk code

		fskCodeField = new javax.swing.JTextField();
		fskCodeField.addMouseListener(this);	// selects the "-fsk=" button on press
		fskCodeField.setActionCommand("FSK_CODE");
		fskCodeField.addActionListener(this);
		fskCodeField.enableInputMethods(false);

		// Fsk Parity

		parityBox = new javax.swing.JCheckBox("Parity Bit", config.parity);
		parityBox.setActionCommand("Parity");
		parityBox.addActionListener(this);
		parityBox.setOpaque(false);

		// Starts checked, and setControlsEnabled and the "Parity" action keep it enabled only
		// while parityBox is selected.
		parityCheckBox = new javax.swing.JCheckBox("Parity Check\u2007", true);
		parityCheckBox.setOpaque(false);

		java.awt.Component bitRuleH2 = Box.createHorizontalStrut(12);
		javax.swing.JSeparator bitRuleV3 = new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL);
		java.awt.Component bitRuleH3 = Box.createHorizontalStrut(12);
		java.awt.Component verticalGlue = Box.createGlue();

		javax.swing.Box fskBox = Box.createVerticalBox();
		for (int i = 0; i < fskButtonIndex; i ++)
		{
			fskBox.add(baudButtons[i]);
		}

		javax.swing.Box internalBox = Box.createVerticalBox();
		internalBox.add(parityBox);
		internalBox.add(parityCheckBox);
		internalBox.add(verticalGlue);

		javax.swing.Box upperBox = Box.createHorizontalBox();
		upperBox.add(fskBox);
		upperBox.add(bitRuleH2);
		upperBox.add(bitRuleV3);
		upperBox.add(bitRuleH3);
		upperBox.add(internalBox);

		javax.swing.Box lowerBox = Box.createHorizontalBox();
		lowerBox.add(baudButtons[fskButtonIndex]);
		lowerBox.add(fskCodeField);

		lowerBox.setBorder(new javax.swing.border.EmptyBorder(1, 0, 1, 0));

		// Info Panel

		infoArea = new javax.swing.JTextArea();
		infoArea.setMargin(new java.awt.Insets(0, 2, 0, 2));
		infoArea.setEditable(false);
		infoArea.addMouseListener(this);	// PopupTrigger check
		javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(infoArea);

		// fskEditButton
		fskEditButton = new javax.swing.JButton("Fsk Editor...");
		fskEditButton.setMargin(new java.awt.Insets(8, 0, 8, 0));
		fskEditButton.setEnabled(false);
		fskEditButton.setActionCommand("+Edit");
		fskEditButton.addActionListener(this);

		// Wav2Fsk Panel initialize
		javax.swing.JPanel westPane = new javax.swing.JPanel();
		westPane.setLayout(new javax.swing.BoxLayout(westPane, javax.swing.BoxLayout.Y_AXIS));
		westPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Wav2Fsk (Wav2Wav \u2a20 Fsk)"));

		javax.swing.Box wavePane = Box.createVerticalBox();
		wavePane.setBorder(new javax.swing.border.EmptyBorder(2, 6, 12, 6));

		// Wave States
		for (int i = 0; i < stateToggles[0].length; i ++)
		{
			wavePane.add(stateToggles[0][i]);
		}

		wavePane.add(bitRuleV);
		wavePane.add(bitRuleH);
		wavePane.add(bitRuleV2);

		for (int i = 0; i < stateToggles[1].length; i ++)
		{
			wavePane.add(stateToggles[1][i]);
		}

		wavePane.add(sliderPane);

		westPane.add(wavePane);

		// Register Mouse Listener for PopupTrigger
		addMouseListener(this);

		// Fsk Panel Init
		javax.swing.JPanel centerPane = new javax.swing.JPanel();
		centerPane.setLayout(new java.awt.BorderLayout());
		centerPane.setBorder(javax.swing.BorderFactory.createTitledBorder(
			javax.swing.BorderFactory.createEtchedBorder(), "Fsk2Cmt"));

		javax.swing.Box vertBox = Box.createVerticalBox();
		vertBox.setBorder(new javax.swing.border.EmptyBorder(4, 6, 4, 6));
		vertBox.add(upperBox);
		vertBox.add(lowerBox);

		centerPane.add(vertBox, java.awt.BorderLayout.NORTH);
		centerPane.add(scrollPane, java.awt.BorderLayout.CENTER);
		centerPane.add(fskEditButton, java.awt.BorderLayout.SOUTH);

		// actionButton

		actionButton = new javax.swing.JButton("init");
		actionButton.setMargin(new java.awt.Insets(16, 0, 16, 0));
		actionButton.setEnabled(false);
		actionButton.setActionCommand("NoAction");
		actionButton.addActionListener(this);

		// Menu Bar initialize
		javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
		// File Menu
		fileMenu = new javax.swing.JMenu("File");
		fileMenu.setMnemonic('F');
		SwingUtil.addMenuItem(this, fileMenu, "Open...", "+Open", null);
		SwingUtil.addMenuItem(this, fileMenu, "REC...", "+REC", Color.red);
		fileMenu.addSeparator();
		saveMenuItem = SwingUtil.addMenuItem(this, fileMenu, "Save 'mod.wav'", "W2W", null);
		fileMenu.addSeparator();
		SwingUtil.addMenuItem(this, fileMenu, "Exit", "Exit", null);
		menuBar.add(fileMenu);

		// Help Menu
		javax.swing.JMenu helpMenu = new javax.swing.JMenu("Help");
		helpMenu.setMnemonic('H');
		SwingUtil.addMenuItem(this, helpMenu, "About...", "+About", null);
		menuBar.add(helpMenu);

		// push the combo box to the right
		menuBar.add(javax.swing.Box.createGlue());

		// Sample and BitRate

		frequencyCombo = SwingUtil.createComboBox(config.frequency);
		java.awt.Dimension comboSize = frequencyCombo.getPreferredSize();
		comboSize.width += 16;
		frequencyCombo.setPreferredSize(comboSize);
		frequencyCombo.setMaximumSize(comboSize);
		frequencyCombo.addActionListener(this);
		menuBar.add(frequencyCombo);

		// Popup Menu

		// fskPopupMenu
		fskPopupMenu = new javax.swing.JPopupMenu();
		SwingUtil.addPopupItem(this, fskPopupMenu, "Select All", "FSK_SELECT");
		SwingUtil.addPopupItem(this, fskPopupMenu, "Cut", "FSK_CUT");
		SwingUtil.addPopupItem(this, fskPopupMenu, "Copy", "FSK_COPY");
		SwingUtil.addPopupItem(this, fskPopupMenu, "Paste", "FSK_PASTE");
		fskPopupMenu.addSeparator();
		SwingUtil.addPopupItem(this, fskPopupMenu, "Clear", "FSK_CLEAR");
		fskPopupMenu.addSeparator();

		// Select menu
		rebuildFskMenu(config.frequency.selected);

		// infoPopupMenu
		infoPopupMenu = new javax.swing.JPopupMenu();
		SwingUtil.addPopupItem(this, infoPopupMenu, "Select All", "CFG_SELECT");
		SwingUtil.addPopupItem(this, infoPopupMenu, "Copy", "CFG_COPY");

		// settingsPopupMenu
		settingsPopupMenu = new javax.swing.JPopupMenu();
		SwingUtil.addPopupItem(this, settingsPopupMenu, "Copy Settings", "ALL_COPY");
		SwingUtil.addPopupItem(this, settingsPopupMenu, "Paste Settings", "+Config");


		// DragAndDrop Components Initialize
		dropTargets = new java.awt.dnd.DropTarget[22 + baudButtons.length + stateToggles[0].length + stateToggles[1].length];

		int c = 0;

		dropTargets[c ++] = new java.awt.dnd.DropTarget(westPane, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(wavePane, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(upperBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(fskBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(internalBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(lowerBox, this);
		for (int i = 0; i < stateToggles[0].length; i ++)
		{
			dropTargets[c ++] = new java.awt.dnd.DropTarget(stateToggles[0][i], this);
		}
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleV, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleH, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleV2, this);
		for (int i = 0; i < stateToggles[1].length; i ++)
		{
			dropTargets[c ++] = new java.awt.dnd.DropTarget(stateToggles[1][i], this);
		}
		dropTargets[c ++] = new java.awt.dnd.DropTarget(sliderPane, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(levelIcon, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(levelSlider, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(vertBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(centerPane, this);
		for (int i = 0; i < baudButtons.length; i ++)
		{
			dropTargets[c ++] = new java.awt.dnd.DropTarget(baudButtons[i], this);
		}
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleH2, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleV3, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(bitRuleH3, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(parityBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(parityCheckBox, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(fskCodeField, this);
		dropTargets[c ++] = new java.awt.dnd.DropTarget(infoArea, this);
		// Last slot, so the index is not advanced; setControlsEnabled walks the whole array and
		// needs every slot filled.
		dropTargets[c ] = new java.awt.dnd.DropTarget(fskEditButton, this);

		// FocusTraversal
		baudButtons[fskButtonIndex - 1].setNextFocusableComponent(baudButtons[fskButtonIndex]);
		baudButtons[fskButtonIndex].setNextFocusableComponent(fskCodeField);
		fskCodeField.setNextFocusableComponent(parityBox);
		parityBox.setNextFocusableComponent(parityCheckBox);
		parityCheckBox.setNextFocusableComponent(actionButton);

		setTitle("cmt8001");

		// get DefaultToolkit
		java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();

		setIconImage(toolkit.getImage(getClass().getResource("/res/cmt8001.png")));

		setJMenuBar(menuBar);

		java.awt.Container contentPane = getContentPane();
		contentPane.add(westPane, java.awt.BorderLayout.WEST);
		contentPane.add(centerPane, java.awt.BorderLayout.CENTER);
		contentPane.add(actionButton, java.awt.BorderLayout.SOUTH);

		setResizable(false);
		pack();

		java.awt.Dimension winSize = getPreferredSize();
		java.awt.Dimension scrSize = toolkit.getScreenSize();

		// Centers horizontally and puts the window a third of the way down; for a 1920x1080 screen
		// and a 600x400 window the position is (660, 226).
		setLocation((scrSize.width - winSize.width) / 2,
			(scrSize.height - winSize.height) / 3);

		// Loads the configured source and sets up the controls, since the action button was
		// created disabled with the label "init".
		applyMode(1);
	}

	/********************************************************************
	 * rebuildFskMenu
	 ********************************************************************/
	private void rebuildFskMenu(int frequency)
	{
		// getSubElements lists only menu items, not separators, so subtracting the five fixed
		// items leaves the number of code items. Component index 7 is the first code item after
		// the five items and two separators. With three code items the length is 8 and index 7 is
		// removed three times.
		for (int top = fskPopupMenu.getSubElements().length - 5; top > 0; top --)
		{
			fskPopupMenu.remove(7);
		}

		String[][] list = fskCodes[frequency];

		for (int i = 0; i < list.length; i ++)
		{
			// The command carries the entry's position in the full list, not its position in the
			// menu, so the "FSK=" handler can index fskCodes directly even when entries are
			// skipped.
			if (list[i][0] != null)
			{
				SwingUtil.addPopupItem(this, fskPopupMenu, list[i][1], new StringBuffer("FSK=").append(i).toString());
			}
		}
	}


	/********************************************************************
	 * exit
	 ********************************************************************/
	private void exit()
	{
		try
		{
			// The title signals that shutdown is waiting on a running job.
			if (isRunning())
			{
				setTitle("closing...");
			}
			// Only a recording can be stopped early; other jobs are waited out by the loop below.
			stopRecorder();
			// Polls every 10 ms until the worker ends, so Log.quit never runs while a job is still
			// working.
			while (isRunning())
			{
				Thread.sleep(10);
			}
		}
		catch (InterruptedException ex)
		{
			Log.error(null, ex);
		}

		Log.quit();
	}


	/********************************************************************
	 * loadFile
	 ********************************************************************/
	private void loadFile(boolean isRecord)
	{
		// Cleared first so that every early return below leaves no stale sibling files for
		// setControlsEnabled or the editor.
		wavFile = null;
		fskFile = null;
		logFile = null;

		if (!inputFile.isDirectory())
		{
			// A recording target need not exist yet, so only its ".wav" name is checked.
			if (isRecord)
			{
				if (inputFile.getName().toLowerCase().endsWith(".wav"))
				{
					fileType = 2;
				}
				else
				{
					fileType = -1;
				}
			}
			else
			if (inputFile.isFile())
			{
				String name;

				if ((name = inputFile.getName().toLowerCase()).endsWith(".wav"))
				{
					fileType = 1;
				}
				else if (name.endsWith(".fsk"))
				{
					fileType = 0;
				}
				else
				{
					fileType = -1;
				}
			}
			else
			{
				// A path that is gone is no file.
				fileType = -1;
			}
		}
		else
		{
			fileType = -1;
		}

		// With no usable file the info area is cleared and made transparent, and
		// setControlsEnabled will then disable everything except the file controls.
		if (fileType == -1)
		{
			setTitle("cmt8001 [-- No File --]");
			setInfoColor(null);
			return;
		}

		// update frame title && info text

		setTitle(new StringBuffer("cmt8001 [").append(inputFile.getName()).append("]").toString());

		// A recording target has no header or siblings to read yet.
		if (fileType == 2)
		{
			setInfoColor(null);
			return;
		}

		Date fskModified = null;
		Date wavModified = null;

		if (fileType == 0)
		{
			// ".fsk"
			fskFile = inputFile;
			fskModified = new Date(fskFile.lastModified());
			// A null sibling means none was found. The .wav is dropped when it is newer than the
			// .fsk, so a pair is kept only if the .fsk is at least as new as the .wav.
			wavFile = Log.siblingFile(fskFile, ".wav");
			if (wavFile != null)
			{
				wavModified = new Date(wavFile.lastModified());
				if (fskModified.before(wavModified))
				{
					wavFile = null;
				}
			}
		}
		else
		if (fileType == 1)
		{
			// ".wav"
			wavFile = inputFile;
			wavModified = new Date(wavFile.lastModified());
			fskFile = Log.siblingFile(wavFile, ".fsk");
			// Same rule seen from the .wav side: a sibling .fsk that is older than the .wav is
			// ignored.
			if ((fskFile != null) && ((fskModified = new Date(fskFile.lastModified())).before(wavModified)))
			{
				fskFile = null;
			}
		}

		if ((wavFile != null) && (fskFile != null))
		{
			// The log is looked up only when both files are paired and is dropped if it is older
			// than the .wav; a null logFile later keeps the Fsk Editor button disabled.
			logFile = Log.siblingFile(inputFile, ".log");
			if ((logFile != null) && new Date(logFile.lastModified()).before(wavModified))
			{
				logFile = null;
			}
		}

		hal8999.cas.FskUtil.FileHeader header = null;

		if (fskFile == null)
		{
			setInfoColor(null);
		}
		else
		{
			header = new hal8999.cas.FskUtil.FileHeader(fskFile);
			// A null version marks a header that could not be read; the file is then treated as
			// unusable and the info area shows the error in red.
			if (header.version == null)
			{
				fileType = -1;
				fskFile = null;
				setInfoColor(Color.red);
				infoArea.setText("* error *");
				return;
			}
			// The info text lists the version, the .fsk date and the non-default settings. For
			// example, freqIndex 2, amplitude 1, lowPass 1 and mark -2 give "-freq=2", "-amp",
			// "-lpf=1" and "-mark=-2" on separate lines after the date.
			StringBuffer buffer = new StringBuffer();
			buffer.append(header.version).append('\n');
			buffer.append(fskModified.toString());
			// Yellow marks a header with hasData set and white one without, and the "[* modified
			// *]" tag goes on the date line.
			if (header.hasData)
			{
				setInfoColor(Color.yellow);
				buffer.append(" [* modified *]");
			}
			else
			{
				setInfoColor(Color.white);
			}
			if (header.freqIndex != 0)
			{
				buffer.append("\n-freq=").append(header.freqIndex);
			}
			if (header.amplitude != 0)
			{
				buffer.append("\n-amp");
			}
			buffer.append("\n-lpf=").append(header.lowPass);
			if (header.highPass != 0)
			{
				buffer.append("\n-hpf");
			}
			if (header.phase != 0)
			{
				buffer.append("\n-phase=").append(header.phase);
			}
			if (header.weak != 0)
			{
				buffer.append("\n-weak");
			}
			if (header.mark != 0)
			{
				buffer.append("\n-mark=");
				// Negative values already print their minus sign, so only positive ones get a '+',
				// giving "-mark=+2" or "-mark=-2".
				if (header.mark < 0)
				{
					buffer.append(header.mark);
				}
				else
				{
					buffer.append('+').append(header.mark);
				}
			}

			infoArea.setText(buffer.toString());
		}

		// show FileHeader
		if (header != null)
		{
			// Copies the header settings into the toggles, combo and slider so that a later
			// Convert or Copy Settings starts from them.
			showHeader(header);
		}

		// show LogFile
		if (logFile != null)
		{
			// The log's option code, with "9A" as the passed default, goes to setFskCode, which
			// chooses between rate buttons and the free-text field.
			String codes = hal8999.cas.FskUtil.readFskOption(logFile, "9A");
			setFskCode(codes);
		}
	}


	/********************************************************************
	 * showHeader
	 ********************************************************************/
	private void showHeader(hal8999.cas.FskUtil.FileHeader header)
	{
		// Changing the combo's selection fires its action event, so the rate labels and the code
		// popup follow the header's frequency through the "comboBoxChanged" branch.
		frequencyCombo.setSelectedIndex(header.freqIndex);
		stateToggles[0][0].setState(header.amplitude);
		stateToggles[0][1].setState(header.lowPass);
		stateToggles[0][2].setState(header.highPass);
		stateToggles[1][0].setState(header.phase);
		stateToggles[1][1].setState(header.weak);
		levelSlider.setValue(header.mark);
		// Set directly as well, because setValue fires no change event when the value is already
		// equal; mark must be in -3..+3.
		levelIcon.setIcon(markIcons[header.mark + 3]);
	}


	/********************************************************************
	 * setFskCode
	 ********************************************************************/
	private void setFskCode(String codes)
	{
		// The defaults apply when codes is not two hex digits; such text is then shown as a
		// free-form code.
		int options = 0x9A;
		boolean parity = false;
		boolean check = true;
		int button = 0;

		if (codes.length() == 2)
		{
			try
			{
				// Example "9A" = 0x9A = 1001 1010: bit 0x20 is clear (parity off), bit 0x40 is
				// clear (check off), bits 3-4 give 3, and bit 2 is clear, so codes becomes null
				// and the button at 0x9A & 3 = 2 is selected.
				options = Integer.decode(new StringBuffer("0x").append(codes).toString()).intValue();
				parity = (options & 0x20) == 0x20;
				check = (options & 0x40) == 0x40;
				button = (options >>> 3) & 0x03;

				// Only bytes with both bits 3 and 4 set and bit 2 clear fit the buttons, which is
				// the shape fskCode builds from base 0x98. "9E" has bit 2 set, so it stays as text
				// in the field with "-fsk=" selected.
				if ((button == 3) && ((options & 0x04) == 0x00))
				{
					codes = null;
				}
			}
			catch (NumberFormatException ex)
			{
				//ignore
			}
		}

		if (codes == null)
		{
			fskCodeField.setText("");
			// options & 3 gives a button index of 0 to 3, so at least four rate buttons are
			// needed.
			baudButtons[options & 3].setSelected(true);
			parityBox.setSelected(parity);
			parityCheckBox.setSelected(check);
			return;
		}

		fskCodeField.setText(codes);
		baudButtons[fskButtonIndex].setSelected(true);
	}

	/********************************************************************
	 * setInfoColor
	 ********************************************************************/
	private void setInfoColor(Color color)
	{
		// Null means no header is shown: the area becomes transparent and its text is cleared. Any
		// other color keeps the current text and only paints the background.
		if (color == null)
		{
			infoArea.setOpaque(false);
			infoArea.setText(null);
			return;
		}

		infoArea.setOpaque(true);
		infoArea.setBackground(color);
	}

	/********************************************************************
	 * applyMode
	 ********************************************************************/
	private void applyMode(int mode)
	{
		// Modes 0 and 1 fall through into case 3 on purpose, so loading a file always ends with
		// the normal Convert controls; mode 4 falls through into default.
		switch (mode)
		{
		case 0:		// new recording target
		case 1:		// load current file
			loadFile(mode == 0);

		case 3:
			setControlsEnabled(true, true, true, "Convert", null);
			break;

		// Loads in record mode, so a ".wav" target that does not exist yet still counts as type 2
		// and the red REC button can be enabled.
		case 16:	// ready to record
			loadFile(true);
			setControlsEnabled(true, false, true, "REC", Color.red);
			break;

		case 4:		// busy
			setControlsEnabled(false, false, false, "Wait...", null);

		default:
			break;

		// While recording only the action button, labelled STOP, stays enabled, so stopRecorder is
		// the only way to end the job.
		case 17:	// recording
			setControlsEnabled(false, false, true, "STOP", null);
			break;
		}
	}


	/********************************************************************
	 * setControlsEnabled
	 ********************************************************************/
	private void setControlsEnabled(boolean fileOK, boolean fskOK, boolean enterOK, String label, Color color)
	{
		// File controls depend only on the caller. Wave settings need fileType 1 or 2, FSK options
		// and the action button need any valid type, and Fsk Editor also needs a log. For example,
		// a .fsk in mode 1 disables the wave toggles but enables the FSK options and Convert.
		boolean fileChooser = fileOK;
		boolean fileMode = fskOK && (fileType > 0);
		fskOK = fskOK && (fileType >= 0);
		enterOK = enterOK && (fileType >= 0);

		// components
		for (int i = 0; i < dropTargets.length; i ++)
		{
			dropTargets[i].setActive(fileOK);
		}

		fileMenu.setEnabled(fileChooser);

		frequencyCombo.setEnabled(fileMode);
		for (int i = 0; i < stateToggles[0].length; i ++)
		{
			stateToggles[0][i].setEnabled(fileMode);
		}
		for (int i = 0; i < stateToggles[1].length; i ++)
		{
			stateToggles[1][i].setEnabled(fileMode);
		}
		levelIcon.setEnabled(fileMode);
		levelSlider.setEnabled(fileMode);
		for (int i = 0; i < baudButtons.length; i ++)
		{
			baudButtons[i].setEnabled(fskOK);
		}
		parityBox.setEnabled(fskOK);
		parityCheckBox.setEnabled(fskOK && parityBox.isSelected());
		fskCodeField.setEnabled(fskOK);
		fskCodeField.setPreferredSize(fskCodeField.getSize(null));	// fix-size
		// Uses fileChooser, so the editor button turns off during busy and recording modes even
		// when a log exists.
		fskEditButton.setEnabled(fileChooser && (logFile != null));
		actionButton.setText(label);
		actionButton.setForeground(color);
		if (enterOK)
		{
			// The label doubles as the command, so actionPerformed dispatches on "Convert", "REC"
			// or "STOP"; "NoAction" matches no branch there.
			actionButton.setActionCommand(label);
		}
		else
		{
			actionButton.setActionCommand("NoAction");
		}
		actionButton.setEnabled(enterOK);
		saveMenuItem.setEnabled(fileMode);
	}

	/********************************************************************
	 * processWindowEvent
	 ********************************************************************/
	protected final void processWindowEvent(java.awt.event.WindowEvent e)
	{
		// Closing goes through exit, which stops any recording and waits for the worker before
		// Log.quit.
		if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING)
		{
			exit();
		}
	}

	/********************************************************************
	 * mouse event listeners
	 ********************************************************************/
	public final void mousePressed(java.awt.event.MouseEvent e)
	{
		// A popup trigger comes on the press on X11 and on the release on Windows; both open
		// the menus in mouseReleased.
		if (e.isPopupTrigger())
		{
			mouseReleased(e);
			return;
		}
		// Disabled components ignore presses, which also blocks slider steps while the wave
		// settings are locked.
		java.awt.Component c = e.getComponent();
		if (!c.isEnabled())
		{
			return;
		}

		// Pressing in the code field selects the "-fsk=" button, so typing a code switches fskCode
		// to free-text mode.
		if (c == fskCodeField)
		{
			baudButtons[fskButtonIndex].setSelected(true);
			e.consume();
			return;
		}

		if (c == levelIcon)
		{
			// Only the left button steps the level; other buttons fall through without effect.
			if ((e.getModifiersEx() & java.awt.event.InputEvent.BUTTON1_DOWN_MASK) == 0)
			{
				return;
			}

			int value = levelSlider.getValue();

			// The left half of the icon steps down and the right half steps up, clamped to the
			// slider range; for a 24-pixel icon a press at x = 5 lowers the value by one.
			if (e.getX() < (levelIcon.getWidth() / 2))
			{
				if (value > levelSlider.getMinimum())
				{
					levelSlider.setValue(value - 1);
				}
			}
			else
			{
				if (value < levelSlider.getMaximum())
				{
					levelSlider.setValue(value + 1);
				}
			}
			levelSlider.requestFocus();
			e.consume();
			return;
		}
	}

	public final void mouseReleased(java.awt.event.MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			// Disabled components show no popup.
			java.awt.Component c = e.getComponent();
			if (!c.isEnabled())
			{
				return;
			}

			if (c == fskCodeField)
			{
				fskCodeField.requestFocus();
				fskPopupMenu.show(c, e.getX(), e.getY());
				e.consume();
				return;
			}
			if (c == infoArea)
			{
				infoPopupMenu.show(c, e.getX(), e.getY());
				e.consume();
				return;
			}
			// Any other component, except the level icon, offers Copy/Paste Settings, and only
			// while the wave controls are enabled.
			if ((c != levelIcon) && levelIcon.isEnabled())
			{
				settingsPopupMenu.show(c, e.getX(), e.getY());
				e.consume();
				return;
			}
		}
	}

	public final void mouseClicked(java.awt.event.MouseEvent e) {}
	public final void mouseEntered(java.awt.event.MouseEvent e) {}
	public final void mouseExited(java.awt.event.MouseEvent e) {}

	/********************************************************************
	 * dragEnter
	 ********************************************************************/
	public final void dragEnter(java.awt.dnd.DropTargetDragEvent e)
	{
	}

	/********************************************************************
	 * dragOver
	 ********************************************************************/
	public final void dragOver(java.awt.dnd.DropTargetDragEvent e)
	{
		// Only file lists are accepted, as a copy, so other drags show the no-drop cursor.
		if (e.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor))
		{
			e.acceptDrag(java.awt.dnd.DnDConstants.ACTION_COPY);
		}
		else
		{
			e.rejectDrag();
		}
	}


	/********************************************************************
	 * dropActionChanged
	 ********************************************************************/
	public final void dropActionChanged(java.awt.dnd.DropTargetDragEvent e)
	{
	}

	/********************************************************************
	 * dragExit
	 ********************************************************************/
	public final void dragExit(java.awt.dnd.DropTargetEvent e)
	{
	}

	/********************************************************************
	 * drop
	 ********************************************************************/
	public final void drop(java.awt.dnd.DropTargetDropEvent e)
	{
		try
		{
			if (e.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor))
			{
				e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
				java.awt.datatransfer.Transferable transferable = e.getTransferable();
				Iterator iterator = ((List)transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor)).iterator();

				File file;

				// Only the first entry that is an existing file passing the .wav/.fsk filter is
				// loaded; the rest are ignored. A drop with no such file is still reported
				// complete and changes nothing.
				while (iterator.hasNext())
				{
					file = (File)iterator.next();
					if (file.isFile() && fskFileFilter.accept(file))
					{
						inputFile = file;
						applyMode(1);
						break;
					}
				}

				e.dropComplete(true);
				toFront();
				return;
			}
		}
		catch (java.awt.datatransfer.UnsupportedFlavorException ex)
		{
			Log.error(null, ex);
		}
		catch (java.io.IOException ex)
		{
			Log.error(null, ex);
		}
		// Reached on a non-file drop or on a failed transfer; the failure was logged above.
		e.rejectDrop();
	}

	/********************************************************************
	 * actionPerformed
	 ********************************************************************/
	public final void actionPerformed(java.awt.event.ActionEvent e)
	{
		// Commands starting with "+" open choosers or dialogs and end with a repaint; all others
		// act directly on the controls or start a job.
		String action = e.getActionCommand();

		// FileAction
		if (action.startsWith("+"))
		{
			if (action.equals("+Open"))
			{
				File file = SwingUtil.chooseOpenFile(this, null, fskFileFilter, false, inputFile);
				if (file != null)
				{
					inputFile = file;
					applyMode(1);
				}
			}
			else
			if (action.equals("+REC"))
			{
				File file = SwingUtil.chooseSaveFile(this, null, wavFileFilter, true, inputFile, defaultExtension);
				if (file != null)
				{
					// With auto convert on, the target is first set up as mode 0, the dialog
					// records into it, and the frame then reloads it. A cancelled dialog restores
					// the previous input. Without auto convert the REC button is armed instead,
					// and pressing it starts job 1.
					if (autoConvert)
					{
						File oldFile = inputFile;
						inputFile = file;
						applyMode(0);

						RecorderDialog recDialog = new RecorderDialog(this, new AudioRecorder(file, rate));
						if (recDialog.isCanceled())
						{
							inputFile = oldFile;
						}
						recDialog.dispose();

						applyMode(1);
					}
					else
					{
						inputFile = file;
						applyMode(16);
					}
				}
			}
			else
			if (action.equals("+Edit"))
			{
				if (fskEditor == null)
				{
					fskEditor = new FskEditorDialog(this);
				}
				// The worker fills the editor from the current files while the dialog is shown. If
				// the edit is kept, the input switches to the .fsk so the reload below shows the
				// result.
				startTask(4);
				fskEditor.show();
				if (!fskEditor.isCanceled())
				{
					inputFile = fskFile;
				}
				applyMode(1);
			}
			else
			if (action.equals("+Config"))
			{
				if (configDialog == null)
				{
					configDialog = new ConfigDialog(this);
				}
				// The worker fills the dialog from the clipboard text while it is shown.
				startTask(5);
				configDialog.show();
				String result = configDialog.getResult();
				if (result != null)
				{
					// The result uses the newline-separated "-option" form of Copy Settings.
					// Prefixing "0\t" and turning newlines into tabs lets the string constructor
					// of FileHeader parse it; for example "-amp\n-lpf=2\n-fsk=BA" becomes
					// "0\t-amp\t-lpf=2\t-fsk=BA".
					showHeader(new hal8999.cas.FskUtil.FileHeader(
						new StringBuffer("0\t").append(result.replace('\n', '\t')).toString()));

					// The "-fsk=" value runs to the next newline or the end; in the example it is
					// "BA". Without one the default "9A" sets the buttons.
					int index = result.indexOf("-fsk=");
					if (index == -1)
					{
						setFskCode("9A");
					}
					else
					{
						result = result.substring(index + 5);
						index = result.indexOf('\n');
						if (index != -1)
						{
							result = result.substring(0, index);
						}
						System.out.println(result);
						setFskCode(result);
					}
				}
			}
			else
			if (action.equals("+About"))
			{
				SwingUtil.showInfoDialog(this, "cmt8001",
					"cmt8001 - PC-8001 CassetteTape Reader", cmt8001.VERSION, "Copyright (c)1998-2024 Kenji Sample");
			}

			repaint();
			return;
		}

		if (action.equals("Exit"))
		{
			exit();
			return;
		}

		if (action.equals("Parity"))
		{
			parityCheckBox.setEnabled(parityBox.isSelected());
			return;
		}

		if (action.equals("FSK_CHECK"))
		{
			if (baudButtons[fskButtonIndex].isSelected())
			{
				fskCodeField.requestFocus();
			}
			return;
		}

		if (action.equals("FSK_CODE"))
		{
			baudButtons[fskButtonIndex].setSelected(true);
			return;
		}

		// A frequency change relabels the rate buttons from the matching baudLabels row and
		// rebuilds the code popup for that frequency; labels.length must not exceed the number of
		// rate buttons.
		if (action.equals("comboBoxChanged"))
		{
			int value = frequencyCombo.getSelectedIndex();
			String[] labels = baudLabels[value];

			for (int i = 0; i < labels.length; i ++)
			{
				baudButtons[i].setText(labels[i]);
			}

			rebuildFskMenu(value);

			return;
		}

		if (action.equals("FSK_SELECT"))
		{
			fskCodeField.selectAll();
			return;
		}

		if (action.equals("FSK_CUT"))
		{
			fskCodeField.cut();
			return;
		}

		if (action.equals("FSK_COPY"))
		{
			fskCodeField.copy();
			return;
		}

		if (action.equals("FSK_PASTE"))
		{
			fskCodeField.paste();
			return;
		}

		if (action.equals("FSK_CLEAR"))
		{
			fskCodeField.setText(null);
			return;
		}

		if (action.startsWith("FSK="))
		{
			// The chosen code replaces the current selection and is then selected itself. For
			// example, text "12-34" with selection 2..3 and code "9A" becomes "129A34" with 2..4
			// selected.
			String reference = fskCodeField.getText();
			int start = fskCodeField.getSelectionStart();
			int end = fskCodeField.getSelectionEnd();

			String fskCode = fskCodes[frequencyCombo.getSelectedIndex()][Log.getInt(action)][0];
			fskCodeField.setText(new StringBuffer().append(reference.substring(0, start)).append(fskCode).append(reference.substring(end)).toString());
			fskCodeField.setSelectionStart(start);
			fskCodeField.setSelectionEnd(start + fskCode.length());
			baudButtons[fskButtonIndex].setSelected(true);
			return;
		}

		if (action.equals("CFG_SELECT"))
		{
			infoArea.selectAll();
			return;
		}

		if (action.equals("CFG_COPY"))
		{
			infoArea.copy();
			return;
		}

		if (action.equals("ALL_COPY"))
		{
			StringBuffer buffer = new StringBuffer();
			// Builds the same option lines as the info area but without version, date and
			// frequency; "-lpf" is always written and "-fsk" is always last. Each line starts with
			// a newline, and substring(1) drops the first one.
			hal8999.cas.FskUtil.Options options = currentSettings();
			if (options.amplitude != 0)
			{
				buffer.append("\n-amp");
			}
			buffer.append("\n-lpf=").append(options.lowPass);
			if (options.highPass != 0)
			{
				buffer.append("\n-hpf");
			}
			if (options.phase != 0)
			{
				buffer.append("\n-phase=").append(options.phase);
			}
			if (options.weak != 0)
			{
				buffer.append("\n-weak");
			}
			if (options.mark != 0)
			{
				buffer.append("\n-mark=");
				if (options.mark < 0)
				{
					buffer.append(options.mark);
				}
				else
				{
					buffer.append('+').append(options.mark);
				}
			}
			buffer.append("\n-fsk=").append(fskCode());
			buffer.append('\n');
			SwingUtil.setClipboardText(buffer.substring(1));	// ALL_COPY
			return;
		}

		// The action button's commands start worker jobs 1 to 3; startTask ignores them while a
		// job is still running.
		if (action.equals("REC"))
		{
			startTask(1);
			return;
		}

		if (action.equals("STOP"))
		{
			stopRecorder();
			return;
		}

		if (action.equals("W2W"))
		{
			startTask(2);
			return;
		}

		if (action.equals("Convert"))
		{
			startTask(3);
			return;
		}
	}


	/********************************************************************
	 * stateChanged
	 ********************************************************************/
	public final void stateChanged(javax.swing.event.ChangeEvent e)
	{
		if (e.getSource() == levelSlider)
		{
			int value = levelSlider.getValue();
			// Keeps the icon in step with the slider; the value must be in -3..+3 for the index to
			// be valid.
			levelIcon.setIcon(markIcons[value + 3]);
			return;
		}
	}


	/********************************************************************
	 * isRunning - thread
	 ********************************************************************/
	private boolean isRunning()
	{
		return (thread != null) && thread.isAlive();
	}

	/********************************************************************
	 * startTask - thread
	 ********************************************************************/
	private void startTask(int mode)
	{
		// There is no queue: a request made while the worker is alive is simply dropped.
		if (isRunning())
		{
			return;
		}

		// Written before Thread.start, so the new thread is sure to see this mode.
		runMode = mode;

		(thread = new Thread(this)).start();
	}

	/********************************************************************
	 * run - thread
	 ********************************************************************/
	public final void run()
	{
		switch (runMode)
		{
		case 1:		// record
			// Reports mode 17 (recording controls) first. The recording works on inputFile at the
			// sampling rate, and mode 1 then reloads the target and brings back the normal
			// controls.
			StateUpdater.schedule(this, 17);

			recorder = new AudioRecorder(inputFile, rate);
			recorder.execute();

			StateUpdater.schedule(this, 1);
			break;

		case 2:		// wav2wav
			// Mode 4 locks the controls during the job, and mode 1 at the end reloads the file so
			// any new outputs are picked up.
			StateUpdater.schedule(this, 4);

			cmt8001.runWav2Wav(inputFile, currentSettings());

			StateUpdater.schedule(this, 1);
			break;

		case 3:		// convert
			StateUpdater.schedule(this, 4);

			// Passes fileType so the converter knows whether the input is a .fsk (0) or a .wav
			// (1), together with the current settings and FSK code.
			cmt8001.convertTape(inputFile, fileType, currentSettings(), abendDelay, fskCode());

			StateUpdater.schedule(this, 1);
			break;

		// Jobs 4 and 5 only load content into an open dialog and post no mode changes; the caller
		// reloads afterwards.
		case 4:		// fsk editor
			fskEditor.loadSequence(new FskEditor(wavFile, fskFile, logFile));
			break;

		case 5:		// paste settings
			configDialog.setContent(SwingUtil.getClipboardText());
			break;
		}
		runMode = 0;
	}


	/********************************************************************
	 * currentSettings
	 ********************************************************************/
	private hal8999.cas.FskUtil.Options currentSettings()
	{
		// Reads every wave setting from the controls; these indexes must match those used by
		// showHeader.
		hal8999.cas.FskUtil.Options options = new hal8999.cas.FskUtil.Options();

		options.amplitude = stateToggles[0][0].getState();
		options.lowPass = stateToggles[0][1].getState();
		options.highPass = stateToggles[0][2].getState();
		options.freqIndex = frequencyCombo.getSelectedIndex();
		options.phase = stateToggles[1][0].getState();
		options.weak = stateToggles[1][1].getState();
		options.mark = levelSlider.getValue();

		return options;
	}

	/********************************************************************
	 * fskCode
	 ********************************************************************/
	private String fskCode()
	{
		// In free-text mode the field's text is returned, cut after a "-fsk=" prefix when present,
		// so "-fsk=9E" yields "9E".
		if (baudButtons[fskButtonIndex].isSelected())
		{
			String buffer = fskCodeField.getText();
			int index = buffer.indexOf("-fsk=");
			if (index >= 0)
			{
				buffer = buffer.substring(index + 5);
			}
			return buffer;
		}

		// Base 0x98 sets bits 7, 4 and 3. Parity adds 0x20, the check adds 0x40, and the selected
		// rate button adds its value. For example, parity on, check off and value 2 give 0x98 |
		// 0x20 | 2 = 0xBA, which setFskCode maps back to the same buttons.
		int value = 0x98;
		if (parityBox.isSelected())
		{
			value |= (parityCheckBox.isSelected()) ? 0x60 : 0x20;
		}
		// Stops at the first selected rate button; if none is selected the byte keeps only the
		// base and parity bits.
		for (int i = 0; i < baudButtons.length - 1; i ++)
		{
			if (baudButtons[i].isSelected())
			{
				value |= Log.getInt(baudButtons[i].getActionCommand());
				break;
			}
		}

		return Log.hex(value, 1);
	}

	/********************************************************************
	 * stopRecorder
	 ********************************************************************/
	private void stopRecorder()
	{
		// Null until the first recording job has run.
		if (recorder != null)
		{
			recorder.close();
		}
	}


	/********************************************************************
	 * onSelect - state change callback
	 ********************************************************************/
	public final void onSelect(int index)
	{
		// Passes the mode number straight to applyMode, so the numbers 0, 1, 3, 4, 16 and 17
		// handled there are the values this callback acts on.
		applyMode(index);
	}

	// The frame only takes mode changes; the editor's other callbacks have nothing to do here.
	public final void onProgress(int percent) {}
	public final void onFinish() {}
	public final void onEdit(int pos, int start, int end, int length, int delta) {}
	public final void onKeyPressed(java.awt.event.KeyEvent e) {}
}
