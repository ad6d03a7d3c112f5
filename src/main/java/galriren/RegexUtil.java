package galriren;

import java.util.regex.Pattern;

/**
 * Regular expression checks used while building SQL.
 */
public class RegexUtil
{
	private static final Pattern _numeric = Pattern.compile("-?\\d+(\\.\\d+)?");

	// true only for a plain decimal number such as 42, -7 or 3.25; null, "", "+1", ".5" and "1e3" are not
	public static boolean isNumeric(String s)
	{
		return s != null && _numeric.matcher(s).matches();
	}
}
