/*
 * Tests the cassette-tape reader end to end. Synthetic tapes from TapeSignal are written as WAV
 * files into a per-test temporary folder and passed to cmt8001.convertTape or runWav2Wav
 * in-process; the sibling outputs (.fsk pulse text, .cmt image, .cas listing, .log) are then
 * checked against the expected image and listing lines. Banner, option and exit-code behaviour
 * goes through runMain, which starts main in a child JVM with the temporary folder as working
 * directory. Tests that convert twice reuse the same file names, so later assertions see only the
 * latest run's outputs.
 */
package app.waveform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.cas.FskUtil;
import hal8999.cas.TapeSignal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, through cmt8001 as its main joins them.
 */
class CommandLineTest
{
	/**
	 * JUnit gives each test a fresh folder, and every output is written beside its input, so
	 * outputs are found as new File( dir, name ).
	 */
	@TempDir
	File dir;

	/**
	 * Pulse text, listing and log are decoded as Shift_JIS, the charset Log.openReader uses for
	 * text files.
	 */
	static final Charset SJIS = Charset.forName( "SJIS" );

	static String read( final File f ) throws IOException
	{
		return new String( Files.readAllBytes( f.toPath() ), SJIS );
	}

	/** Runs the program's main in a child JVM; returns its exit status and output. */
	static Object[] runMain( final File workDir, final String... args ) throws Exception
	{
		// The child runs with the test's own java binary and class path, so it uses the same
		// compiled cmt8001 with no packaging step.
		final List<String> command = new ArrayList<>( Arrays.asList(
			System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ), "app.waveform.cmt8001" ));
		command.addAll( Arrays.asList( args ));
		final Process p = new ProcessBuilder( command ).directory( workDir ).redirectErrorStream( true ).start();
		// All output is read before waitFor: a child that fills the pipe would otherwise block,
		// and waitFor would never return; stderr is merged into the same stream.
		final String output = new String( p.getInputStream().readAllBytes() );
		// The exit status is boxed as an Integer, which is why assertEquals( 1, r[0] ) matches.
		return new Object[] { p.waitFor(), output };
	}

	File tape( final int bits ) throws IOException
	{
		// Every call overwrites tape.wav, so the outputs are always tape.fsk, tape.cmt, tape.cas
		// and tape.log.
		return TapeSignal.writeWav( new File( dir, "tape.wav" ), TapeSignal.standard().samples(), bits );
	}

	static FskUtil.Options options( final String... args )
	{
		final FskUtil.Options options = new FskUtil.Options();
		for( String a : args )
			assertTrue( options.applyOption( a ), a );
		return options;
	}

	@Test
	void bannerShowsVersionsAndExitsWithOne() throws Exception
	{
		Object[] r = runMain( dir, "-version" );
		assertEquals( 1, r[0] );
		String out = (String) r[1];
		assertTrue( out.contains( "cmt8001 - PC-8001 CassetteTape Reader" ), out );
		assertTrue( out.contains( cmt8001.VERSION ), out );
		// Every entry of FskUtil.VERSIONS must appear under -version, while -help below must leave
		// out VERSIONS[0].
		for( String v : FskUtil.VERSIONS )
			assertTrue( out.contains( v ), out );
		// every banner line is as wide as the frame
		for( String line : out.split( "\n" ))
			if( line.startsWith( "|" ))
				assertEquals( 48, line.length(), line );

		r = runMain( dir, "-help" );
		assertEquals( 1, r[0] );
		assertFalse( ((String) r[1]).contains( FskUtil.VERSIONS[0] ));

		// a dash option without a file falls back to the banner
		r = runMain( dir, "-amp" );
		assertEquals( 1, r[0] );
		assertTrue( ((String) r[1]).contains( cmt8001.VERSION ));
	}

	@Test
	void wavConvertsToPulseTextAndTapeImage() throws Exception
	{
		final File wav = tape( 8 );
		cmt8001.convertTape( wav, 1, options(), 500, "" );

		final String fsk = read( new File( dir, "tape.fsk" ));
		// Header line of the pulse text: sample rate, the -lpf and -phase settings, then
		// FskUtil.VERSIONS[1], tab-separated.
		assertTrue( fsk.startsWith( "22050\t-lpf=1\t-phase=0\t" + FskUtil.VERSIONS[1] + "\n" ), fsk.substring( 0, 60 ));
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ));
		final String cas = read( new File( dir, "tape.cas" ));
		// Listing offsets are inclusive: 0x0 to 0xF is the 16-byte header, and 0x10 to 0x37 is
		// 0x37 - 0x10 + 1 = 40 bytes, matching "(40byte)".
		assertTrue( cas.contains( "\ttape.cmt\t0x0\t0xF\t// BASIC:Header<600,8N> [HELLO1]\n" ), cas );
		assertTrue( cas.contains( "\ttape.cmt\t0x10\t0x37\t// BASIC<600,8N> (40byte)\n" ), cas );
		assertTrue( read( new File( dir, "tape.log" )).contains( "-fsk=" ));
	}

	@Test
	void editedPulseTextConverts() throws Exception
	{
		final File wav = tape( 8 );
		cmt8001.convertTape( wav, 1, options(), 500, "" );
		final File fsk = new File( dir, "tape.fsk" );
		// relabel the first long pulse of the data block's first start bit (a 1200 Hz cycle) as
		// a mark, by hand: the byte then reads differently
		final List<String> lines = new ArrayList<>( Files.readAllLines( fsk.toPath(), SJIS ));
		int index = -1;
		int marks = 0;
		// Finds the first S line that follows more than 2000 consecutive M lines in the second
		// half of the file; any other line resets the count.
		for( int i = 1; i < lines.size(); i++ )
		{
			if( lines.get( i ).startsWith( "M\t" ))
				marks++;
			else if( lines.get( i ).startsWith( "S\t" ) && marks > 2000 && i > lines.size() / 2 )
			{
				index = i;
				break;
			}
			else
				marks = 0;
		}
		assertTrue( index > 0 );
		// Converting the unedited pulse text must reproduce the WAV result; this is the baseline
		// for the edit.
		cmt8001.convertTape( fsk, 0, options(), 500, "9A" );
		final byte[] before = Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() );
		assertArrayEquals( TapeSignal.expectedImage(), before );
		// the start bit of the first data byte becomes "-S,m,m": removed space, two marks
		final String[] cols = lines.get( index ).split( "\t" );
		// Only the label changes; the second column of the original line is kept.
		lines.set( index, "-S,m,m\t" + cols[1] );
		Files.write( fsk.toPath(), ( String.join( "\n", lines ) + "\n" ).getBytes( SJIS ));
		cmt8001.convertTape( fsk, 0, options(), 500, "9A" );
		final byte[] after = Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() );
		assertFalse( Arrays.equals( before, after ));
		assertTrue( read( new File( dir, "tape.log" )).contains( "modified" ));
	}

	@Test
	void wav2wavWritesFilteredStream() throws Exception
	{
		final byte[] samples = TapeSignal.standard().samples();
		final File wav = TapeSignal.writeWav( new File( dir, "tape.wav" ), samples, 8 );
		// without smoothing or gain the 8-bit stream is the input itself
		cmt8001.runWav2Wav( wav, options( "-lpf=0" ));
		final File mod = new File( dir, "tape.mod.wav" );
		// With -lpf=0 and no -amp, the output matches the input byte for byte, including the
		// 44-byte header.
		assertArrayEquals( Files.readAllBytes( wav.toPath() ), Files.readAllBytes( mod.toPath() ));
		// -amp quadruples the distance from the midline
		cmt8001.runWav2Wav( wav, options( "-lpf=0", "-amp" ));
		final byte[] amplified = Files.readAllBytes( mod.toPath() );
		// 44 header bytes plus one byte per sample. Sample 160 gives 128 + 4 * 32 = 256, clamped
		// to 255; sample 100 gives 128 - 112 = 16.
		assertEquals( 44 + samples.length, amplified.length );
		for( int i = 0; i < samples.length; i++ )
			assertEquals( Math.max( 0, Math.min( 255, 128 + 4 * (( samples[i] & 0xFF ) - 128 ))), amplified[44 + i] & 0xFF );
		// the default filter still decodes to the same tape
		cmt8001.runWav2Wav( wav, options( "-hpf" ));
		cmt8001.convertTape( mod, 1, options(), 500, "" );
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.mod.cmt" ).toPath() ));
	}

	static int[] parities( final int[] bytes, final int odd, final int flipAt )
	{
		final int[] p = new int[bytes.length];
		for( int i = 0; i < bytes.length; i++ )
			p[i] = ( Integer.bitCount( bytes[i] ) + odd + ( i == flipAt ? 1 : 0 )) & 1;
		return p;
	}

	File parityTape( final int flipAt ) throws IOException
	{
		final int[] header = TapeSignal.header( TapeSignal.NAME );
		final TapeSignal signal = new TapeSignal().silence( 2000 )
			.block( header, parities( header, 0, -1 )).block( TapeSignal.DATA, parities( TapeSignal.DATA, 0, flipAt ));
		return TapeSignal.writeWav( new File( dir, "tape.wav" ), signal.samples(), 8 );
	}

	@Test
	void parityBitsAreReadAndChecked() throws Exception
	{
		final File wav = parityTape( -1 );
		// without a parity bit in the code, the frames do not fit
		cmt8001.convertTape( wav, 1, options(), 500, "BA" );
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ));
		String cas = read( new File( dir, "tape.cas" ));
		assertTrue( cas.contains( "\t*USART\t-600\t-even\n" ), cas );
		assertTrue( cas.contains( "// BASIC<600,8E> (40byte)" ), cas );
		assertFalse( cas.contains( "PARITY ERROR" ));

		// one byte of the other parity: reported, and with checking on the block ends there
		parityTape( 5 );
		cmt8001.convertTape( wav, 1, options(), 500, "BA" );
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ));
		cas = read( new File( dir, "tape.cas" ));
		assertTrue( cas.contains( "-even\t*** PARITY ERROR ***" ), cas );
		// Second pass over the .fsk left by the previous run, with code "FA" in place of "BA";
		// only then must the log name ParityBIT<error>.
		final String out = TapeSignal.capture( () -> cmt8001.convertTape( new File( dir, "tape.fsk" ), 0, options(), 500, "FA" ));
		assertTrue( read( new File( dir, "tape.log" )).contains( "ParityBIT<error>" ), out );
		// the five bytes before the faulty one stay; the block is closed there
		assertEquals( 16 + 5, new File( dir, "tape.cmt" ).length() );
	}

	@Test
	void wideSamplesDecodeLikeEightBit() throws Exception
	{
		// The same signal written with 16- and 24-bit samples must give the same header rate and
		// image as 8-bit.
		for( int bits : new int[] { 16, 24 } )
		{
			cmt8001.convertTape( tape( bits ), 1, options(), 500, "" );
			assertTrue( read( new File( dir, "tape.fsk" )).startsWith( "22050\t" ));
			assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ), bits + " bit" );
		}
	}

	@Test
	void optionAndSuffixMistakesAreReported() throws Exception
	{
		tape( 8 );
		// Both rejected tokens are reported, yet the file is still converted and the exit status
		// is 0.
		Object[] r = runMain( dir, "-zzz", "-lpf=7", "tape.wav" );
		assertEquals( 0, r[0] );
		assertTrue( ((String) r[1]).contains( "-zzz : Unknown Option" ), (String) r[1] );
		assertTrue( ((String) r[1]).contains( "-lpf=7 : Unknown Option" ));
		assertArrayEquals( TapeSignal.expectedImage(), Files.readAllBytes( new File( dir, "tape.cmt" ).toPath() ));

		Files.write( new File( dir, "notes.txt" ).toPath(), new byte[1] );
		r = runMain( dir, "-amp", "notes.txt" );
		assertEquals( 0, r[0] );
		// The expected path is canonical, because the temporary folder may reach the file through
		// a symbolic link.
		assertTrue( ((String) r[1]).contains( "Unknown Suffix : " + new File( dir, "notes.txt" ).getCanonicalPath() ), (String) r[1] );
	}

	@Test
	void unreadableInputIsReported() throws Exception
	{
		final File empty = new File( dir, "empty.wav" );
		Files.write( empty.toPath(), new byte[0] );
		String out = TapeSignal.capture( () -> cmt8001.convertTape( empty, 1, options(), 500, "" ));
		// Expected message layout: the " [ERROR]" line, then "FskUtil : No Data", then the input
		// path; no pulse text is left behind.
		assertTrue( out.contains( " [ERROR]\nFskUtil : No Data\n" + empty.getPath() ), out );
		assertFalse( new File( dir, "empty.fsk" ).exists() );

		final File text = new File( dir, "text.wav" );
		Files.write( text.toPath(), "not a wave file".getBytes() );
		out = TapeSignal.capture( () -> cmt8001.convertTape( text, 1, options(), 500, "" ));
		assertTrue( out.contains( "'RIFF' Chunk Error\n" + text.getPath() ), out );
	}

	@Test
	void aBlockThatFailsItsSizeCheckStartsNoChain() throws Exception
	{
		// ':', four bytes and their checksum, ':', but byte 7 does not give the block's size, while
		// byte 1 does (10 = 7 + 3)
		final int[] block = { 0x3A, 7, 0x10, 0x20, 0x30, 0x99, 0x3A, 0, 0, 0 };
		final File wav = TapeSignal.writeWav( new File( dir, "tape.wav" ), new TapeSignal().silence( 2000 ).block( block, null ).samples(), 8 );
		cmt8001.convertTape( wav, 1, options(), 500, "" );
		final String cas = read( new File( dir, "tape.cas" ));
		// Without a valid chain, all 10 bytes, 0x0 to 0x9 inclusive, are listed as one generic
		// data block.
		assertTrue( cas.contains( "\ttape.cmt\t0x0\t0x9\t// DataBlock#001<600,8N> (10byte)\n" ), cas );
	}

	@Test
	void outputThatCannotBeWrittenIsReported() throws Exception
	{
		final File wav = tape( 8 );
		// a full disk under the listing
		Files.createSymbolicLink( new File( dir, "tape.cas" ).toPath(), new File( "/dev/full" ).toPath() );
		final String out = TapeSignal.capture( () -> cmt8001.convertTape( wav, 1, options(), 500, "" ));
		assertTrue( out.contains( " [ERROR]\nCasUtil : " ), out );
	}

	@Test
	void decodingErrorStillWritesOutputsWithTheMessage() throws Exception
	{
		final String out = TapeSignal.capture( () -> {
			try
			{
				// Code "9A<" makes decoding fail. The lambda cannot throw the checked IOException
				// from tape, so it is wrapped.
				cmt8001.convertTape( tape( 8 ), 1, options(), 500, "9A<" );
			}
			catch( IOException e )
			{
				throw new RuntimeException( e );
			}
		} );
		assertTrue( out.contains( " [ERROR]\nFskUtil : FSK CODE Error" ), out );
		// The image is empty, yet the listing and log are still written and both carry the
		// decoding message.
		assertEquals( 0, new File( dir, "tape.cmt" ).length() );
		assertTrue( read( new File( dir, "tape.cas" )).contains( "//\tFskUtil : FSK CODE Error" ));
		assertTrue( read( new File( dir, "tape.log" )).contains( "FskUtil : FSK CODE Error" ));
	}
}
