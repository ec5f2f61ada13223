package com.vallezo.tcsmedics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListDocumentAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;

import java.util.ArrayList;

/**
 * Folder picker of the library: the root first, then the user's folders. A choice saves
 * "argument_document_to_save" there and answers RESULT_OK with it.
 */
public class ActivityListUserFolders extends ActivityNavigation {

	private Document mDocumentToSave;
	private ArrayList<Document> mFolders = new ArrayList<Document>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		getActionBar().setTitle(getIntent().getStringExtra("argument_title"));
		mDocumentToSave = (Document) getIntent().getSerializableExtra("argument_document_to_save");

		final ListView list = (ListView) findViewById(R.id.listViewItems);
		final View progress = findViewById(R.id.progressBarList);
		progress.setVisibility(View.VISIBLE);
		TCSMedicalClient.getInstance().getUserFolders(mContext, new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				progress.setVisibility(View.GONE);
				if (!isOk) {
					new QuickAlert(mContext).createNeutralMessage("Erreur", message);
					return;
				}
				Document root = new Document("", Consts.BIBLIO_TITLE, Consts.URI_BIBLIO, Consts.URI_BIBLIO, Document.STICKY_ID_FAVORITES, -1);
				root.setObjectType(Consts.OBJECT_TYPE_FOLDER);
				mFolders.add(root);
				mFolders.addAll(DataManager.getInstance(mContext).getCurrentDocuments());
				list.setAdapter(new ListDocumentAdapter(mContext, mFolders, true));
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				save(position == 0 ? null : mFolders.get(position).getId());
			}
		});
	}

	private void save(final String folderId) {
		ProgressManager.getInstance(mContext).showWaitDialog();
		TCSMedicalClient.getInstance().userHandleFavorites(mContext, mDocumentToSave.getId(), false, folderId, new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				ProgressManager.getInstance(mContext).dismissDialog();
				if (!isOk) {
					new QuickAlert(mContext).createNeutralMessage("Erreur", message);
					return;
				}
				DataManager.getInstance(mContext).addFavorite(mDocumentToSave, folderId);
				Intent data = new Intent();
				data.putExtra("argument_document_to_save", mDocumentToSave);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}
}
