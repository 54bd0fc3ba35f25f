/*
 * Drives the waveform label editor end to end on a generated tape. Each test writes the standard
 * TapeSignal to an 8-bit WAV in a temporary directory and converts it, so the .fsk, .log and .cmt
 * lie beside it. It then opens a ReaderFrame on the WAV and clicks its editor button. startEditor
 * waits for the dialog to load, then caches its document and waveform view from private fields
 * read through SwingDriver.field. select, relabel and drop act on those, and the tests check the
 * entries, the editor's lists and the files written on save. Component calls go through edt on the
 * event thread; clicks that may open a modal dialog are queued with invokeLater so the test thread
 * can keep polling.
 */
package app.waveform;

import static hal8999.swing.SwingDriver.edt;
import static hal8999.swing.SwingDriver.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.cas.FskUtil;
import hal8999.cas.TapeSignal;
import hal8999.cmt8001.ReaderFrame;
import hal8999.swing.SwingDriver;
import hal8999.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fsk Editor as the main window opens it, on files the program wrote from a generated tape.
 */
class FskEditorTest
{
	/**
	 * Charset for the .fsk, .log and README text read or written here, so that a file read and
	 * written back keeps its bytes.
	 */
	static final Charset SJIS = Charset.forName( "SJIS" );

	/**
	 * JUnit gives each test a fresh directory; the conversion writes its outputs beside the WAV,
	 * so the tape.* files the tests open all land here.
	 */
	@TempDir
	File dir;

	/**
	 * Set by clickEdit; close checks it for null, because a test can fail before the window
	 * exists.
	 */
	ReaderFrame frame;
	/**
	 * Assigned inside the waitFor poll, so it stays null if the editor never appeared.
	 */
	FskEditorDialog editor;
	/**
	 * The editor's loaded document. Its entries are FskUtil.Node objects: entry 0 holds the header
	 * line, and the last entry marks the end position.
	 */
	FskEditor data;
	WaveformPanel wave;

	/** Converts the standard tape, opens the main window on it and starts the editor. */
	void startEditor() throws Exception
	{
		final File wav = TapeSignal.writeWav( new File( dir, "tape.wav" ), TapeSignal.standard().samples(), 8 );
		// Produces the .fsk and .log beside the WAV, which the editor button needs before it is
		// enabled.
		cmt8001.convertTape( wav, 1, new FskUtil.Options(), 500, "" );
		clickEdit( wav );
		// The editor is created after the queued click, so the frame's fskEditor field is polled.
		// A non-null player is taken as the sign that the load has finished, before fskData and
		// waveView are read.
		SwingDriver.waitFor( "the editor to load", () -> {
			editor = field( frame, "fskEditor" );
			return editor != null && editor.isShowing() && field( editor, "player" ) != null;
		} );
		data = field( editor, "fskData" );
		wave = field( editor, "waveView" );
	}

	/** Opens the main window on the converted tape and presses its editor button. */
	void clickEdit( final File wav ) throws Exception
	{
		// The window takes the program's cmt8001.cfg from the working directory, with the WAV as
		// its input path, as the program is started.
		frame = edt( () -> new ReaderFrame( new Config( new File( "cmt8001.cfg" ), wav.getPath() ), false ));
		edt( () -> frame.setVisible( true ));
		final JButton edit = field( frame, "fskEditButton" );
		assertTrue( edit.isEnabled() );
		// Queued rather than run through edt, so the test thread is not held by the click.
		// doClick(0) presses without a visible delay.
		javax.swing.SwingUtilities.invokeLater( () -> edit.doClick( 0 ));
	}

	@BeforeAll
	static void beforeWindows() throws Exception
	{
		SwingDriver.beforeWindows();
	}

	@AfterEach
	void close() throws Exception
	{
		// Tests that close the editor themselves, by saving or by Close, leave nothing to exit
		// here.
		if( editor != null && editor.isShowing() )
			edt( () -> button( "exit" ).doClick() );
		if( frame != null )
			edt( () -> frame.dispose() );
	}

	JButton button( final String command )
	{
		// Buttons are found by their action command, such as "save", "update" or "play", not by
		// their visible text.
		return SwingDriver.find( editor.getContentPane(), JButton.class, b -> command.equals( b.getActionCommand() ));
	}

	ListModel<?> list( final String name ) throws Exception
	{
		return ((JList<?>) field( editor, name )).getModel();
	}

	String text( final String name ) throws Exception
	{
		final Object c = field( editor, name );
		// Only a JLabel or a JTextField is expected; any other component type fails the cast.
		return ( c instanceof JLabel )? ((JLabel) c).getText() : ((JTextField) c).getText();
	}

	/** The index in the entries of the first space of the data block's first start bit. */
	int firstDataStartBit()
	{
		// Counts consecutive "M" entries; any other label resets the count, including an "S" that
		// is not taken.
		int marks = 0;
		// Starts at 1 and stops before the last entry, so only pulse runs are read, never the
		// header or the end marker.
		for( int i = 1; i < data.entries.size() - 1; i++ )
		{
			final String label = ((FskUtil.Node) data.entries.get( i )).text;
			// Each block opens with 2400 cycles of 2400 Hz, so both leaders can pass the 2000
			// count. The half-way test excludes the header block, which comes first.
			if( label.equals( "M" ))
				marks++;
			else if( label.equals( "S" ) && marks > 2000 && i > data.entries.size() / 2 )
				return i;
			else
				marks = 0;
		}
		throw new AssertionError( "no data block" );
	}

	FskUtil.Node node( final int index )
	{
		return (FskUtil.Node) data.entries.get( index );
	}

	/** Selects the pulse run of the entry as a click on the waveform at its first sample does. */
	void select( final int index ) throws Exception
	{
		// The assertion checks that the run chosen by the cursor begins exactly at this entry's
		// first sample.
		edt( () -> wave.setCursor( node( index ).pos ));
		assertEquals( node( index ).pos, data.rangeStart );
	}

	void relabel( final String text ) throws Exception
	{
		// Setting the text and clicking update run in one event-thread task, so nothing else runs
		// between them.
		edt( () -> {
			((JTextField) field( editor, "commandField" )).setText( text );
			button( "update" ).doClick( 0 );
			return null;
		} );
	}

	@Test
	void openAndNavigate() throws Exception
	{
		startEditor();
		// One loop per block: the header block and the data block of the standard tape.
		assertEquals( 2, data.loops.length );
		assertEquals( 2, list( "blockList" ).getSize() );
		assertEquals( data.markers.size(), list( "markerList" ).getSize() );
		// The mask list stays empty until an entry is edited.
		assertEquals( 0, list( "maskList" ).getSize() );
		assertEquals( data.lines.length, list( "listingList" ).getSize() );
		// More listing rows than the 16 header bytes plus 40 data bytes of the image.
		assertTrue( data.lines.length > 16 + 40 );

		// a click on the waveform selects the pulse run under it
		final int index = firstDataStartBit();
		// Three samples into the run, so the click lands inside it rather than on its boundary.
		final int sample = node( index ).pos + 3;
		final int[] mapping = { field( wave, "scale" ), field( wave, "rateShift" ) };
		// The view's mapping from sample to pixel. For example, with scale 1 and rateShift 2,
		// sample 1000 gives x = 2000 >>> 2 = 500.
		final int x = ( sample << mapping[0] ) >>> mapping[1];
		edt( () -> wave.dispatchEvent( new MouseEvent( wave, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 10, 1, false, MouseEvent.BUTTON1 )));
		// rangeEnd is exclusive, which is why the status line below shows rangeEnd - 1 as the last
		// sample.
		assertTrue( data.rangeStart <= sample && sample < data.rangeEnd );
		assertEquals( "S", text( "commandField" ));
		// The position label shows the entry index, padded with spaces to seven characters.
		assertEquals( Log.pad( data.currentIndex, ' ', 7 ), text( "positionLabel" ));
		assertTrue( text( "statusLabel" ).startsWith( "pcm : " + data.rangeStart + " - " + ( data.rangeEnd - 1 ) + " [" ), text( "statusLabel" ));
		final JList<?> bits = field( editor, "listingList" );
		assertTrue( bits.getSelectedIndex() > 0 );
		// Index 1 of the block list is the data block, which holds the clicked start bit.
		assertEquals( 1, ((JList<?>) field( editor, "blockList" )).getSelectedIndex() );

		// selecting the first block in its list moves there
		final JList<?> blocks = field( editor, "blockList" );
		edt( () -> {
			// The selection is set before the press is dispatched, so the list's mouse handling
			// sees block 0 as chosen.
			blocks.setSelectedIndex( 0 );
			blocks.dispatchEvent( new MouseEvent( blocks, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1 ));
		} );
		assertTrue( data.rangeStart < node( index ).pos );
		// The listing follows the move to the first row of block 0.
		assertEquals( data.loops[0].top, bits.getSelectedIndex() );

		// zoom: the slider, and the wheel one step at a time
		final JSlider zoom = field( editor, "scaleSlider" );
		final int width = wave.getWidth();
		// Two steps down the slider make the view four times as wide, so each step doubles the
		// width; the tolerance of 4 pixels allows for rounding.
		edt( () -> zoom.setValue( zoom.getValue() - 2 ));
		assertEquals( width * 4, wave.getWidth(), 4 );
		// One unit of wheel rotation moves the slider one step back, halving the width to twice
		// the original.
		edt( () -> zoom.dispatchEvent( new MouseWheelEvent( zoom, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1 )));
		assertEquals( width * 2, wave.getWidth(), 4 );
	}

	@Test
	void aListingThatCannotBeReadLeavesOnlyClose() throws Exception
	{
		final File wav = TapeSignal.writeWav( new File( dir, "tape.wav" ), TapeSignal.standard().samples(), 8 );
		cmt8001.convertTape( wav, 1, new FskUtil.Options(), 500, "" );
		final File log = new File( dir, "tape.log" );
		// Puts an extra first line in front of the .log text, keeping its SJIS encoding, so the
		// listing can no longer be read.
		Files.write( log.toPath(), ( "short\n" + new String( Files.readAllBytes( log.toPath() ), SJIS )).getBytes( SJIS ));
		clickEdit( wav );
		SwingDriver.waitFor( "the load to fail", () -> {
			editor = field( frame, "fskEditor" );
			// A failed load shows in the progress bar's string rather than closing the dialog.
			return editor != null && editor.isShowing() && "ERROR".equals( ((javax.swing.JProgressBar) field( editor, "progressBar" )).getString() );
		} );
		// clicks on the waveform and the label field do nothing
		for( String name : new String[] { "waveView", "commandField" } )
		{
			final java.awt.Component c = field( editor, name );
			// No assertion follows; the test passes if each dispatched press completes through
			// edt.
			edt( () -> c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1 )));
		}
		// Taken from its field rather than by action command; only this control is expected to end
		// the dialog here.
		final JButton close = field( editor, "closeButton" );
		edt( () -> close.doClick( 0 ));
		SwingDriver.waitFor( "the editor to close", () -> !editor.isShowing() );
	}

	@Test
	void relabelAndSave() throws Exception
	{
		startEditor();
		final int index = firstDataStartBit();
		final JTextField field = field( editor, "commandField" );
		final JButton save = button( "save" );
		// Saving is offered only after an edit.
		assertFalse( save.isEnabled() );

		// the start bit of the first data byte: a removed space and two marks
		select( index );
		relabel( "-S,,m,m," );
		// Empty segments from doubled and trailing commas are dropped, and the field shows the
		// cleaned label.
		assertEquals( "-S,m,m", node( index ).text );
		assertEquals( "-S,m,m", field.getText() );
		// One row per edited entry so far.
		assertEquals( 1, list( "maskList" ).getSize() );
		assertTrue( save.isEnabled() );
		// a field of commas only, sent with Enter, leaves the label as it is
		edt( () -> {
			field.setText( ",," );
			// postActionEvent fires the field's action listeners, as pressing Enter does.
			field.postActionEvent();
		} );
		assertEquals( "-S,m,m", node( index ).text );
		assertEquals( "-S,m,m", field.getText() );

		// an empty field applies the negated label
		select( index + 1 );
		final String old = node( index + 1 ).text;
		relabel( "" );
		// The label comes back with a leading '-', which marks the run as removed.
		assertEquals( "-" + old, node( index + 1 ).text );

		// the popup offers variants of the label
		select( index + 2 );
		assertEquals( "M", field.getText() );
		// The popup item is chosen by its text and applied at once.
		SwingDriver.popup( field, "-M,s" );
		assertEquals( "-M,s", node( index + 2 ).text );

		// a '/' segment goes to the .msk
		select( index + 3 );
		relabel( node( index + 3 ).text + ",/note" );
		// Four rows, one for each entry from index to index + 3; the .msk written on save holds
		// only the entry with a '/' segment.
		assertEquals( 4, list( "maskList" ).getSize() );

		// a label file that cannot be written (a full disk): the editor stays open with the edits
		final File fsk = new File( dir, "tape.fsk" );
		Files.delete( fsk.toPath() );
		// Writing to /dev/full fails with no space left on the device, as a full disk would.
		Files.createSymbolicLink( fsk.toPath(), new File( "/dev/full" ).toPath() );
		edt( () -> save.doClick( 0 ));
		assertTrue( editor.isShowing() );
		// The failed save is reported in the status line, and the document keeps its labels.
		assertEquals( "save failed", text( "statusLabel" ));
		assertEquals( "-S,m,m", node( index ).text );
		// The link is removed so that the next save creates an ordinary file.
		Files.delete( fsk.toPath() );

		edt( () -> save.doClick( 0 ));
		SwingDriver.waitFor( "the editor to close", () -> !editor.isShowing() );
		// After a successful save, the main window switches its input to the saved .fsk.
		SwingDriver.waitFor( "the .fsk to be the input", () -> frame.getTitle().equals( "cmt8001 [tape.fsk]" ));
		final List<String> lines = Files.readAllLines( new File( dir, "tape.fsk" ).toPath(), SJIS );
		// The first line carries the sample rate and the settings, starting with -lpf=1.
		assertTrue( lines.get( 0 ).startsWith( "22050\t-lpf=1\t" ));
		// One line per entry except the end marker, so line i belongs to entry i.
		assertEquals( data.entries.size() - 1, lines.size() );
		// Each line holds the label, a tab, and the run length in samples, which is the next
		// entry's position minus this one's.
		assertEquals( "-S,m,m\t" + ( node( index + 1 ).pos - node( index ).pos ), lines.get( index ));
		assertTrue( lines.get( index + 1 ).startsWith( "-" + old + "\t" ));
		// The .msk line is the entry's first sample, a tab, and the '/' segment without the rest
		// of the label.
		assertEquals( Arrays.asList( node( index + 3 ).pos + "\t/note" ), Files.readAllLines( new File( dir, "tape.msk" ).toPath() ));

		// converting the saved .fsk uses the edits
		cmt8001.convertTape( new File( dir, "tape.fsk" ), 0, new FskUtil.Options(), 500, "9A" );
		// With the first data byte's start bit removed, the decoded bytes differ from the
		// generated image.
		assertFalse( Arrays.equals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() )));
	}

	@Test
	void playFromTheSelectedRange() throws Exception
	{
		startEditor();
		final int index = firstDataStartBit();
		select( index );
		final JButton play = button( "play" );
		final List<Integer> positions = new ArrayList<>();
		final JLabel label = field( editor, "positionLabel" );
		// Records every number the position label shows. The text is trimmed because it is padded,
		// and "-" is skipped as it is not an index.
		label.addPropertyChangeListener( "text", e -> {
			final String line = ((String) e.getNewValue() ).trim();
			if( !line.equals( "-" ))
				positions.add( Integer.valueOf( line ));
		} );
		final JSlider volume = field( editor, "volumeSlider" );
		edt( () -> volume.setValue( 3 ));
		// The play button takes this icon back when playback has finished.
		final Object playIcon = field( editor, "playIcon" );
		edt( () -> play.doClick( 0 ));
		SwingDriver.waitFor( "the end of the data", () -> play.getIcon() == playIcon );
		// The label field can be edited again once playing stops.
		assertTrue( ((JTextField) field( editor, "commandField" )).isEnabled() );
		assertTrue( positions.size() > 2, positions.toString() );
		for( int i = 1; i < positions.size(); i++ )
			assertTrue( positions.get( i - 1 ) < positions.get( i ), positions.toString() );
		// from the selected run, an eighth of a second at a time
		assertTrue( positions.get( 0 ) > index && positions.get( 0 ) < index + 100, positions.toString() );
		// the last callback, -1, puts the cursor on the last sample
		assertEquals( data.entries.size() - 1, positions.get( positions.size() - 1 ));
	}

	/** Drops the file on the editor and returns the message list's rows. */
	List<String> drop( final File f ) throws Exception
	{
		// The editor gets a synthetic drop event, and its message list is then read row by row as
		// strings.
		edt( () -> editor.drop( SwingDriver.dropEvent( f )));
		final List<String> rows = new ArrayList<>();
		final ListModel<?> model = list( "messageList" );
		for( int i = 0; i < model.getSize(); i++ )
			rows.add( model.getElementAt( i ).toString() );
		return rows;
	}

	@Test
	void dropATapeImageToCompare() throws Exception
	{
		startEditor();
		final File cmt = new File( dir, "tape.cmt" );
		// An image equal to the tape shows the header row and "[ Ok ]".
		assertEquals( Arrays.asList( "compare to \"tape.cmt\"", "[ Ok ]" ), drop( cmt ));

		// one byte differs and two more follow
		final byte[] image = TapeSignal.expectedImage();
		final byte[] other = Arrays.copyOf( image, image.length + 2 );
		// XOR with 0x81 flips the top and bottom bits, so byte 20 surely differs. The two bytes
		// appended after the 56-byte image also count as differences.
		other[20] ^= 0x81;
		other[image.length] = 0x12;
		other[image.length + 1] = 0x34;
		final File changed = new File( dir, "changed.cmt" );
		Files.write( changed.toPath(), other );
		List<String> rows = drop( changed );
		assertEquals( 4, rows.size(), rows.toString() );
		// The row starts with the offset in decimal and ends with the changed byte's value in hex.
		assertTrue( rows.get( 1 ).trim().startsWith( "20" ), rows.get( 1 ));
		assertTrue( rows.get( 1 ).endsWith( "0x" + Log.hex( other[20], 1 )), rows.get( 1 ));
		// Offset 56 is the first byte past the image.
		assertTrue( rows.get( 2 ).trim().startsWith( "56 " ) && rows.get( 2 ).endsWith( "0x12" ), rows.get( 2 ));
		assertTrue( rows.get( 3 ).endsWith( "0x34" ), rows.get( 3 ));

		// a short file: the missing bytes are [EOF]
		final File shorter = new File( dir, "short.cmt" );
		Files.write( shorter.toPath(), Arrays.copyOf( image, 50 ));
		rows = drop( shorter );
		// A 50-byte file is six bytes short of the 56-byte image, so six rows mark [EOF] after the
		// header row.
		assertEquals( 1 + 6, rows.size(), rows.toString() );
		for( String row : rows.subList( 1, 7 ))
			assertTrue( row.endsWith( "[EOF]" ), row );
	}

	@Test
	void dropAMaskToImportItsEdits() throws Exception
	{
		startEditor();
		final int index = firstDataStartBit();
		final File msk = new File( dir, "other.msk" );
		// The first mask line points one sample past the start bit's first sample and still lands
		// on that entry. The second points exactly at entry index + 4.
		Files.write( msk.toPath(), (( node( index ).pos + 1 ) + "\t/start\n" + ( node( index + 4 ).pos ) + "\t/fifth\n" ).getBytes( SJIS ));
		drop( msk );
		// The '/' segment is appended to the existing label, and the entry counts as edited.
		assertEquals( "S,/start", node( index ).text );
		assertTrue( node( index + 4 ).text.endsWith( ",/fifth" ));
		final ListModel<?> masks = list( "maskList" );
		assertEquals( 2, masks.getSize() );
		assertTrue( masks.getElementAt( 0 ).toString().endsWith( " : S,/start" ), masks.getElementAt( 0 ).toString() );
		// Importing the masks counts as an edit, so saving becomes possible.
		assertTrue( button( "save" ).isEnabled() );
	}

	/** Compiles the source into plugin/ of the working directory, where the editor looks. */
	void compilePlugin( final String name, final String source ) throws Exception
	{
		final File file = new File( dir, name + ".java" );
		// Needed when the name has a directory, such as "extra/BlockStart".
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), source.getBytes( SJIS ));
		// Compiles with the test's class path into plugin/ in the working directory; javac places
		// a class declared in package extra under plugin/extra. Status 0 means the compile
		// succeeded.
		final int status = javax.tools.ToolProvider.getSystemJavaCompiler().run( null, null, null,
			"-cp", System.getProperty( "java.class.path" ), "-d", "plugin", file.getPath() );
		assertEquals( 0, status );
	}

	@Test
	void runThePluginOfTheReadme() throws Exception
	{
		final String readme = new String( Files.readAllBytes( new File( "README.md" ).toPath() ), SJIS );
		// Takes the first fenced java block of README.md. The +8 skips the opening "```java\n",
		// and the end is the first "\n```" after it.
		final String example = readme.substring( readme.indexOf( "```java\n" ) + 8, readme.indexOf( "\n```", readme.indexOf( "```java\n" )));
		final File plugins = new File( "plugin" );
		try
		{
			compilePlugin( "BlockStart", example );
			// one in a sub-package, and a class that is no plugin
			compilePlugin( "extra/BlockStart", "package extra;\n" + example );
			// Helper compiles but is not a plugin, so it must be left out of the list below.
			compilePlugin( "Helper", "public class Helper {}" );
			startEditor();
			// Holds the Class objects the editor accepted as plugins; the names are sorted because
			// the search order is not fixed.
			final List<?> found = field( editor, "pluginList" );
			final List<String> names = new ArrayList<>();
			for( Object c : found )
				names.add( ((Class<?>) c).getName() );
			names.sort( null );
			assertEquals( Arrays.asList( "BlockStart", "extra.BlockStart" ), names );

			// Queued because the button opens a modal dialog, which SwingDriver.showing then waits
			// for.
			javax.swing.SwingUtilities.invokeLater( () -> button( "+plugin" ).doClick( 0 ));
			final PluginDialog dialog = SwingDriver.showing( PluginDialog.class );
			final javax.swing.JTextArea description = SwingDriver.find( dialog.getContentPane(), javax.swing.JTextArea.class, t -> true );
			assertTrue( description.getText().startsWith( "Notes the start of each block" ));
			edt( () -> SwingDriver.find( dialog.getContentPane(), JButton.class, b -> b.getText().equals( "Execute" )).doClick( 0 ));
			SwingDriver.waitFor( "the plugin to finish", () -> !dialog.isShowing() );
			// The plugin's edits reach the mask list after the dialog closes, so this is polled.
			SwingDriver.waitFor( "the mask list", () -> list( "maskList" ).getSize() == 2 );
			// Row 1 holds the plugin's mark on the start of the data block.
			assertTrue( list( "maskList" ).getElementAt( 1 ).toString().endsWith( " : /block,S" ));
			final JButton save = button( "save" );
			assertTrue( save.isEnabled() );
			edt( () -> save.doClick( 0 ));
			SwingDriver.waitFor( "the editor to close", () -> !editor.isShowing() );
		}
		finally
		{
			// Deletes the files first, then the emptied extra directory, and last plugin/ itself
			// (the empty name). File.delete does not remove a directory that still has entries.
			for( String f : new String[] { "extra/BlockStart.class", "extra", "BlockStart.class", "Helper.class", "" } )
				new File( plugins, f ).delete();
		}
		// The saved .fsk must show the plugin's label once for each of the two blocks.
		int blocks = 0;
		for( String line : Files.readAllLines( new File( dir, "tape.fsk" ).toPath(), SJIS ))
			if( line.startsWith( "/block,S\t" ))
				blocks++;
		assertEquals( 2, blocks );
		assertEquals( 2, Files.readAllLines( new File( dir, "tape.msk" ).toPath() ).size() );
	}
}
