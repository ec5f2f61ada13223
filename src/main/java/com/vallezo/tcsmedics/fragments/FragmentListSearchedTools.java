/*
 * Shows tool search results, waiting 600 ms after each text change before it asks TCSMedicalClient
 * to run the search. When the search returns, it switches between a loading layout, the list and a
 * no-result message. onCreateView must run first, because it caches the context, the views and the
 * adapter; until then onTextChanged does nothing. The search callback carries no result data, so
 * the fragment only notifies the adapter and checks its count. Setting the display-all flag before
 * the view exists makes onViewCreated start a search with a null query.
 */
package com.vallezo.tcsmedics.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityTools;
import com.vallezo.tcsmedics.adapter.ListSearchedToolsAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.elletor.utils.QuickAlert;

public class FragmentListSearchedTools extends ListFragment
{
	private Context mContext;
	private LinearLayout mLayoutLoading;
	private FontTextView mTextViewNoResult;
	private ListSearchedToolsAdapter mSearchAdapter;
	/**
	 * When true by the time the view is created, a search with a null query runs at once, and the
	 * callback then always reveals the list.
	 */
	private boolean mMustDisplayAllTools;
	/**
	 * Pending search timer, or null when none is waiting, so a newer text change can cancel it.
	 */
	private CountDownTimer mTimerSearch;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();
		
		View mainView = inflater.inflate(R.layout.fragment_list_searched_tools, null);
		
		mLayoutLoading = (LinearLayout)mainView.findViewById(R.id.layoutSearchToolLoading);
		mTextViewNoResult = (FontTextView)mainView.findViewById(R.id.textViewSearchToolsNoResult);
		
		mSearchAdapter = new ListSearchedToolsAdapter(mContext);
		
		// Set the adapter
		setListAdapter(mSearchAdapter);
				
		return mainView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(mMustDisplayAllTools)
			onTextChanged(null);
	}
	
	public void onTextChanged(final String s)
	{
		// The views are null before onCreateView, so text changes that arrive earlier are dropped
		// rather than queued.
		if(mLayoutLoading != null)
		{
			// Cancelling the pending timer means only the last change inside the 600 ms window
			// reaches the server. For example, typing "a", "ab" and "abc" quickly sends one
			// search, for "abc".
			if(mTimerSearch != null)
				mTimerSearch.cancel();
			
			// A single 600 ms countdown whose tick interval equals its length; onTick is unused
			// and all the work happens in onFinish.
			mTimerSearch = new CountDownTimer(600, 600)
			{
				public void onTick(long millisUntilFinished)
				{
	
				}
			
				public void onFinish()
				{
					Consts.log("TIMER FINISHED ");
					
					mLayoutLoading.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
					mTextViewNoResult.setVisibility(View.GONE);

					TCSMedicalClient.getInstance().getSearchedTools(mContext, s, new TCSMedicalClient.OnFinishClientListener()
					{
						@Override
						public void onFinishClient(boolean isOk, String message)
						{
							mLayoutLoading.setVisibility(View.GONE);
							
							// The list is shown only for a null query or one longer than 2
							// characters. For example, "ab" leaves the list hidden even on
							// success, while the no-result message can still appear if the adapter
							// is empty.
							if(s == null || s.length() > 2)
								getListView().setVisibility(View.VISIBLE);
							
							if(isOk)
							{
								mSearchAdapter.notifyDataSetChanged();
		
								if(mSearchAdapter.getCount() == 0)
								{
									getListView().setVisibility(View.GONE);
									mTextViewNoResult.setVisibility(View.VISIBLE);
								}
							}
							else
								new QuickAlert(mContext).createNeutralMessage("Erreur", message);
							
						}
					});
					// Cleared as soon as the request is issued, before its callback runs, so a
					// later text change starts a fresh timer without cancelling this one.
					mTimerSearch = null;
				}
			}.start();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		ActivityTools.listItemClicked(mContext, mSearchAdapter.getItem(position));
	}
	
	public boolean isMustDisplayAllTools()
	{
		return mMustDisplayAllTools;
	}

	public void setMustDisplayAllTools(boolean mustDisplayAllTools)
	{
		this.mMustDisplayAllTools = mustDisplayAllTools;
	}

}
