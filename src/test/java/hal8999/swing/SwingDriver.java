package hal8999.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Drives real frames in the GUI tests: runs code on the event thread, reads their private
 * components, waits for dialogs.
 */
public final class SwingDriver
{
	private SwingDriver()
	{
	}


	/**
	 * Call before a window shows. MouseEvent's first use takes the toolkit's lock: made here, it
	 * cannot meet the X event thread that makes one for the pointer entering a new window.
	 */
	public static void beforeWindows() throws Exception
	{
		Class.forName( MouseEvent.class.getName() );
	}


	/** Runs c on the event thread and returns its result. */
	public static <T> T edt( final Callable<T> c ) throws Exception
	{
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait( () -> {
			try
			{
				result.set( c.call() );
			}
			catch( Exception e )
			{
				failure.set( e );
			}
		} );
		if( failure.get() != null )
			throw failure.get();
		return result.get();
	}


	public static void edt( final Runnable r ) throws Exception
	{
		edt( () -> {
			r.run();
			return null;
		} );
	}


	public static void waitFor( final String what, final Callable<Boolean> condition ) throws Exception
	{
		final long end = System.currentTimeMillis() + 60000;
		while( !condition.call() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
		// let the events queued meanwhile run
		edt( () -> {} );
		edt( () -> {} );
	}


	@SuppressWarnings( "unchecked" )
	public static <T> T field( final Object target, final String name ) throws Exception
	{
		Class<?> c = target.getClass();
		while( true )
		{
			try
			{
				final Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return (T) f.get( target );
			}
			catch( NoSuchFieldException e )
			{
				if(( c = c.getSuperclass() ) == null )
					throw e;
			}
		}
	}


	public static Object call( final Object target, final String name ) throws Exception
	{
		final Method m = target.getClass().getDeclaredMethod( name );
		m.setAccessible( true );
		return m.invoke( target );
	}


	/** The first component under root of the type that matches. */
	public static <T extends Component> T find( final Container root, final Class<T> type, final Predicate<T> match )
	{
		for( Component c : root.getComponents() )
		{
			if( type.isInstance( c ) && match.test( type.cast( c )))
				return type.cast( c );
			if( c instanceof Container )
			{
				final T found = find( (Container) c, type, match );
				if( found != null )
					return found;
			}
		}
		return null;
	}


	/** Waits for a showing window that holds a component of the type, and returns that component. */
	public static <T extends Component> T showing( final Class<T> type ) throws Exception
	{
		final AtomicReference<T> found = new AtomicReference<>();
		waitFor( type.getSimpleName(), () -> {
			for( Window w : Window.getWindows() )
				if( w.isShowing() && ( found.get() == null ))
					found.set( type.isInstance( w ) ? type.cast( w ) : find( w, type, x -> true ));
			return found.get() != null;
		} );
		return found.get();
	}


	/** Answers the file dialog that is about to open with file. */
	public static void choose( final File file ) throws Exception
	{
		final JFileChooser chooser = showing( JFileChooser.class );
		edt( () -> {
			chooser.setSelectedFile( file );
			chooser.approveSelection();
		} );
	}


	/**
	 * A right click as X11 sends it, the popup trigger on the press, handed to the component's
	 * mouse listeners; then, in the menu that opened, the button comes up over the item.
	 */
	public static void popup( final Component c, final String item ) throws Exception
	{
		final JPopupMenu menu = edt( () -> {
			final MouseEvent press = new MouseEvent( c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3 );
			for( MouseListener l : c.getMouseListeners() )
				l.mousePressed( press );
			final MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
			return open.length == 0 ? null : (JPopupMenu) open[0];
		} );
		if(( menu == null ) || !menu.isShowing() )
			throw new AssertionError( "no menu opened on " + c.getClass().getSimpleName() );
		final JMenuItem found = find( menu, JMenuItem.class, i -> i.getText().equals( item ));
		if( found == null )
			throw new AssertionError( "no item " + item );
		// later, as the item may open a modal dialog
		SwingUtilities.invokeLater( () -> {
			final MouseEvent release = new MouseEvent( found, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
				0, found.getWidth() / 2, found.getHeight() / 2, 1, false, MouseEvent.BUTTON3 );
			for( MouseListener l : found.getMouseListeners() )
				l.mouseReleased( release );
		} );
		edt( () -> {} );
	}


	/**
	 * A drop of the files, as the system hands it to a DropTargetListener
	 * (the event's own context has no native peer here, so the event answers for it).
	 */
	public static DropTargetDropEvent dropEvent( final File... files )
	{
		final List<File> list = Arrays.asList( files );
		final Transferable transferable = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported( final DataFlavor flavor )
			{
				return DataFlavor.javaFileListFlavor.equals( flavor );
			}

			public Object getTransferData( final DataFlavor flavor )
			{
				return list;
			}
		};
		return new DropTargetDropEvent( new DropTarget( new javax.swing.JPanel(), null ).getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY )
		{
			public boolean isDataFlavorSupported( final DataFlavor flavor )
			{
				return transferable.isDataFlavorSupported( flavor );
			}

			public Transferable getTransferable()
			{
				return transferable;
			}

			public void acceptDrop( final int action )
			{
			}

			public void rejectDrop()
			{
			}

			public void dropComplete( final boolean success )
			{
			}
		};
	}
}
