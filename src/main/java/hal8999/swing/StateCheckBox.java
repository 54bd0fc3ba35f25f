/*
 * Steps a check box through a fixed ring of icons, one per state, moving one state on each click
 * or each setState step. The Swing selected flag only decides which of two icon slots is drawn.
 * updateIcon keeps the hidden slot loaded with the next state's icon, so each toggle shows the
 * right picture.
 */
package hal8999.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public final class StateCheckBox extends JCheckBox
{
	private Icon[] icons;
	private int stateCount;
	private int stateIndex;


	public StateCheckBox( final String text, final Icon[] icons, final int stateIndex )
	{
		super( text, icons[stateIndex] );
		this.icons = icons;
		this.stateIndex = stateIndex;

		// The normal icon shows stateIndex, the selected icon the next one.
		this.stateCount = icons.length;
		setSelectedIcon( icons[(this.stateIndex +1) % this.stateCount] );
		setBackground( Color.red );
		setRolloverEnabled( false );

		// One click per icon walks the whole ring and lands back on the starting index. For
		// example, with 3 icons and state 1 the steps are 1, 2, 0, 1, and updateIcon sets both
		// icon slots along the way.
		for( int i = 0; i < this.stateCount; i++ )
			doClick();
	}


	public final void setState( final int stateIndex )
	{
		// The target must lie in 0..stateCount-1, or this loop never ends.
		while( this.stateIndex != stateIndex )
		{
			setSelected( !isSelected() );
			this.stateIndex = ( this.stateIndex +1 ) % this.stateCount;
			updateIcon();
		}
	}


	public final int getState()
	{
		return this.stateIndex;
	}


	/**
	 * This replaces the normal event dispatch: a click only advances the state, and action
	 * listeners are not called.
	 */
	protected final void fireActionPerformed( final ActionEvent e )
	{
		this.stateIndex = ( this.stateIndex +1 ) % this.stateCount;
		updateIcon();
	}


	private void updateIcon()
	{
		final int i = ( this.stateIndex +1 ) % this.stateCount;
		if( isSelected() )
			setIcon( this.icons[i] );
		else
			setSelectedIcon( this.icons[i] );
	}


	public static final class FocusIcon extends ImageIcon
	{
		public FocusIcon( final URL imageURL )
		{
			super( imageURL );
		}


		/**
		 * When the component has focus, short gray marks four pixels long are drawn at each corner
		 * of the icon area.
		 */
		public final void paintIcon( final Component c, final Graphics g, final int x, final int y )
		{
			super.paintIcon( c, g, x, y );

			if( c.hasFocus() )
			{
				final int x2 = x + super.getIconWidth() -1;
				final int y2 = y + super.getIconHeight() -1;

				g.setColor( Color.gray );
				g.drawLine( x, y, x +3, y );
				g.drawLine( x, y, x, y +3 );
				g.drawLine( x, y2, x +3, y2 );
				g.drawLine( x, y2, x, y2 -3 );
				g.drawLine( x2, y, x2 -3, y );
				g.drawLine( x2, y, x2, y +3 );
				g.drawLine( x2, y2, x2 -3, y2 );
				g.drawLine( x2, y2, x2, y2 -3 );
			}
		}


		public final int getIconWidth()
		{
			return super.getIconWidth();
		}


		public final int getIconHeight()
		{
			return super.getIconHeight();
		}
	}
}
