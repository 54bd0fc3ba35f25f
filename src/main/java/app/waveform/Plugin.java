/*
 * Base for plugins run on an FskSequence. Its helpers read a plugin class's public fields by name
 * through reflection and fall back to a default.
 */
package app.waveform;

public abstract class Plugin
{
	public abstract void execute(FskSequence data) throws FskSequence.FskException;
	
	static final String getDescription(Class cls)
	{
		String tmp = "\n\n\t\tThis plugin has no description.";
		try
		{
			tmp = cls.getField("DESCRIPTION").get(null).toString();
		}
		catch (NoSuchFieldException e)
		{
			System.out.println(e.toString());
		}
		catch (IllegalAccessException e)
		{
			System.out.println(e.toString());
		}
		return tmp;
	}
	
	final boolean getBoolean(String field, boolean defl)
	{
		boolean result;
		try
		{
			// Reads a static field. A missing or inaccessible one yields defl.
			result = this.getClass().getField(field).getBoolean(null);
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			result = defl;
		}
		return result;
	}
}
