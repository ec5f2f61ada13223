/*
 * Runs one form screen that either creates an account or edits the stored one, depending on the
 * launching intent's extras. onCreate reads the extras and loads either the saved user or a fresh
 * User. It then wires the three picker-backed spinners and the buttons, and calls initSpinners or
 * populateSpinners, populateEditTexts and populateRpps to decide which rows show. The pickers
 * write into mUser and into mJob, mStatut and mSpeciality; checkForm later copies these and the
 * text fields into mUser before the web client registers or updates the account. After a
 * successful first registration of a non-patient, the screen turns into the edit form and offers a
 * photo upload through PhotoTaker, whose activity results arrive through onActivityResult.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.SpinnerAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.User;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.utils.ProjectUtils.OnPickerItemSelected;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient.OnFinishClientListener;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.FormUtils;
import com.elletor.utils.PhotoTaker;
import com.elletor.utils.PhotoTaker.OnImageSaved;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivitySignup extends Activity {

	/**
	 * The activity itself, set at the start of onCreate and passed to every helper, singleton and
	 * callback.
	 */
	private Context mContext;
	/**
	 * Blocking dialog shown while the register or update request runs; the client callback
	 * dismisses it.
	 */
	private ProgressDialog mDialog;

	private Spinner mSpinnerJob;
	private Spinner mSpinnerStatut;
	private Spinner mSpinnerSpeciality;
	private CheckBox mCheckBoxCGU;

	/**
	 * Set from ARGUMENT_SOURCE; it selects the stored user, the update call and the hidden CGU
	 * row. It also flips to true after a successful first registration, so the next submit updates
	 * instead of registering.
	 */
	private boolean mInEditMode;
	/**
	 * When set, the upload row is shown and the view scrolls to the bottom at startup.
	 */
	private boolean mFromPopUp;
	private PhotoTaker mPhotoTaker;

	private EditText mEditTextFirstName;
	private EditText mEditTextName;
	private EditText mEditTextCountry;
	private EditText mEditTextMail;
	private EditText mEditTextCity;
	private EditText mEditTextRPPS;
	private EditText mEditTextPass;
	private EditText mEditTextConfirmPass;
	private EditText mEditTextUniversity;

	private FontTextView mTextViewCGU;
	private FontTextView mTextViewValid;
	private FontTextView mTextViewRPPS;
	private FontTextView mTextViewUploadPhoto;
	private FontTextView mTextViewStateLabel;

	private ScrollView mScrollView;

	public static final String ARGUMENT_SOURCE = "argument_source";
	public static final String ARGUMENT_FROM_POPUP = "argument_from_popup";
	public static final String ARGUMENT_FROM_SPLASH = "argument_from_splash";

	/**
	 * The user being created or edited; pickers and checkForm write into it, and it is what the
	 * web client sends.
	 */
	private User mUser;
	/**
	 * Picker selections that checkForm validates; an empty string or -1 means nothing has been
	 * chosen yet.
	 */
	private String mJob = "";
	private String mStatut = "";
	private int mSpeciality = -1;

	/**
	 * Stays false until the speciality picker returns a choice, so in create mode the first
	 * opening starts at position 27 instead of the user's current position.
	 */
	private boolean mSpecialityIsSet;
	/**
	 * Set in edit mode when no password is stored: the user must define one, and after success the
	 * screen either offers the upload or finishes.
	 */
	private boolean mPasswordEditMode;
	/**
	 * Together with edit mode and an unvalidated status, leaving the screen also opens
	 * ActivityHomeLogin.
	 */
	private boolean mFromSplashScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_signup);
		mContext = this;

		// Extras may be absent; all three flags then stay false and the screen runs in create
		// mode.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mInEditMode = b.getBoolean(ARGUMENT_SOURCE);
			mFromPopUp = b.getBoolean(ARGUMENT_FROM_POPUP);
			mFromSplashScreen = b.getBoolean(ARGUMENT_FROM_SPLASH);
		}

		// Edit mode works on the user persisted by DataManager; create mode starts from a blank
		// User.
		if (mInEditMode) {
			mUser = DataManager.getInstance(mContext).getAppUser();
		} else {
			mUser = new User();
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		mSpinnerJob = (Spinner) findViewById(R.id.spinnerSignupJob);
		mSpinnerStatut = (Spinner) findViewById(R.id.spinnerSignupStatut);
		mSpinnerSpeciality = (Spinner) findViewById(R.id.spinnerSignupSpeciality);
		mScrollView = (ScrollView) findViewById(R.id.scrollViewSignup);
		mEditTextFirstName = (EditText) findViewById(R.id.editTextSignupFirstname);
		mEditTextName = (EditText) findViewById(R.id.editTextSignupName);
		mEditTextCountry = (EditText) findViewById(R.id.editTextSignupCountry);
		mEditTextMail = (EditText) findViewById(R.id.editTextSignupMail);
		mEditTextCity = (EditText) findViewById(R.id.editTextSignupCity);
		mEditTextRPPS = (EditText) findViewById(R.id.editTextSignupRPPS);
		mEditTextUniversity = (EditText) findViewById(R.id.editTextSignupUniversite);
		mEditTextPass = (EditText) findViewById(R.id.editTextSignupMdp);
		mEditTextConfirmPass = (EditText) findViewById(R.id.editTextSignupConfirmMdp);
		mCheckBoxCGU = (CheckBox) findViewById(R.id.checkBoxSignupCGU);
		mTextViewCGU = (FontTextView) findViewById(R.id.textViewSignupCGU);
		mTextViewValid = (FontTextView) findViewById(R.id.textViewSignupValid);
		mTextViewRPPS = (FontTextView) findViewById(R.id.textViewSignupRPPS);
		mTextViewUploadPhoto = (FontTextView) findViewById(R.id.textViewSignupUploadFile);
		mTextViewStateLabel = (FontTextView) findViewById(R.id.textViewSignupStateLabel);

		mEditTextFirstName.clearFocus();

		// The job selector is hidden; job id "2" is used by default
		findViewById(R.id.layoutSignupJob).setVisibility(View.GONE);
		mJob = Consts.DEFAULT_STATUT_ID;

		// One listener serves all three spinners. On finger-up it opens a custom picker, and
		// returning true consumes every touch, so the spinner's own dropdown never opens. Each
		// spinner only shows the one-item adapter set by addStringToSpinner.
		OnTouchListener listenerSpinner = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					switch (v.getId()) {
						case R.id.spinnerSignupJob:
							// Picker positions are job ids minus 2, so array_jobs index 0 maps to
							// job id "2" and index 1 to "3". parseInt throws if the current job id
							// is not numeric.
							ProjectUtils.displayNewPicker(mContext, "Métier", R.array.array_jobs, Integer.parseInt(mUser.getJobId()) - 2, new OnPickerItemSelected() {
								@Override
								public void onItemSelected(int index) {
									mUser.setJobId(String.valueOf(index + 2));
									// Any job change resets the statut spinner to the placeholder
									// and clears mStatut, so checkForm asks for a statut again.
									// For jobs other than "2", the type id is preset to the first
									// id of array_statut_id_autre.
									if(mUser.getJobId().equals("2")){
										addStringToSpinner(mSpinnerStatut, "Sélectionner");
										mStatut = "";
									}else{
										mUser.setTypeId(getResources().getStringArray(R.array.array_statut_id_autre)[0]);
										addStringToSpinner(mSpinnerStatut, "Sélectionner");
										mStatut = "";
									}

									// Only job "2" shows the speciality row.
									if(mUser.getJobId().equals("2")){
										findViewById(R.id.layoutSignupSpeciality).setVisibility(View.VISIBLE);
									}else{
										findViewById(R.id.layoutSignupSpeciality).setVisibility(View.GONE);
									}
									addStringToSpinner(mSpinnerJob, mUser.getJob(mContext));
									mJob = String.valueOf(index + 2);
									populateRpps();
								}
							});
							break;
						case R.id.spinnerSignupStatut:
							// The list depends on the job: job "2" shows array_statut_medical
							// labels and stores the matching array_statut_id entry, while other
							// jobs use array_statut_id_autre for both. populateRpps then reruns,
							// since the chosen statut can switch the student layout.
							if(mUser.getJobId().equals("2")){
								ProjectUtils.displayNewPicker(mContext, "Statut", R.array.array_statut_medical, mUser.getStatutPosition(mContext), new OnPickerItemSelected() {
									@Override
									public void onItemSelected(int index) {
										mUser.setTypeId(getResources().getStringArray(R.array.array_statut_id)[index]);
										addStringToSpinner(mSpinnerStatut, mUser.getStatut(mContext));
										mStatut = getResources().getStringArray(R.array.array_statut_id)[index];
										populateRpps();
									}
								});
							}else{
								ProjectUtils.displayNewPicker(mContext, "Statut", R.array.array_statut_id_autre, mUser.getStatutPosition(mContext), new OnPickerItemSelected() {
									@Override
									public void onItemSelected(int index) {
										mUser.setTypeId(getResources().getStringArray(R.array.array_statut_id_autre)[index]);
										addStringToSpinner(mSpinnerStatut, mUser.getStatut(mContext));
										mStatut = getResources().getStringArray(R.array.array_statut_id_autre)[index];
										populateRpps();
									}
								});
							}
							break;
						case R.id.spinnerSignupSpeciality:
							// The starting position is the user's current place in the sorted
							// list; in create mode, before any choice, it is 27.
							int currentId = mUser.getSortedSpecialityPosition(mContext);
							if (! mInEditMode && ! mSpecialityIsSet) currentId = 27;
							ProjectUtils.displayNewPicker(mContext, "Spécialité", R.array.array_specialties_sorted, currentId, new OnPickerItemSelected() {
								@Override
								public void onItemSelected(int index) {
									// The sorted label list and array_specialties_index are
									// parallel. The index entry at the picked position, plus one,
									// becomes the speciality id: an entry of "4" stores id 5. The
									// TypedArray is recycled once read.
									TypedArray indexArray = mContext.getResources().obtainTypedArray(R.array.array_specialties_index);
									mSpecialityIsSet = true;
									mUser.setSpecialityId(Integer.valueOf(indexArray.getString(index)) + 1);
									mSpeciality = Integer.valueOf(indexArray.getString(index)) + 1;
									indexArray.recycle();
									populateSpinners();
								}
							});
							break;
					}
				}
				return true;
			}
		};

		mSpinnerJob.setOnTouchListener(listenerSpinner);
		mSpinnerStatut.setOnTouchListener(listenerSpinner);
		mSpinnerSpeciality.setOnTouchListener(listenerSpinner);

		// Only "CGU" is underlined. Tapping opens the terms in ActivityInformationWebView with url
		// and title extras and slides it in from the right.
		mTextViewCGU.setText(Html.fromHtml("J&#39;ai lu et j&#39;accepte les <u>CGU</u>"));

		mTextViewCGU.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityInformationWebView.class);
				i.putExtra("url", "http://company.example/legal/cgu");
				i.putExtra("title", "CGU");
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		mTextViewValid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing is sent unless checkForm passes; checkForm also copies every form value
				// into mUser.
				if (checkForm()) {
					if(mInEditMode){
						mDialog = ProgressDialog.show(mContext, "Veuillez patienter", "Mise à jour des informations du compte en cours");
					}else{
						mDialog = ProgressDialog.show(mContext, "Veuillez patienter", "Création du compte en cours");
					}

					OnFinishClientListener listenerClientFinish = new OnFinishClientListener() {
						@Override
						public void onFinishClient(boolean result, String message) {
							// Dismisses only a dialog that still exists and is showing.
							if(mDialog != null && mDialog.isShowing()){
								mDialog.dismiss();
							}

							if (result) {
								// On success it stores the email and password, then the job and
								// speciality ids, then a display title chosen by statut position:
								// 0 gives "Dr.", 1 gives "Pr.", 2 stores the first name in the
								// title's place, and any other position stores no title.
								DataManager.getInstance(mContext).saveLogsInfos(mUser.getEmail(), mUser.getPassword());
								DataManager.getInstance(mContext).saveUserInfos(mUser.getJobId(), String.valueOf(mUser.getSpecialityId()));
								if (mUser.getStatutPosition(mContext) == 0) DataManager.getInstance(mContext).saveUserTitle("Dr.", mUser.getLastName());
								else if (mUser.getStatutPosition(mContext) == 1) DataManager.getInstance(mContext).saveUserTitle("Pr.", mUser.getLastName());
								else if (mUser.getStatutPosition(mContext) == 2) DataManager.getInstance(mContext).saveUserTitle(mUser.getFirstName(), mUser.getLastName());

								String messageSuccess;

								if (mInEditMode) {
									// The analytics event is sent only for updates.
									EasyTracker.getTracker().sendEvent("Android_settings", "save", null, null);
									messageSuccess = "Votre compte a bien été mis à jour.";
								} else{
									messageSuccess = "Votre compte a bien été créé, vous serez informé par e-mail de son activation (n'hésitez pas à vérifier vos spams).";
								}

								new QuickAlert(mContext).createMessage("", messageSuccess, new QuickAlertButton("Ok", new OnQuickAlertButtonSelected() {
									@Override
									public void buttonSelected() {

										// For a non-patient job after a fresh registration or a
										// forced password setup, the screen turns into the edit
										// form. It shows the upload row and message, takes the
										// user id from DataManager, stores a valid status of "0"
										// and hides the CGU row. A patient in those cases finishes
										// the screen. A plain edit leaves the screen open.
										if (!mUser.getJobId().equals(Consts.JOB_ID_PATIENT) && (mPasswordEditMode || ! mInEditMode)) {
											final FontTextView textViewMessage = (FontTextView) findViewById(R.id.textViewSignupUploadLabel);
											textViewMessage.setVisibility(View.VISIBLE);
											mTextViewUploadPhoto.setVisibility(View.VISIBLE);
											mInEditMode = true;
											mTextViewValid.setText("Mettre à jour");
											mUser.setIdentifiant(DataManager.getInstance(mContext).getUserId());
											DataManager.getInstance(mContext).setValidStatus("0");
											findViewById(R.id.layoutSignupCGU).setVisibility(View.GONE);
											mTextViewUploadPhoto.setBackgroundColor(getResources().getColor(R.color.color_app));

											// The upload button gets a click handler only when no
											// upload is already waiting.
											if(!DataManager.getInstance(mContext).isUploadWaiting()){
												mTextViewUploadPhoto.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														mPhotoTaker.openAddPhoto();
													}
												});
											}
											// Posting the scroll lets layout account for the newly
											// visible views first, so the scroll reaches the real
											// bottom.
											mScrollView.post(new Runnable() {
												@Override
												public void run() {
													mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
												}
											});
											textViewMessage.setText(Html.fromHtml("VOTRE COMPTE N&#39;A PAS ENCORE ÉTÉ ACTIVÉ.<br/><br/>Pour finaliser l&#39;activation de votre compte, nous devons vérifier votre statut de médecin ou étudiant en médecine. Pour celà :<br/>- vérifiez que les données fournies sont correctes<br/>- téléchargez la photo d&#39;un document prouvant votre statut : carte professionnelle, en tête d&#39;ordonnance, certificat de scolarité...<br/><br/>Votre compte sera activé dans les meilleurs délais par nos équipes.<br/>Pour toute question : <a href=\"mailto:support@company.example\">support@company.example</a>"));
										} else if (! mInEditMode || mPasswordEditMode) {
											finish();
										}
									}
								}));

							} else {
								new QuickAlert(mContext).createNeutralMessage("Erreur", message);
							}
						}
					};

					// Edit mode sends an update; otherwise it registers and passes the
					// confirmation password as its own argument.
					if (mInEditMode) TCSMedicalClient.getInstance().editUserInfos(mContext, mUser, listenerClientFinish);
					else TCSMedicalClient.getInstance().register(mContext, mUser, mEditTextConfirmPass.getText().toString(), listenerClientFinish);
				}
			}
		});

		// Create mode shows placeholders and hides the state label; edit mode restores the stored
		// choices below.
		if (! mInEditMode) {
			initSpinners();
			mTextViewStateLabel.setVisibility(View.GONE);
		} else {
			// An empty stored password forces the user to set one. The upload row is hidden, and
			// after the alert the view scrolls down and, 200 ms later, focuses the password field.
			if (DataManager.getInstance(mContext).getUserPassword().equals("")) {
				mPasswordEditMode = true;
				mTextViewUploadPhoto.setVisibility(View.GONE);
				findViewById(R.id.textViewSignupUploadLabel).setVisibility(View.GONE);

				QuickAlert alert = new QuickAlert(mContext);
				alert.createMessage("Connexion", "Pour des raisons de sécurité, vous devez maintenant définir un mot de passe pour accéder à l'application", new QuickAlertButton("Ok", new OnQuickAlertButtonSelected() {
					@Override
					public void buttonSelected() {
						mScrollView.post(new Runnable() {
							@Override
							public void run() {
								mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mEditTextPass.setFocusableInTouchMode(true);
								mEditTextPass.requestFocus();
							}
						}, 200);
					}
				}));
			} else if (! DataManager.getInstance(mContext).isValidatedStatus()) {
				// Edit mode with a stored password but an unvalidated status shows the upload row.
				mTextViewUploadPhoto.setVisibility(View.VISIBLE);
				findViewById(R.id.textViewSignupUploadLabel).setVisibility(View.VISIBLE);
			}

			// Seeding the picker fields from the stored user lets checkForm pass without reopening
			// any picker.
			mSpeciality = mUser.getSpecialityId();
			mJob = mUser.getJobId();
			mStatut = mUser.getTypeId();
			populateSpinners();
		}

		// Runs in both modes; in create mode the values come from the blank User.
		populateEditTexts();
		EasyTracker.getInstance().setContext(mContext);

		if (mInEditMode) {
			findViewById(R.id.layoutSignupCGU).setVisibility(View.GONE);
			mTextViewValid.setText("Mettre à jour");
			getActionBar().setTitle("Mes informations");
			EasyTracker.getTracker().sendView("Android_settings");
			// Both password fields get the stored password, so checkForm's match test passes when
			// they are left untouched.
			mEditTextPass.setText(DataManager.getInstance(mContext).getUserPassword());
			mEditTextConfirmPass.setText(DataManager.getInstance(mContext).getUserPassword());
		}

		populateRpps();

		// mPhotoTaker is assigned just below; the handler reads it only when clicked, after
		// onCreate has finished.
		if(!DataManager.getInstance(mContext).isUploadWaiting()){
			mTextViewUploadPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPhotoTaker.openAddPhoto();
				}
			});
		}

		// A saved image file is sent as the status proof while the shared wait dialog is shown.
		mPhotoTaker = new PhotoTaker(mContext, new OnImageSaved() {
			@Override
			public void imageSaved(File result) {

				ProgressManager.getInstance(mContext).showWaitDialog();

				TCSMedicalClient.getInstance().sendStatusJustificatory(mContext, result, new OnFinishClientListener() {
					@Override
					public void onFinishClient(boolean requestComplete, String message) {
						ProgressManager.getInstance(mContext).dismissDialog();
						// A failed upload shows the server's message, or a general one when it is
						// empty, and stops.
						if (requestComplete) {

						} else {
							new QuickAlert(mContext).createNeutralMessage("", FormUtils.isNullOrEmpty(message) ? "Une erreur s'est produite. Veuillez réessayer ultérieurement." : message);
							return;
						}

						// After OK on the success alert, the upload button turns grey, loses its
						// handler and the message switches to the pending-activation text.
						new QuickAlert(mContext).createMessage("", "Votre photographie a bien été transmise et votre statut va être validé dans les prochains jours. Surveillez vos mails et éventuellement vos spams pour être informé !", new QuickAlertButton("Ok", new OnQuickAlertButtonSelected() {
							@Override
								public void buttonSelected() {
									mTextViewUploadPhoto.setBackgroundColor(getResources().getColor(R.color.color_grey));
									mTextViewUploadPhoto.setOnClickListener(null);

									FontTextView textViewMessage = (FontTextView) findViewById(R.id.textViewSignupUploadLabel);
									textViewMessage.setText(Html.fromHtml("VOTRE COMPTE EST EN COURS D&#39;ACTIVATION PAR NOS SOINS.<br/><br/>Surveillez vos email et éventuellement vos spams pour être tenus au courant !"));
							}
						}));
					}
				});
			}

			// A photo that was not saved leaves the screen unchanged.
			@Override
			public void imageNotSaved() {

			}
		});

		// Coming from the popup shows the upload row and scrolls to it.
		if (mFromPopUp) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mTextViewUploadPhoto.setVisibility(View.VISIBLE);
			findViewById(R.id.textViewSignupUploadLabel).setVisibility(View.VISIBLE);

			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}

		// A waiting upload greys the button; no click handler was attached for it above.
		if (DataManager.getInstance(mContext).isUploadWaiting()) {
			mTextViewUploadPhoto.setBackgroundColor(getResources().getColor(R.color.color_grey));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded so PhotoTaker can finish what openAddPhoto started and then
		// call imageSaved or imageNotSaved.
		mPhotoTaker.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Spinners only display the current choice: each call replaces the adapter with a one-item
	 * list holding the given text.
	 */
	private void addStringToSpinner(Spinner spinner, String item) {
		List<String> list = new ArrayList<String>();
		list.add(item);

		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, list);

		spinner.setAdapter(spinnerAdapter);
	}

	/**
	 * Recomputes rows and labels from the job, student status and DataManager state, and runs
	 * after each picker choice. Patient and other jobs hide the statut and RPPS rows, and patients
	 * also lose the upload row. Other jobs show both rows, with the state label set by the
	 * pending-upload and validated flags.
	 */
	private void populateRpps() {
		mTextViewStateLabel.setText("Vous accédez à la version Grand Public de l'application");

		if ( mUser.getJobId().equals(Consts.JOB_ID_PATIENT) || mUser.getJobId().equals(Consts.JOB_ID_OTHER)) {
			findViewById(R.id.layoutSignupStatut).setVisibility(View.GONE);
			findViewById(R.id.layoutSignupRPPS).setVisibility(View.GONE);
			if (mUser.getJobId().equals(Consts.JOB_ID_PATIENT)) {
				mTextViewUploadPhoto.setVisibility(View.GONE);
				findViewById(R.id.textViewSignupUploadLabel).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.layoutSignupStatut).setVisibility(View.VISIBLE);
			if(DataManager.getInstance(mContext).isUploadWaiting()){
				mTextViewStateLabel.setVisibility(View.GONE);
				FontTextView textViewMessage = (FontTextView) findViewById(R.id.textViewSignupUploadLabel);
				textViewMessage.setText(Html.fromHtml("VOTRE COMPTE EST EN COURS D&#39;ACTIVATION PAR NOS SOINS.<br/><br/>Surveillez vos email et éventuellement vos spams pour être tenus au courant !"));
			} else if (DataManager.getInstance(mContext).isValidatedStatus()) {
				mTextViewStateLabel.setText("Vous accédez actuellement à la version Professionnel de Santé de l'application");
			}
			findViewById(R.id.layoutSignupRPPS).setVisibility(View.VISIBLE);
		}
		// Students outside the patient and other jobs get the student-number label and the
		// university row; everyone else gets the RPPS label with the university row hidden.
		if (mUser.isEtudiant() && ! mUser.getJobId().equals(Consts.JOB_ID_PATIENT) && ! mUser.getJobId().equals(Consts.JOB_ID_OTHER)) {
			mTextViewRPPS.setText("Numéro\nétudiant");
			findViewById(R.id.layoutSignupUniversite).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutSignupRPPS).setVisibility(View.VISIBLE);
		} else {
			mTextViewRPPS.setText("Numéro\nRPPS");
			findViewById(R.id.layoutSignupUniversite).setVisibility(View.GONE);
		}
		// Edit mode always hides the state label, overriding the text set above.
		if (mInEditMode) {
			mTextViewStateLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the spinners from mUser's current ids; used in edit mode and after a speciality
	 * choice. Speciality shows only for job "2", and statut is hidden for patient and other jobs.
	 */
	private void populateSpinners() {
		addStringToSpinner(mSpinnerJob, mUser.getJob(mContext));
		if(mUser.getJobId().equals("2")){
			findViewById(R.id.layoutSignupSpeciality).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layoutSignupSpeciality).setVisibility(View.GONE);
		}
		if ( mUser.getJobId().equals(Consts.JOB_ID_PATIENT) || mUser.getJobId().equals(Consts.JOB_ID_OTHER)) {
			findViewById(R.id.layoutSignupStatut).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layoutSignupStatut).setVisibility(View.VISIBLE);
			addStringToSpinner(mSpinnerStatut, mUser.getStatut(mContext));
		}
		addStringToSpinner(mSpinnerSpeciality, mUser.getSpeciality(mContext));
		addStringToSpinner(mSpinnerStatut, mUser.getStatut(mContext));
	}

	/**
	 * Create mode puts the placeholder in all three spinners; the speciality row follows the blank
	 * user's job id.
	 */
	private void initSpinners(){
		addStringToSpinner(mSpinnerJob, "Sélectionner");
		if(mUser.getJobId().equals("2")){
			findViewById(R.id.layoutSignupSpeciality).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layoutSignupSpeciality).setVisibility(View.GONE);
		}
		addStringToSpinner(mSpinnerStatut, "Sélectionner");
		addStringToSpinner(mSpinnerSpeciality, "Sélectionner");
	}

	/**
	 * One field holds either the student id or the RPPS number, chosen by isEtudiant; checkForm
	 * reads it back the same way.
	 */
	private void populateEditTexts(){
		mEditTextFirstName.setText(mUser.getFirstName());
		mEditTextName.setText(mUser.getLastName());
		mEditTextCountry.setText(mUser.getCountry());
		mEditTextMail.setText(mUser.getEmail());
		mEditTextCity.setText(mUser.getCity());
		if(mUser.isEtudiant()){
			mEditTextRPPS.setText(mUser.getStudentEtuId());
		}else{
			mEditTextRPPS.setText(mUser.getMedecinRPPS());
		}
		mEditTextUniversity.setText(mUser.getStudentUniversity());
	}

	/**
	 * Up closes the screen with a slide-out; an unvalidated account in edit mode that came from
	 * the splash screen first opens ActivityHomeLogin.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mInEditMode && !DataManager.getInstance(mContext).isValidatedStatus() && mFromSplashScreen) {
				Intent i = new Intent(mContext, ActivityHomeLogin.class);
				startActivity(i);
			}
			finish();
			overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back follows the same rule as Up.
		if (mInEditMode && !DataManager.getInstance(mContext).isValidatedStatus() && mFromSplashScreen) {
			Intent i = new Intent(mContext, ActivityHomeLogin.class);
			startActivity(i);
		}
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}

	/**
	 * Checks run in a fixed order and stop at the first problem with an alert and false. Each
	 * passing value is already copied into mUser, so a failed check can leave mUser partly
	 * updated.
	 */
	private boolean checkForm() {
		if (!FormUtils.isNullOrEmpty(mJob)) {
			mUser.setJobId(mJob);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner un métier");
			return false;
		}

		// A statut is required only while its row is visible; a hidden row sets the type id to
		// "Pr.".
		if ((!FormUtils.isNullOrEmpty(mStatut) && (findViewById(R.id.layoutSignupStatut).getVisibility() != View.GONE)) || findViewById(R.id.layoutSignupStatut).getVisibility() == View.GONE) {
			if (findViewById(R.id.layoutSignupStatut).getVisibility() == View.GONE) {
				mUser.setTypeId("Pr.");
			} else {
				mUser.setTypeId(mStatut);
			}
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner un statut");
			return false;
		}

		// A speciality is required only while its row is visible; when hidden, mSpeciality is
		// copied as it is, which can be -1.
		if ((mSpeciality != -1 && (findViewById(R.id.layoutSignupSpeciality).getVisibility() != View.GONE)) || findViewById(R.id.layoutSignupSpeciality).getVisibility() == View.GONE) {
			mUser.setSpecialityId(mSpeciality);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner une spécialité");
			return false;
		}

		// The CGU box matters only when creating an account.
		if (!mCheckBoxCGU.isChecked() && ! mInEditMode) {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez accepter les CGU pour créer votre compte");
			return false;
		}

		String email = mEditTextMail.getText().toString();
		if (FormUtils.isValidEmail(email)) {
			mUser.setEmail(email);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez saisir une adresse E-mail valide");
			return false;
		}

		String firstName = mEditTextFirstName.getText().toString();
		if (!firstName.equals("")) {
			mUser.setFirstName(firstName);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Prénom");
			return false;
		}

		String city = mEditTextCity.getText().toString();
		if (!city.equals("")) {
			mUser.setCity(city);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Ville");
			return false;
		}

		// Non-students outside the patient and other jobs must give an RPPS number; students give
		// a student number and university instead, read from the same field.
		if (!mUser.getJobId().equals(Consts.JOB_ID_PATIENT) && !mUser.getJobId().equals(Consts.JOB_ID_OTHER) && ! mUser.isEtudiant()) {
			String rpps = mEditTextRPPS.getText().toString();
			if (!rpps.equals("")) {
				mUser.setMedecinRPPS(rpps);
			} else {
				new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le numéro RPPS/ADELI");
				return false;
			}
		}

		if (mUser.isEtudiant() && ! mUser.getJobId().equals(Consts.JOB_ID_PATIENT) && !mUser.getJobId().equals(Consts.JOB_ID_OTHER)) {
			String rpps = mEditTextRPPS.getText().toString();
			if (!rpps.equals("")) {
				mUser.setStudentEtuId(rpps);
			} else {
				new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le numéro Étudiant");
				return false;
			}

			String university = mEditTextUniversity.getText().toString();
			if (!university.equals("")) {
				mUser.setStudentUniversity(university);
			} else {
				new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Université");
				return false;
			}
		}

		String country = mEditTextCountry.getText().toString();
		if (!country.equals("")) {
			mUser.setCountry(country);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Pays");
			return false;
		}

		String name = mEditTextName.getText().toString();
		if (!name.equals("")) {
			mUser.setLastName(name);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Nom");
			return false;
		}

		DataManager.getInstance(mContext).getUserPassword();
		String password = mEditTextPass.getText().toString();
		// A password is required in both modes, and the confirmation must match it exactly.
		if (!password.equals("")) {
			mUser.setPassword(password);
		} else {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Veuillez renseigner le champs Mot de passe");
			return false;
		}

		String confirmPass = mEditTextConfirmPass.getText().toString();
		if (!password.equals(confirmPass)) {
			new QuickAlert(mContext).createNeutralMessage("Attention", "Les mots de passe ne correspondent pas");
			return false;
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes destruction on to the ProgressManager singleton used for the upload wait dialog.
		ProgressManager.getInstance(mContext).onDestroy();
	}
}
