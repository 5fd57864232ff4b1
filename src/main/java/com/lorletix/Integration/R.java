package com.lorletix.Integration;

/**
 * A small class for storing xml constants.
 */
public final class R
{
	private R() {}

	/**
	 * Small subset of actual R.string defs.
	 */
	public static final class string
	{
		private string() {}
		public static final int lib_name = 0x7f0a004f;
	}
};
