package com.vallezo.tcsmedics.activities;

import android.os.Bundle;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Document;

/**
 * Morphine equianalgesia table: each opioid and route with its ratio to oral morphine.
 */
public class ActivityEquia extends ActivityNavigation {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equia);
		getActionBar().setTitle(((Document) getIntent().getSerializableExtra(ActivityTools.ARGUMENT_DOCUMENT)).getLabel());
	}
}
