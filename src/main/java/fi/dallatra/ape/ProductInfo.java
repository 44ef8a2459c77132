package fi.dallatra.ape;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, sent in AUTH as Android/WesternAPE/<version>.
 */
public class ProductInfo {

	/** The package's versionCode, or BuildConfig.VERSION_CODE when the package declares none. */
	public static int getApeVersion(Context ctx) throws PackageManager.NameNotFoundException {
		PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		return pi.versionCode != 0 ? pi.versionCode : BuildConfig.VERSION_CODE;
	}
}
