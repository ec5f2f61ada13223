/*
 * Builds the first home page from the first selected meta category: its title, optional subtitle,
 * arrow and icon, all tinted with the category colour. It then inserts the position-0 bloc layout
 * as the second child of the main layout.
 */
package com.vallezo.tcsmedics.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.utils.BlocMedicalManager;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.FormUtils;

public class FragmentHomeMedicalFirst extends Fragment {

	private Context mContext;
	
	private FontTextView mTextViewTitle1, mTextViewSubTitle1;
	private ImageView mImageViewArrow1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_medical_first, null);
	}
	
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Context context = getActivity();
		mContext = context;
		
		mTextViewTitle1 = (FontTextView) getView().findViewById(R.id.imageViewFragmentHomeMedicalTitle1);
		mTextViewSubTitle1 = (FontTextView) getView().findViewById(R.id.imageViewFragmentHomeMedicalSubTitle1);
		mImageViewArrow1 = (ImageView) getView().findViewById(R.id.imageViewFragmentHomeMedicalArrow1);
		
		// get(0) requires at least one selected meta category; an empty list throws
		// IndexOutOfBoundsException.
		final MetaCategory metaCategory1 = DataManager.getInstance(context).getMetaCategoriesSelected().get(0);
		mTextViewTitle1.setText(metaCategory1.getLabel());
		mTextViewTitle1.setTextColor(metaCategory1.getColor());
		mImageViewArrow1.setColorFilter(metaCategory1.getColor());
		
		// Hides the subtitle row when it is null or empty, so no blank gap is left.
		if(FormUtils.isNullOrEmpty(metaCategory1.getSubtitle())){
			mTextViewSubTitle1.setVisibility(View.GONE);
		}else{
			mTextViewSubTitle1.setText(metaCategory1.getSubtitle());
		}
		((ImageView)getView().findViewById(R.id.imageViewBlocMedical1Icon)).setImageResource(context.getResources().getIdentifier(metaCategory1.getIcon(), "drawable", context.getPackageName()));
		((ImageView)getView().findViewById(R.id.imageViewBlocMedical1Icon)).setColorFilter(metaCategory1.getColor());

		// The first bloc layout may still be attached elsewhere; rebuild the layouts before adding it again
		if(BlocMedicalManager.getInstance(mContext).getLayoutFromPosition(0).getParent() != null){
			// Unlike FragmentHomeMedical, which detaches the shared bloc, this path relies on
			// constructLayouts making getLayoutFromPosition(0) return an unattached layout,
			// because addView throws for a view that already has a parent.
			BlocMedicalManager.getInstance(mContext).constructLayouts();
		}
		
		((LinearLayout)getView().findViewById(R.id.layoutFragmentHomeMedicalFirstMain)).addView(BlocMedicalManager.getInstance(mContext).getLayoutFromPosition(0), 1);
	}

}
