/*
 * Shows a five-page image tutorial that the user swipes through in a ViewPager, with a dot
 * indicator under it. Each page is a FragmentTuto whose arguments carry one drawable id. The close
 * button and the back key both finish the screen with a slide-out-right animation. The start/stop
 * and resume/pause hooks pair analytics tracking and the shared ShakeDetector with the activity's
 * visible lifetime.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.TutoAdapter;
import com.vallezo.tcsmedics.fragments.FragmentTuto;
import com.vallezo.tcsmedics.utils.ShakeDetector;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActivityTuto extends FragmentActivity{

	private ImageView mImageViewCloseButton;
	
	private SharedPreferences prefs;
	private Context mContext;
	private TutoAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuto);
		
		// Set before the addFragment calls below, because addFragment passes mContext to
		// Fragment.instantiate.
		mContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		getActionBar().hide();
		
		// The order of these calls sets the page order: tuto_1 is page index 0 and tuto_5 is index
		// 4.
		addFragment(R.drawable.tuto_1, fragments);
		addFragment(R.drawable.tuto_2, fragments);
		addFragment(R.drawable.tuto_3, fragments);
		addFragment(R.drawable.tuto_4, fragments);
		addFragment(R.drawable.tuto_5, fragments);
		
		// The adapter gets the same list instance that was filled above, so the pager shows these
		// five fragments in insertion order.
		adapter = new TutoAdapter(getSupportFragmentManager());
        adapter.setFragments(fragments);

        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive. From the middle page (index
        // 2), all five pages stay in memory, so swiping back never rebuilds a page.
        pager.setOffscreenPageLimit(2);
        CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(pager);
        
        mImageViewCloseButton = (ImageView) findViewById(R.id.imageViewTutoCloseButton);
        mImageViewCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish() so the exit animation replaces the default
				// transition for this close.
				overridePendingTransition( R.anim.no_anim, R.anim.slide_out_right);
			}
		});
	}
	
	private void addFragment(int pRessourceDrawable, List<Fragment> pFragments)
    {
        Bundle bundle = new Bundle();
        // The int is autoboxed to an Integer, which is Serializable. The reading side has to use
        // the same "imageResource" key.
        bundle.putSerializable("imageResource",  pRessourceDrawable);
        // Fragment.instantiate builds the class through its public no-argument constructor and
        // attaches the bundle as its arguments, so the fragment still gets its image when it is
        // recreated.
        pFragments.add(Fragment.instantiate(mContext, FragmentTuto.class.getName(), bundle));
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees exactly the time this screen is
		// started.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause below, so the shared detector only listens while the tutorial is in
		// the foreground.
		ShakeDetector.getInstance(mContext).onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		ShakeDetector.getInstance(mContext).onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed() finishes the activity first, so the override applies the same
		// slide-out animation the close button uses.
		overridePendingTransition( R.anim.no_anim, R.anim.slide_out_right);
	}
}
