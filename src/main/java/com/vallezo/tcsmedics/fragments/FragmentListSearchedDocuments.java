/*
 * Shows search results as an expandable list of documents and runs a debounced search on each
 * onTextChanged call. Each call cancels the pending timer and starts a new 600 ms one, so only the
 * last text in a burst of keystrokes is searched. When the timer fires, the search reads the local
 * database if it exists and otherwise calls the web service. Either path leaves its results in
 * DataManager's current documents. Those are pushed into the adapter before the hosting
 * ActivityHomeMedics is told to refresh. Group and child taps are also forwarded to that activity,
 * so it must be the host.
 */
package com.vallezo.tcsmedics.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityHomeMedics;
import com.vallezo.tcsmedics.adapter.ListSearchedDocumentsAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;

public class FragmentListSearchedDocuments extends Fragment {

	private ExpandableListView mListView;
	private ListSearchedDocumentsAdapter mSearchAdapter;

	private LinearLayout mLayoutLoading;
	private FontTextView mTextViewNoResult;

	private Context mContext;

	private CountDownTimer mTimerSearch;

	private String mTextSearched;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		View mainView = inflater.inflate(R.layout.fragment_list_searched_documents, null);
		mLayoutLoading = (LinearLayout) mainView.findViewById(R.id.layoutAcceuilLoading);
		mListView = (ExpandableListView) mainView.findViewById(R.id.expandableListViewSearchedDocs);
		mTextViewNoResult = (FontTextView) mainView.findViewById(R.id.textViewSearchedDocsNoResult);

		// The adapter asks through this callback for a row to be expanded or collapsed, because
		// only the ExpandableListView holds that state.
		mSearchAdapter = new ListSearchedDocumentsAdapter(mContext, DataManager.getInstance(mContext).getCurrentDocuments(),
				new ListSearchedDocumentsAdapter.OnMustExpandCell() {
					@Override
					public void onMustExpand(boolean mustExpand, int position) {
						if (mustExpand)
							mListView.expandGroup(position);
						else
							mListView.collapseGroup(position);
					}
				});
		mListView.setAdapter(mSearchAdapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				((ActivityHomeMedics) getActivity()).listItemClicked((Document) mSearchAdapter.getChild(groupPosition, childPosition));
				return false;
			}

		});
		mListView.setGroupIndicator(getResources().getDrawable(R.drawable.expandable_indicator));

		// Returning true consumes the group click, so tapping a group opens its document instead
		// of toggling it. Expansion happens only through the adapter callback above.
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				((ActivityHomeMedics) getActivity()).listItemClicked((Document) mSearchAdapter.getGroup(groupPosition));
				return true;
			}
		});

		return mainView;
	}

	/**
	 * mLayoutLoading stays null until onCreateView has run, so text received before then is
	 * dropped rather than searched.
	 */
	public void onTextChanged(final String s) {
		if (mLayoutLoading != null) {
			if (mTimerSearch != null)
				mTimerSearch.cancel();

			// Run the search only once typing has paused
			mTimerSearch = new CountDownTimer(600, 600) {
				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {

					Consts.log("TIMER FINISHED ");
					// The user may have left the screen while the timer ran.
					if (getActivity() == null)
						return;

					mTextSearched = s;
					// With a local database the search runs synchronously: readDBMedsFromSearch
					// fills DataManager before the adapter reads it. The loading panel shown just
					// before it is therefore hidden again within the same call.
					if (DataBaseHelper.checkDataBase(mContext)) {
						mLayoutLoading.setVisibility(View.VISIBLE);
						DatabaseAdapter.getInstance(mContext).readDBMedsFromSearch(mContext, s);
						mListView.setVisibility(View.VISIBLE);
						mTextViewNoResult.setVisibility(View.GONE);
						mLayoutLoading.setVisibility(View.GONE);
						mSearchAdapter.setDocs(DataManager.getInstance(mContext).getCurrentDocuments());
						((ActivityHomeMedics) getActivity()).notifyDataSetChanged();
						if (mSearchAdapter.getGroupCount() == 0) {
							mListView.setVisibility(View.GONE);
							mTextViewNoResult.setVisibility(View.VISIBLE);
							mLayoutLoading.setVisibility(View.GONE);
						}
					} else {
						// Without the database, the loading panel stays visible and the activity
						// shows its own loading state until the web service answers.
						mLayoutLoading.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						mTextViewNoResult.setVisibility(View.GONE);

						((ActivityHomeMedics) getActivity()).activeLoadingFragment();

						TCSMedicalClient.getInstance().getSearchedDocuments(mContext, s, false, true,
								new TCSMedicalClient.OnFinishClientListener() {
									@Override
									public void onFinishClient(boolean isOk, String message) {
										// The response can arrive after the fragment is detached.
										// getActivity then returns null and no view is touched.
										if (getActivity() == null)
											return;
										mLayoutLoading.setVisibility(View.GONE);

										// A one-character search keeps the list hidden even when
										// results come back. For example, "a" leaves it GONE while
										// "ab" shows it.
										if (s.length() > 1)
											mListView.setVisibility(View.VISIBLE);
										if (isOk) {
											mSearchAdapter.setDocs(DataManager.getInstance(mContext).getCurrentDocuments());
											if (mSearchAdapter.getGroupCount() == 0) {
												mListView.setVisibility(View.GONE);
												mTextViewNoResult.setVisibility(View.VISIBLE);
											}
											// Collapses every group so rows expanded for earlier
											// results do not stay open on the new ones.
											for (int i = 0; i < mSearchAdapter.getGroupCount(); i++) {
												mListView.collapseGroup(i);
											}

											((ActivityHomeMedics) getActivity()).notifyDataSetChanged();
										} else {
											new QuickAlert(mContext).createNeutralMessage("Erreur", message);
										}
									}
								});
					}
					// Cleared once the search has started, so the next onTextChanged has no timer
					// to cancel.
					mTimerSearch = null;
				}
			}.start();
		}
	}

}
