/*
 * Builds one pager page per meta category, each titled by its category label; the categories are
 * read once from DataManager in the constructor. getItem creates page fragments lazily and caches
 * them by position, so later calls, including text forwarding, reach the same instance.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.fragments.FragmentListSearchedGlobal;
import com.vallezo.tcsmedics.model.MetaCategory;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPagerMenuAdapter extends FragmentStatePagerAdapter{
    private Context mContext;
    private ArrayList<MetaCategory> mMetacategories;
    /**
     * Maps a page position to its fragment; entries are never removed, not even in destroyItem.
     */
    private HashMap<Integer, FragmentListSearchedGlobal> mFragments;
    public ViewPagerMenuAdapter(Context context,FragmentManager fm) {
        super(fm);
        mContext = context;
        mMetacategories = DataManager.getInstance(mContext).getMetaCategories();
        mFragments = new HashMap<Integer, FragmentListSearchedGlobal>();
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return mMetacategories.get(position).getLabel();
    }

    @Override
    public int getCount() {
        return mMetacategories.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt on each notifyDataSetChanged.
        return POSITION_NONE;
    }

	@Override
	public FragmentListSearchedGlobal getItem(int position) {
		// Returns the cached fragment or creates one for that category, so repeated calls for one
		// position give the same object.
		FragmentListSearchedGlobal frg = mFragments.get(position);
        if (frg == null) {
            frg = FragmentListSearchedGlobal.newInstance(mMetacategories.get(position));
            mFragments.put(position, frg);
        }
        return frg;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		FragmentManager manager = ((Fragment) object).getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.remove((Fragment) object);
		trans.commit();
		System.gc();
		super.destroyItem(container, position, object);
	}
	
	public void notifyFragmentTextChanged(final String s,final int position){
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// getItem runs when the delayed task fires, so a page not yet shown gets a
				// fragment created here to receive the text.
				getItem(position).onTextChanged(s);
			}
		}, 500);
	}
}
