package hal8999.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Console output, text helpers and small file helpers shared by every package. Messages go through
 * Console so that they keep its line and status handling; text files are read as Shift_JIS.
 */
public final class Log
{
	////////////////////////////////////////////////////////////////////////
	// Console output

	public static void print( final String s )
	{
		Console.print( s );
	}


	public static void print( final char c )
	{
		Console.print( c );
	}


	public static void println( final String s )
	{
		Console.println( s );
	}


	public static void println( final char c )
	{
		Console.println( c );
	}


	public static void info( final String tag, final String s )
	{
		Console.printInfo( join( tag, s ));
	}


	public static void warn( final String tag, final String s )
	{
		Console.printWarning( "[WARNING] " + join( tag, s ));
	}


	public static void warn( final String tag, final Throwable t )
	{
		warn( tag, t.toString() );
	}


	public static void error( final String tag, final Throwable t )
	{
		Console.printError( "[ERROR] " + join( tag, t.toString() ));
	}


	public static void logError( final String tag, final Exception e )
	{
		error( tag, e );
	}


	public static void logException( final String tag, final Exception e )
	{
		error( tag, e );
	}


	public static void logMessage( final String tag, final String s )
	{
		info( tag, s );
	}


	public static void debug( final String tag, final String s )
	{
		Console.printInfo( "[DEBUG] " + join( tag, s ));
	}


	public static void debug( final String tag, final Throwable t )
	{
		debug( tag, t.toString() );
	}


	public static void reportError( final String s, final String detail )
	{
		Console.printError( "[ERROR] " + join( s, detail ));
	}


	/**
	 * A class file in the plugin folder that could not be loaded.
	 */
	public static void reportLoadError( final String tag, final Throwable t, final File file )
	{
		Console.printError( "[ERROR] " + join( tag, file.getPath() + " : " + t ));
	}


	/**
	 * A class file in the plugin folder that is not of the type asked for.
	 */
	public static void reportTypeMismatch( final String tag, final String className, final File file )
	{
		Console.printWarning( "[WARNING] " + join( tag, file.getPath() + " : not a " + className ));
	}


	public static void status( final int code, final String s, final boolean sticky )
	{
		Console.setStatus( code, s, sticky );
	}


	public static void flush()
	{
		System.out.flush();
	}


	public static void quit()
	{
		flush();
		System.exit( 0 );
	}


	/**
	 * The console needs nothing but a clean start: output pending from before is pushed out.
	 */
	public static void initConsole()
	{
		flush();
	}


	private static String join( final String tag, final String s )
	{
		return ( tag == null )? s : tag +" : "+ s;
	}


	////////////////////////////////////////////////////////////////////////
	// Text

	/**
	 * s filled on the right up to width.
	 */
	public static String pad( final String s, final char fill, final int width )
	{
		return s + repeat( fill, width - s.length() );
	}


	/**
	 * The number filled on the right up to width.
	 */
	public static String pad( final int value, final char fill, final int width )
	{
		return pad( String.valueOf( value ), fill, width );
	}


	/**
	 * The number filled on the left up to width: pad( '0', 1, 3 ) gives "001".
	 */
	public static String pad( final char fill, final int value, final int width )
	{
		final String s = String.valueOf( value );
		return repeat( fill, width - s.length() ) + s;
	}


	/**
	 * 2 * bytes upper-case hex digits of the low bytes of value: hex( 0x18000, 2 ) gives "8000".
	 */
	public static String hex( final int value, final int bytes )
	{
		final String s = Long.toHexString( value & (( 1L << ( bytes * 8 )) - 1 )).toUpperCase();
		return repeat( '0', bytes * 2 - s.length() ) + s;
	}


	public static String repeat( final char c, final int n )
	{
		final StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < n; i++ )
			buffer.append( c );
		return buffer.toString();
	}


	/**
	 * prefix before every line of text.
	 */
	public static String prefixLines( final String text, final String prefix )
	{
		final StringBuffer buffer = new StringBuffer( prefix );
		for( int i = 0; i < text.length(); i++ )
		{
			final char c = text.charAt( i );
			buffer.append( c );
			if( c == '\n' && i + 1 < text.length() )
				buffer.append( prefix );
		}
		return buffer.toString();
	}


	/**
	 * The values from index from as characters, up to the first 0 or the end of data.
	 */
	public static String hexDump( final int[] data, final int from )
	{
		final StringBuffer buffer = new StringBuffer();
		for( int i = from; i < data.length && data[i] != 0; i++ )
			buffer.append( (char) data[i] );
		return buffer.toString();
	}


	/**
	 * The values from index from up to to, exclusive, as two-digit hex.
	 */
	public static String hexDumpRange( final int[] data, final int from, final int to )
	{
		final StringBuffer buffer = new StringBuffer();
		for( int i = from; i < to; i++ )
			buffer.append( hex( data[i], 1 ));
		return buffer.toString();
	}


	/**
	 * text laid over the middle of frame.
	 */
	public static String centerInFrame( final String text, final String frame )
	{
		return placeInFrame( text, frame, Math.max( 0, ( frame.length() - text.length() ) / 2 ));
	}


	/**
	 * text laid over frame from column on; the rest of frame stays.
	 */
	public static String placeInFrame( final String text, final String frame, final int column )
	{
		final int end = column + text.length();
		return frame.substring( 0, column ) + text + (( end < frame.length() )? frame.substring( end ) : "" );
	}


	public static String versionTitle( final String version )
	{
		return "Version " + version;
	}


	public static String formatMessage( final Exception e, final File file )
	{
		return (( e instanceof ReportException )? e.getMessage() : e.toString() ) +"\n"+ file.getPath();
	}


	public static String formatMessage( final int level, final String msg, final String s, final String fmt )
	{
		return join( msg, s ) +"\n"+ fmt;
	}


	public static String formatMessage( final int level, final String msg, final String value, final File file )
	{
		return join( msg, value ) +"\n"+ file.getPath();
	}


	public static String formatMessage( final int level, final String msg, final String value )
	{
		return join( msg, value );
	}


	public static String formatMessage( final int level, final String msg, final Exception e, final String fmt )
	{
		return join( msg, e.toString() ) +"\n"+ fmt;
	}


	public static String formatMessage( final int level, final String msg, final Exception e, final File file )
	{
		return join( msg, e.toString() ) +"\n"+ file.getPath();
	}


	public static String formatMessage( final int level, final String msg, final Exception e )
	{
		return join( msg, e.toString() );
	}


	////////////////////////////////////////////////////////////////////////
	// Parsing

	public static int getInt( final String s )
	{
		return getInt( s, -1 );
	}


	/**
	 * The integer after the '=' of s ("-abend=500", "-mark=+2"), or fallback when there is none.
	 */
	public static int getInt( final String s, final int fallback )
	{
		final int i = s.indexOf( '=' );
		if( i < 0 )
			return fallback;
		try
		{
			return Integer.parseInt( s.substring( i +1 ));
		}
		catch( final NumberFormatException e )
		{
			return fallback;
		}
	}


	/**
	 * The value of token when it is one of choices[1..], else fallback. choices[0] is the current
	 * setting.
	 */
	public static int parseOption( final String token, final int fallback, final int[] choices, final boolean strict )
	{
		final int value = getInt( token, fallback );
		for( int i = 1; i < choices.length; i++ )
			if( choices[i] == value )
				return value;
		return fallback;
	}


	/**
	 * The number after the ':' of "FSK:3"; a token that is no number throws NumberFormatException.
	 */
	public static int parseIndex( final String token )
	{
		return Integer.parseInt( token.substring( token.indexOf( ':' ) +1 ));
	}


	////////////////////////////////////////////////////////////////////////
	// Files

	public static File resolveFile( final String workDir, final String name )
	{
		final File file = new File( name );
		return file.isAbsolute()? file : new File( workDir, name );
	}


	public static BufferedReader openReader( final File file ) throws IOException
	{
		return new BufferedReader( new InputStreamReader( new FileInputStream( file ), "SJIS" ));
	}


	/**
	 * The file beside file with the suffix, or null when there is none.
	 */
	public static File siblingFile( final File file, final String suffix )
	{
		final File sibling = new File( replaceSuffix( file.getPath(), suffix ));
		return sibling.isFile()? sibling : null;
	}


	/**
	 * name with its last extension replaced by suffix, or suffix appended when it has none.
	 */
	public static String replaceSuffix( final String name, final String suffix )
	{
		final int i = name.lastIndexOf( '.' );
		if( i <= Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( File.separatorChar )))
			return name + suffix;
		return name.substring( 0, i ) + suffix;
	}


	public static int[][] grow( final int[][] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	public static String[] grow( final String[] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	public static String[][] grow( final String[][] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	public static long[] grow( final long[] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	public static int[] growInts( final int[] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	public static boolean[] growFlags( final boolean[] a, final int n )
	{
		return Arrays.copyOf( a, a.length + n );
	}


	/**
	 * There is no update source: the only check is that the running Java is not older than
	 * required. 1 when it is, after an error line; -1 otherwise (0 would flag an update).
	 */
	public static int checkVersion( final String required )
	{
		final int major = Integer.parseInt( required.split( "\\." )[0] );
		if( Runtime.version().feature() < major )
		{
			Console.printError( "[ERROR] Java " + required + " or later is required" );
			return 1;
		}
		return -1;
	}


	private Log()
	{
	}
}
