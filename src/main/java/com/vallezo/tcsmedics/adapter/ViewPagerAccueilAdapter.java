/*
 * Supplies the two pages of a tabbed pager: searched documents and linked documents, titled from
 * TITLES. The adapter keeps references to both page fragments so the activity can pass events to
 * them. Search text goes to the first page after a half-second delay, and the load state goes to
 * the second.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.tcsmedics.fragments.FragmentListLinkedDocuments;
import com.vallezo.tcsmedics.fragments.FragmentListSearchedDocuments;

public class ViewPagerAccueilAdapter extends FragmentStatePagerAdapter{
    private Context mContext;
    /**
     * Its length sets the page count and a position indexes its title; position 0 maps to
     * mFragment1 and 1 to mFragment2.
     */
    private final String[] TITLES = { "ANSM", "SOURCES INSTITUTIONNELLES" }; 
    private FragmentListSearchedDocuments mFragment1;
    private FragmentListLinkedDocuments mFragment2;
    
    public ViewPagerAccueilAdapter(Context context,FragmentManager fm) {
        super(fm);
        mContext = context;
        // Both fragments are created once. getItem hands out these same instances, and
        // instantiateItem takes the ones the pager restores, so the notify methods reach the
        // fragments on screen.
        mFragment1 = new FragmentListSearchedDocuments();
        mFragment2 = new FragmentListLinkedDocuments();
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes each notifyDataSetChanged treat every page as gone, so the pager
        // rebuilds all of them.
        return POSITION_NONE;
    }

	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = mFragment1;
			break;
		case 1:
			fragment = mFragment2;
			break;

		default:
			break;
		}
		return fragment;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Any position other than 0 is treated as the second page, which holds because getCount
		// returns 2.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (position == 0) {
			mFragment1 = (FragmentListSearchedDocuments) fragment;
		} else {
			mFragment2 = (FragmentListLinkedDocuments) fragment;
		}
		return fragment;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// The fragment is removed in its own transaction before the base class does its cleanup.
		FragmentManager manager = ((Fragment) object).getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.remove((Fragment) object);
		trans.commit();
		System.gc();
		super.destroyItem(container, position, object);
	}
	
	public void notifyFragmentTextChanged(final String s){
		// new Handler() binds to the calling thread's looper, so run executes on that thread 500
		// ms later with the s passed to this call.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mFragment1.onTextChanged(s);	
			}
		}, 500);
	}
	
	public void notifyFragment2(boolean isLoaded){
		// true refreshes the second page's data; false switches it to its loading state.
		if(isLoaded){
		   mFragment2.notifyDataSetChanged();
		}else{
		   mFragment2.activeLoading();
		}
	}
}
