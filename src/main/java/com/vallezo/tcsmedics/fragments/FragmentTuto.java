package com.vallezo.tcsmedics.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallezo.tcsmedics.R;

/**
 * One tutorial page: the drawable passed as "imageResource".
 */
public class FragmentTuto extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = (ImageView) inflater.inflate(R.layout.fragment_tuto, container, false);
		image.setImageResource((Integer) getArguments().getSerializable("imageResource"));
		return image;
	}
}
