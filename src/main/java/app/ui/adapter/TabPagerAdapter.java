/*
 * Fragment pager adapter whose pages are tabs kept in insertion order. tags holds the order and
 * tabsByTag maps each tag to its title, button view and fragment. Positions resolve through tags
 * to a TabInfo, so getItem and getPageTitle read the tab at that index.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TabPagerAdapter extends FragmentPagerAdapter {
	public static class TabInfo {
		public String tag = null;
		public String title = null;
		public View view = null;
		public Fragment fragment = null;

		public TabInfo(String title, int position, View button, Fragment content, String tag) {
			this.title = title;
			this.view = button;
			this.fragment = content;
			this.tag = tag;
		}
	}

	private HashMap<String, TabInfo> tabsByTag = null;
	private ArrayList<String> tags = null;

	private boolean showTitles = true;

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
		this.tabsByTag = new HashMap<String, TabInfo>();
		this.tags = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return this.tags.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// -2 is PagerAdapter.POSITION_NONE: every page is reported as gone whenever the data set
		// changes, so the pager rebuilds them.
		return -2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if(showTitles) return this.getTab(position).title;
		else return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public Fragment getItem(int position) {
		return this.getTab(position).fragment;
	}

	public void addTab(TabInfo tabInfo) {
		if(tabInfo.tag == null) {
			// Example: two untagged tabs added in the same millisecond T get the tags T and T1.
			tabInfo.tag = Long.toString(System.currentTimeMillis());

			// append "1" until the generated tag is unique
			while(this.tabsByTag.containsKey(tabInfo.tag)) tabInfo.tag += "1";
		}

		// A caller tag already in use replaces the map entry and is appended again, so both
		// positions show the newer tab.
		this.tabsByTag.put(tabInfo.tag, tabInfo);
		this.tags.add(tabInfo.tag);
	}

	public TabInfo getTab(int position) {
		return this.tabsByTag.get(this.tags.get(position));
	}

	public TabInfo findTab(String tag) {
		return this.tabsByTag.get(tag);
	}

	public Fragment getFragment(String tag) {
		// The tag must exist, because findTab returns null for unknown tags.
		return this.findTab(tag).fragment;
	}
}
