/*
 * Scans each argument once; a later duplicate key overwrites an earlier one.
 */
package net.dalnono.dview.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns command line arguments into a map: "--key=value" gives key -> "value" and a bare
 * "--flag" gives flag -> Boolean.TRUE. Arguments without the leading "--" are ignored.
 */
public class ParseArgs
{
	public static Map<String,Object> Parse(String[] rgsArgs)
	{
		Map<String,Object> rgsResult = new HashMap<String,Object>();

		for (String sArg : rgsArgs) {
			if ( !sArg.startsWith("--") ) continue;
			int ix = sArg.indexOf('=');
			if ( ix == -1 ) {
				rgsResult.put(sArg.substring(2), Boolean.TRUE);
			}
			else {
				// Splits at the first '=', so "--a=b=c" gives a -> "b=c".
				rgsResult.put(sArg.substring(2, ix), sArg.substring(ix + 1));
			}
		}
		return rgsResult;
	}
}
