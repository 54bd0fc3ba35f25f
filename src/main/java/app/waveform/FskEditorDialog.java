/*
 * A modal dialog for viewing and editing a decoded FSK recording. It shows a zoomable waveform and
 * five lists: blocks, markers, masks, listing rows and messages. The user can retype the text of
 * the current entry. loadSequence runs the FskEditor load behind a glass-pane progress overlay,
 * fills the lists, and only then attaches its listeners and starts the AudioPlayer; exit removes
 * those listeners, clears everything and hides the dialog, so loads and exits alternate. List
 * selections, key presses and the editor and player callbacks pass positions to the waveform view
 * and keep the listing and the horizontal scroll in step, all converting pixels and samples
 * through the shared scale and shift fields. Edits are typed or picked from a popup and recorded
 * in fskData.masks. Dropping a .cmt file compares its bytes with the listing; dropping a mask file
 * imports edits.
 */
package app.waveform;

import hal8999.cas.FskUtil.Annotation;
import hal8999.cas.FskUtil.LineDump;
import hal8999.cas.FskUtil.LogLine;
import hal8999.cas.FskUtil.MarkedEntry;
import hal8999.cas.FskUtil.Node;
import hal8999.cas.FskUtil.PositionEntry;
import hal8999.util.Log;
import hal8999.util.ReportException;
import hal8999.swing.KeyAwareList;
import hal8999.swing.SwingUtil;
import hal8999.swing.ZebraCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public final class FskEditorDialog extends JDialog implements FskEditor.EditorListener, DropTargetListener, 
						ActionListener, ComponentListener, MouseListener, MouseWheelListener, ChangeListener
{
    /**
     * Given to every list in exit() so no rows from the previous load stay on screen.
     */
    private static final Object[] EMPTY_DATA = new Object[0];

    private static final Color grayColor = Color.gray;
    private static final Color redColor = Color.red;
    private static final Color backgroundColor = new Color(240, 248, 255);

    private static final Font smallFont = new Font("DialogInput", Font.PLAIN, 12);
    private static final Font largeFont = new Font("DialogInput", Font.PLAIN, 16);

    /**
     * A dropped file ending in either suffix passes mskFileFilter and goes to fskData.importEdits
     * instead of the byte comparison.
     */
    private static final String[] maskExtensions =
    {
	".msk", ".mod"
    };

    private static FileFilter cmtFileFilter = 
	SwingUtil.createSuffixFilter("cmt - CassetteTape Image", ".cmt");

    private static FileFilter mskFileFilter = 
	SwingUtil.createExtensionFilter("msk - Fsk Mask", maskExtensions);
    
    private KeyAwareList 	blockList;
    private KeyAwareList 	markerList;
    private KeyAwareList 	maskList;
    private KeyAwareList 	listingList;
    private KeyAwareList 	messageList;

    /**
     * waveView and horizontalScroll come from the same scroll pane, so the bar's value is the
     * view's leftmost pixel.
     */
    private WaveformPanel 	waveView;
    private JScrollBar 		horizontalScroll;
    private JSlider 		scaleSlider;

    /**
     * Zoom state for every pixel/sample conversion: pixel p is sample (p << shift) >>> scale and
     * sample s is pixel (s << scale) >>> shift, with at most one of the two nonzero. With shift 2,
     * pixel 100 is sample 400; with scale 3, each sample spans eight pixels.
     */
    private int		scale;
    private int		shift;

    private JLabel 		positionLabel;
    private JTextField 		commandField;
    private JButton 		updateButton;
    private JButton 		pluginButton;
    private JButton 		saveButton;
    private JButton 		cancelButton;

    private JLabel 		statusLabel;
    private JLabel 		rightStatusLabel;

    private FskEditor fskData;
    
    /**
     * Reset to true by each load and reported by isCanceled; only close() (when masks exist) and
     * the save action set it to false.
     */
    private boolean canceled;
    
    /**
     * Non-null only between the end of a successful loadSequence and exit(); the mouse handlers
     * test for null because a load in progress or a failed load leaves it unset.
     */
    private AudioPlayer player;
    
    private final ImageIcon playIcon;
    private final ImageIcon stopIcon;
    
    private JButton playButton;
    private JSlider volumeSlider;
    
    private JProgressBar progressBar;
    private Color progressForeground;
    private JButton closeButton;
    
    private JPopupMenu popupMenu;

    /**
     * The content pane plus the five lists; setControlsEnabled switches them all on and off
     * together.
     */
    private DropTarget[] dropTargets;
    
    /**
     * The last slider level acted on, so stateChanged skips repeated events for one level; -999
     * lies outside the slider's range of -3 to 12.
     */
    private int lastScale = -999;

    /**
     * Window snapshot in samples, taken by stateChanged under the old zoom just before
     * waveView.setScale, and read by componentResized under the new zoom.
     */
    private int centerSample;
    private int startSample;
    private int endSample;

    /**
     * Holds the selection start from stateChanged until componentResized turns it into a scroll
     * value. The value -999 means no zoom change is pending. scrollOffset is the selection start's
     * pixel distance from the left edge at the old zoom.
     */
    private int savedPosition;
    private int selectionEnd;
    private int scrollOffset;
    
    /**
     * Filled by FskEditor.loadClasses in the constructor; the plugin button is enabled only when
     * it holds at least one entry.
     */
    private ArrayList pluginList;
    /**
     * Built on the first use of the plugin button and reused afterwards through prepare().
     */
    private PluginDialog pluginDialog;
    
    public FskEditorDialog(JFrame frame)
    {
	super(frame, "Fsk Editor", true);
	
	// A dialog closed before any save or mask exists therefore reports canceled.
	this.canceled = true;
	
	pluginList = new ArrayList();
	
	FskEditor.loadClasses(pluginList, "./plugin/", "app.waveform.Plugin");

	// All five lists use single selection so selectItem and the key and mouse handlers can act on
	// getSelectedIndex alone.
	blockList = new KeyAwareList();
	JScrollPane blockPane = new JScrollPane(blockList);
	blockList.setCellRenderer(new HighlightCellRenderer(grayColor, redColor, backgroundColor));
	blockList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	blockList.setFont(smallFont);
	blockList.setVisibleRowCount(16);
	
	markerList = new KeyAwareList();
	JScrollPane markerPane = new JScrollPane(markerList);
	markerList.setCellRenderer(new ZebraCellRenderer(backgroundColor));
	markerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	markerList.setFont(smallFont);
	markerList.setVisibleRowCount(8);

	maskList = new KeyAwareList();
	JScrollPane maskPane = new JScrollPane(maskList);
	maskList.setCellRenderer(new ZebraCellRenderer(backgroundColor));
	maskList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	maskList.setFont(smallFont);
	
	listingList = new KeyAwareList();
	JScrollPane listingPane = new JScrollPane(listingList);
	listingList.setCellRenderer(new ZebraCellRenderer(backgroundColor));
	listingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	listingList.setFont(smallFont);
	listingList.setVisibleRowCount(32);

	messageList = new KeyAwareList();
	JScrollPane messagePane = new JScrollPane(messageList);
	messageList.setCellRenderer(new ZebraCellRenderer(backgroundColor));
	messageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	messageList.setFont(smallFont);
	
	//
	// construct the audio panel
	//
	
	JScrollPane waveScroll = WaveformPanel.createScrollPane(this);
	horizontalScroll = waveScroll.getHorizontalScrollBar();
	waveView = (WaveformPanel) waveScroll.getViewport().getView();
	// JSplitPane honours minimum sizes, so pinning it to the preferred size stops the dividers
	// from squeezing the waveform below that.
	waveScroll.setMinimumSize(waveScroll.getPreferredSize());

	//
	// setup the control panel
	//
	
	JPanel inputPanel = new JPanel();	

	JLabel lineLabel = new JLabel("Line:");
	lineLabel.setFont(largeFont);
	inputPanel.add(lineLabel);

	positionLabel = new JLabel("-      ");
	positionLabel.setFont(largeFont);
	inputPanel.add(positionLabel);

	commandField = new JTextField(20);
	commandField.setFont(largeFont);
	commandField.enableInputMethods(false);
	inputPanel.add(commandField);

	updateButton = new JButton("update");
	updateButton.setActionCommand("update");
	inputPanel.add(updateButton);

	pluginButton = new JButton("plugin...");
	pluginButton.setActionCommand("+plugin");
	inputPanel.add(pluginButton);

	JPanel scalePanel = new JPanel();
	// Slider levels are signed zoom settings that stateChanged converts. A negative value becomes
	// scale, so -3 means eight pixels per sample. A positive value becomes shift, so 12 means 4096
	// samples per pixel.
	scaleSlider = new JSlider(-3, 12);
	scaleSlider.setMajorTickSpacing(3);
	scaleSlider.setMinorTickSpacing(1);
	scaleSlider.setPaintTicks(true);
	scalePanel.add(scaleSlider);
	
	playIcon = new ImageIcon(getClass().getResource("/res/play.png"));
	stopIcon = new ImageIcon(getClass().getResource("/res/stop.png"));

	playButton = new JButton(playIcon);
	playButton.setActionCommand("play");
	
	// The player receives maximum minus value as its shift, so the top position passes 0 and the
	// bottom passes 6.
	volumeSlider = new JSlider(0, 6);
	volumeSlider.putClientProperty("Slider.paintThumbArrowShape", Boolean.FALSE);
	
	Dimension preferredSize = volumeSlider.getPreferredSize();
	preferredSize.width = 100;
	
	volumeSlider.setMinimumSize(preferredSize);
	volumeSlider.setMaximumSize(preferredSize);
	volumeSlider.setPreferredSize(preferredSize);
	
	JPanel playbackPanel = new JPanel();
	playbackPanel.setLayout(new BoxLayout(playbackPanel, BoxLayout.X_AXIS));
	
	playbackPanel.add(Box.createHorizontalStrut(16));
	// Text labels at the two ends of the volume slider.
	playbackPanel.add(new JLabel("\u2796"));
	playbackPanel.add(volumeSlider);
	playbackPanel.add(new JLabel("\u2795"));
	playbackPanel.add(Box.createHorizontalStrut(16));
	playbackPanel.add(playButton);
	playbackPanel.add(Box.createHorizontalGlue());
	
	playbackPanel.setBorder(BorderFactory.createEtchedBorder());
	
	JPanel topPanel = new JPanel(new BorderLayout());
	topPanel.add(inputPanel, BorderLayout.WEST);
	topPanel.add(playbackPanel, BorderLayout.CENTER);
	topPanel.add(scalePanel, BorderLayout.EAST);
	
	JPanel upperPanel = new JPanel(new BorderLayout());
	upperPanel.add(topPanel, BorderLayout.NORTH);
	upperPanel.add(waveScroll, BorderLayout.CENTER);

	//
	// create the bottom button panel
	//

	saveButton = new JButton("Save & Exit");			
	saveButton.setMargin(new Insets(16,0,16,0));		
	saveButton.setActionCommand("save");
	saveButton.setForeground(Color.red);
	// Stays disabled until an applied edit, a plugin run or an imported mask file gives something
	// to save.
	saveButton.setEnabled(false);

	cancelButton = new JButton(" Cancel ");			
	cancelButton.setMargin(new Insets(16,0,16,0));		
	cancelButton.setActionCommand("exit");

	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new GridBagLayout());
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.weighty = 1.0;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	buttonPanel.add(saveButton, gridBagConstraints);
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	buttonPanel.add(cancelButton, gridBagConstraints);

	//
	// add status bar to bottom
	//

	statusLabel = new JLabel("wait...");
	statusLabel.setFont(smallFont);
	statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

	rightStatusLabel = new JLabel("");
	rightStatusLabel.setFont(smallFont);						
	rightStatusLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));

	JPanel statusPanel = new JPanel(new BorderLayout());
	statusPanel.setBorder(BorderFactory.createEtchedBorder());
	statusPanel.add(statusLabel, BorderLayout.WEST);
	statusPanel.add(rightStatusLabel, BorderLayout.EAST);
	
	JPanel southPanel = new JPanel();
	southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
	southPanel.add(buttonPanel);
	southPanel.add(statusPanel);

	//
	// glass overlay panel
	//
	
	progressBar = new JProgressBar();
	progressBar.setStringPainted(true);
	progressBar.setPreferredSize(new Dimension(640, 32));
	progressBar.setMaximumSize(progressBar.getPreferredSize());
	progressBar.setSize(progressBar.getPreferredSize());
	
	progressForeground = progressBar.getForeground();

	closeButton = new JButton("Close");
	closeButton.setMargin(new Insets(8, 32, 8, 32));
	closeButton.setActionCommand("close");
	closeButton.setAlignmentX(0.5f);

	JPanel overlayPanel = new JPanel();
	overlayPanel.setLayout(new BoxLayout(overlayPanel, BoxLayout.Y_AXIS));
	overlayPanel.add(Box.createVerticalGlue());
	overlayPanel.add(progressBar);
	overlayPanel.add(Box.createVerticalStrut(24));
	overlayPanel.add(closeButton);
	overlayPanel.add(Box.createVerticalGlue());
	// Alpha 0x80 makes the black overlay half transparent.
	overlayPanel.setBackground(new Color(0x00, 0x00, 0x00, 0x80));

	//
	// assemble the panels
	//

	JSplitPane topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, blockPane, markerPane);
	JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topSplit, maskPane);
	JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listingPane, messagePane);
	JSplitPane bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplit, rightSplit);
	JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, upperPanel, bottomSplit);
	bottomSplit.setDividerLocation(360);

	// 
	// add the content...
	//

	Container contentPane = getContentPane();

	contentPane.add(mainSplit, BorderLayout.CENTER);
	contentPane.add(southPanel, BorderLayout.SOUTH);

	pack();
	
	//
	// finish
	//
	
	JComponent overlay = (JComponent) getGlassPane();
	overlay.setLayout(new BorderLayout());
	overlay.add(overlayPanel, BorderLayout.CENTER);
		
	//
	// initialize popup
	//
	
	popupMenu = new JPopupMenu();
	
	//
	// add listeners not added in loadSequence()
	//
	
	commandField.addMouseListener(this);
	// exit() never removes these two, so they stay active across every load; mousePressed and
	// mouseReleased test player for null, which makes them inert outside a loaded session.
	waveView.addMouseListener(this);
	
	//
	// add DropTarget's
	//
	
	dropTargets = new DropTarget[6];
	
	dropTargets[0] = new DropTarget(getContentPane(), this);
	dropTargets[1] = new DropTarget(blockList, this);
	dropTargets[2] = new DropTarget(markerList, this);
	dropTargets[3] = new DropTarget(maskList, this);
	dropTargets[4] = new DropTarget(listingList, this);
	dropTargets[5] = new DropTarget(messageList, this);

	setLocationRelativeTo(frame);
    }

    public final boolean isCanceled()
    {
	return canceled;
    }
	
    /**
     * Runs fsk.load with this dialog as listener while the overlay blocks input; a result of -1
     * means failure or cancel. On cancel the dialog exits at once. On any other failure the
     * overlay stays with ERROR and only Close responds, which leads to close(). On success the
     * lists and zoom are set up before any listener is attached, so setting the slider fires none
     * of this dialog's handlers.
     */
    public final void loadSequence(FskEditor fsk)
    {	
	//
	// prepare for on-load
	//
	
	setControlsEnabled(false);
	// Handled apart from setControlsEnabled, which leaves the play button alone.
	playButton.setEnabled(false);
	
	// Resets the overlay after an earlier failed load left it red with ERROR.
	progressBar.setValue(0);
	progressBar.setString(null);
	progressBar.setForeground(progressForeground);

	getGlassPane().setVisible(true);
	// Close is the only action listened to during the load; it is detached again once the load
	// succeeds.
	closeButton.addActionListener(this);

	//
	// begin on-load
	//
	
	fskData = fsk;
	canceled = true;
	int initialScale;
	if((initialScale = fsk.load(this)) == -1)
	{
	    // fsk.canceled separates a user cancel, which closes the dialog, from an error, which is
	    // shown on the bar.
	    if(fsk.canceled)
	    {
		exit();
		
		return;
	    }
	    
	    progressBar.setString("ERROR");
	    progressBar.setForeground(Color.red);

	    return;
	}	

	// loops and lines are passed as they are, while markers and masks are lists and need toArray.
	blockList.setListData(fsk.loops);
	blockList.clearSelection();

	markerList.setListData(fsk.markers.toArray());
	markerList.clearSelection();
	    
	maskList.setListData(fsk.masks.toArray());
	maskList.clearSelection();
	    
	listingList.setListData(fsk.lines);
	listingList.clearSelection();
	
	// attachModel returns a signed zoom level in the slider's encoding: -2 gives scale 2 and shift
	// 0, while 3 gives scale 0 and shift 3.
	if((initialScale = waveView.attachModel(fsk, initialScale)) < 0)
	{
	    scale = -initialScale;
	    shift = 0;
	}
	else
	{
	    scale = 0;
	    shift = initialScale;
	}
	
	// Set before the change listener is attached below, so this does not trigger stateChanged.
	// lastScale follows, so a level left from an earlier load is not taken for a repeat.
	scaleSlider.setValue(initialScale);
	lastScale = initialScale;
	// Scroll value 0 shows sample 0 at the left edge.
	horizontalScroll.setValue(0);
	    
	// Padded to seven characters, the same width as the "-      " placeholder.
	positionLabel.setText(Log.pad(fsk.currentIndex, ' ', 7));
	commandField.setText(fsk.getPrevLabel());
	statusLabel.setText(fsk.describeRange());
	rightStatusLabel.setText(fsk.getMarkSpaceInfo());
	
	//
	// on-load is finished; switch to normal operation
	//

	closeButton.removeActionListener(this);

	getGlassPane().setVisible(false);

	scaleSlider.addMouseWheelListener(this);
	
	blockList.setKeyHandler(this);
	markerList.setKeyHandler(this);
	maskList.setKeyHandler(this);
	listingList.setKeyHandler(this);
	messageList.setKeyHandler(this);
	
	blockList.addMouseListener(this);
	markerList.addMouseListener(this);
	maskList.addMouseListener(this);
	listingList.addMouseListener(this);
	messageList.addMouseListener(this);
	
	commandField.addActionListener(this);
	updateButton.addActionListener(this);
	pluginButton.addActionListener(this);
	playButton.addActionListener(this);
	volumeSlider.addChangeListener(this);

	saveButton.addActionListener(this);
	cancelButton.addActionListener(this);
	scaleSlider.addChangeListener(this);
	waveView.addComponentListener(this);
	
	setControlsEnabled(true);
	playButton.setEnabled(true);

	// Built last from the loaded PCM data, with the volume slider's current position applied
	// before start().
	player = new AudioPlayer(fsk.pcmData, fsk.sampleRate, this);
	player.setShift(volumeSlider.getMaximum() - volumeSlider.getValue());
	player.start();
    }

    /**
     * Covers the editing inputs and every drop target. The play and save buttons are left alone.
     * The plugin button also needs a loaded plugin.
     */
    private void setControlsEnabled(boolean b)
    {
	waveView.setEnabled(b);
	commandField.setEnabled(b);
	updateButton.setEnabled(b);
	pluginButton.setEnabled(b && pluginList.size() > 0);
	cancelButton.setEnabled(b);
	
	for(int i = 0; i < dropTargets.length; i++)
	{
	    dropTargets[i].setActive(b);
	}
    }
    
    /**
     * Shared by Close, Cancel and the window's close box. While the load overlay is up or after an
     * ERROR it marks fskData canceled. If any mask exists, the dialog reports not canceled,
     * whether or not Save was used.
     */
    private void close()
    {
	if(getGlassPane().isVisible() || progressBar.getString().equals("ERROR"))
	{
	    fskData.canceled = true;
	}

	if(fskData.masks.size() > 0)
	{
	    canceled = false;
	}
	
	exit();
    }
    
    /**
     * Undoes loadSequence. It detaches every listener that loadSequence added before clearing
     * fskData, so no handler runs against a null model. It then empties the lists and waveform,
     * resets the labels, stops the player and hides the dialog.
     */
    private void exit()
    {
	// Still attached when exit comes from a canceled load, so it is detached here as well.
	closeButton.removeActionListener(this);
	
	/*
	 * remove listeners
	 */

	scaleSlider.removeMouseWheelListener(this);
	
	blockList.clearKeyHandler();
	markerList.clearKeyHandler();
	maskList.clearKeyHandler();
	listingList.clearKeyHandler();
	messageList.clearKeyHandler();
	
	blockList.removeMouseListener(this);
	markerList.removeMouseListener(this);
	maskList.removeMouseListener(this);
	listingList.removeMouseListener(this);
	messageList.removeMouseListener(this);
	
	commandField.removeActionListener(this);
	updateButton.removeActionListener(this);
	pluginButton.removeActionListener(this);
	playButton.removeActionListener(this);
	volumeSlider.removeChangeListener(this);
	saveButton.removeActionListener(this);
	cancelButton.removeActionListener(this);
	scaleSlider.removeChangeListener(this);
	waveView.removeComponentListener(this);
	
	/*
	 * clear contents
	 */
	
	blockList.setListData(EMPTY_DATA);
	markerList.setListData(EMPTY_DATA);
	maskList.setListData(EMPTY_DATA);
	listingList.setListData(EMPTY_DATA);
	messageList.setListData(EMPTY_DATA);
	waveView.clear();

	/*
	 * reset status panels
	 */
	
	positionLabel.setText("-      ");
	commandField.setText("");
	statusLabel.setText("wait...");
	rightStatusLabel.setText("");
	
	saveButton.setEnabled(false);
	
	// player is null when exiting from a canceled or failed load.
	if(player != null)
	{
	    player.exit();
	    player = null;
	    playButton.setIcon(playIcon);
	}

	fskData = null;
	setVisible(false);
    }

    /**
     * Turns the selected row of one list into a waveView.notifySelect call with a sample position,
     * a listing row (-1 for none) and a loop index (-1 for none). It then reads fskData.rangeStart
     * after that call and scrolls if the range is off screen.
     */
    private void selectItem(JList source, int selectedIndex)
    {
	if(source == maskList)
	{
	    // Mask and marker entries carry a sample position and a node whose value serves as listing
	    // row and loop lookup key.
	    PositionEntry e = (PositionEntry)maskList.getModel().getElementAt(selectedIndex);
	    int index = e.node.value;
	    waveView.notifySelect(e.pos, index, fskData.findLoopIndex(index));
	}
	else if(source == markerList)
	{
	    MarkedEntry e = (MarkedEntry)markerList.getModel().getElementAt(selectedIndex);
	    int index = e.node.value;
	    waveView.notifySelect(e.pos, index, fskData.findLoopIndex(index));
	}
	else if(source == messageList)
	{
	    LineDump e = (LineDump)messageList.getModel().getElementAt(selectedIndex);
	    // Rows with endPos -1 select nothing; for others endPos is passed as the listing row.
	    if(e.endPos == -1)
	    {
		return;
	    }
	    
	    waveView.notifySelect(e.pos, e.endPos, fskData.findLoopIndex(e.endPos));
	}
	else if(source == blockList)
	{
	    Annotation h = (Annotation)blockList.getModel().getElementAt(selectedIndex);
	    // Repeated selection alternates between the annotation's top row and its own row in the
	    // listing.
	    int index = ((listingList.getSelectedIndex() == h.top) ? h.index : h.top);
	    // The block list passes -1 for the loop argument.
	    LogLine e = (LogLine)listingList.getModel().getElementAt(index);
	    // type 4 entries are selected at their last sample
	    if(e.type == 4)
	    {
		waveView.notifySelect(e.endPos - 1, index, -1);
	    }
	    else
	    {
		waveView.notifySelect(e.pos, index, -1);
	    }
	}
	else
	{
	    // The remaining source is the listing itself, so its own row finds the loop and -1 is
	    // passed as the listing row.
	    LogLine e = (LogLine)listingList.getModel().getElementAt(selectedIndex);
	    // Listing rows with pos -1 have no waveform position.
	    if(e.pos == -1)
	    {
		return;
	    }

	    if(e.type == 4)
	    {
		waveView.notifySelect(e.endPos - 1, -1, fskData.findLoopIndex(selectedIndex));
	    }
	    else
	    {
		waveView.notifySelect(e.pos, -1, fskData.findLoopIndex(selectedIndex));
	    }
	}

	// The visible window in samples: shift 2, scale 0, scroll value 1000 and bar width 800 give
	// samples 4000 to 7200.
	int startSample = (horizontalScroll.getValue() << shift) >>> scale;
	int endSample = ((horizontalScroll.getValue() + horizontalScroll.getWidth()) << shift) >>> scale;
	
	// Scrolls only when the range lies wholly outside the window, and then centres rangeStart.
	// With the numbers above and rangeStart 10000, the value becomes 2500 - 400 = 2100.
	if((fskData.rangeStart + fskData.getRangeLength() <= startSample) || 
		(fskData.rangeStart >= endSample))
	{
	    horizontalScroll.setValue(((fskData.rangeStart << scale) >>> shift) - 
		    (horizontalScroll.getWidth() >>> 1));
	}
    }
 
    public final void onProgress(int count)
    {
	progressBar.setValue(count);
    }

    /**
     * Hides the plugin dialog if one was ever created, after printing a trace line to standard
     * output.
     */
    public final void onFinish()
    {
	System.out.println("FskEditor.PluginMonitor#onUpdate()");
	if(pluginDialog != null)
	{
	    pluginDialog.setVisible(false);
	}
    }

    /**
     * Each index argument selects a row in its list, and -1 leaves that list alone. The annotation
     * argument indexes the listing. A cursor of -1 ignores the whole call. The status labels are
     * left alone during playback, which shows "playing..." there.
     */
    public final void onEdit(int cursor, int annotation, int loop, int label, int range)
    {
	if(cursor == -1)
	{
	    return;
	}

	positionLabel.setText(Log.pad(cursor, ' ', 7));
	commandField.setText(fskData.getPrevLabel());
	
	if(!player.isPlaying())
	{
	    statusLabel.setText(fskData.describeRange());
	    rightStatusLabel.setText(fskData.getMarkSpaceInfo());	
	}
	
	if(loop >= 0)
	{
	    blockList.setSelectedIndex(loop);
	    
	    blockList.ensureIndexIsVisible(loop);
	}
	
	if(label >= 0)
	{
	    markerList.setSelectedIndex(label);
	    
	    markerList.ensureIndexIsVisible(label);
	}
	
	if(range >= 0)
	{
	    maskList.setSelectedIndex(range);
	    
	    maskList.ensureIndexIsVisible(range);
	}

	// -1 means no listing row; the other lists have already been updated.
	if(annotation == -1)
	{
	    return;
	}
	
	listingList.setSelectedIndex(annotation);
	
	int last = listingList.getModel().getSize();
	
	// Keeps three rows of context above and five below the selected listing row. For example, with
	// rows 10..40 visible, annotation 12 scrolls to show row 9, and annotation 38 shows row 43
	// (clamped to the last row).
	int lowerLimit = listingList.getFirstVisibleIndex() + 3, lowerDiff = 3;
	if(lowerLimit < 0)
	{
	    lowerLimit = 0;
	}
	
	int upperLimit = listingList.getLastVisibleIndex() - 5, upperDiff = 5;
	if(upperLimit >= last)
	{
	    upperLimit = last - 1;
	}
	
	int i = annotation;	    
	if(i < lowerLimit)
	{
	    i -= lowerDiff;
	    if(i < 0)
	    {
		i = 0;
	    }
	}
	else if(i > upperLimit)
	{
	    i += upperDiff;
	    if(i >= last)
	    {
		i = last - 1;
	    }
	}
	
	listingList.ensureIndexIsVisible(i);
    }

    //
    // DropTargetListener methods
    //
    
    public final void dragEnter(DropTargetDragEvent dtde)
    {
    }

    public final void dragOver(DropTargetDragEvent dtde)
    {
	// Only file-list drags are accepted, as a copy; every other drag is refused.
	if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
	{
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
	}
	else
	{
            dtde.rejectDrag();
	}
    }

    public final void dropActionChanged(DropTargetDragEvent dtde)
    {
    }
    
    public final void dragExit(DropTargetEvent dte)
    {
    }
    
    /**
     * Only the first dropped file that is a .cmt or mask file is processed; later files are
     * skipped. A file list with neither kind still completes successfully. Any other flavour, and
     * every caught error, rejects the drop.
     */
    public final void drop(DropTargetDropEvent dtde)
    {
	try
	{
	    if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
	    {
		dtde.acceptDrop(DnDConstants.ACTION_COPY);

		Transferable t = dtde.getTransferable();
		List list = (List)t.getTransferData(DataFlavor.javaFileListFlavor);

		readList:
		for(Iterator i = list.iterator(); i.hasNext(); )
		{
		    File f = (File)i.next();
		    if(f.isFile() && cmtFileFilter.accept(f))
		    {
			/*
			 * run the comparison test
			 */
			
			fskData.extras.clear();

			// fileOffset counts file bytes consumed. It is the offset shown for each mismatch or
			// extra byte.
			int fileOffset = 0;
			int fileByte = 0;
			// Used as-is for trailing bytes when no listing line supplied a column; otherwise it
			// holds the last type 3 line's column.
			int indent = 27;
			BufferedInputStream cmtInput = null;
			try
			{
			    cmtInput = new BufferedInputStream(new FileInputStream(f));

			    fskData.extras.add(new LineDump("compare to \"" + f.getName() + "\""));

			    // Each type 3 line that holds the marker consumes exactly one file byte, so file
			    // offset n is compared with the nth such line.
			    for(int lineIndex = 0; lineIndex < fskData.lines.length; )
			    {
				LogLine line = fskData.lines[lineIndex++];
				// type 3 entries carry the decoded byte after "-> 0x"
				if(line.type == 3)
				{
				    int pos = line.text.indexOf("-> 0x");
				    if(pos == -1)
				    {
					continue;
				    }
				    
				    // The index now points at "0x", and four characters are taken: "x -> 0x3A"
				    // gives "0x3A", which Integer.decode reads as 58. A malformed value throws
				    // NumberFormatException.
				    indent = pos + 3;
				    
				    String hex = line.text.substring(indent, indent + 4);
				    
				    // read returns -1 at end of file, so each line beyond a short file's length is
				    // recorded as a mismatch with byte -1.
				    fileByte = cmtInput.read();
				    
				    int expectedByte = Integer.decode(hex).intValue();
				    if(expectedByte != fileByte)
				    {
					// lineIndex was already advanced, so lineIndex - 1 is this line's row.
					fskData.extras.add(
						new LineDump(line, 
						    fileOffset++, fileByte,
						    lineIndex - 1, expectedByte,
						    indent));
				    }
				    else
				    {
					++fileOffset;
				    }
				}
			    }
			    // Bytes left once the listing is exhausted are added with no listing row.
			    while((fileByte = cmtInput.read()) >= 0)
			    {
				fskData.extras.add(new LineDump(fileOffset++, fileByte, indent));
			    }
			    // Only the header entry is present, so every byte matched and the lengths agree.
			    if(fskData.extras.size() == 1)
			    {
				fskData.extras.add(new LineDump("[ Ok ]"));
			    }
			}
			catch(IOException e)
			{
			    // Both become ReportException, which the outer handler logs before rejecting the
			    // drop; the message list is then not updated.
			    throw new ReportException("FskEditor", e, f);
			}
			catch(NumberFormatException e)
			{
			    throw new ReportException(e, f);
			}
			finally
			{
			    // A close failure is only logged, so it cannot replace the comparison result.
			    if(cmtInput != null)
			    {
				try
				{
				    cmtInput.close();
				}
				catch(IOException e)
				{
				    Log.logError("FskEditor", e);
				}
			    }
			}			

			messageList.setListData(fskData.extras.toArray());

			/*
			 * failed or completed
			 */
			
			break readList;
		    }
		    else if(f.isFile() && mskFileFilter.accept(f))
		    {
			// After the import, the waveform and mask list are redrawn and Save is enabled.
			fskData.importEdits(f);

			waveView.repaint();

			maskList.setListData(fskData.masks.toArray());

			saveButton.setEnabled(true);

			break readList;
		    }
		}
		
		dtde.dropComplete(true);
		
		// Brings the dialog forward after a drop from another window.
		toFront();
		
		return;
	    }
	}
	catch(UnsupportedFlavorException e)
	{
	    Log.logError(null, e);
	}
	catch(IOException e)
	{
	    Log.logError(null, e);
	}
	catch(ReportException e)
	{
	    Log.logError(null, e);
	}
	
	dtde.rejectDrop();
    }

    //
    // ActionListener methods
    //

    public final void actionPerformed(ActionEvent e)
    {
	// Enter in the command field and the update button apply the field's text. Popup items apply
	// their own action command. The remaining buttons are matched by their action commands.
	String ac = e.getActionCommand();

	if((e.getSource() == commandField) || ac.equals("update"))
	{
	    applyText(commandField.getText());
	}
	else if(e.getSource() instanceof JMenuItem)
	{
	    applyText(ac);
	}
	else if(ac.equals("+plugin"))
	{
	    // The plugin sequence is created once per FskEditor and kept on it; this dialog becomes
	    // fskData.listener before the plugin dialog is shown.
	    if(fskData.sequence == null)
	    {
		fskData.sequence = new FskSequence(fskData);
	    }
	    
	    FskSequence sequence = fskData.sequence;
	    if(pluginDialog == null)
	    {
		pluginDialog = new PluginDialog(this, pluginList, sequence);
	    }
	    else
	    {
		pluginDialog.prepare(sequence);
	    }
		
	    fskData.listener = this;
	    pluginDialog.show();
	    
	    // Once show() returns, the waveform, mask list and save button are refreshed as after an
	    // edit.
	    waveView.repaint();
	    

	    maskList.setListData(fskData.masks.toArray());
	    saveButton.setEnabled(true);
	    
	    commandField.setText(fskData.getPrevLabel());
	}
	else if(ac.equals("play"))
	{
	    // Toggles on player.isPlaying(). Pausing restores the controls and the status text.
	    // Starting disables editing, seeks to rangeStart and shows "playing...".
	    if(player.isPlaying())
	    {
		player.pause();
		
		playButton.setIcon(playIcon);
		
		setControlsEnabled(true);
		
		statusLabel.setText(fskData.describeRange());
		rightStatusLabel.setText(fskData.getMarkSpaceInfo());
		
		return;
	    }

	    setControlsEnabled(false);
	    
	    playButton.setIcon(stopIcon);
	    
	    player.seek(fskData.rangeStart);
	    
	    statusLabel.setText("playing...");
	    rightStatusLabel.setText("");
	}
	else if(ac.equals("save"))
	{
	    // After a save, isCanceled reports the value save() returned. A save that could not
	    // write the edits leaves the editor open with them.
	    if((canceled = fskData.save()) && fskData.modified)
	    {
		statusLabel.setText("save failed");
		return;
	    }
	    exit();
	}
	else if(ac.equals("exit") || ac.equals("close"))
	{
	    // Cancel and Close share the same path through close().
	    close();
	}
    }

    /**
     * Writes the normalised text into the node at currentIndex - 1 and records the current range
     * in fskData.masks. Empty input becomes FskEditor.toNegativeList of the old text. Input that
     * is all commas, or unchanged, only restores the field.
     */
    private void applyText(String newText)
    {
	/*
	 * pre-process the text
	 */
	
	Node n = (Node)fskData.entries.get(fskData.currentIndex - 1);
	String oldText = n.text;
	
	if(newText.equals(""))
	{
	    newText = FskEditor.toNegativeList(oldText);
	}
	else
	{
	    // Collapses comma runs in place. last starts as a comma, so leading commas are dropped
	    // too: ",,a,,b," becomes "a,b," here and "a,b" after the trailing check below.
	    char[] buffer = newText.toCharArray();
	    int pos = 0;
	    char last = ',';

	    for(int i = 0; i < buffer.length; i++) 
	    {
		if(!((last == ',') && (buffer[i] == ',')))
		{
		    last = (buffer[pos++] = buffer[i]);
		}
	    }

	    // After collapsing, at most one trailing comma can remain.
	    if((pos > 0) && (buffer[pos - 1] == ','))
	    {
		--pos;
	    }
	    
	    if(pos != newText.length())
	    {
		// Nothing but commas was typed, so the node stays unchanged.
		if(pos == 0)
		{
		    commandField.setText(fskData.getPrevLabel());
		    return;
		}

		newText = new String(buffer, 0, pos);
	    }
	}
	
	// Identical text sets no modified flag and adds no mask.
	if(newText.equals(oldText))
	{
	    commandField.setText(fskData.getPrevLabel());
	    return;
	}
	
	fskData.modified = true;
	n.text = newText;
	
	/*
	 * add this edit to mask list
	 */
	
	boolean found = false;
	if(fskData.masks.size() > 0)
	{
	    // Walks masks by pos and inserts the new entry before the first one past rangeStart. With
	    // masks at 100 and 500 and rangeStart 300, it goes in at index 1. An entry already at
	    // rangeStart means none is added.
	    for(int i = 0; i < fskData.masks.size(); i++)
	    {
		PositionEntry x = (PositionEntry)fskData.masks.get(i);
		if(x.pos >= fskData.rangeStart)
		{
		    if(x.pos != fskData.rangeStart)
		    {
			fskData.masks.add(i, 
				new PositionEntry(n, fskData.currentIndex, 
				fskData.rangeEnd - fskData.rangeStart));
		    }

		    found = true;
		    break;
		}
	    }
	}

	// An empty list, or one whose positions all lie before rangeStart, gets the entry appended.
	if(!found)
	{
	    fskData.masks.add(
		    new PositionEntry(n, fskData.currentIndex,
		    fskData.rangeEnd - fskData.rangeStart));			
	}

	/*
	 * notify the changes
	 */

	waveView.repaint();
	markerList.repaint();
	
	maskList.setListData(fskData.masks.toArray());
	saveButton.setEnabled(true);
	
	rightStatusLabel.setText(fskData.getMarkSpaceInfo());	
	
	commandField.setText(fskData.getPrevLabel());	
    }

    //
    // ComponentListener Methods
    //
    
    public final void componentHidden(ComponentEvent e)
    {
    }

    public final void componentMoved(ComponentEvent e)
    {
    }

    /**
     * Repositions the scroll after a zoom change, using the snapshot that stateChanged took. It
     * does nothing unless savedPosition holds a pending value.
     */
    public final void componentResized(ComponentEvent e)
    {
	if(savedPosition == -999)
	{
	    return;
	}
	
	// The selection overlapped the old window.
	if((selectionEnd > startSample) && (savedPosition < endSample))
	{
	    if(savedPosition < startSample)
	    {
		// The selection began left of the window, so the old window's first sample stays at the
		// left edge.
		savedPosition = (startSample << scale) >>> shift; // show start
	    }
	    else
	    {
		// Keeps the selection start at the same pixel distance from the left edge.
		savedPosition = ((savedPosition << scale) >>> shift) - scrollOffset;
	    }
	}
	else
	{
	    // The selection was off screen, so the old centre sample stays centred.
	    savedPosition = ((centerSample << scale) >>> shift) - (horizontalScroll.getWidth() >>> 1);
	}
	
	// setValue is tried up to three times until the bar reports the requested value.
	int loop = 3;
	do
	{
	    horizontalScroll.setValue(savedPosition);
	}
	while((horizontalScroll.getValue() != savedPosition) && (--loop > 0));
	    
	// Later resizes that follow no zoom change leave the scroll alone.
	savedPosition = -999;
    }

    public final void componentShown(ComponentEvent e)
    {
    }

    //
    // ChangeListener Methods
    //
    
    public final void stateChanged(ChangeEvent e)
    {
	if(e.getSource() == volumeSlider)
	{
	    // Top of the volume slider passes shift 0; one step down passes 1.
	    player.setShift(volumeSlider.getMaximum() - volumeSlider.getValue());
	    
	    return;
	}
	
	int value = scaleSlider.getValue();
	if(value == lastScale)
	{
	    return;
	}
	
	lastScale = value;

	int originScale = 0;
	int originShift = 0;

	if(value < 0)
	{
	    originScale = -value;
	}
	else if(value > 0)
	{
	    originShift = value;
	}

	// Captured under the old scale and shift before they are replaced. Example: old shift 2,
	// scroll 1000, width 800 gives start 4000, end 7200, centre 5600. With rangeStart 5000,
	// scrollOffset is 1250 - 1000 = 250, and moving to level -1 later gives 10000 - 250 = 9750.
	centerSample = 
	    ((horizontalScroll.getValue() + (horizontalScroll.getWidth() >>> 1)) << shift) >>> scale;

	startSample = (horizontalScroll.getValue() << shift) >>> scale;
	endSample = ((horizontalScroll.getValue() + horizontalScroll.getWidth()) << shift) >>> scale;
	savedPosition = fskData.rangeStart;
	selectionEnd = savedPosition + fskData.getRangeLength();
	
	scrollOffset = ((savedPosition << scale) >>> shift) - horizontalScroll.getValue();
	    
	scale = originScale;
	shift = originShift;
	
	// componentResized applies the values captured here when the view next reports a resize.
	waveView.setScale(originScale, originShift);
    }

    /**
     * Acts on the source list's current selection; ignored during playback.
     */
    public final void onKeyPressed(KeyEvent e)
    {
	if(player.isPlaying())
	{
	    return;
	}
	
	JList source = (JList)e.getSource();
	int selectedIndex = source.getSelectedIndex();
	if(selectedIndex == -1)
	{
	    return;
	}

	selectItem(source, selectedIndex);
    }

    public final void mousePressed(MouseEvent e)
    {
	// player is null while a load runs or after it failed, when only Close responds.
	if(player == null || player.isPlaying())
	{
	    return;
	}
	
	// A popup trigger comes on the press on X11 and on the release on Windows; both open
	// the menu in mouseReleased.
	if(e.isPopupTrigger())
	{
	    mouseReleased(e);
	    return;
	}
	    
	// Only list presses select a position; presses on the command field or waveform do nothing
	// further here.
	if(e.getSource() instanceof JList)
	{
	    JList source = (JList)e.getSource();
	    int selectedIndex = source.getSelectedIndex();
	    if(selectedIndex == -1)
	    {
		return;
	    }
	    
	    selectItem(source, selectedIndex);
	}
    }

    public final void mouseReleased(MouseEvent e)
    {
	/*
	 * forward popupTrigger events
	 */
	
	if(e.isPopupTrigger() && player != null)
	{
	    Component source = e.getComponent();
	    // Only the command field and waveform get a menu; popup triggers on the lists are ignored.
	    if((source == commandField) || (source == waveView))
	    {
		String text = commandField.getText();
		popupMenu.removeAll();
		
		// These four exact texts get fixed sets of variants; any other text gets one suggestion
		// from the branches below.
		if(text.equals("blank"))
		{
		    SwingUtil.addPopupItem(this, popupMenu, "-blank", "-blank");
		    SwingUtil.addPopupItem(this, popupMenu, "-blank,m", "-blank,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-blank,m,m", "-blank,m,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-blank,m,m,m", "-blank,m,m,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-blank,s", "-blank,s");
		    SwingUtil.addPopupItem(this, popupMenu, "-blank,s,s", "-blank,s,s");
		}
		else if(text.equals("long"))
		{
		    SwingUtil.addPopupItem(this, popupMenu, "-long,m,m,m", "-long,m,m,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-long,m,m", "-long,m,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-long,m", "-long,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-long,s,s", "-long,s,s");
		    SwingUtil.addPopupItem(this, popupMenu, "-long,s", "-long,s");
		    SwingUtil.addPopupItem(this, popupMenu, "-long", "-long");
		}
		else if(text.equals("M"))
		{
		    SwingUtil.addPopupItem(this, popupMenu, "-M,s", "-M,s");
		    SwingUtil.addPopupItem(this, popupMenu, "-M", "-M");
		}
		else if(text.equals("S"))
		{
		    SwingUtil.addPopupItem(this, popupMenu, "-S,m,m", "-S,m,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-S,m", "-S,m");
		    SwingUtil.addPopupItem(this, popupMenu, "-S", "-S");
		    SwingUtil.addPopupItem(this, popupMenu, "S,m", "S,m");
		    SwingUtil.addPopupItem(this, popupMenu, "m,S", "m,S");
		}
		else
		{
		    String newText;
		    int index;
		    
		    // With a dash, the token after it up to the next comma is offered, so "-long,m" offers
		    // "long". A dash with no token falls back to the first of S, M, blank, long and noiz
		    // found, otherwise the whole text.
		    if((index = text.indexOf('-')) >= 0)
		    {
			int comma = text.indexOf(',', index);
			if(comma == -1)
			{
			    comma = text.length();
			}
			
			if(comma - index > 1)
			{
			    newText = text.substring(index + 1, comma);
			}
			else if((index = text.indexOf('S')) >= 0)
			{
			    newText = text.substring(index, index + 1);
			}
			else if((index = text.indexOf('M')) >= 0)
			{
			    newText = text.substring(index, index + 1);
			}
			else if((index = text.indexOf("blank")) >= 0)
			{
			    newText = text.substring(index, index + 5);
			}
			else if((index = text.indexOf("long")) >= 0)
			{
			    newText = text.substring(index, index + 4);
			}
			else if((index = text.indexOf("noiz")) >= 0)
			{
			    newText = text.substring(index, index + 4);
			}			
			else
			{
			    newText = text;
			}
			
			SwingUtil.addPopupItem(this, popupMenu, newText, newText);
		    } 
		    else if((index = text.indexOf(',')) >= 0)
		    {
			// With commas but no dash, an S or M in the text is offered alone: "m,S" offers "S".
			if((index = text.indexOf('S')) >= 0)
			{
			    newText = text.substring(index, index + 1);
			}
			else if((index = text.indexOf('M')) >= 0)
			{
			    newText = text.substring(index, index + 1);
			}
			else
			{
			    newText = text;
			}
			
			SwingUtil.addPopupItem(this, popupMenu, newText, newText);
		    }
		    else
		    {
			// A bare token is offered negated, so "noiz" offers "-noiz".
			newText = "-"+ text;
			
			SwingUtil.addPopupItem(this, popupMenu, newText, newText);
		    }
		}
		
		popupMenu.show(source, e.getX(), e.getY());
		
		// Consumed so the press that follows on X11 does not also act on it.
		e.consume();
		
		return;
	    }
	}
    }

    public final void mouseClicked(MouseEvent e)
    {
    }

    public final void mouseEntered(MouseEvent e)
    {
    }

    public final void mouseExited(MouseEvent e)
    {
    }

    /**
     * Bound only to the scale slider: each wheel event moves one level whatever its rotation
     * amount, clamped to the slider's range. The slider's change listener then applies the new
     * zoom.
     */
    public final void mouseWheelMoved(MouseWheelEvent e)
    {
	JSlider slider = (JSlider)e.getComponent();
	int value = slider.getValue();
	
	value += (e.getWheelRotation() < 0) ? -1 : 1;
	if(value < slider.getMinimum())
	{
	    value = slider.getMinimum(); 
	}
	else if(value > slider.getMaximum())
	{
	    value = slider.getMaximum();
	}
	
	slider.setValue(value);
    }
    
    //
    // window event handling
    //
    
    protected final void processWindowEvent(WindowEvent e)
    {
	// super.processWindowEvent is never called, so window listeners and the default close
	// operation receive none of these events. Closing the window runs only close().
	switch(e.getID())
	{
	case WindowEvent.WINDOW_OPENED:
	    return;
	case WindowEvent.WINDOW_CLOSING:
	    close();
	    return;
	case WindowEvent.WINDOW_ACTIVATED:
	    waveView.setPlaying(true);
	    return;
	case WindowEvent.WINDOW_DEACTIVATED:
	    waveView.setPlaying(false);
	    return;
	}
    }

    //
    // player callbacks
    //
    
    public final void onSelect(int sample)
    {
	// Player callback; -1 means playback ended, so the cursor goes to the last sample and the
	// controls come back.
	if(sample == -1)
	{
	    sample = fskData.pcmData.length - 1;
	    
	    playButton.setIcon(playIcon);
	    
	    setControlsEnabled(true);
	}
	
	waveView.setCursor(sample);
	
	int startSample = (horizontalScroll.getValue() << shift) >>> scale;
	int endSample = ((horizontalScroll.getValue() + horizontalScroll.getWidth()) << shift) >>> scale;	
	if((fskData.rangeStart + fskData.getRangeLength() <= startSample) || 
		(fskData.rangeStart >= endSample))
	{
	    // Unlike selectItem, this puts rangeStart at the left edge rather than the centre.
	    horizontalScroll.setValue((fskData.rangeStart << scale) >>> shift);
	}
    }
    
    //
    // HighlightCellRenderer inner class
    //
    
    public final class HighlightCellRenderer extends DefaultListCellRenderer
    {
	private final Color stripeColor;
	private final Color labelColor;
	private final Color markerColor;
	
	/**
	 * The caller passes backgroundColor as the stripe colour.
	 */
	public HighlightCellRenderer(Color labelColor, Color markerColor, Color stripeColor)
	{
	    this.labelColor = labelColor;
	    this.markerColor = markerColor;
	    this.stripeColor = stripeColor;
	}

	public final Component getListCellRendererComponent(
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean cellHasFocus)
	{
	    // The superclass call resets foreground and background from the list on every row, so
	    // colours set for one row never carry into the next.
	    JLabel label = (JLabel)super.getListCellRendererComponent(
		    list, value, index, isSelected, cellHasFocus);
	    String text = value.toString();
	    // Rows starting with either of the first two prefixes get the marker colour, rows starting
	    // with the third get the label colour, and the rest keep the default.
	    if(text.startsWith("\uD83D\uDD0E#") || text.startsWith("\u2716"))
	    {
		label.setForeground(this.markerColor);
	    }
	    else if(text.startsWith("\u3000 "))
	    {
		label.setForeground(this.labelColor);
	    }

	    // Even-numbered rows (0, 2, 4, ...) get the stripe colour unless selected, so the
	    // selection highlight wins.
	    if(!isSelected && ((index & 1) == 0))
	    {
		label.setBackground(this.stripeColor);
	    }
	    
	    return label;
	}
    }
}
