/*
 * Medicines home screen that switches between two states as the search text changes. Under three
 * characters it shows DataManager's home list, or a click-area text when that list is empty. From
 * three characters it hides both, shows the pager tabs and passes each new text to the pager
 * adapter. On creation it may prompt an unvalidated, non-patient user to send a justificatory.
 * After completed searches it may offer a sponsoring mail form. The shared DatabaseAdapter is
 * opened in onStart and closed in onDestroy.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListAcceuilAdapter;
import com.vallezo.tcsmedics.adapter.ViewPagerAccueilAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;
import com.elletor.utils.QuickAlertButton.TypeButton;

import java.util.ArrayList;

import org.droidparts.widget.ClearableEditText;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Medicines home: the last viewed medicines and favorites, and from three typed characters the
 * search results ("ANSM") and their linked documents ("SOURCES INSTITUTIONNELLES").
 */
public class ActivityHomeMedics extends ActivityNavigation {

	private FontTextView mTextViewClickArea;
	private ClearableEditText mEditTextSearch;
	private View mLayoutTabs;
	private StickyListHeadersListView mStickyList;
	private ListAcceuilAdapter mListAdapter;
	private ViewPagerAccueilAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though a search field is on
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_home_medics);

		mLayoutTabs = findViewById(R.id.layoutAcceuilTabs);
		mStickyList = (StickyListHeadersListView) findViewById(R.id.stickyListAcceuil);
		mTextViewClickArea = (FontTextView) findViewById(R.id.textViewAcceuilClickArea);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ViewPagerAccueilAdapter(mContext, getSupportFragmentManager());
		pager.setAdapter(mPagerAdapter);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		tabs.setTabBackground(R.drawable.background_tabs);
		tabs.setTypeface(Typeface.createFromAsset(getAssets(), Consts.FONT_PATH), Typeface.NORMAL);
		tabs.setIndicatorColor(getResources().getColor(R.color.color_app));

		((ImageView) findViewById(R.id.imageViewAccueilGoCats)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityListCategories.class);
				i.putExtra("argument_categories", DataManager.getInstance(mContext).getCategories());
				i.putExtra("argument_title", "Médicaments");
				// The medicine URI is what ActivityListCategories checks to read leaf documents
				// from the downloaded base.
				i.putExtra("argument_uri", Consts.URI_MEDS);
				startForFinish(i);
			}
		});
		mStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// showListHome rebuilds mListAdapter, so the clicked item is read from whichever
				// adapter is current at click time.
				listItemClicked(mListAdapter.getItem(position));
			}
		});

		mEditTextSearch = (ClearableEditText) findViewById(R.id.editTextAcceuilSearch);
		mEditTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// More than two characters, as in "asp", starts a search. Deleting back to two
				// characters restores the home list, and each such keystroke rebuilds that list.
				if (s.length() > 2) {
					mTextViewClickArea.setVisibility(View.GONE);
					mStickyList.setVisibility(View.GONE);
					mLayoutTabs.setVisibility(View.VISIBLE);
					mPagerAdapter.notifyFragmentTextChanged(s.toString());
				} else {
					showListHome();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		DataManager dataManager = DataManager.getInstance(mContext);
		// The popup needs all three conditions: an unvalidated account, a status other than
		// patient, and addCountJustificatory(false) returning true. Short-circuiting means the
		// counter call is reached only when the first two conditions hold.
		if (!dataManager.isValidatedStatus() && !Consts.JOB_ID_PATIENT.equals(dataManager.getUserStatus())
				&& dataManager.addCountJustificatory(false)) {
			new QuickAlert(mContext).createMessage("", "Votre compte n'est pas encore validé. Envoyez un justificatif de votre statut pour accéder à l'ensemble des contenus.",
					new QuickAlertButton(TypeButton.NEGATIVE, "Plus tard", null),
					new QuickAlertButton(TypeButton.POSITIVE, "Envoyer", new OnQuickAlertButtonSelected() {
						@Override
						public void buttonSelected() {
							// Opens signup in justificatory mode, flagged as coming from this
							// popup. This screen is not finished, so it stays underneath.
							Intent i = new Intent(mContext, ActivitySignup.class);
							i.putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
							i.putExtra(ActivitySignup.ARGUMENT_FROM_POPUP, true);
							startActivity(i);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
						}
					}));
		}

		EasyTracker.getInstance().setContext(mContext);
		EasyTracker.getTracker().sendView("Android_meds_view");
	}

	/**
	 * Below three characters: the last viewed list, or the click-area text when it is empty.
	 */
	private void showListHome() {
		// Hiding the tabs here undoes the search branch in onTextChanged.
		mLayoutTabs.setVisibility(View.GONE);
		ArrayList<Document> docs = DataManager.getInstance(mContext).getListHome();
		mListAdapter = new ListAcceuilAdapter(mContext, docs, true);
		mStickyList.setAdapter(mListAdapter);
		// Exactly one of the two is visible: the click-area text for an empty list, the sticky
		// list otherwise.
		mTextViewClickArea.setVisibility(docs.size() == 0 ? View.VISIBLE : View.GONE);
		mStickyList.setVisibility(docs.size() == 0 ? View.GONE : View.VISIBLE);
	}

	public void listItemClicked(Document doc) {
		ProjectUtils.listItemClicked(mContext, doc);
	}

	/**
	 * Called by the results page when a search has completed.
	 */
	public void notifyDataSetChanged() {
		// This passes true to notifyFragment2, while activeLoadingFragment passes false. The
		// sponsoring prompt appears only here, after a completed search, and only when
		// addCountParrainage(true) returns true.
		mPagerAdapter.notifyFragment2(true);
		if (DataManager.getInstance(mContext).addCountParrainage(true)) {
			showParrainage();
		}
	}

	public void activeLoadingFragment() {
		mPagerAdapter.notifyFragment2(false);
	}

	private void showParrainage() {
		final QuickAlert alert = new QuickAlert(mContext);
		// A new field is made for each prompt and attached with setView before createMessage,
		// which is when the builder takes the view.
		final EditText editTextMails = new EditText(mContext);
		editTextMails.setHint("adresse@exemple.fr, ...");
		alert.setView(editTextMails);
		alert.createMessage("Parrainage", "Faites découvrir l'application à vos confrères : saisissez leurs adresses e-mail, séparées par des virgules.",
				new QuickAlertButton(TypeButton.NEGATIVE, "Plus tard", null),
				new QuickAlertButton(TypeButton.POSITIVE, "Envoyer", new OnQuickAlertButtonSelected() {
					@Override
					public void buttonSelected() {
						// The text is sent as typed, with the comma-separated addresses neither
						// split nor checked. setParrainageDone is called only when the server
						// accepts the request.
						TCSMedicalClient.getInstance().sendUserMails(mContext, editTextMails.getText().toString(), new TCSMedicalClient.OnFinishClientListener() {
							@Override
							public void onFinishClient(boolean isOk, String message) {
								if (isOk) {
									DataManager.getInstance(mContext).setParrainageDone();
								}
								new QuickAlert(mContext).createNeutralMessage(isOk ? "" : "Erreur", message);
							}
						});
					}
				}));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the screen rebuilds the home list, unless a search of three or more
		// characters is showing.
		if (mEditTextSearch.getText().length() < 3) {
			showListHome();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The shared database adapter is opened each time the screen starts, and closed only when
		// the screen is destroyed.
		DatabaseAdapter.getInstance(mContext).open();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DatabaseAdapter.getInstance(mContext).close();
	}
}
