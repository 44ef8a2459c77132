/*
 * Builds and shows the app's alert dialogs and adjusts two kinds of views. Most dialog helpers
 * follow one path: they configure a non-cancelable AlertDialog.Builder, create and show the
 * dialog, then enlarge its texts through setDialogTextSizes and size its window through
 * ApeUtil.setDialogSizeByScreen. The list and EditText variants skip both adjustments.
 * setListViewHeightBasedOnChildren sets a ListView's height from its adapter's first row, and
 * playNotificationSound plays the default notification sound.
 */
package fi.dallatra.ape.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.R;

import java.util.List;

public class ApeAndroid {
	

	/**
	 * The OK listener does nothing, so tapping OK just dismisses the dialog, as AlertDialog
	 * buttons do. Because the dialog is not cancelable, back and outside taps don't close it,
	 * which leaves OK as the only way out.
	 */
	public static AlertDialog showDialogOk(String title, String text, Context c){
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);

		aldg.setMessage(text);
		aldg.setTitle(title);
		aldg.setCancelable(false);
		aldg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dlg = aldg.create();
		dlg.show();
		// Both adjustments run after show(), because the title, message and button views they look
		// up are only in place once the dialog is shown.
		setDialogTextSizes(c, dlg);
		ApeUtil.setDialogSizeByScreen(c, dlg, true);
		return dlg;
	}

	/**
	 * Works like the text version, but both strings are resource ids resolved through c.
	 */
	public static AlertDialog showDialogOk(int resource_title, int resource_message, Context c) {
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);
		aldg.setMessage(c.getString(resource_message));
		aldg.setTitle(c.getString(resource_title));
		aldg.setCancelable(false);
		aldg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dlg = aldg.create();
		dlg.show();
		setDialogTextSizes(c, dlg);
		ApeUtil.setDialogSizeByScreen(c, dlg, true);
		return dlg;
	}

	/**
	 * The caller's listener runs when OK is tapped, and the dialog then dismisses itself.
	 */
	public static AlertDialog showDialogOk(String title, String text, Context c, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);

		aldg.setMessage(text);
		aldg.setTitle(title);
		aldg.setCancelable(false);
		aldg.setPositiveButton("OK", onClickListener);
		AlertDialog dlg = aldg.create();
		dlg.show();
		setDialogTextSizes(c,dlg);
		ApeUtil.setDialogSizeByScreen(c, dlg, true);
		return dlg;
	}

	/**
	 * The title view is found by name because it has no public id. getIdentifier returns 0 when no
	 * such id exists, and absent buttons come back null, so both cases are skipped. Sizes are in
	 * sp: 30 for the title, 23 for the message and 25 for the buttons.
	 */
	private static void setDialogTextSizes(Context c, AlertDialog dlg){
		TextView tv_content = (TextView) dlg.findViewById(android.R.id.message);
		int title_id= 	c.getResources().getIdentifier("alertTitle", "id", "android");
		if (title_id>0) {
			TextView tv_title = (TextView) dlg.findViewById(title_id);
			if (tv_title!=null) {
				tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
		}
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		Log.wtf("fonttest", "size: "+String.valueOf(tv_content.getTextSize()));
		Button yesbtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesbtn!=null) yesbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		Button nobtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (nobtn!=null) nobtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
	}

	/**
	 * The listener receives the tapped item's index as which. Since the dialog is not cancelable,
	 * only an item or the no-op Cancel button closes it.
	 */
	public static void showDialogList(int resource_title, List<String> aItems, Context c, DialogInterface.OnClickListener onClickListener){
		final CharSequence[] items = aItems.toArray(new CharSequence[aItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(resource_title)
				.setItems(items, onClickListener);

		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
// Create the AlertDialog object and show it
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Yes runs the caller's listener, and No only dismisses the dialog.
	 */
	public static AlertDialog showDialog2Input(String title, String text, Context c, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);

		aldg.setMessage(text);
		aldg.setTitle(title);
		aldg.setCancelable(false);
		aldg.setPositiveButton(R.string.dlg_yes, onClickListener);
		aldg.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dlg = aldg.create();
		dlg.show();
		
		setDialogTextSizes(c,dlg);
		ApeUtil.setDialogSizeByScreen(c, dlg, true);
		
		return dlg;
	}

	/**
	 * The EditText becomes the dialog's content view, so the caller keeps a reference and reads
	 * its text in the listener. It needs a view without a parent, because a view that already has
	 * one can't be added again. No text sizing or window sizing is applied here.
	 */
	public static AlertDialog showDialog2InputWithEdittext(String title, String text, Context c, EditText edittext, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);

		aldg.setMessage(text);
		aldg.setTitle(title);
		aldg.setCancelable(false);
		aldg.setPositiveButton(R.string.dlg_yes, onClickListener);
		aldg.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		aldg.setView(edittext);
		AlertDialog dlg = aldg.create();
		dlg.show();

		return dlg;
	}


	/**
	 * Both buttons run caller-supplied listeners, so the caller sees which choice was made.
	 */
	public static AlertDialog showDialog2Input(String title, String text, Context c, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickCancel){
		AlertDialog.Builder aldg = new AlertDialog.Builder(c);

		aldg.setMessage(text);
		aldg.setTitle(title);
		aldg.setCancelable(false);
		aldg.setPositiveButton(R.string.dlg_yes, onClickListener);
		aldg.setNegativeButton(R.string.dlg_no,onClickCancel);

		aldg.setCancelable(false);
		AlertDialog dlg = aldg.create();
		dlg.show();
		setDialogTextSizes(c,dlg);
		ApeUtil.setDialogSizeByScreen(c, dlg, true);
		return dlg;
	}

	/**
	 * The height is (first row height + divider) × row count, with the divider counted once per
	 * row. For example, 5 rows of 48 px with a 2 px divider give 250 px. Zero rows give 0, and a
	 * list without an adapter is left unchanged.
	 */
	public static void setListViewHeightBasedOnChildren(ListView l){
	    ListAdapter listAdapter = l.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }
	    //Measured from container width
	    int totalWidth = l.getWidth();
	    int iheight = 0;
	    //Measure childs sizes from missing width and height
	    int itemWidth = View.MeasureSpec.makeMeasureSpec(Math.max(0, totalWidth - l.getPaddingLeft() - l.getPaddingRight()), totalWidth > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
	    int childcount = listAdapter.getCount();
	    // Only the first child is measured; every row is assumed to have its height
	    if (listAdapter.getCount() > 0) {
	        View listItem = listAdapter.getView(0, null, l);

	        //Size wont be measured if LayoutParams are null!
	        listItem.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

	        //Measure view, so it can be used to adjust LV height
	        listItem.measure(itemWidth, View.MeasureSpec.UNSPECIFIED);
	        iheight = listItem.getMeasuredHeight();
	    }
	    Log.d("ApeAndroid","Measured total ListView width:"+itemWidth+" childCount:"+childcount+" iheight:"+iheight+" divider:"+l.getDividerHeight());
	    ViewGroup.LayoutParams params = l.getLayoutParams();
	    //Adjust height properly
	    params.height = (iheight + l.getDividerHeight()) * childcount;
	    l.setLayoutParams(params);
	}
	
	/**
	 * Any failure, including getRingtone returning null, is logged and never thrown to the caller.
	 */
	public static void playNotificationSound(Context c){
		try {
	        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        Ringtone r = RingtoneManager.getRingtone(c, notification);
	        r.play();
	    } catch (Exception e) {
	    	Log.e("playNotificationSound", "error", e);
	    }
	}
}
