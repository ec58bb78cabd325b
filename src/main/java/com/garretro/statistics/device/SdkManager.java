/*
 * Holds one lazily created SdkManager per process; getInstance is synchronized so concurrent first
 * calls build only one, and the context passed to any later call is ignored.
 */
package com.garretro.statistics.device;

import android.content.Context;

public final class SdkManager
{
	/** 单例实例 */
	private static SdkManager instance;
	private static Context mContext;

	/**
	 * Return a singleton instance.
	 * 
	 * @return a singleton instance
	 */
	public synchronized static SdkManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SdkManager(context);
		}
		return instance;
	}

	public static void init() 
	{
	}
	
	private SdkManager(Context context)
	{
	}
}
