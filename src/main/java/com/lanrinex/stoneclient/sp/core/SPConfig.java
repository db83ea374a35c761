/*
 * Chooses the concrete ServiceProvider; each call returns a new MJapanServiceProvider, which
 * GameSP then caches.
 */
package com.lanrinex.stoneclient.sp.core;

import com.lanrinex.stoneclient.sp.MJapan.MJapanServiceProvider;

public class SPConfig extends Object 
{
	//--------------------------------------------------------------------------
	public static ServiceProvider getServiceProviderInstance()
	{
		return new MJapanServiceProvider();
	}
}
