/*
 * Lists the documents passed in the intent under a title and a URI, and opens a tapped document
 * through ProjectUtils.listItemClicked. For the library URI, onResume replaces the adapter's
 * documents with those DataManager files under the title.
 */
package com.vallezo.tcsmedics.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListDocumentAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.ProjectUtils;

import java.util.ArrayList;

/**
 * A list of documents under a title. A library list is read again from DataManager on resume, so
 * it shows the favorites as they are now.
 */
public class ActivityListDocuments extends ActivityNavigation {

	private ListDocumentAdapter mAdapter;
	private String mTitle;
	private String mUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		ArrayList<Document> documents = (ArrayList<Document>) getIntent().getSerializableExtra("argument_documents");
		// A missing extra becomes an empty list, so the adapter is never given null.
		if (documents == null) {
			documents = new ArrayList<Document>();
		}
		mTitle = getIntent().getStringExtra("argument_title");
		mUri = getIntent().getStringExtra("argument_uri");
		getActionBar().setTitle(mTitle);

		ListView list = (ListView) findViewById(R.id.listViewItems);
		mAdapter = new ListDocumentAdapter(mContext, documents, false);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProjectUtils.listItemClicked(mContext, mAdapter.getItem(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Consts.URI_BIBLIO.equals(mUri)) {
			// getFavorites(null) is called before getDocumentsFromLabel, and the screen title is
			// the label looked up. Screens for other URIs keep the list they received in the
			// intent.
			DataManager.getInstance(mContext).getFavorites(null);
			mAdapter.setDocuments(DataManager.getInstance(mContext).getDocumentsFromLabel(mTitle));
		}
	}
}
