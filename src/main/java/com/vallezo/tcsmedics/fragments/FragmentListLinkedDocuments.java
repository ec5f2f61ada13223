/*
 * Shows the DataManager's current linked documents in a list and opens the document the user taps.
 * The adapter is built in onViewCreated. After that, the host switches to the loading panel with
 * activeLoading and calls notifyDataSetChanged once the data has been updated. A tap goes through
 * the static goToIndexs, which needs only an Activity context. It records the document as last
 * viewed. It then either fetches the document's index list from the web service before opening the
 * index screen, or opens the document screen directly with its URL.
 */
package com.vallezo.tcsmedics.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.adapter.ListLinkedDocumentsAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.Utils;

public class FragmentListLinkedDocuments extends ListFragment {

	private ListLinkedDocumentsAdapter mAdapter;

	private LinearLayout mLayoutLoading;
	private FontTextView mTextViewNoResult;

	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_list_linked_documents, null);
		mLayoutLoading = (LinearLayout) mainView.findViewById(R.id.layoutAcceuilLoading);
		mTextViewNoResult = (FontTextView) mainView.findViewById(R.id.textViewSearchedDocsNoResult);
		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContext = getActivity();

		// This is done here rather than in onCreateView because getListView needs the created
		// view. mContext is also set here, and clicks later pass it to goToIndexs.
		mAdapter = new ListLinkedDocumentsAdapter(mContext, DataManager.getInstance(mContext).getCurrentLinkedDocs());
		getListView().setAdapter(mAdapter);
	}

	/**
	 * Hides the loading panel and shows either the list or the no-result text, depending on the
	 * adapter's row count. For example, a count of 0 hides the list and shows the text.
	 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();

		mLayoutLoading.setVisibility(View.GONE);
		if (mAdapter.getCount() == 0) {
			mTextViewNoResult.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			mTextViewNoResult.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		goToIndexs(mContext, mAdapter.getItem(position));
	}

	/**
	 * Undoes notifyDataSetChanged's layout: only the loading panel stays visible until the next
	 * notifyDataSetChanged call.
	 */
	public void activeLoading() {
		getListView().setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mTextViewNoResult.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
	}

	/**
	 * The context is cast to Activity to start the next screen, so it must be an Activity. Both
	 * branches use REQUEST_CODE_FINISH and the same slide animation.
	 */
	public static void goToIndexs(final Context context, final Document doc) {
		if (Utils.isNetworkAvailable(context)) {
			// Recorded before the branch, so the document counts as viewed even if the index fetch
			// later fails.
			DataManager.getInstance(context).addLastView(doc);

			if (doc.hasIndexes()) {
				ProgressManager.getInstance(context).showWaitDialog();
				// The client stores the fetched indexes in DataManager. The callback reads them
				// back with getCurrentIndexs only when isOk is true.
				TCSMedicalClient.getInstance().getDocumentIndex(context, doc.getId(), new TCSMedicalClient.OnFinishClientListener() {
					@Override
					public void onFinishClient(boolean isOk, String message) {
						ProgressManager.getInstance(context).dismissDialog();
						if (isOk) {
							Intent i = new Intent(context, ActivityListIndexs.class);
							i.putExtra("argument_indexs", DataManager.getInstance(context).getCurrentIndexs());
							i.putExtra("argument_document", doc);
							((Activity) context).startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
							((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						} else {
							new QuickAlert(context).createNeutralMessage("Erreur", message);
						}
					}
				});
			} else {
				// Documents without indexes open straight in the document screen with their URL,
				// and no request is made.
				Intent i = new Intent(context, ActivityDocument.class);
				i.putExtra("argument_url", doc.getUrl());
				i.putExtra("argument_document", doc);
				((Activity) context).startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		} else {
			// Without network nothing is recorded and no screen opens; only a message is shown.
			new QuickAlert(context).createNeutralMessage("",
					"Assurez-vous que vous êtes connecté à internet pour consulter ce contenu");
		}
	}

}
