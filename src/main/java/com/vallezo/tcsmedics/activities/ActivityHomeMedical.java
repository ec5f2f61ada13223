/*
 * Home screen that shows a vertical pager of tiles and turns each tap into a new screen. onCreate
 * reads the offline flag and wires up the pager and the menu button. Online, it sends tracking
 * events, then on first launch offers the database download and opens the tutorial, and on later
 * launches checks the database for updates. onResume rebuilds the pager pages from the
 * BlocMedicalManager layouts. Child screens are opened with REQUEST_CODE_FINISH, and a RESULT_OK
 * coming back closes this activity in turn.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.TutoAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.fragments.FragmentHomeMedical;
import com.vallezo.tcsmedics.fragments.FragmentHomeMedicalFirst;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.utils.BlocMedicalManager;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient.OnFinishClientListener;
import com.vallezo.tcsmedics.widget.VerticalViewPager;
import com.vallezo.tcsmedics.widget.VerticalViewPager.OnItemClickListener;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;
import com.elletor.utils.QuickAlertButton.TypeButton;

import java.util.ArrayList;
import java.util.List;

public class ActivityHomeMedical extends FragmentActivity {

	private TutoAdapter mAdapter;
	private Context mContext;
	
	/**
	 * Stays false when the extra is missing, so the activity runs online unless the caller sets
	 * ARGUMENT_IS_OFFLINE to true.
	 */
	private boolean mOffLine;
	
	public static final String ARGUMENT_IS_OFFLINE="argument_is_offline";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_medical);
		mContext = this;
		getActionBar().hide();
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null && extras.containsKey(ARGUMENT_IS_OFFLINE))
		{
			mOffLine = extras.getBoolean(ARGUMENT_IS_OFFLINE);
		}
				
		mAdapter = new TutoAdapter(getSupportFragmentManager());		
		final VerticalViewPager pager = (VerticalViewPager)super.findViewById(R.id.verticalViewPagerHomeMedical);
		pager.setAdapter(mAdapter);
		// Asks the pager to keep four neighbouring pages loaded instead of rebuilding them while
		// the user scrolls.
		pager.setOffscreenPageLimit(4);
		findViewById(R.id.imageViewHomeMedicalMenu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityMenu.class);
				startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
			}
		});
		
		pager.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClicked(int itemPosition, int pagerPosition) {							
				// On the first page, items 0 to 3 all go to index 0, item 4 to index 1 and item 5
				// to index 2. Any higher item on that page does nothing.
				if(pagerPosition == 0)
				{
					if(itemPosition < 4)
					{
						doActionFromPosition(0);
					}
					else if(itemPosition == 4)
					{
						doActionFromPosition(1);
					}
					else if(itemPosition == 5)
					{
						doActionFromPosition(2);
					}
				}
				else
				{
					// Following pages hold 6 items each, after the 3 entries of the first page
					int positionPaging = pagerPosition-1;
					// For example, pagerPosition 2 and itemPosition 1 give positionPaging 1 and
					// itemIndex 7, so index 10 is dispatched.
					int itemIndex = positionPaging*6+itemPosition;
					doActionFromPosition(itemIndex + 3);
				}
			}
		}, ProjectUtils.getActionBarHeight(this));
		
		//On populate les favoris
		TCSMedicalClient.getInstance().userPopulateFavorites(mContext, new OnFinishClientListener() {
			// The result is ignored, and the code below does not wait for this call.
			@Override
			public void onFinishClient(boolean isOk, String message) {
				
			}
		});
		
		// Offline mode skips tracking, the first-launch prompt and the database update check, and
		// only shows a notice.
		if(!mOffLine)
		{
			TCSMedicalClient.getInstance().sendTrackEvents(mContext);
			if (DataManager.getInstance(mContext).getIsFirstLaunch()) {
				// The flag is cleared before the prompt appears, so the offer shows only once,
				// even if the user picks "Plus tard".
				DataManager.getInstance(mContext).saveIsFirstLaunch(false);			
				new QuickAlert(mContext).createMessage("", "Nous vous recommandons de télécharger la base pour y accéder hors-connexion. Ce téléchargement prend quelques minutes, voulez-vous le lancer maintenant (180Mo, Wifi recommandé) ?", 
						new QuickAlertButton(TypeButton.NEGATIVE, "Plus tard", null), 
						new QuickAlertButton(TypeButton.POSITIVE, "Oui", new OnQuickAlertButtonSelected() {
							@Override
							public void buttonSelected() {
								// Even after "Oui", the download starts only if canDownloadBase
								// allows it.
								if (DataManager.getInstance(mContext).canDownloadBase()) {
									DataManager.getInstance(mContext).launchDataBaseDownload();
								}
							}
						}));
				// The tutorial opens right after the alert is created, without waiting for an
				// answer. Because it is opened for a result, its RESULT_OK also closes this
				// screen.
				Intent intentTuto = new Intent(mContext, ActivityTuto.class);
				startActivityForResult(intentTuto, Consts.REQUEST_CODE_FINISH);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else {
				DataManager.getInstance(mContext).checkDataBaseAndUpdate();
			}
		}
		else
		{
			new QuickAlert(mContext).createNeutralMessage("", "Vous accédez à l'application en mode hors connexion.");
		}
		
		//GOOGLE ANALYTICS TRACKER ARRIVEE SUR PAGE ACCEUIL		
		EasyTracker.getInstance().setContext(mContext);
		EasyTracker.getTracker().sendView("Android_home");		
	}
	
	/**
	 * Positions form one flat range: first the selected meta-categories, then the user's
	 * organizations. For example, with 5 categories and 3 organizations, position 6 opens
	 * organizations.get(1) and position 8 does nothing.
	 */
	private void doActionFromPosition(int position)
	{
		Log.e("POSITION CLICKED", "POSITION: "+position);
		ArrayList<MetaCategory> metaCats =  DataManager.getInstance(mContext).getMetaCategoriesSelected();
		ArrayList<Organization> organizations = DataManager.getInstance(mContext).getUserOrganizations();
		if(position < metaCats.size())
		{
			final MetaCategory cat = metaCats.get(position);
			// "medicaments" is the only category that opens without checking the account's
			// validated status.
			if(cat.getUri().equals("medicaments"))
			{
				Intent i = new Intent(mContext, ActivityHomeMedics.class);
				startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else
			{
				if(DataManager.getInstance(mContext).isValidatedStatus())
				{
					// A validated category whose uri matches none of the branches below does
					// nothing.
					if(cat.getUri().equals("cancer") || cat.getUri().equals("symptomes") || cat.getUri().equals("radiotherapie") || cat.getUri().equals("infocancer"))
					{
						Intent i = new Intent(mContext, ActivityListCategories.class);
						i.putExtra("argument_categories", cat.getCategories());
						i.putExtra("argument_title", cat.getLabel());
						i.putExtra("argument_uri", cat.getUri());
						startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else if(cat.getUri().equals("mylibrary"))
					{
						Intent intentBibli = new Intent(mContext, ActivityListDocuments.class);
						intentBibli.putExtra("argument_documents", DataManager.getInstance(mContext).getFavorites(null));
						intentBibli.putExtra("argument_title", "Ma Bibliothèque");
						intentBibli.putExtra("argument_uri", "mylibrary");
						startActivityForResult(intentBibli, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else if(cat.getUri().equals("tools"))
					{
						Intent i = new Intent(mContext, ActivityTools.class);
						startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else if(cat.getUri().equals("pages") || cat.getUri().equals("groups"))
					{					
						Intent intentOrga = new Intent(mContext, ActivityListOrganizations.class);
						// Only "pages" and "groups" reach this point, so every other value maps to
						// "group".
						if(cat.getUri().equals("pages"))
						{
							intentOrga.putExtra("argument_group_type", "page");					
						}
						else
						{
							intentOrga.putExtra("argument_group_type", "group");
						}
						startActivityForResult(intentOrga, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
				else
				{
					new QuickAlert(mContext).createNeutralMessage("Attention", "Votre compte n'est pas encore validé");
				}
			}
			
		}
		else if(position < metaCats.size()+organizations.size())
		{
			final Organization orga = organizations.get(position-metaCats.size());
			// The wait dialog is closed at the start of the callback, so it goes away on success
			// and on failure alike.
			ProgressManager.getInstance(mContext).showWaitDialog();
			TCSMedicalClient.getInstance().getDocumentList(mContext, orga.getGroupId(), null, null, new OnFinishClientListener() {
				@Override
				public void onFinishClient(boolean isOk, String message) {
					ProgressManager.getInstance(mContext).dismissDialog();
					if(isOk)
					{							
						Intent i = new Intent(mContext, ActivityListDocuments.class);
						// The document list is read from DataManager only after getDocumentList
						// reports success.
						i.putExtra("argument_documents", DataManager.getInstance(mContext).getCurrentDocuments());
						i.putExtra("argument_title", orga.getGroupLabel());
						i.putExtra("argument_group_type", orga.getGroupType());
						startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
					}
					else
					{
						// On failure, the client's message is shown as it is.
						new QuickAlert(mContext).createNeutralMessage("", message);
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		List<Fragment> fragments = new ArrayList<Fragment>();
		// The first page is always FragmentHomeMedicalFirst. With no layouts, the loop adds
		// nothing and the pager keeps this single page.
		Fragment first = Fragment.instantiate(mContext, FragmentHomeMedicalFirst.class.getName(), new Bundle());		
		fragments.add(first);
		// The layouts are rebuilt on every resume, before their count is read, and the whole
		// fragment list is replaced. This means changes made on other screens show up when the
		// user returns here.
		BlocMedicalManager.getInstance(mContext).constructLayouts();		
		// The loop starts at 1 because page 0 is the first-page fragment. Page i gets layout index
		// i, so the page count equals the number of layouts.
		for (int i = 1; i < BlocMedicalManager.getInstance(mContext).getLayouts().size(); i++) {
			addFragment(fragments,i);
		}
		mAdapter.setFragments(fragments);
	}
	
	private void addFragment(List<Fragment> fragments, int position) {		
		Bundle extras = new Bundle();
		// Tells the fragment which layout index to show.
		extras.putInt(FragmentHomeMedical.ARGUMENT_POSITION, position);
		fragments.add(Fragment.instantiate(mContext, FragmentHomeMedical.class.getName(), extras));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results from screens opened with REQUEST_CODE_FINISH close this one. Other request
		// codes and canceled results leave it open.
		if(resultCode == RESULT_OK && requestCode == Consts.REQUEST_CODE_FINISH)
		{
			setResult(RESULT_OK);
			finish();
			// The transition is applied after finish so that this screen slides out to the right.
			overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the ProgressManager singleton release its state once the activity that used it is
		// destroyed.
		ProgressManager.getInstance(mContext).onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back press asks for confirmation instead of closing right away. "Non" passes no
		// listener. "Oui" ends the activity with RESULT_OK, the same result this screen returns
		// when a child screen closes it.
		new QuickAlert(mContext).createMessage("", "Voulez-vous vraiment quitter l'application ?", 
				new QuickAlertButton(TypeButton.NEGATIVE, "Non", null),
				new QuickAlertButton(TypeButton.POSITIVE, "Oui", new OnQuickAlertButtonSelected() {
					@Override
					public void buttonSelected() {
						setResult(RESULT_OK);
						finish();
					}
				}));	
	}
}
