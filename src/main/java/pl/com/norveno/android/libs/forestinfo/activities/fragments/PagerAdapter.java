package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a tab screen: page i is the i-th fragment of the list, in the order of the tabs.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The list is held, not copied, so changes to it change the pages. Its order must match
		// the tabs.
		this.mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.mFragments.get(position);
	}

	@Override
	public int getCount() {
		return this.mFragments.size();
	}
}
