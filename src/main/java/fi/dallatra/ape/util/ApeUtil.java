/*
 * Small Android and I/O helpers shared across the app: reading a stream fully, checking external
 * storage state, a process-wide light/dark theme switch, drawing a count badge into a layered
 * icon, hiding the soft keyboard, splitting strings into fixed-size pieces and sizing dialog
 * windows to the screen. The theme lives in a static field. changeTheme flips it and restarts the
 * activity, and onActivityCreateSetTheme applies it when the new activity is created.
 */
package fi.dallatra.ape.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import fi.dallatra.ape.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ApeUtil {
	private static final String TAG = "ApeUtil";

	/**
	 * Blocks until the end of the stream and leaves it open, so closing it is up to the caller.
	 * All bytes are collected first and decoded once as UTF-8, so a multi-byte character split
	 * across two 64-byte reads still decodes correctly.
	 */
	public static String streamReadToEnd(InputStream is) throws IOException{
		int bytes_read = 0;
		int bytes_size = 64;
		byte[] buffer = new byte[bytes_size];
	
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
	       
		while ((bytes_read = is.read(buffer))!=-1) {
			sb.write(buffer, 0, bytes_read);
		}
		
		return sb.toString("UTF-8");
	}
	
	/**
	 * Like streamReadToEnd, but with 1024-byte reads and returning the raw bytes undecoded.
	 */
	public static byte[] streamReadToEndBytes(InputStream is) throws IOException{
		int bytes_read = 0;
		int bytes_size = 1024;
		byte[] buffer = new byte[bytes_size];
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		while((bytes_read = is.read(buffer))!=-1){
			bao.write(buffer, 0, bytes_read);
		}
		return bao.toByteArray();
	}
	
	/**
	 * Only a fully mounted medium counts as writable, while isExternalStorageReadable also accepts
	 * a read-only mount.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	public final static int THEME_LIGHT = 0;
	public final static int THEME_DARK = 1;
    /**
     * A static field, so the choice lasts only as long as the process and starts as light on each
     * new start.
     */
    private static int theme=THEME_LIGHT; //0-light 1-dark


    /**
     * After the flip, the activity finishes and a new instance of the same class starts, which
     * picks up the theme through onActivityCreateSetTheme.
     */
    public static void changeTheme(Activity a){
    	if (theme==THEME_LIGHT) theme = THEME_DARK; else theme = THEME_LIGHT;
    	a.finish();
    	a.startActivity(new Intent(a,a.getClass()));
    }
    
    public static int getTheme(){
    	return theme;
    }
    
    /**
     * Must be called before the activity inflates its views, because setTheme only affects views
     * created after it.
     */
    public static void onActivityCreateSetTheme(Activity a){
    	a.setTheme(theme == THEME_DARK ? R.style.AppThemeDark : R.style.AppTheme);
    }

	/**
	 * Update the badge layer of an icon to show a count.
	 *
	 * @param context
	 * @param icon    the layered icon holding the badge layer.
	 * @param value   the badge count.
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int value) {
		// An existing BadgeDrawable in the layer is reused and only its count changes. mutate()
		// keeps the change from reaching other drawables that share this icon's state.
		Drawable drawable = icon.findDrawableByLayerId(R.id.mail_badge);
		BadgeDrawable badge = null;
		// Reuse drawable if possible
		if (drawable != null && drawable instanceof BadgeDrawable) {
			badge = (BadgeDrawable)drawable;
		} else {
			badge = new BadgeDrawable(context);
		}
		badge.setCount(value);
		icon.mutate();
		icon.setDrawableByLayerId(R.id.mail_badge, badge);
	}

	public static void hideKeyboard(Context c){
		InputMethodManager imm = (InputMethodManager) c.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// An Activity hides the keyboard outright; other contexts fall back to toggling it.
		if (c instanceof Activity) {
			imm.hideSoftInputFromWindow(((Activity) c).getWindow().getDecorView().getWindowToken(), 0);
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
		}
	}

	/**
	 * For example, "abcdefg" with size 3 gives ["abc", "def", "g"], and an empty string gives an
	 * empty list. size must be positive for the loop to advance.
	 */
	public static List<String> splitter(String s, int size) {
		List<String> ret = new ArrayList<String>();
		for (int offset = 0; offset < s.length(); offset += size) {
			if (offset + size < s.length()) {
				ret.add(s.substring(offset, offset + size));
			} else {
				ret.add(s.substring(offset, s.length()));
			}
		}
		return ret;
	}

	/**
	 * In landscape the width is 80% of the screen, otherwise 95%. For example, a 1280 px wide
	 * landscape screen gives 1024 px. Height wraps the content, or is 75% (landscape) or 66%
	 * (portrait) of the screen height when wrapHeight is false.
	 */
	public static void setDialogSizeByScreen(Context c, Dialog d, boolean wrapHeight){
		int orientation = c.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			d.getWindow().setLayout((int) (c.getResources().getDisplayMetrics
					().widthPixels*.80), (wrapHeight?WindowManager.LayoutParams.WRAP_CONTENT:(int) (c.getResources()
					.getDisplayMetrics().heightPixels*.75) ));
		} else {
			d.getWindow().setLayout((int) (c.getResources().getDisplayMetrics
					().widthPixels*.95), (wrapHeight?WindowManager.LayoutParams.WRAP_CONTENT:(int) (c.getResources()
					.getDisplayMetrics().heightPixels*.66) ));
		}
	}
}
