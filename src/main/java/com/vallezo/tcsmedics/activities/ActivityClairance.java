/*
 * Computes creatinine clearance from three typed fields and the sex radio button when the
 * calculate button is tapped. calculate reads each field through parse, which rejects empty,
 * non-numeric, zero or negative values by throwing NumberFormatException. On that exception the
 * result is cleared and a warning is shown instead.
 */
package com.vallezo.tcsmedics.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;

import java.util.Locale;

/**
 * Creatinine clearance by Cockcroft-Gault: (140 - age) x weight x k / creatinine, with k = 1.23
 * for a man and 1.04 for a woman, creatinine in µmol/L, result in mL/min.
 */
public class ActivityClairance extends ActivityNavigation {

	private EditText mEditTextAge, mEditTextWeight, mEditTextCreatinine;
	private RadioButton mRadioMale;
	private FontTextView mTextViewResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clairance);
		getActionBar().setTitle(((Document) getIntent().getSerializableExtra(ActivityTools.ARGUMENT_DOCUMENT)).getLabel());

		mEditTextAge = (EditText) findViewById(R.id.editTextClairanceAge);
		mEditTextWeight = (EditText) findViewById(R.id.editTextClairanceWeight);
		mEditTextCreatinine = (EditText) findViewById(R.id.editTextClairanceCreatinine);
		mRadioMale = (RadioButton) findViewById(R.id.radioButtonClairanceMale);
		mTextViewResult = (FontTextView) findViewById(R.id.textViewClairanceResult);

		findViewById(R.id.textViewClairanceCalculate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculate();
			}
		});
	}

	private void calculate() {
		double age, weight, creatinine;
		try {
			age = parse(mEditTextAge);
			weight = parse(mEditTextWeight);
			creatinine = parse(mEditTextCreatinine);
		} catch (NumberFormatException e) {
			mTextViewResult.setText("");
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner l'âge, le poids et la créatininémie");
			return;
		}
		double k = mRadioMale.isChecked() ? 1.23 : 1.04;
		// Example: a man aged 60 weighing 70 kg with creatinine 100 gives (140 - 60) x 70 x 1.23 /
		// 100 = 68.88, shown with the French comma as 68,9 mL/min. An age of 140 or more gives
		// zero or a negative value.
		double clairance = (140 - age) * weight * k / creatinine;
		mTextViewResult.setText(String.format(Locale.FRANCE, "Clairance : %.1f mL/min", clairance));
	}

	private static double parse(EditText editText) {
		// A comma decimal separator is accepted, so "72,5" reads as 72.5, and surrounding spaces
		// are trimmed.
		double value = Double.parseDouble(editText.getText().toString().trim().replace(',', '.'));
		if (value <= 0) {
			throw new NumberFormatException();
		}
		return value;
	}
}
