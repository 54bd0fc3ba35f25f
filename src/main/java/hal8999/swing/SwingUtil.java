/*
 * Static helpers for Swing front ends: plain-text clipboard access, menu and combo box builders
 * fed from an OptionList, look-and-feel switching, an info dialog, and open and save file choosers
 * with described filters. The choosers return null for a cancel or an unusable pick and do not
 * throw. The save chooser may add a default suffix to a new file name, and the two nested
 * FileFilter classes supply the description that a JFileChooser lists.
 */
package hal8999.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import hal8999.util.Log;
import hal8999.util.OptionList;

public final class SwingUtil
{
	public static String getClipboardText()
	{
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Clipboard clipboard = toolkit.getSystemClipboard();

		try
		{
			// Returns null when the clipboard holds no text or its data can no longer be read. The
			// contents are requested with a null requestor.
			return (String) clipboard.getContents( null ).getTransferData( DataFlavor.stringFlavor );
		}
		catch( UnsupportedFlavorException ufe )
		{
			return null;
		}
		catch( IOException ioe )
		{
			return null;
		}
	}


	public static void setClipboardText( final String s )
	{
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Clipboard clipboard = toolkit.getSystemClipboard();
		final StringSelection contents = new StringSelection( s );
		// The selection also acts as the clipboard owner.
		clipboard.setContents( contents, contents );
	}


	public static JMenuItem addMenuItem( final ActionListener listener, final JMenu menu, final String s, final String actionCommand, final Color foreground )
	{
		final JMenuItem item = new JMenuItem( s );
		// A null colour keeps the look-and-feel default.
		if( foreground != null )
			item.setForeground( foreground );
		item.setActionCommand( actionCommand );
		item.addActionListener( listener );
		menu.add( item );
		return item;
	}


	public static JMenuItem addPopupItem( final ActionListener listener, final JPopupMenu menu, final String s, final String actionCommand )
	{
		final JMenuItem item = new JMenuItem( s );
		item.setActionCommand( actionCommand );
		item.addActionListener( listener );
		menu.add( item );
		return item;
	}


	public static JComboBox createComboBox( final OptionList optionList )
	{
		final int n = optionList.items.length;

		final JComboBox combo = new JComboBox();
		// Null entries are skipped, so combo positions count only the non-null items.
		for( int i = 0; i < n; i++ )
		{
			final String item = optionList.items[ i ];
			if( item != null )
				combo.addItem( item );
		}
		combo.setSelectedIndex( optionList.selected );

		return combo;
	}


	public static void setLookAndFeel( final Component target, String lnf )
	{
		if( lnf == null )
			return;

		try
		{
			// "System" stands for the platform look and feel. Any other string must be a
			// look-and-feel class name.
			if( lnf.equals( "System" ))
				lnf = UIManager.getSystemLookAndFeelClassName();

			UIManager.setLookAndFeel( lnf );
			// Existing components take on the new look only after the tree under target is
			// refreshed.
			SwingUtilities.updateComponentTreeUI( target );
		}
		catch( final Exception e )
		{
			// On failure the exception and each installed look and feel are logged, and the method
			// does not throw.
			Log.logException( "LookAndFeel", e );
			final UIManager.LookAndFeelInfo[] lnfs = UIManager.getInstalledLookAndFeels();

			for( int i = 0; i < lnfs.length; i++ )
				Log.logMessage( null, lnfs[i].toString() );
		}
	}


	public static void showInfoDialog( final JFrame owner, final String title, final String infoLine1, final String infoLine2, final String infoLine3 )
	{
		// Pending log output is flushed before the modal dialog blocks this thread.
		Log.flush();
		final String message = infoLine1 +"\n"+ infoLine2 +"\n"+ infoLine3;
		// owner must be non-null because its icon image is read. Without an image the dialog shows
		// no icon.
		JOptionPane.showMessageDialog( owner, message, title, JOptionPane.PLAIN_MESSAGE, ( owner.getIconImage() == null )? null : new ImageIcon( owner.getIconImage() ));
	}


	public static FileFilter createSuffixFilter( final String description, final String suffix )
	{
		return new DescribedSuffixFilter( description, suffix );

	}


	public static FileFilter createExtensionFilter( final String description, final String[] extensions )
	{
		return new DescribedExtensionFilter( description, extensions );
	}


	public static File chooseOpenFile( final Component parent, final String dialogTitle, final FileFilter filter, final boolean selectDirectoryOnly, final File file )
	{
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle( dialogTitle );
		chooser.setMultiSelectionEnabled( false );
		if( filter != null )
		{
			chooser.addChoosableFileFilter( filter );
			// For opening, only the given filter is offered, with no accept-all choice.
			chooser.setAcceptAllFileFilterUsed( false );
			chooser.setFileFilter( filter );
		}
		else
			chooser.setAcceptAllFileFilterUsed( true );
		// file must be non-null. A directory becomes the starting folder, and any other path is
		// preselected.
		if( file.isDirectory() )
			chooser.setCurrentDirectory( file );
		else
			chooser.setSelectedFile( file );

		File selected = null;
		if( chooser.showOpenDialog( parent ) == JFileChooser.APPROVE_OPTION )
			selected = chooser.getSelectedFile();
		// A cancel, a directory, or a name the filter rejects all give null.
		if( selected != null )
		{
			if( selected.isDirectory() )
				selected = null;
			else if( filter != null && !filter.accept( selected ))
				selected = null;
		}
		return selected;
	}


	public static File chooseSaveFile( final Component parent, final String dialogTitle, final FileFilter filter, final boolean selectDirectoryOnly, final File file, final String defaultSuffix )
	{
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle( dialogTitle );
		chooser.setMultiSelectionEnabled( false );
		if( filter != null )
		{
			chooser.addChoosableFileFilter( filter );
			// For saving, the accept-all choice stays, so any name can be typed.
			chooser.setAcceptAllFileFilterUsed( true );
			chooser.setFileFilter( filter );
		}
		else
			chooser.setAcceptAllFileFilterUsed( true );
		if( file.isDirectory() )
			chooser.setCurrentDirectory( file );
		else
			chooser.setSelectedFile( file );

		File selected = null;
		if( chooser.showSaveDialog( parent ) == JFileChooser.APPROVE_OPTION )
			selected = chooser.getSelectedFile();
		if( selected != null )
		{
			if( selected.isDirectory() )
				selected = null;
			else if( filter != null && !filter.accept( selected ))
			{
				if( !selected.exists() )
					selected = new File( selected.getParent(), selected.getName() + defaultSuffix );
			}
		}
		return selected;
	}


	/**
	 * Accepts directories and files whose lowercased name ends with any listed extension, so
	 * extensions must be lower case to match. An empty array accepts only directories.
	 */
	final static class DescribedExtensionFilter extends FileFilter
	{
		private String description;
		private String[] extensions;


		DescribedExtensionFilter( final String description, final String[] extensions )
		{
			this.description = description;
			this.extensions = extensions;
		}


		public final String getDescription()
		{
			return this.description;
		}


		public final boolean accept( final File f )
		{
			if( f.isDirectory() )
				return true;

			final String lcName = f.getName().toLowerCase();

			for( int i = 0; i < this.extensions.length; i++ )
			{
				if( lcName.endsWith( this.extensions[i] ))
					return true;
			}
			return false;
		}
	}


	/**
	 * Uses the same test as SuffixFileFilter and adds a description for the chooser's filter list.
	 */
	final static class DescribedSuffixFilter extends FileFilter
	{
		private String description;
		private String suffix;


		DescribedSuffixFilter( final String description, final String suffix )
		{
			this.description = description;
			this.suffix = suffix;
		}


		public final String getDescription()
		{
			return this.description;
		}


		public final boolean accept( final File file )
		{
			return file.isDirectory() || file.getName().toLowerCase().endsWith( this.suffix );
		}
	}
}
