package hal8999.cas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test input: a tape signal at 22050 Hz as the decoder expects it (600 baud, a 0 bit two cycles
 * of 1200 Hz, a 1 bit four of 2400 Hz, cycles starting at a falling crossing), and WAV files of it.
 */
public final class TapeSignal
{
	public static final int RATE = 22050;
	public static final String NAME = "HELLO1";
	/** The data block of the standard tape. */
	public static final int[] DATA = new int[40];

	static
	{
		for( int i = 0; i < DATA.length; i++ )
			DATA[i] = ( i * 37 + 5 ) & 0xFF;
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private double time;


	public TapeSignal cycles( final double freq, final int n )
	{
		final double period = RATE / freq;
		for( int k = 0; k < n; k++ )
		{
			for( int i = (int) Math.ceil( time ); i < time + period; i++ )
				out.write( (int) Math.round( 128 - 100 * Math.sin( 2 * Math.PI * ( i - time ) / period )));
			time += period;
		}
		return this;
	}


	public TapeSignal silence( final int samples )
	{
		for( int i = 0; i < samples; i++ )
			out.write( 128 );
		time += samples;
		return this;
	}


	public TapeSignal bit( final int b )
	{
		return ( b == 0 )? cycles( 1200, 2 ) : cycles( 2400, 4 );
	}


	/** Start bit, 8 data bits LSB first, the parity bit unless parity is -1, two stop bits. */
	public TapeSignal frame( final int value, final int parity )
	{
		bit( 0 );
		for( int i = 0; i < 8; i++ )
			bit(( value >> i ) & 1 );
		if( parity >= 0 )
			bit( parity );
		return bit( 1 ).bit( 1 );
	}


	/** A second of leader, the bytes (with parity bits when given), trailing marks and a gap. */
	public TapeSignal block( final int[] bytes, final int[] parity )
	{
		cycles( 2400, 2400 );
		for( int i = 0; i < bytes.length; i++ )
			frame( bytes[i], ( parity == null )? -1 : parity[i] );
		return cycles( 2400, 200 ).silence( RATE / 2 );
	}


	public byte[] samples()
	{
		return out.toByteArray();
	}


	public static int[] header( final String name )
	{
		final int[] data = new int[16];
		for( int i = 0; i < 10; i++ )
			data[i] = 0xD3;
		for( int i = 0; i < name.length(); i++ )
			data[10 + i] = name.charAt( i );
		return data;
	}


	/** The header block named NAME and the DATA block. */
	public static TapeSignal standard()
	{
		return new TapeSignal().silence( 2000 ).block( header( NAME ), null ).block( DATA, null );
	}


	public static byte[] expectedImage()
	{
		final byte[] image = new byte[16 + DATA.length];
		final int[] h = header( NAME );
		for( int i = 0; i < 16; i++ )
			image[i] = (byte) h[i];
		for( int i = 0; i < DATA.length; i++ )
			image[16 + i] = (byte) DATA[i];
		return image;
	}


	/** A mono PCM WAV of the 8-bit samples, written with 8, 16 or 24 bits per sample. */
	public static byte[] wav( final byte[] samples, final int bits )
	{
		final int width = bits / 8;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes( "RIFF".getBytes( StandardCharsets.US_ASCII ));
		le( b, 36 + samples.length * width, 4 );
		b.writeBytes( "WAVEfmt ".getBytes( StandardCharsets.US_ASCII ));
		le( b, 16, 4 );
		le( b, 1, 2 );
		le( b, 1, 2 );
		le( b, RATE, 4 );
		le( b, RATE * width, 4 );
		le( b, width, 2 );
		le( b, bits, 2 );
		b.writeBytes( "data".getBytes( StandardCharsets.US_ASCII ));
		le( b, samples.length * width, 4 );
		for( int i = 0; i < samples.length; i++ )
		{
			final int u = samples[i] & 0xFF;
			if( width == 1 )
				b.write( u );
			else
				// the signed sample in the top byte, lower bytes zero
				le( b, ( u - 128 ) << ( 8 * ( width - 1 )), width );
		}
		return b.toByteArray();
	}


	private static void le( final ByteArrayOutputStream b, final int value, final int length )
	{
		for( int i = 0; i < length; i++ )
			b.write(( value >> ( 8 * i )) & 0xFF );
	}


	public static File writeWav( final File file, final byte[] samples, final int bits ) throws IOException
	{
		Files.write( file.toPath(), wav( samples, bits ));
		return file;
	}


	/** Runs r with standard output captured, and returns what it printed. */
	public static String capture( final Runnable r )
	{
		final PrintStream saved = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buffer, true ));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut( saved );
		}
		final String s = buffer.toString();
		saved.print( s );
		return s;
	}
}
