/*
 * Accepts directories and files whose lowercased name ends with the suffix, so only a lower-case
 * suffix such as ".wav" can match.
 */
package hal8999.swing;

import java.io.File;
import java.io.FileFilter;

public final class SuffixFileFilter implements FileFilter
{
	private String suffix;


	public SuffixFileFilter( final String suffix )
	{
		this.suffix = suffix;
	}


	public final boolean accept( final File file )
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith( this.suffix );
	}
}
