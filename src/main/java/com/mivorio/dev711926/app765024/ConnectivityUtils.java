package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks of the network state. The checks take no Context, so the application's is kept here: the Application calls
 * init(Context) when it is created. AudioCacheMap also finds the cache directory through it.
 */
public final class ConnectivityUtils {

	static Context context;

	private ConnectivityUtils() { }

	public static void init(Context context) {
		ConnectivityUtils.context = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * Returns true if there is a connected network.
	 */
	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns true if cached files may be used, which is when the connected network is Wi-Fi.
	 */
	public static boolean isCacheUsageAllowed() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Returns true if downloads may be started, which is when there is a connected network.
	 */
	public static boolean isDownloadAllowed() {
		return isNetworkAvailable();
	}
}
