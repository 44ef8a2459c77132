/*
 * Adapter that feeds an expandable list of instant messages, newest first, with each message as a
 * group whose single child shows the full body, a reply field and print and clear controls.
 * Entries come either from the callback registered with the comm object or from createMessage.
 * Each entry is numbered from counter under a lock on messages, then inserted on the UI thread at
 * the position given by newerCount, so higher numbers stay above lower ones. newMessageCount is
 * raised as entries arrive and is reset from outside, and setmActivity and stop rebind or clear
 * the comm callback.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Mailbox extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Next MsgId to hand out. The welcome entry takes 1, so received messages start at 2; it is
	 * raised under the messages lock because the comm callback and createMessage callers can draw
	 * numbers concurrently.
	 */
	private long counter = 1;
	/**
	 * Raised on the UI thread when entries are inserted; cleared only through setNewMessageCount.
	 */
	private int newMessageCount = 0;
	private boolean autoShow;
	/**
	 * Set by showMailbox and cleared when the mailbox activity closes or is destroyed.
	 */
	public boolean IsCurrentlyOpen = false;

	/**
	 * Index order is the group position order, kept by MsgId descending; the same object serves as
	 * the lock for numbering.
	 */
	private final Vector<IMsgEntry> messages;
    private final DateFormat dateFormat; 
    private final Logger log = Logger.getLogger("Mailbox");
    /**
     * Holds the watcher created by the latest getChildView call; each reply field keeps its own
     * watcher in its tag.
     */
    private TextWatcher tw = null;

	/**
	 * Keeps the application context rather than the activity, seeds the list with an unread help
	 * entry and registers the comm callback, so the unread count starts at 1.
	 */
	public Mailbox(Activity activity) {
		context = activity.getApplicationContext();

		autoShow = true;
		dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		messages = new Vector<>();

		IMsgEntry welcomeMsg = new IMsgEntry();
		welcomeMsg.MsgId = counter++;
		welcomeMsg.MessageBody = context.getString(R.string.mailbox_help);
		welcomeMsg.SenderName = "APE";
		welcomeMsg.Timestamp = new Date();
		welcomeMsg.SenderUid = "0001";
		welcomeMsg.replyText = "";
		welcomeMsg.msgRead = false;
		messages.add(welcomeMsg);

		newMessageCount++;
		
		setIMsgHandler(activity);

        log.debug("Mailbox initialized.");
	}
	
	/**
	 * The callback may run off the UI thread, so it only builds and numbers the entry there and
	 * defers every change to the list and counter to runOnUiThread on the given activity.
	 */
	private void setIMsgHandler(Activity mActivity) {
		final Activity m = mActivity;
		AppGlobals.Comm(mActivity.getApplicationContext()).setImsgHandler(new IApeCommHandler() {
			public void handleIMsg(final boolean requireAck, String senderUid, String senderName, final String messageBody,
					final String serverMsgId, String timestamp) {

				final IMsgEntry me = new IMsgEntry();
				try {
					// An unparsable server timestamp falls back to the local arrival time instead
					// of dropping the message.
					me.Timestamp = ApeFormat.sqlDateTimeFormat().parse(timestamp);
				} catch (ParseException e) {
					me.Timestamp = new Date();
					e.printStackTrace();
				}
				me.MessageBody = messageBody;
				me.SenderName = senderName;
				me.SenderUid = senderUid;
				me.RequireAck = requireAck;
				me.replyText = "";
				me.serverMsgId = serverMsgId;
				synchronized (messages) { me.MsgId = counter++; }
				
				// Both UIDs are compared as integers, so "0042" and "42" match; a message from the
				// own session is stored as already read. A non-numeric UID throws
				// NumberFormatException here.
				if (Integer.parseInt(me.SenderUid) != Integer.parseInt(AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().YID)) {
					me.msgRead = false;
				} else {
					me.msgRead = true;
				}
				// The entry is inserted on the UI thread below, at 0 unless a later numbered entry got
				// there first, which shifts every existing group position by one. This is why
				// positions must not be cached across updates.

				m.runOnUiThread(new Runnable() {
					public void run() {
						if (!me.msgRead) {
							newMessageCount++;
						}
						// Example: with MsgIds 5, 3, 1 listed and a new entry numbered 4,
						// newerCount returns 1 and the list becomes 5, 4, 3, 1.
						messages.insertElementAt(me, newerCount(me.MsgId));
						log.trace("notifyDataSetChanged");
						// Must follow the insertion so the list view rereads the new size and
						// positions.
						notifyDataSetChanged();
						String dateS = ApeFormat.dateTimeFormat().format(me.Timestamp);
						String popupText = dateS + " " + me.SenderName + ":\n";
						popupText += me.MessageBody;
						// The read receipt is sent only when the user presses OK in the popup,
						// carrying the server's message id.
						if (requireAck) {
							ApeAndroid.showDialogOk("Uusi viesti", popupText,
									m,
									new DialogInterface.OnClickListener() {	
										public void onClick(DialogInterface d, int v) {
											sendMessageRead(me.serverMsgId);
										}
									});
						}
						if (autoShow) {
						}

					}
				});
			}
		});	
	}

	/**
	 * Stamps the receipt with the current time in SQL datetime form; a comm failure is printed and
	 * dropped, with no retry.
	 */
	private void sendMessageRead(String serverMsgId) {
		try {
			AppGlobals.Comm(context).sendMessageRead(serverMsgId, (ApeFormat.sqlDateTimeFormat().format(new Date())));
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the stored context and registers a fresh callback so popups and UI-thread work go
	 * to the new activity.
	 */
	public void setmActivity(Activity activity) {
		context = activity.getApplicationContext();
		setIMsgHandler(activity);
	}

	
	/**
	 * Clears the comm callback; messages arriving afterwards do not reach this adapter.
	 */
	public void stop() {
		AppGlobals.Comm(context).setImsgHandler(null);
        log.debug("Mailbox stopped.");
	}

	public boolean isAutoShowNewMessage() {
		return autoShow;
	}

	public void setAutoShowNewMessage(boolean in) {
		autoShow = in;
	}

	public void showMailbox(Activity activity) {
		if (activity == null) {
			log.error("Eh? mActivity == null");
			return;
		}
		log.trace ("start MailboxActivity");
		Intent i = new Intent(activity.getApplicationContext(), MailboxActivity.class);
		// SINGLE_TOP makes an already top-most mailbox screen receive onNewIntent instead of a
		// second instance being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(i);
		AppGlobals.Mailbox.IsCurrentlyOpen = true;
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every message has exactly one child: the detail view with the body and reply controls.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child shares the group's entry; childPosition is not needed because there is only
		// one child.
		return messages.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are MsgIds, but hasStableIds reports false, so the list does not rely on them
		// across updates.
		return messages.get(groupPosition).MsgId;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled header keeps the layout it was inflated with; the theme is checked only when
		// a new view is inflated.
		final IMsgEntry msg = (IMsgEntry) this.getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1) {
				convertView = inflater.inflate(R.layout.list_group, null);
			}
			else {
				convertView = inflater.inflate(R.layout.list_group_day, null);
			}
		}
		TextView headername = (TextView) convertView.findViewById(R.id.lblListHeader);
        headername.setText(msg.SenderName);

        TextView headertime = (TextView) convertView.findViewById(R.id.lblListHeaderTime);
        headertime.setTypeface(null, Typeface.BOLD);
        headertime.setText(ApeFormat.dateTimeFormat().format(msg.Timestamp));
        
        TextView extratext = (TextView) convertView.findViewById(R.id.lblListHeaderExtra);
        
        ImageView unreadicon = (ImageView) convertView.findViewById(R.id.customer_status_image);
        
        Resources res = convertView.getResources();
        unreadicon.setImageDrawable(res.getDrawable(R.drawable.mail_unread));
        
        if(! msg.msgRead) {
        	unreadicon.setVisibility(View.VISIBLE);
        } else {
        	unreadicon.setVisibility(View.INVISIBLE);
        }
        
        // Expanding a header marks its message read as a side effect of drawing it;
        // newMessageCount is not lowered here.
        if (isExpanded) {
        	if (! msg.msgRead) {
        		msg.msgRead = true;
        		unreadicon.setVisibility(View.INVISIBLE);
        	}
        	convertView.setBackgroundColor(context.getResources().getColor((ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
            // When expanded, the header shows a marker because the body appears in the child; when
            // collapsed it shows the body as a preview.
            extratext.setText("\u2207");
            
            
        } else {
        	convertView.setBackgroundColor(context.getResources().getColor((ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));
            extratext.setText(msg.MessageBody);
        }
        
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

		// Binds the reply field to this entry's replyText, so a draft survives scrolling and
		// collapse while the entry exists.
		final IMsgEntry msg = (IMsgEntry) this.getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1) {
				convertView = inflater.inflate(R.layout.list_item, null);
			}
			else {
				convertView = inflater.inflate(R.layout.list_item_day, null);				
			}
		}

		final TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
		final Button reply = (Button) convertView.findViewById(R.id.mailbox_reply_button);
		final EditText replyText = (EditText) convertView.findViewById(R.id.mailbox_reply_field);
        // Each field keeps its current watcher in its tag. The previous one is removed from a
        // recycled field so it no longer writes into another message's draft.
        if (replyText.getTag() instanceof TextWatcher) replyText.removeTextChangedListener((TextWatcher) replyText.getTag());
        tw = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				msg.replyText = s.toString();	
			}
		};
        // The draft is restored before the new watcher is attached, so restoring it does not fire
        // that watcher.
        replyText.setText(msg.replyText);
        replyText.addTextChangedListener(tw);
        replyText.setTag(tw);
        final TextView emptyreply = (TextView) convertView.findViewById(R.id.mailbox_emptyreply_button);
        final ImageView print = (ImageView) convertView.findViewById(R.id.mailbox_printer_icon);
        // Final copy so the reply listener can take the window token to hide the keyboard.
        final View finalConvertView = convertView;
        
        emptyreply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clearing the field also clears the stored draft through the attached watcher.
				replyText.setText("");
			}
        });          
        
        print.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ReceiptFormatter rf = ReceiptFormatter.getDefault();
				// Prints the displayed body with blank lines appended; an IOException is logged
				// and shown as a toast.
				rf.load(txtListChild.getText().toString() + "\n\n\n\n");
				try {
					rf.sendToPrinter(AppGlobals.Printer);
				} catch (IOException e) {
					log.error("PrintReceipt: " + e.getMessage());
					Toast.makeText(context, R.string.printer_bt_error, Toast.LENGTH_LONG).show();
				}
			}
        });
        reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Empty or whitespace-only replies are rejected with a toast and nothing is sent.
				if (replyText.getText().toString().trim().equals("")) {
					Toast.makeText(context.getApplicationContext(),
							context.getString(R.string.message_empty),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The reply goes as a multicast to a single recipient, the original
						// sender. Only on success is the keyboard hidden and the field and draft
						// cleared; any exception leaves the text for another try.
						AppGlobals.Comm(context).sendMulticastMsg(new String[] {msg.SenderUid}, replyText.getText().toString());
				        InputMethodManager imm = (InputMethodManager) parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(finalConvertView.getWindowToken(), 0);
						replyText.setText("");
					} catch (Exception e) {
						log.error("replyMessage", e);
						Toast.makeText(context, R.string.imsg_error_sendfailed, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		txtListChild.setText(msg.MessageBody);
		return convertView;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Only the second flag, requireAck, is stored and used. Unlike the comm callback, this path
	 * raises newMessageCount even when msgRead is true. activity must be non-null because its UI
	 * thread does the insertion.
	 */
	public void createMessage(String messageBody,
			@SuppressWarnings("unused") boolean RequireAck, String SenderName, Date Timestamp, String SenderUid,
			boolean msgRead, boolean requireAck, String serverMsgId, Activity activity)  {		
		final IMsgEntry msg = new IMsgEntry();
		msg.MessageBody = messageBody;
		msg.SenderName = SenderName;
		msg.Timestamp = Timestamp;
		msg.SenderUid = SenderUid;
		msg.replyText = "";
		msg.msgRead = msgRead;
		msg.RequireAck = requireAck;
		msg.serverMsgId = serverMsgId;
		synchronized (messages) { msg.MsgId = counter++; }

		// The entry is stored and counted on the UI thread below.

		final Activity ma = activity;
		ma.runOnUiThread(new Runnable() {
			public void run() {
				messages.insertElementAt(msg, newerCount(msg.MsgId));
				newMessageCount++;
				notifyDataSetChanged();
				if (msg.RequireAck) {
					String dateS = ApeFormat.dateTimeFormat().format(msg.Timestamp);
					String popupText = dateS + " " + msg.SenderName + ":\n";
					popupText += msg.MessageBody;
					ApeAndroid.showDialogOk("Uusi viesti", popupText,
							ma,
							new DialogInterface.OnClickListener() {	
								public void onClick(DialogInterface d, int v) {
									sendMessageRead(msg.serverMsgId);
								}
							});
				}
			}
		});
	}
	
	/**
	 * Entries numbered after msgId that are already listed; they stay above it, newest first.
	 */
	private int newerCount(long msgId) {
		// Scans from the top and stops at the first entry numbered at or below msgId; returns 0
		// for an empty list. Example: MsgIds 9, 7, 2 and msgId 8 give 1.
		int i = 0;
		while (i < messages.size() && messages.get(i).MsgId > msgId) i++;
		return i;
	}

	/**
	 * Mutable per-message record; replyText holds the unsent draft and msgRead is flipped when the
	 * group is expanded.
	 */
	class IMsgEntry {
		public long MsgId;
		public String MessageBody;
		public String replyText;
		public String SenderName;
		public String SenderUid;
		public Date Timestamp;
		public boolean msgRead;
		public boolean RequireAck;
		public String serverMsgId;
	}
	
    public interface NewMailEventListener
    {
        // These are the methods that a class must implement
        // in order to "hook up" to our custom event.
    	@SuppressWarnings("unused")
		public void newIMsgReceived(IMsgEntry msg);
    }

	public int getNewMessageCount() {
		return newMessageCount;
	}

	/**
	 * The mailbox activity sets this to 0 on create and on destroy.
	 */
	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}
	

}
