/*
 * Formats a version string as the version, then an optional ".hotfix", then "_revision", and
 * returns "UNKNOWN" whenever version is null.
 */
package com.cyvivio.utilities;

public class Version
{
	private Version()
	{
	}

	public static String getPrintable(String version, String hotfix, String revision)
	{
		if (version == null)
		{
			return "UNKNOWN";
		}
		else
		{
			// For example ("2.1", "3", "45") gives "2.1.3_45", and an empty hotfix gives "2.1_45".
			return String.format("%s%s%s", version, (hotfix == null || hotfix.isEmpty()) ? "" : ("." + hotfix),
					("_" + revision));
		}
	}

	public static String getPrintableWithMF(String version, String hotfix, String revision, String mf)
	{
		if (version == null)
		{
			return "UNKNOWN";
		}
		{
			// An mf of "X" gives "2.1.3_45_X", and the underscore before mf is written even when
			// mf is empty.
			return String.format("%s%s%s_%s", version, (hotfix == null || hotfix.isEmpty()) ? "" : ("." + hotfix),
					("_" + revision), (mf == null || mf.isEmpty()) ? "" : mf);
		}
	}
}
