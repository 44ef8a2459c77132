/*
 * Fragment page that inflates the message list and binds it to the global Mailbox adapter, so
 * every instance shows the same entries. An expand listener collapses every other index whenever a
 * group opens, leaving one message expanded.
 */
package fi.dallatra.ape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

public class MailboxFragment extends Fragment {
	private ExpandableListView listview;
	
	public MailboxFragment() { }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
		View view = inflater.inflate(R.layout.fragment_mailbox, container, false);
		      
        listview = (ExpandableListView) view.findViewById(R.id.activity_mailbox_messagelist);
        listview.setAdapter(AppGlobals.Mailbox);
		
        // Keep only one message expanded at a time
        listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// getCount counts visible rows, which are the groups plus any expanded child, and
				// each index other than the new one is collapsed.
				for (int groupCounter = 0; groupCounter < listview.getCount(); groupCounter++) {
					if (groupCounter != groupPosition) {
						listview.collapseGroup(groupCounter);
					}
				}
			}
		});
		
        return view;
    }
	
}
