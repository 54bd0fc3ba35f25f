/*
 * Stripes a JList by painting even-indexed rows (0, 2, 4 and so on) in a stripe colour, light gray
 * unless one is given. Odd rows and selected rows keep the background that the default renderer
 * sets.
 */
package hal8999.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public final class ZebraCellRenderer extends DefaultListCellRenderer
{
	private final Color stripeColor;


	public ZebraCellRenderer()
	{
		this( Color.lightGray );
	}


	public ZebraCellRenderer( final Color stripeColor )
	{
		this.stripeColor = stripeColor;
	}


	public final Component getListCellRendererComponent( final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus )
	{
		final JLabel c = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		// (index & 1) == 0 tests for an even index. Selected rows are left alone so the selection
		// colour still shows.
		if( !isSelected && ( index & 1 ) == 0 )
			c.setBackground( this.stripeColor );
		return c;
	}
}
