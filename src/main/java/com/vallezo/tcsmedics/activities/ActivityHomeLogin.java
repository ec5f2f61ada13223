/*
 * Login screen that fills in the mail field from DataManager, checks the input locally, then calls
 * TCSMedicalClient.login behind a wait dialog. On success it saves the credentials. It then opens
 * the medical home when the account is validated, otherwise the signup screen flagged as coming
 * from the splash. It finishes itself so that back does not return here. The forgot link sends the
 * typed mail to lostPassword, and ProgressManager is released in onDestroy.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;

/**
 * Login screen: e-mail and password, the lost password request and the way to signup.
 */
public class ActivityHomeLogin extends Activity {

	private Context mContext;
	private EditText mEditTextMail;
	private EditText mEditTextPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_login);
		mContext = this;

		mEditTextMail = (EditText) findViewById(R.id.editTextLoginMail);
		mEditTextPassword = (EditText) findViewById(R.id.editTextLoginPassword);
		mEditTextMail.setText(DataManager.getInstance(mContext).getUserMail());

		findViewById(R.id.textViewLoginValid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.textViewLoginForgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressManager.getInstance(mContext).showWaitDialog();
				// The trimmed mail is sent without local checks, even when it is empty or
				// malformed. The server's message is shown in both cases, with no title on success
				// because QuickAlert skips an empty title.
				TCSMedicalClient.getInstance().lostPassword(mContext, mEditTextMail.getText().toString().trim(), new TCSMedicalClient.OnFinishClientListener() {
					@Override
					public void onFinishClient(boolean isOk, String message) {
						ProgressManager.getInstance(mContext).dismissDialog();
						new QuickAlert(mContext).createNeutralMessage(isOk ? "" : "Erreur", message);
					}
				});
			}
		});

		findViewById(R.id.textViewLoginSignup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ActivitySignup.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	private void login() {
		final String mail = mEditTextMail.getText().toString().trim();
		final String password = mEditTextPassword.getText().toString();
		// Checks run in order and stop at the first failure: the mail shape first, then a
		// non-empty password. The password is not trimmed.
		if (!FormUtils.isValidEmail(mail)) {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez saisir une adresse E-mail valide");
			return;
		}
		if (FormUtils.isNullOrEmpty(password)) {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Mot de passe");
			return;
		}
		ProgressManager.getInstance(mContext).showWaitDialog();
		TCSMedicalClient.getInstance().login(mContext, mail, password, new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				// The wait dialog is dismissed before either branch, so it does not stay up after
				// the reply.
				ProgressManager.getInstance(mContext).dismissDialog();
				if (!isOk) {
					new QuickAlert(mContext).createNeutralMessage("Erreur", message);
					return;
				}
				// saveLogsInfos runs only after the server accepts the login, and before the
				// validation status is read.
				DataManager.getInstance(mContext).saveLogsInfos(mail, password);
				Intent i;
				if (DataManager.getInstance(mContext).isValidatedStatus()) {
					i = new Intent(mContext, ActivityHomeMedical.class);
				} else {
					i = new Intent(mContext, ActivitySignup.class);
					i.putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
					i.putExtra(ActivitySignup.ARGUMENT_FROM_SPLASH, true);
				}
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ProgressManager.getInstance(mContext).onDestroy();
	}
}
