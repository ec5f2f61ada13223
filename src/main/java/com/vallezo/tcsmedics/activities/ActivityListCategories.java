/*
 * Shows one level of a category tree, passed in the intent with a title and a URI, as a plain list
 * of labels. Tapping a category with children opens this same screen one level down with the same
 * URI. Tapping a leaf loads its documents: from the local base when the URI is the medicine one
 * and the base exists, otherwise from the server behind a wait dialog. In both cases the documents
 * are then read from DataManager.getCurrentDocuments and passed to ActivityListDocuments.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Category;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;

import java.util.ArrayList;

/**
 * One level of a category tree. A category with children opens the next level; a leaf lists its
 * documents, read from the downloaded base for the medicines when there is one.
 */
public class ActivityListCategories extends ActivityNavigation {

	private ArrayList<Category> mCategories;
	private String mTitle;
	private String mUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// A missing extra becomes an empty list rather than null, so the label loop and the
		// adapter still work.
		mCategories = (ArrayList<Category>) getIntent().getSerializableExtra("argument_categories");
		if (mCategories == null) {
			mCategories = new ArrayList<Category>();
		}
		mTitle = getIntent().getStringExtra("argument_title");
		mUri = getIntent().getStringExtra("argument_uri");
		getActionBar().setTitle(mTitle);

		ArrayList<String> labels = new ArrayList<String>();
		for (Category category : mCategories) {
			labels.add(category.getLabel());
		}
		ListView list = (ListView) findViewById(R.id.listViewItems);
		// Labels are added in category order, so a list position indexes mCategories directly.
		list.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_list_index, R.id.textviewItemListCategoryThumb, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				categoryClicked(mCategories.get(position));
			}
		});
	}

	private void categoryClicked(final Category category) {
		// A null or empty children list makes the category a leaf.
		if (category.getChildren() != null && category.getChildren().size() > 0) {
			Intent i = new Intent(mContext, ActivityListCategories.class);
			i.putExtra("argument_categories", category.getChildren());
			i.putExtra("argument_title", category.getLabel());
			i.putExtra("argument_uri", mUri);
			startForFinish(i);
		} else if (Consts.URI_MEDS.equals(mUri) && DataBaseHelper.checkDataBase(mContext)) {
			if (DatabaseAdapter.getInstance(mContext).readDBMedsWithAtcCode(mContext, category.getUri())) {
				openDocuments(category);
			} else {
				new QuickAlert(mContext).createNeutralMessage("", "Aucun document disponible");
			}
		} else {
			ProgressManager.getInstance(mContext).showWaitDialog();
			// Only the category URI is sent; the other three arguments are null.
			TCSMedicalClient.getInstance().getDocumentList(mContext, null, category.getUri(), null, new TCSMedicalClient.OnFinishClientListener() {
				@Override
				public void onFinishClient(boolean isOk, String message) {
					ProgressManager.getInstance(mContext).dismissDialog();
					if (isOk) {
						openDocuments(category);
					} else {
						new QuickAlert(mContext).createNeutralMessage("Erreur", message);
					}
				}
			});
		}
	}

	private void openDocuments(Category category) {
		Intent i = new Intent(mContext, ActivityListDocuments.class);
		// The list is DataManager's current documents, so openDocuments must be called only after
		// a load has filled it.
		i.putExtra("argument_documents", DataManager.getInstance(mContext).getCurrentDocuments());
		i.putExtra("argument_title", category.getLabel());
		i.putExtra("argument_uri", mUri);
		startForFinish(i);
	}
}
