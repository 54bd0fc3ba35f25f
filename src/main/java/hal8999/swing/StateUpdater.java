/*
 * Defers an onSelect call with a fixed state to the Swing event thread, so code on another thread
 * can push a state change. Each schedule call queues its own runnable.
 */
package hal8999.swing;

import javax.swing.SwingUtilities;

import app.waveform.FskEditor.EditorListener;

public final class StateUpdater implements Runnable
{
	private EditorListener target;
	private int state;


	public static void schedule( final EditorListener target, final int state )
	{
		SwingUtilities.invokeLater( new StateUpdater( target, state ));
	}


	private StateUpdater( final EditorListener target, final int state )
	{
		this.target = target;
		this.state = state;
	}


	public final void run()
	{
		this.target.onSelect( this.state );
	}
}
