package com.vallezo.tcsmedics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListIndexsAdapter;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.Index;
import com.vallezo.tcsmedics.model.TrackEvent;

import java.util.ArrayList;

/**
 * A document's indexes. An entry without children, or a child, opens the document at that entry.
 */
public class ActivityListIndexs extends ActivityNavigation {

	private Document mDocument;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_indexs);

		final ArrayList<Index> indexs = (ArrayList<Index>) getIntent().getSerializableExtra("argument_indexs");
		mDocument = (Document) getIntent().getSerializableExtra("argument_document");
		getActionBar().setTitle(mDocument.getLabel());
		DataManager.getInstance(mContext).addTrackEvent(new TrackEvent(mContext, TrackEvent.EventType.index_open, mDocument, null));

		ExpandableListView list = (ExpandableListView) findViewById(R.id.expandableListViewIndexs);
		list.setGroupIndicator(null);
		list.setAdapter(new ListIndexsAdapter(mContext, indexs));
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Index index = indexs.get(groupPosition);
				if (index.getChildren() != null && index.getChildren().size() > 0) {
					return false;
				}
				openIndex(index);
				return true;
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				openIndex(indexs.get(groupPosition).getChildren().get(childPosition));
				return true;
			}
		});
	}

	private void openIndex(Index index) {
		DataManager.getInstance(mContext).addTrackEvent(new TrackEvent(mContext, TrackEvent.EventType.index_clic, mDocument, index.getLabel()));
		Intent i = new Intent(mContext, ActivityDocument.class);
		i.putExtra(ActivityDocument.ARGUMENT_DOCUMENT, mDocument);
		i.putExtra(ActivityDocument.ARGUMENT_URL, index.getUrl());
		startForFinish(i);
	}
}
