/*
 * Shows search results for one meta category, passed in through newInstance, inside an
 * ActivityMenu. The category URI picks the mode: "groups" and "pages" list organizations through
 * one adapter, and any other URI lists documents through another. getCountAdapter and
 * setDocsToAdapter choose between the adapters with the same test. onTextChanged waits 600 ms
 * after the last input, then asks the web service to search within the category and loads
 * DataManager's results into the adapter. When the page becomes visible it searches the activity's
 * current text; when hidden it shows only the loading panel.
 */
package com.vallezo.tcsmedics.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.activities.ActivityMenu;
import com.vallezo.tcsmedics.adapter.ListDocumentAdapter;
import com.vallezo.tcsmedics.adapter.ListOrganizationAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;

import java.util.ArrayList;

public class FragmentListSearchedGlobal extends Fragment {

	/**
	 * Key of the serialized MetaCategory in the arguments. onCreateView reads it without a null
	 * check, so instances must come from newInstance.
	 */
	public static final String ARGUMENT_META_CATEGORY = "argument_meta_category";

	private ListView mListView;
	/**
	 * Only one of these two adapters is created, depending on the category URI; the other stays
	 * null.
	 */
	private ListDocumentAdapter mSearchAdapter;
	private ListOrganizationAdapter mSearchOrgaAdapter;

	private LinearLayout mLayoutLoading;
	private FontTextView mTextViewNoResult;

	private Context mContext;

	private CountDownTimer mTimerSearch;

	private String mTextSearched;

	private MetaCategory mMetaCategory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();

		mMetaCategory = (MetaCategory) getArguments().get(ARGUMENT_META_CATEGORY);

		View mainView = inflater.inflate(R.layout.fragment_list_searched_documents, null);
		mLayoutLoading = (LinearLayout) mainView.findViewById(R.id.layoutAcceuilLoading);
		mTextViewNoResult = (FontTextView) mainView.findViewById(R.id.textViewSearchedDocsNoResult);
		mTextViewNoResult.setText("Pas de résultat dans cette catégorie");

		mListView = (ListView) mainView.findViewById(R.id.listViewSearchedDocs);

		// Document mode. Taps go through listItemClicked, which hands the document to the hosting
		// activity.
		if (!mMetaCategory.getUri().equals("groups") && !mMetaCategory.getUri().equals("pages")) {
			mSearchAdapter = new ListDocumentAdapter(mContext, DataManager.getInstance(mContext).getCurrentDocuments(), false);
			mListView.setAdapter(mSearchAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					listItemClicked(mSearchAdapter.getItem(position));
				}
			});
		} else {
			// Organization mode. A tap first fetches that group's document list, with a wait
			// dialog shown until the callback dismisses it.
			mSearchOrgaAdapter = new ListOrganizationAdapter(mContext, DataManager.getInstance(mContext).getCurrentAllOrganizations());
			mListView.setAdapter(mSearchOrgaAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ProgressManager.getInstance(mContext).showWaitDialog();
					final Organization org = mSearchOrgaAdapter.getItem(position);
					TCSMedicalClient.getInstance().getDocumentList(mContext, org.getGroupId(), null, null,
							new TCSMedicalClient.OnFinishClientListener() {
								@Override
								public void onFinishClient(boolean isOk, String message) {
									ProgressManager.getInstance(mContext).dismissDialog();
									if (isOk) {
										// The client leaves the fetched list in DataManager's
										// current documents, and this line reads it back for the
										// next screen. The fragment's own startActivityForResult
										// is used, so the result returns to this fragment.
										Intent i = new Intent(mContext, ActivityListDocuments.class);
										i.putExtra("argument_documents", DataManager.getInstance(mContext)
												.getCurrentDocuments());
										i.putExtra("argument_title", org.getGroupLabel());
										i.putExtra("argument_group_type", org.getGroupType());
										startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
										getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
									} else {
										new QuickAlert(mContext).createNeutralMessage("Erreur", message);
									}
								}
							});
				}
			});
		}

		return mainView;
	}

	/**
	 * Documents in the "tools" category are tagged with that nav URI before the activity handles
	 * them. Documents from other categories pass unchanged.
	 */
	private void listItemClicked(Document doc) {
		if (mMetaCategory.getUri().equals("tools"))
			doc.setNavMenuUri("tools");
		((ActivityMenu) getActivity()).listItemClicked(doc);
	}

	/**
	 * Input that arrives before the views exist is not dropped. The else branch retries the same
	 * text every 500 ms until onCreateView has run.
	 */
	public void onTextChanged(final String s) {
		if (mLayoutLoading != null) {
			if (mTimerSearch != null)
				mTimerSearch.cancel();

			// Run the search only once typing has paused
			mTimerSearch = new CountDownTimer(600, 600) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {

					Consts.log("TIMER FINISHED ");

					mTextSearched = s;
					// The list and the no-result text stay hidden while the request runs. The
					// callback then decides which of the two to show.
					mLayoutLoading.setVisibility(View.VISIBLE);
					changeVisibilityList(View.GONE);
					mTextViewNoResult.setVisibility(View.GONE);

					TCSMedicalClient.getInstance().searchItem(mContext, s, mMetaCategory.getUri(),
							new TCSMedicalClient.OnFinishClientListener() {
								@Override
								public void onFinishClient(boolean isOk, String message) {
									mLayoutLoading.setVisibility(View.GONE);

									// One-character searches keep the list hidden: "a" leaves it
									// GONE, "ab" shows it.
									if (s.length() > 1)
										changeVisibilityList(View.VISIBLE);

									if (isOk) {
										// DataManager holds both lists after a search.
										// setDocsToAdapter uses only the one matching the category
										// mode.
										setDocsToAdapter(DataManager.getInstance(mContext).getCurrentDocuments(),
												DataManager.getInstance(mContext).getCurrentAllOrganizations());
										if (getCountAdapter() == 0) {
											changeVisibilityList(View.GONE);
											mTextViewNoResult.setVisibility(View.VISIBLE);
										}
									} else {
										new QuickAlert(mContext).createNeutralMessage("Erreur", message);
									}
								}
							});

					// Cleared once the request is sent, so the next onTextChanged has no timer to
					// cancel.
					mTimerSearch = null;
				}
			}.start();
		} else {
			// Views not created yet: retry later
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs on the looper of the thread that posted it and repeats until
					// mLayoutLoading is set.
					onTextChanged(s);
				}
			}, 500);
		}
	}

	/**
	 * Uses the same URI test as onCreateView, so it always reads the adapter that was actually
	 * created.
	 */
	private int getCountAdapter() {
		if (mMetaCategory.getUri().equals("groups") || mMetaCategory.getUri().equals("pages")) {
			return mSearchOrgaAdapter.getCount();
		}

		return mSearchAdapter.getCount();
	}

	/**
	 * In document mode each document is followed by its linked documents, flattening one level.
	 * For example, [A(B,C), D] becomes rows A, B, C, D. The organization list is used only in the
	 * other mode.
	 */
	private void setDocsToAdapter(ArrayList<Document> docs, ArrayList<Organization> orga) {
		if (!mMetaCategory.getUri().equals("groups") && !mMetaCategory.getUri().equals("pages")) {
			ArrayList<Document> meds = new ArrayList<Document>();
			for (int i = 0; i < docs.size(); i++) {
				meds.add(docs.get(i));
				if (docs.get(i).getLinkedDocs() != null)
					meds.addAll(docs.get(i).getLinkedDocs());
			}
			mSearchAdapter.setDocuments(meds);
		} else {
			mSearchOrgaAdapter.setOrganizations(orga);
		}
	}

	private void changeVisibilityList(int visibility) {
		mListView.setVisibility(visibility);
	}

	/**
	 * Stores the category as a Serializable argument so onCreateView can read it back, including
	 * after the fragment is recreated.
	 */
	public static FragmentListSearchedGlobal newInstance(MetaCategory metaCategory) {
		FragmentListSearchedGlobal instance = new FragmentListSearchedGlobal();
		Bundle b = new Bundle();
		b.putSerializable(ARGUMENT_META_CATEGORY, metaCategory);
		instance.setArguments(b);
		return instance;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			onTextChanged(((ActivityMenu) getActivity()).getSearchText());
		} else {
			if (mLayoutLoading != null) {
				mLayoutLoading.setVisibility(View.VISIBLE);
				changeVisibilityList(View.GONE);
				mTextViewNoResult.setVisibility(View.GONE);
			}
		}
	}
}
