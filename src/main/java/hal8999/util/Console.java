/*
 * Writes console output while keeping at most one status line at the bottom, which later output
 * erases and, if sticky, redraws. lineMode records the cursor state: -3 at the start of a fresh
 * line, -2 after unfinished text, and -1 while a status line is shown. Every method checks
 * lineMode first and updates it last. buffer and status hold the sticky status text and its id.
 */
package hal8999.util;

public final class Console
{
	private static int lineMode = -3;
	private static int status = -1;
	private static String buffer = null;


	static void print( final char c )
	{
		// Only -1 passes this test, so plain prints erase a status line but continue unfinished
		// text on the same line.
		if( lineMode > -2 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.print( c );
		lineMode = ( c == '\n' )? -3 : -2;
	}


	static void println( final char c )
	{
		if( lineMode > -2 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.println( c );
		// A sticky status is redrawn below each finished line, and lineMode goes back to -1.
		if( buffer == null )
			lineMode = -3;
		else
		{
			System.out.print( buffer );
			lineMode = -1;
		}
	}


	static void print( final String s )
	{
		if( lineMode > -2 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.print( s );
		lineMode = ( s.endsWith( "\n" ) || s.endsWith( "\r" ))? -3 : -2;
	}


	static void println( final String s )
	{
		if( lineMode > -2 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.println( s );
		if( buffer == null )
			lineMode = -3;
		else
		{
			System.out.print( buffer );
			lineMode = -1;
		}
	}


	static void printInfo( final String s )
	{
		// Unlike print, messages also break an unfinished line with a newline, so they always
		// start on a line of their own.
		if( lineMode > -3 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.println( s );
		if( buffer == null )
			lineMode = -3;
		else
		{
			System.out.print( buffer );
			lineMode = -1;
		}
	}


	static void printWarning( final String s )
	{
		if( lineMode > -3 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.println( s );
		if( buffer == null )
			lineMode = -3;
		else
		{
			System.out.print( buffer );
			lineMode = -1;
		}
	}


	static void printError( final String s )
	{
		if( lineMode > -3 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.println( s );
		if( buffer == null )
			lineMode = -3;
		else
		{
			System.out.print( buffer );
			lineMode = -1;
		}
	}


	static void setStatus( final int status, final String s, final boolean sticky )
	{
		if( lineMode > -3 )
			System.out.print( lineMode == -1? "\r                                                                               \r" : "\n" );

		System.out.print( s );
		// Sticky text is kept for redrawing. A non-sticky call clears the sticky text only when
		// its id matches: setStatus(5, s, false) ends a sticky status 5 but leaves a sticky status
		// 3.
		if( sticky )
		{
			Console.status = status;
			Console.buffer = s;
		}
		else
		{
			if( status == Console.status )
			{
				Console.status = -1;
				Console.buffer = null;
			}
		}
		lineMode = -1;
	}
}
