/*
 * Builds the main window from a Config, made of cmt8001.cfg in the working directory or another
 * cfg file plus the input path, and drives it through its buttons, menus, popups and drops.
 * Private fields are read through SwingDriver.field. Tapes come from TapeSignal and are converted
 * in the temporary directory. Work the window starts is awaited by polling its thread field until
 * the thread is null or has ended. The recording tests write the tape as signed samples into the
 * file the capture line reads, then check the recorded WAV's header and decode it back to the
 * expected image. exitEndsTheProgram runs main in a separate JVM to see File > Exit end the
 * process with status 0.
 */
package hal8999.cmt8001;

import static hal8999.swing.SwingDriver.edt;
import static hal8999.swing.SwingDriver.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.waveform.Config;
import app.waveform.ConfigDialog;
import app.waveform.cmt8001;
import hal8999.cas.FskUtil;
import hal8999.cas.TapeSignal;
import hal8999.swing.StateCheckBox;
import hal8999.swing.SwingDriver;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window, built as cmt8001.main builds it and driven through its own listeners.
 */
class ReaderFrameTest
{
	@TempDir
	File dir;

	/**
	 * Set by open; close checks it for null, because a test can fail before the window exists.
	 */
	ReaderFrame frame;

	File tape() throws Exception
	{
		return TapeSignal.writeWav( new File( dir, "tape.wav" ), TapeSignal.standard().samples(), 8 );
	}

	ReaderFrame open( final File file ) throws Exception
	{
		return open( new File( "cmt8001.cfg" ), file );
	}

	ReaderFrame open( final File cfg, final File file ) throws Exception
	{
		frame = edt( () -> new ReaderFrame( new Config( cfg, file.getPath() ), false ));
		edt( () -> frame.setVisible( true ));
		return frame;
	}

	/** Chooses an item of the menu bar; later, as it may open a modal dialog. */
	void menu( final String item )
	{
		// Every menu of the bar is searched by item text, and every matching item is clicked.
		javax.swing.SwingUtilities.invokeLater( () -> {
			for( javax.swing.MenuElement m : frame.getJMenuBar().getSubElements() )
				for( java.awt.Component c : ((javax.swing.JMenu) m).getMenuComponents() )
					if(( c instanceof JMenuItem ) && ((JMenuItem) c).getText().equals( item ))
						((JMenuItem) c).doClick();
		} );
	}

	void waitForWorker() throws Exception
	{
		SwingDriver.waitFor( "the worker", () -> {
			final Thread t = field( frame, "thread" );
			// The field is null before any work has been started.
			return t == null || !t.isAlive();
		} );
	}

	String text( final String name ) throws Exception
	{
		return edt( () -> ((JTextArea) field( frame, name )).getText() );
	}

	String copiedSettings() throws Exception
	{
		// The frame's popup copies the settings to the clipboard, which is then read on the event
		// thread.
		SwingDriver.popup( frame, "Copy Settings" );
		return edt( () -> hal8999.swing.SwingUtil.getClipboardText() );
	}

	@BeforeAll
	static void beforeWindows() throws Exception
	{
		SwingDriver.beforeWindows();
	}

	@AfterEach
	void close() throws Exception
	{
		if( frame != null )
			edt( () -> frame.dispose() );
	}

	static FskUtil.Options options( final String... args )
	{
		final FskUtil.Options options = new FskUtil.Options();
		// Options are applied in the order given.
		for( String a : args )
			options.applyOption( a );
		return options;
	}

	@Test
	void startAndOpenShowTheFileAndItsSettings() throws Exception
	{
		final File wav = tape();
		// The conversion records these options and the code in the .log, and opening the WAV reads
		// them back into the window.
		cmt8001.convertTape( wav, 1, options( "-amp", "-hpf", "-phase=1", "-mark=+2" ), 500, "BA" );
		open( wav );
		assertEquals( "cmt8001 [tape.wav]", frame.getTitle() );
		final String info = text( "infoArea" );
		assertTrue( info.startsWith( FskUtil.VERSIONS[1] + "\n" ), info );
		// -lpf=1 is listed although it was not passed; the window's default settings include it
		// too.
		assertTrue( info.contains( "\n-amp\n-lpf=1\n-hpf\n-phase=1\n-mark=+2" ), info );
		SwingDriver.popup( field( frame, "infoArea" ), "Select All" );
		SwingDriver.popup( field( frame, "infoArea" ), "Copy" );
		assertEquals( info, edt( () -> hal8999.swing.SwingUtil.getClipboardText() ));
		final StateCheckBox[][] toggles = field( frame, "stateToggles" );
		assertEquals( 1, toggles[0][0].getState() );
		assertEquals( 1, toggles[0][2].getState() );
		assertEquals( 1, toggles[1][0].getState() );
		// Set from -mark=+2.
		assertEquals( 2, ((JSlider) field( frame, "levelSlider" )).getValue() );
		// the code of the .log: 600 baud with a parity bit
		assertTrue( ((JRadioButton[]) field( frame, "baudButtons" ))[2].isSelected() );
		assertTrue( ((JCheckBox) field( frame, "parityBox" )).isSelected() );
		assertTrue( ((JButton) field( frame, "fskEditButton" )).isEnabled() );

		// File > Open... the .fsk
		menu( "Open..." );
		// Answers the file chooser opened by the queued menu click.
		SwingDriver.choose( new File( dir, "tape.fsk" ));
		SwingDriver.waitFor( "the .fsk", () -> frame.getTitle().equals( "cmt8001 [tape.fsk]" ));
		// The frequency choice is disabled while the input is a .fsk.
		assertFalse( ((JComboBox<?>) field( frame, "frequencyCombo" )).isEnabled() );

		// a hand-edited .fsk is marked modified, on yellow
		final File fsk = new File( dir, "edited.fsk" );
		final List<String> lines = Files.readAllLines( new File( dir, "tape.fsk" ).toPath() );
		lines.set( 2000, "-" + lines.get( 2000 ));
		Files.write( fsk.toPath(), lines );
		// notes.txt comes first in the drop, yet the title shows the .fsk, so the .fsk is the one
		// opened.
		edt( () -> frame.drop( SwingDriver.dropEvent( new File( dir, "notes.txt" ), fsk )));
		assertEquals( "cmt8001 [edited.fsk]", frame.getTitle() );
		assertTrue( text( "infoArea" ).contains( "[* modified *]" ));
		assertEquals( Color.yellow, ((JTextArea) field( frame, "infoArea" )).getBackground() );
	}

	@Test
	void filesThatCannotBeReadAreShown() throws Exception
	{
		final File notes = new File( dir, "notes.txt" );
		Files.write( notes.toPath(), new byte[1] );
		// A one-byte file of zero is not opened, so the window shows no file and offers no action.
		open( notes );
		assertEquals( "cmt8001 [-- No File --]", frame.getTitle() );
		assertFalse( ((JButton) field( frame, "actionButton" )).isEnabled() );

		final File fsk = new File( dir, "bad.fsk" );
		// A .fsk without its header line cannot be read.
		Files.write( fsk.toPath(), "no header\n".getBytes() );
		edt( () -> frame.drop( SwingDriver.dropEvent( fsk )));
		assertEquals( "* error *", text( "infoArea" ));
		assertEquals( Color.red, ((JTextArea) field( frame, "infoArea" )).getBackground() );
		assertFalse( ((JButton) field( frame, "actionButton" )).isEnabled() );
	}

	@Test
	void convertRunsOnTheWorkerWithTheWindowSettings() throws Exception
	{
		open( tape() );
		// 600 baud without parity, the window's default
		assertTrue( copiedSettings().endsWith( "-fsk=9A\n" ));
		final JButton button = field( frame, "actionButton" );
		assertEquals( "Convert", button.getText() );
		// Converts on the worker with the window's settings; the outputs are named after the
		// input.
		edt( () -> button.doClick() );
		waitForWorker();
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ));
		// The .cas text carries the header block's name in brackets.
		assertTrue( new String( Files.readAllBytes( new File( dir, "tape.cas" ).toPath() )).contains( "[HELLO1]" ));
		assertTrue( FskUtil.readFskOption( new File( dir, "tape.log" ), "" ).startsWith( "9A" ));
		// back in mode 1: the outputs are current, so the editor may open
		assertTrue( button.isEnabled() );
		assertEquals( "Convert", button.getText() );
		assertTrue( ((JButton) field( frame, "fskEditButton" )).isEnabled() );
	}

	@Test
	void saveModWavWritesTheFilteredStream() throws Exception
	{
		final File wav = tape();
		open( wav );
		final JMenuItem save = field( frame, "saveMenuItem" );
		assertTrue( save.isEnabled() );
		edt( () -> save.doClick() );
		waitForWorker();
		final File mod = new File( dir, "tape.mod.wav" );
		// The filtered WAV has the same header size and sample count as its input.
		assertEquals( wav.length(), mod.length() );
		cmt8001.convertTape( mod, 1, options(), 500, "" );
		// The filtered signal still decodes to the same image.
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.mod.cmt" ).toPath() ));
	}

	@Test
	void settingsAreCopiedAndPasted() throws Exception
	{
		open( tape() );
		// A fresh window's settings are -lpf=1 and -fsk=9A.
		assertEquals( "-lpf=1\n-fsk=9A\n", copiedSettings() );
		hal8999.swing.SwingUtil.setClipboardText( "-amp\n-lpf=2\n-mark=-1\n-fsk=BA\n" );

		SwingDriver.popup( frame, "Paste Settings" );
		final ConfigDialog dialog = SwingDriver.showing( ConfigDialog.class );
		final JTextArea area = SwingDriver.find( dialog.getContentPane(), JTextArea.class, a -> true );
		// the worker fills the dialog and then enables its buttons
		waitForWorker();
		// The area holds the clipboard text once the worker has filled it.
		assertTrue( edt( () -> area.getText() ).startsWith( "-amp" ));
		edt( () -> area.setText( area.getText().replace( "-lpf=2", "-lpf=0" )));
		edt( () -> SwingDriver.find( dialog.getContentPane(), JButton.class, b -> b.getText().equals( "update" )).doClick() );
		SwingDriver.waitFor( "the dialog to close", () -> !dialog.isShowing() );
		assertEquals( "-amp\n-lpf=0\n-mark=-1\n-fsk=BA\n", copiedSettings() );
		// The pasted code BA turns the parity box on.
		assertTrue( ((JCheckBox) field( frame, "parityBox" )).isSelected() );

		// cancel keeps the settings
		SwingDriver.popup( frame, "Paste Settings" );
		SwingDriver.showing( ConfigDialog.class );
		waitForWorker();
		assertTrue( edt( () -> area.getText() ).startsWith( "-amp" ));
		// more lines than the dialog shows can be scrolled to
		edt( () -> area.setText( "-amp\n-lpf=2\n-hpf\n-phase=1\n-weak\n-freq=1\n-x2\n-mark=-1\n-abend=9\n-fsk=BA\n" ));
		final javax.swing.JScrollPane pane = (javax.swing.JScrollPane) javax.swing.SwingUtilities.getAncestorOfClass( javax.swing.JScrollPane.class, area );
		assertTrue( pane != null );
		// Polled because the scroll bar is only updated after a layout pass.
		SwingDriver.waitFor( "the text to scroll", () -> edt( () -> pane.getVerticalScrollBar().getMaximum() > pane.getVerticalScrollBar().getVisibleAmount() ));
		// the dialog's own menu
		SwingDriver.popup( area, "Select All" );
		SwingDriver.popup( area, "Cut" );
		// Cut empties the area, but cancel below leaves the settings as they were.
		assertEquals( "", edt( () -> area.getText() ));
		edt( () -> SwingDriver.find( dialog.getContentPane(), JButton.class, b -> b.getText().equals( "cancel" )).doClick() );
		SwingDriver.waitFor( "the dialog to close", () -> !dialog.isShowing() );
		assertEquals( "-amp\n-lpf=0\n-mark=-1\n-fsk=BA\n", copiedSettings() );

		// a code that no button gives goes into the field, under "-fsk="
		hal8999.swing.SwingUtil.setClipboardText( "-lpf=1\n-fsk=9A:A0B0<03\n" );
		SwingDriver.popup( frame, "Paste Settings" );
		SwingDriver.showing( ConfigDialog.class );
		waitForWorker();
		assertTrue( edt( () -> area.getText() ).startsWith( "-lpf=1" ));
		edt( () -> SwingDriver.find( dialog.getContentPane(), JButton.class, b -> b.getText().equals( "update" )).doClick() );
		SwingDriver.waitFor( "the dialog to close", () -> !dialog.isShowing() );
		// Button 4 is the one whose code comes from the text field.
		assertTrue( ((JRadioButton[]) field( frame, "baudButtons" ))[4].isSelected() );
		assertEquals( "-lpf=1\n-fsk=9A:A0B0<03\n", copiedSettings() );
	}

	@Test
	void fskCodeControlsBuildTheCode() throws Exception
	{
		open( tape() );
		final JRadioButton[] baud = field( frame, "baudButtons" );
		final JCheckBox parity = field( frame, "parityBox" );
		final JCheckBox check = field( frame, "parityCheckBox" );
		edt( () -> baud[3].doClick() );
		// Button 3 gives 9B.
		assertTrue( copiedSettings().endsWith( "-fsk=9B\n" ));
		// The parity check box stays disabled until parity is turned on.
		assertFalse( check.isEnabled() );
		edt( () -> parity.doClick() );
		assertTrue( check.isEnabled() );
		assertTrue( copiedSettings().endsWith( "-fsk=FB\n" ));
		edt( () -> check.doClick() );
		assertTrue( copiedSettings().endsWith( "-fsk=BB\n" ));

		// the frequency relabels the baud buttons and rebuilds the popup from its FSK: entries
		final JComboBox<?> speed = field( frame, "frequencyCombo" );
		final JPopupMenu popup = field( frame, "fskPopupMenu" );
		// Seven fixed items plus one per FSK: entry of the frequency; the other frequency has
		// three.
		assertEquals( 7 + 5, popup.getComponentCount() );
		edt( () -> speed.setSelectedIndex( 2 ));
		// The figure space U+2007 pads the three-digit rate to the width of a four-digit one.
		assertTrue( baud[0].getText().startsWith( "\u2007300 baud" ));
		assertEquals( 7 + 3, popup.getComponentCount() );
		assertEquals( "1200 baud", ((JMenuItem) popup.getComponent( 7 )).getText() );
		// Changing the frequency keeps the code as it was.
		assertTrue( copiedSettings().contains( "-fsk=BB\n" ));

		// a popup entry goes in at the caret and selects the "-fsk=" button
		final JTextField code = field( frame, "fskCodeField" );
		edt( () -> {
			code.setText( "A<03" );
			code.setCaretPosition( 1 );
		} );
		SwingDriver.popup( code, "2400 baud" );
		// Trace: the entry inserts "9B" at caret 1 of "A<03", giving "A9B<03".
		assertEquals( "A9B<03", code.getText() );
		assertTrue( baud[4].isSelected() );
		assertTrue( copiedSettings().endsWith( "-fsk=A9B<03\n" ));

		// the level slider and its icon
		final JSlider level = field( frame, "levelSlider" );
		final javax.swing.JLabel icon = field( frame, "levelIcon" );
		final javax.swing.Icon[] marks = field( frame, "markIcons" );
		edt( () -> level.setValue( -3 ));
		assertEquals( marks[0], icon.getIcon() );
		// The press goes straight to the frame's mouse handler. At the icon's right edge it raises
		// the level by one step, from -3 to -2.
		edt( () -> frame.mousePressed( new java.awt.event.MouseEvent( icon, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
			java.awt.event.InputEvent.BUTTON1_DOWN_MASK, icon.getWidth() - 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1 )));
		assertEquals( -2, level.getValue() );
		assertEquals( marks[1], icon.getIcon() );
		assertTrue( copiedSettings().contains( "-mark=-2\n" ));
	}

	@Test
	void aboutShowsTheVersion() throws Exception
	{
		open( tape() );
		menu( "About..." );
		final JOptionPane pane = SwingDriver.showing( JOptionPane.class );
		assertTrue( String.valueOf( pane.getMessage() ).contains( cmt8001.VERSION ));
		edt( () -> pane.setValue( JOptionPane.OK_OPTION ));
		SwingDriver.waitFor( "About to close", () -> !pane.isShowing() );
	}

	/** The tape for the stand-in sound card to capture (signed 8-bit), and its length. */
	static int microphone( final java.nio.file.OpenOption... options ) throws Exception
	{
		final byte[] samples = TapeSignal.standard().samples();
		// silence after the tape, up to 128 KiB, written at once: the line reads without a clock, and
		// where it catches up with an appended tape that is not all there yet, it fills the rest of
		// its read with what it read before. Files.write writes 8 KiB at a time, and the file system
		// shows a larger write in power-of-two parts (64, 16, 8 and 4 KiB for this tape alone).
		final byte[] signed = new byte[Math.max( samples.length, 1 << 17 )];
		// Turns unsigned 8-bit samples into signed ones: 228 becomes 100 and the 128 of silence
		// becomes 0.
		for( int i = 0; i < samples.length; i++ )
			signed[i] = (byte) (( samples[i] & 0xFF ) - 128 );
		try( java.io.OutputStream out = Files.newOutputStream( new File( "stubs/alsa/mic.raw" ).toPath(), options ))
		{
			out.write( signed );
		}
		return signed.length;
	}

	/** The recorded file has a valid RIFF header and holds the tape. */
	void assertRecorded( final File rec ) throws Exception
	{
		final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap( Files.readAllBytes( rec.toPath() )).order( java.nio.ByteOrder.LITTLE_ENDIAN );
		assertEquals( "RIFF", new String( b.array(), 0, 4 ));
		// The RIFF size counts everything after its first eight bytes.
		assertEquals( b.capacity() - 8, b.getInt( 4 ));
		assertEquals( "WAVEfmt ", new String( b.array(), 8, 8 ));
		assertEquals( 22050, b.getInt( 24 ));
		assertEquals( 8, b.getShort( 34 ));
		// The data chunk follows the 12-byte RIFF header and the fmt chunk's own 8 bytes plus its
		// size. For example, an fmt size of 16 puts "data" at offset 36.
		final int data = 12 + 8 + b.getInt( 16 );
		assertEquals( "data", new String( b.array(), data, 4 ));
		assertEquals( b.capacity() - data - 8, b.getInt( data + 4 ));
		// Decoding the recording must give the same image as the generated tape.
		cmt8001.convertTape( rec, 1, options(), 500, "" );
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "rec.cmt" ).toPath() ));
	}

	/** Waits, without pause, until the recording is longer than the captured tape. */
	static void waitForSamples( final File rec, final int length ) throws Exception
	{
		final long end = System.currentTimeMillis() + 60000;
		// Busy-waits for up to 60 seconds. The file must pass a 44-byte header plus the tape plus
		// 4096 bytes before it counts as holding the whole tape.
		while( rec.length() < 44 + length + 4096 )
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "nothing recorded" );
	}

	@Test
	void recordWithTheRecButton() throws Exception
	{
		final int length = microphone();
		open( tape() );
		final File rec = new File( dir, "rec.wav" );
		menu( "REC..." );
		SwingDriver.choose( rec );
		final JButton button = field( frame, "actionButton" );
		// The chosen file makes the action button a REC button.
		SwingDriver.waitFor( "REC", () -> button.getText().equals( "REC" ));
		assertEquals( "cmt8001 [rec.wav]", frame.getTitle() );
		edt( () -> button.doClick() );
		SwingDriver.waitFor( "STOP", () -> button.getText().equals( "STOP" ));
		waitForSamples( rec, length );
		// A second click stops recording, and the button returns to Convert once the worker ends.
		edt( () -> button.doClick() );
		waitForWorker();
		assertEquals( "Convert", button.getText() );
		assertRecorded( rec );
	}

	@Test
	void recordWithTheRecorderDialog() throws Exception
	{
		// as the README tells: an empty mic.raw at the start, the tape appended once START is pressed
		Files.write( new File( "stubs/alsa/mic.raw" ).toPath(), new byte[0] );
		final File cfg = new File( dir, "gui.cfg" );
		Files.write( cfg.toPath(), "Recorder\t22050\t-gui=1\n".getBytes() );
		open( cfg, tape() );
		final File rec = new File( dir, "rec.wav" );
		menu( "REC..." );
		SwingDriver.choose( rec );
		final app.waveform.RecorderDialog dialog = SwingDriver.showing( app.waveform.RecorderDialog.class );
		// the recorder thread has begun: it creates the file, then reads its line for the view
		SwingDriver.waitFor( "the recorder", () -> rec.exists() );
		// The first button in the dialog is its START/STOP toggle.
		final JButton toggle = SwingDriver.find( dialog.getContentPane(), JButton.class, b -> true );
		edt( () -> toggle.doClick() );
		assertEquals( "STOP", toggle.getText() );
		// Bytes already recorded before the tape is appended.
		final long before = rec.length();
		final int length = microphone( java.nio.file.StandardOpenOption.APPEND );
		// past what was read before the tape came: the file's buffer and one read of the line
		waitForSamples( rec, (int) before + length + ( 1 << 16 ));
		edt( () -> toggle.doClick() );
		SwingDriver.waitFor( "the dialog to close", () -> !dialog.isShowing() );
		SwingDriver.waitFor( "the title", () -> frame.getTitle().equals( "cmt8001 [rec.wav]" ));
		// the recorder thread fixes the header when its line has closed
		SwingDriver.waitFor( "the header", () -> rec.length() - 8 == ( Integer.reverseBytes( readInt( rec, 4 ))));
		assertRecorded( rec );
	}

	static int readInt( final File f, final int at ) throws java.io.IOException
	{
		try( java.io.RandomAccessFile r = new java.io.RandomAccessFile( f, "r" ))
		{
			r.seek( at );
			return r.readInt();
		}
	}

	/** Starts the program as a user does, then chooses File > Exit. */
	public static void main( final String[] args ) throws Exception
	{
		// Runs the program's real entry point in this JVM. exitEndsTheProgram starts it with the
		// WAV path as its argument.
		cmt8001.main( args );
		final ReaderFrame started = edt( () -> (ReaderFrame) Arrays.stream( Frame.getFrames() ).filter( f -> f instanceof ReaderFrame ).findFirst().get() );
		System.out.println( "TITLE " + started.getTitle() );
		// Item 5 of the first menu is File > Exit.
		edt( () -> started.getJMenuBar().getMenu( 0 ).getItem( 5 ).doClick() );
		Thread.sleep( 60000 );
		// Reached only if Exit did not end the process; status 3 then fails the parent test, which
		// expects 0.
		System.exit( 3 );
	}

	@Test
	void exitEndsTheProgram() throws Exception
	{
		final File wav = tape();
		// A separate JVM with the same class path, running this class's main on the tape; its
		// output and errors are merged into one stream.
		final Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
			ReaderFrameTest.class.getName(), wav.getPath() ).redirectErrorStream( true ).start();
		final String out = new String( p.getInputStream().readAllBytes() );
		assertEquals( 0, p.waitFor(), out );
		// The printed title shows that the window opened on the tape before Exit.
		assertTrue( out.contains( "TITLE cmt8001 [tape.wav]" ), out );
	}
}
