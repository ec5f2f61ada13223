/*
 * Shows one home bloc. onActivityCreated reads ARGUMENT_POSITION, takes the LinearLayout that
 * BlocMedicalManager returns for it, detaches it from any earlier parent, adds it to this
 * fragment's container and shows the user title.
 */
package com.vallezo.tcsmedics.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.utils.BlocMedicalManager;
import com.vallezo.tcsmedics.widget.FontTextView;

public class FragmentHomeMedical extends Fragment {

	public static final String ARGUMENT_POSITION = "argument_position";
	
	private Context mContext;
	private LinearLayout mLayoutItems;
	private int mPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		return inflater.inflate(R.layout.fragment_home_medical, null);
	}
	
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The position argument is a precondition; without arguments getArguments() is null and
		// this line throws.
		mPosition = getArguments().getInt(ARGUMENT_POSITION);
		
		mLayoutItems = (LinearLayout) getView().findViewById(R.id.layoutFragmentHomeMedical);
		// A view can have only one parent, and addView throws IllegalStateException otherwise,
		// hence the detach below.
		LinearLayout bloc = BlocMedicalManager.getInstance(mContext).getLayoutFromPosition(mPosition);
		// The shared bloc may still sit in the view this fragment had before.
		if (bloc.getParent() != null) {
			((ViewGroup) bloc.getParent()).removeView(bloc);
		}
		((LinearLayout)getView().findViewById(R.id.layoutFragmentHomeMedical)).addView(bloc);
		
		FontTextView textName = (FontTextView) getView().findViewById(R.id.textViewFragmentHomeMedicalName);
		// The name label is refreshed from DataManager each time the activity is created.
		textName.setText(DataManager.getInstance(mContext).getUserTitle());
	}

}
