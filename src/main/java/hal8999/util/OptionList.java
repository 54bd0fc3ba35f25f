/*
 * Holds a list of option labels in which each label's value is its array index, and tracks the
 * selected value and a default chosen at construction. Null entries are gaps that keep their index
 * but cannot be selected.
 */
package hal8999.util;

public final class OptionList
{
	public String[] items;
	public int selected;

	private boolean modified = false;
	private int[] value;
	private boolean[] present;
	private int defaultPos = 0;
	private int pos = 0;

	private int length = 0;


	private OptionList( final String[] items, final int start, final boolean useNull, final int defaultId )
	{
		this.value = new int[ items.length ];
		this.items = new String[ items.length ];
		this.present = new boolean[ items.length ];

		int v = -1;
		for( int i = 0; i < this.items.length; i++ )
		{
			v++;
			this.value[i] = v;
			this.items[i] = items[i];
			if( items[i] != null )
			{
				this.present[i] = true;
				this.length++;
				// If defaultId matches no non-null entry, position 0 stays the default. For
				// example, {"a", null, "c"} with defaultId 1 defaults to 0.
				if( v == defaultId )
				{
					this.defaultPos = i;
					this.pos = i;
				}
			}
		}
		this.selected = this.value[this.pos];
	}


	public OptionList( final String[] items, final int defaultId )
	{
		this( items, 0, false, defaultId );
	}


	public final int selectValue( final int id )
	{
		for( int i = 0; i < this.items.length; i++ )
		{
			if( this.items[i] != null && this.present[i] && this.value[i] == id )
			{
				this.pos = i;
				this.selected = id;
				return this.selected;
			}
		}
		// An unknown id, or the id of a null entry, falls back to the default and returns it.
		this.selected = this.value[this.defaultPos];
		this.pos = this.defaultPos;
		return this.selected;
	}
}
