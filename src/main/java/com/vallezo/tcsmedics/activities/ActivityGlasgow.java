/*
 * Shows a live Glasgow coma score from three spinners, one per component, each filled from its
 * string array resource. Any change of selection recomputes the total. showScore also runs once
 * after setup, so a score is visible before the user picks anything.
 */
package com.vallezo.tcsmedics.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.widget.FontTextView;

/**
 * Glasgow coma score: eye opening (1-4), verbal response (1-5) and motor response (1-6). Each
 * array lists its answers from the highest score down.
 */
public class ActivityGlasgow extends ActivityNavigation {

	private Spinner[] mSpinners;
	private FontTextView mTextViewResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glasgow);
		getActionBar().setTitle(((Document) getIntent().getSerializableExtra(ActivityTools.ARGUMENT_DOCUMENT)).getLabel());

		mTextViewResult = (FontTextView) findViewById(R.id.textViewGlasgowResult);
		mSpinners = new Spinner[] { (Spinner) findViewById(R.id.spinnerGlasgowEyes), (Spinner) findViewById(R.id.spinnerGlasgowVerbal),
				(Spinner) findViewById(R.id.spinnerGlasgowMotor) };
		int[] arrays = { R.array.array_glasgow_eyes, R.array.array_glasgow_verbal, R.array.array_glasgow_motor };
		for (int i = 0; i < mSpinners.length; i++) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, arrays[i], android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinners[i].setAdapter(adapter);
			mSpinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showScore();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		showScore();
	}

	private void showScore() {
		int score = 0;
		for (Spinner spinner : mSpinners) {
			// Because each array runs from the highest score down, position p in a list of n
			// answers scores n - p: the first of 4 eye answers scores 4 and the last scores 1.
			// With every spinner on its first item the total is 4 + 5 + 6 = 15.
			score += spinner.getCount() - spinner.getSelectedItemPosition();
		}
		mTextViewResult.setText("Score de Glasgow : " + score + " / 15");
	}
}
