/*
 * Reads the device's ANDROID_ID and the app's version name, swallowing every error and returning a
 * fixed fallback string instead.
 */
package org.velrolia.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

public class IdUtil {
	
	public static String getDeviceId(Context ctx) {
		String ret = "NO";
		try {
			String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null or empty ANDROID_ID keeps the fallback "NO", and so does any thrown error.
			if (androidID != null && androidID.length() > 0) {
				ret = androidID;
			}
		} catch (Throwable e) {}
		return ret;
	}



	public static String getVersion(Context ctx) {
		String vn = "X";
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			vn = packageInfo.versionName;
		}catch(Throwable e){}
		return vn;
	}
}
