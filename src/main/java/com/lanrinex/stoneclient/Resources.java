/*
 * Holds the default icon's drawable id, set once at class load.
 */
package com.lanrinex.stoneclient;

public class Resources{

	public static int DefaultIcon;

	static
	{
		DefaultIcon = R.drawable.icon;
	}

}
