/*
 * Holds the one process-wide ServiceProvider in the static field sp and manages its lifecycle.
 * initialize builds a provider through SPConfig, binds it to MainActivity.singleton and caches it,
 * so later calls return that same instance. uninitialize tears it down through UIThreadSynter and
 * clears sp, so a later initialize builds a fresh provider.
 */
package com.lanrinex.stoneclient.sp.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanrinex.stoneclient.MainActivity;
import com.lanrinex.stoneclient.UIThreadSynter;

public class GameSP extends Object
{
	//--------------------------------------------------------------------------
	public static ServiceProvider sp;
	
	static // 条件实际上不会成立
	{
		if( System.currentTimeMillis() == 123456 ) GameSP.initialize(null);
	}

	//--------------------------------------------------------------------------
	public static ServiceProvider initialize(String spid)
	{
		// Once sp is set, this call does nothing and returns the cached provider, so a different
		// spid passed on a later call is ignored.
		if(sp == null)
		{
			try
			{
				ServiceProvider serviceProvider = SPConfig.getServiceProviderInstance();
				serviceProvider.initialize(spid, MainActivity.singleton);
				// sp is assigned only after the provider's own initialize returns without
				// throwing, so a provider that fails partway is never cached.
				sp = serviceProvider;
			}
			catch(Exception e)
			{
				// On failure sp stays null and null is returned, so the next call tries again.
				// Pressing the dialog's only button ends the whole process.
				e.printStackTrace();
				new AlertDialog.Builder(MainActivity.singleton)
				.setTitle("错误")
				.setMessage("初始化运营商模块失败！\n"+e.toString())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						//退出进程
						System.exit(0);
					}
				}).show();
			}
		}
		return sp;
	}
	
	//--------------------------------------------------------------------------
	public static void uninitialize()
	{
		if(sp != null) 
		{
			(new UIThreadSynter(MainActivity.singleton)).run(new Runnable(){
				@Override
				public void run() 
				{
					// sp is read when the runnable runs, not when it is created, and it is nulled
					// right after so initialize can build a new provider.
					sp.uninitialize();
					sp = null;
				}});
		}
	}
}
