/*
 * A JList that passes each key event it handles to a registered editor listener after the list's
 * own key binding has run.
 */
package hal8999.swing;

import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.KeyStroke;

import app.waveform.FskEditor.EditorListener;

public final class KeyAwareList extends JList
{
	private EditorListener keyHandler;


	public final void setKeyHandler( final EditorListener keyHandler )
	{
		this.keyHandler = keyHandler;
	}


	public final void clearKeyHandler()
	{
		this.keyHandler = null;
	}


	protected final boolean processKeyBinding( final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed )
	{
		// Only keys that one of the list's own bindings handles reach the handler, so unbound keys
		// are not forwarded. A handler must be set before such a key arrives.
		if( super.processKeyBinding( ks, e, condition, pressed ))
		{
			this.keyHandler.onKeyPressed( e );
			return true;
		}
		return false;
	}
}
