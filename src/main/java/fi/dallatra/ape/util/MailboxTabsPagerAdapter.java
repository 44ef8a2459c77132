package fi.dallatra.ape.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fi.dallatra.ape.MailboxFragment;

/**
 * Pages of MailboxActivity. There is one page, the received messages; replies are written
 * inline in that list.
 */
public class MailboxTabsPagerAdapter extends FragmentPagerAdapter {

	public MailboxTabsPagerAdapter(FragmentManager fm) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		return new MailboxFragment();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Saapuneet";
	}
}
