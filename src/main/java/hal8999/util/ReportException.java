/*
 * A checked exception whose message is built by Log.formatMessage from the given text, value,
 * file, format or cause. Apart from the plain-message form and the exception-plus-file form, each
 * overload passes 0 as the first argument.
 */
package hal8999.util;

import java.io.File;

public final class ReportException extends Exception
{
	public ReportException( final String msg )
	{
		super( msg );
	}


	public ReportException( final Exception e, final File file )
	{
		// The cause is used only to build the message and is not attached as the cause returned by
		// getCause.
		super( Log.formatMessage( e, file ));
	}


	public ReportException( final String msg, final String s, final String fmt )
	{
		super( Log.formatMessage( 0, msg, s, fmt ));
	}


	public ReportException( final String msg, final String value, final File file )
	{
		super( Log.formatMessage( 0, msg, value, file ));
	}


	public ReportException( final String msg, final String value )
	{
		super( Log.formatMessage( 0, msg, value ));
	}


	public ReportException( final String msg, final Exception e, final String fmt )
	{
		super( Log.formatMessage( 0, msg, e, fmt ));
	}


	public ReportException( final String msg, final Exception e, final File file )
	{
		super( Log.formatMessage( 0, msg, e, file ));
	}


	public ReportException( final String msg, final Exception e )
	{
		super( Log.formatMessage( 0, msg, e ));
	}
}
