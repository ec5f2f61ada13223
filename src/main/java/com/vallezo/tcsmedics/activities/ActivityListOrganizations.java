package com.vallezo.tcsmedics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListOrganizationAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;

/**
 * The organizations of one group type; a tap lists that organization's documents.
 */
public class ActivityListOrganizations extends ActivityNavigation {

	private ListOrganizationAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		String groupType = getIntent().getStringExtra("argument_group_type");
		getActionBar().setTitle(Consts.GROUPE_TYPE_PAGE.equals(groupType) ? "Pages" : "Groupes");

		final ListView list = (ListView) findViewById(R.id.listViewItems);
		final View progress = findViewById(R.id.progressBarList);
		progress.setVisibility(View.VISIBLE);
		TCSMedicalClient.getInstance().getOrganizationList(mContext, groupType, null, new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				progress.setVisibility(View.GONE);
				if (isOk) {
					mAdapter = new ListOrganizationAdapter(mContext, DataManager.getInstance(mContext).getCurrentAllOrganizations());
					list.setAdapter(mAdapter);
				} else {
					new QuickAlert(mContext).createNeutralMessage("", message);
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				organizationClicked(mAdapter.getItem(position));
			}
		});
	}

	private void organizationClicked(final Organization org) {
		ProgressManager.getInstance(mContext).showWaitDialog();
		TCSMedicalClient.getInstance().getDocumentList(mContext, org.getGroupId(), null, null, new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				ProgressManager.getInstance(mContext).dismissDialog();
				if (isOk) {
					Intent i = new Intent(mContext, ActivityListDocuments.class);
					i.putExtra("argument_documents", DataManager.getInstance(mContext).getCurrentDocuments());
					i.putExtra("argument_title", org.getGroupLabel());
					i.putExtra("argument_group_type", org.getGroupType());
					startForFinish(i);
				} else {
					new QuickAlert(mContext).createNeutralMessage("Erreur", message);
				}
			}
		});
	}
}
