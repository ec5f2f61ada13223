/*
 * Shows one Document passed in the launching intent, with a row of action icons (favorite, source,
 * report, share, linked documents) and a sliding drawer above a FragmentDocument that renders it.
 * onCreate reads the document and an optional URL from the extras, logs the page view to the
 * tracker and to DataManager, wires each icon, then puts the fragment in its container. Each icon
 * action first checks the network and shows an alert when offline. Child screens start with
 * REQUEST_CODE_FINISH, and onActivityResult uses the result either to close this screen too or to
 * refresh the favorite icon. Landscape switches to a full-screen mode that hides the action bar,
 * drawer and bottom bar.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListLinkedDocumentsAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.fragments.FragmentDocument;
import com.vallezo.tcsmedics.fragments.FragmentListLinkedDocuments;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ShakeDetector;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient.OnFinishClientListener;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.vallezo.tcsmedics.widget.MultiDirectionSlidingDrawer;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;
import com.elletor.utils.QuickAlertButton.TypeButton;
import com.elletor.utils.Utils;

public class ActivityDocument extends FragmentActivity  {

	/**
	 * Extras key for the Document to show. onCreate dereferences the document without a null
	 * check, so every caller must supply it.
	 */
	public static final String ARGUMENT_DOCUMENT = "argument_document";
	/**
	 * Extras key for the URL handed unchanged to FragmentDocument. When it is absent, null is
	 * passed on.
	 */
	public static final String ARGUMENT_URL = "argument_url";

	private ImageView mImageShare, mImageFavorite, mImageSource, mImageSignal, mImageLink;
	private MultiDirectionSlidingDrawer mDrawer;
	private Context mContext;
	/**
	 * Set only when the activity is created in landscape. The first return to portrait reloads the
	 * fragment's web view once and then clears the flag.
	 */
	private boolean mMustReloadWebView;
	private FontTextView mTextViewLabelDoc;
	private Document mDocument;
	private String mUrl, mUrlToLoad;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.activity_document);

		mContext = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mDocument = (Document) extras.get(ARGUMENT_DOCUMENT);
			mUrlToLoad = extras.getString(ARGUMENT_URL);
		}
		
		EasyTracker.getInstance().setContext(mContext);
		// The view name joins id and label, e.g. id 42 with label "Asthme" gives "Android_doc_view
		// 42 - Asthme".
		EasyTracker.getTracker().sendView("Android_doc_view "+mDocument.getId()+" - "+mDocument.getLabel());
		// The same page open is also stored locally as a TrackEvent through DataManager, separate
		// from the tracker call above.
		TrackEvent event = new  TrackEvent(mContext, TrackEvent.EventType.page_open, mDocument, null);
		DataManager.getInstance(mContext).addTrackEvent(event);
		// Landscape at creation goes straight to full screen, because onConfigurationChanged is
		// not called for the starting orientation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			landscapeMode(true);
			mMustReloadWebView = true;
		}
		
		
		if(mDocument.isLinkDocument()){
			getActionBar().setTitle("Source institutionnelle");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		mTextViewLabelDoc =(FontTextView) findViewById(R.id.textViewDocumentLabel);
		mTextViewLabelDoc.setText(mDocument.getLabel());
		
		mImageFavorite = (ImageView) findViewById(R.id.imageViewDocumentFav);
		mImageSource = (ImageView) findViewById(R.id.imageViewDocumentSource);
		mImageSignal = (ImageView) findViewById(R.id.imageViewDocumentSignal);
		mImageShare = (ImageView) findViewById(R.id.imageViewDocumentShare);
		mImageLink = (ImageView) findViewById(R.id.imageViewDocumentLink);

		mImageLink.setColorFilter(getResources().getColor(R.color.color_app));
		
		// The link icon is hidden when there are no linked documents. The block below runs
		// afterwards, so a link document always shows the icon again.
		if(!mDocument.hasLinkedDocs()){
			mImageLink.setVisibility(View.GONE);
		}
		
		// A link document shows the link icon with inverted colors (white on the app color). It
		// hides the source icon and collapses the share icon to zero width, which keeps the share
		// view in the layout but makes it take no space.
		if(mDocument.isLinkDocument()){
			mImageLink.setVisibility(View.VISIBLE);
			mImageLink.setBackgroundColor(getResources().getColor(R.color.color_app));
			mImageLink.setColorFilter(Color.WHITE);
			mImageSource.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = mImageShare.getLayoutParams();
			params.width = 0;
			mImageShare.setLayoutParams(params);
		}

		// This runs after the link block, so an empty or null source hides the source icon in
		// every case.
		if(FormUtils.isNullOrEmpty(mDocument.getSource()))
			mImageSource.setVisibility(View.GONE);

		mImageSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				if(Utils.isNetworkAvailable(mContext)){
					String url = mDocument.getSource();
					// PDF sources are shown through the Google Docs viewer
					if(url.substring(url.length()-3, url.length()).equals("pdf")){
						url = "https://docs.google.com/gview?embedded=true&url="+url;
					}

					Intent i = new Intent(mContext, ActivityDocumentSource.class);
					i.putExtra("title", mDocument.getLabel());
					i.putExtra("url", url);
					// REQUEST_CODE_FINISH lets onActivityResult close this screen as well when the
					// source screen returns RESULT_OK.
					startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				else{
					new QuickAlert(mContext).createNeutralMessage("", "Cette fonctionnalité n'est pas accessible hors connexion");
				}
			}
		});

		mImageSignal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isNetworkAvailable(mContext)){
					EasyTracker.getInstance().setContext(mContext);
					EasyTracker.getTracker().sendEvent("Android_doc_view", "report", mDocument.getId()+" / "+mDocument.getLabel(), null);

					// The comment field is read only when Valider is pressed. The wait dialog
					// stays up until the client calls back.
					final QuickAlert alert = new QuickAlert(mContext);
					final EditText editTextCom = new EditText(mContext);
					editTextCom.setHint("Commentaires");
					alert.setView(editTextCom);
					QuickAlertButton buttonYes = new QuickAlertButton(TypeButton.POSITIVE, "Valider", new OnQuickAlertButtonSelected() {
						@Override
						public void buttonSelected() {
							ProgressManager.getInstance(mContext).showWaitDialog();
							TCSMedicalClient.getInstance().flagDocument(mContext, mDocument.getId(), editTextCom.getText().toString(), 
									new OnFinishClientListener() {
								@Override
								public void onFinishClient(boolean pIsOk,
										String pMessageError) {
									ProgressManager.getInstance(mContext).dismissDialog();
									// The server's message is shown either way. Only a failure
									// gets the "Erreur" title.
									if(!pIsOk){
										new QuickAlert(mContext).createNeutralMessage("Erreur", pMessageError);
									}
									else{
										new QuickAlert(mContext).createNeutralMessage("",pMessageError);
									}

								}
							});
						}
					});

					alert.createMessage("Signaler", "Donnez nous quelques informations supplémentaires", buttonYes, new QuickAlertButton("Annuler"));
				}
				else{
					new QuickAlert(mContext).createNeutralMessage("Signaler", "Cette fonctionnalité n'est pas accessible sans connexion internet.");
				}
			}
		});

		mImageShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isNetworkAvailable(mContext)){
					EasyTracker.getInstance().setContext(mContext);
					EasyTracker.getTracker().sendEvent("Android_doc_view", "share", mDocument.getId()+" / "+mDocument.getLabel(), null);
					// Every "d_mobile" in the URL becomes "d", e.g. ".../d_mobile/12" is shared as
					// "Label : .../d/12".
					String textToShare = mDocument.getLabel()+" : "+mDocument.getUrl().replace("d_mobile", "d");
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
					startActivity(Intent.createChooser(sharingIntent,"Partager avec..."));
				}
				else{
					new QuickAlert(mContext).createNeutralMessage("Partage", "Cette fonctionnalité n'est pas accessible sans connexion internet.");
				}
			}
		});

		// The click listener is attached only for ordinary documents. On a link document the icon
		// is visible but does nothing when tapped.
		if(!mDocument.isLinkDocument()){
			mImageLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.isNetworkAvailable(mContext)){
						// A single linked document opens directly. Two or more are offered in a
						// list dialog, and choosing one opens it and closes the dialog.
						if(mDocument.getLinkedDocs().size() == 1){
							FragmentListLinkedDocuments.goToIndexs(mContext, mDocument.getLinkedDocs().get(0));
						}else{
							final QuickAlert alert = new QuickAlert(mContext);
							ListView listview = new ListView(mContext);
							alert.setView(listview);
							final ListLinkedDocumentsAdapter adapter = new ListLinkedDocumentsAdapter(mContext, mDocument.getLinkedDocs());
							listview.setAdapter(adapter);
							listview.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int positionDialog, long id) {
									FragmentListLinkedDocuments.goToIndexs(mContext, adapter.getItem(positionDialog));
									alert.dismiss();
								}
							});
							alert.createMessage("Documents liés disponibles", null, new QuickAlertButton("Annuler"));
						}
					}
					else{
						new QuickAlert(mContext).createNeutralMessage("Document lié", "Cette fonctionnalité n'est pas accessible sans connexion internet.");
					}
				}
			});
		}
					
		// The initial icon state comes from the local favorites in DataManager, not from the
		// server.
		if(DataManager.getInstance(mContext).containsFavorite(mDocument))
			mImageFavorite.setImageResource(R.drawable.document_tool_fav_on);
		else
			mImageFavorite.setImageResource(R.drawable.document_tool_fav_off);

		mImageFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isNetworkAvailable(mContext)) {
					new QuickAlert(mContext).createNeutralMessage("", "Cette fonctionnalité n'est pas accessible sans connexion internet.");
				}else {
					EasyTracker.getInstance().setContext(mContext);
					// The local favorites decide the direction: removal calls the server directly,
					// while adding goes through the folder picker screen.
					boolean mustRemove = DataManager.getInstance(mContext).containsFavorite(mDocument);
					if(mustRemove){
						OnFinishClientListener onFinish = new OnFinishClientListener() {
							@Override
							public void onFinishClient(boolean pIsOk, String pMessageError) {
								// The local favorite goes only once the server removed it. The
								// message that came back shows either way.
								if (pIsOk) {
									DataManager.getInstance(mContext).removeFavorite(mDocument);
									mImageFavorite.setImageResource(R.drawable.document_tool_fav_off);
								}
								new QuickAlert(mContext).createNeutralMessage("", pMessageError);
								// The removal event is sent even when the server reports a
								// failure.
								EasyTracker.getTracker().sendEvent("Android_doc_view", "fav", "remove "+mDocument.getId()+" / "+mDocument.getLabel(), null);
							}
						};
						// mustRemove is always true here, since adding never reaches this call.
						TCSMedicalClient.getInstance().userHandleFavorites(mContext, mDocument.getId(), mustRemove, null, onFinish);
					}
					else{
						// The document travels in "argument_document_to_save". When a result comes
						// back with that extra, onActivityResult refreshes the icon instead of
						// closing this screen.
						Intent i = new Intent(mContext, ActivityListUserFolders.class);
						i.putExtra("argument_title", "Ajout à ma bibliothèque");
						i.putExtra("argument_document_to_save", mDocument);
						startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		});

		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		// The drawer starts open, and tapping the title toggles it.
		mDrawer.open();
		
		mTextViewLabelDoc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDrawer.isOpened())
					mDrawer.close();
				else
					mDrawer.open();	
			}
		});

		// getNavMenuUri must be non-null here. "tools" documents lose the source, share and report
		// icons and the drawer, and show their label as the title.
		if(mDocument.getNavMenuUri().equals("tools")){
			mImageSource.setVisibility(View.GONE);
			mImageShare.setVisibility(View.GONE);
			mImageSignal.setVisibility(View.GONE);
			mDrawer.setVisibility(View.GONE);
			getActionBar().setTitle(mDocument.getLabel());
		}

		// The fragment is set on every onCreate, in place of one restored with the activity.
		// commitAllowingStateLoss lets the commit go through even after the state has been saved.
		getFragmentManager().beginTransaction().replace(R.id.containerFragmentDocument, FragmentDocument.getInstance(mUrlToLoad, mDocument, false)).commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu provides action_go_menu, which is handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.accueil, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case android.R.id.home:
			// Up closes this screen with the reverse slide, the same as onBackPressed.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.action_go_menu:


			Intent i = new Intent(mContext, ActivityMenu.class);
			// The menu is started with REQUEST_CODE_FINISH, so an OK result from it also closes
			// this screen.
			startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);

			break;
		}

		// Both handled items still fall through to the superclass, whose return value is passed
		// on.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode,
			Intent data) {
		super.onActivityResult(pRequestCode, pResultCode, data);
		if(pResultCode == RESULT_OK){
			if(pRequestCode == Consts.REQUEST_CODE_FINISH){
				// An OK result without the saved-document extra is passed up as RESULT_OK before
				// finishing. A parent that started this screen with the same code closes in turn,
				// so the whole chain of screens unwinds.
				if(data == null || data.getExtras() == null || data.getExtras().get("argument_document_to_save") == null){
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
				}else{
					// The folder screen returned the document, so the icon is read again from
					// local favorites.
					if(DataManager.getInstance(mContext).containsFavorite(mDocument))
						mImageFavorite.setImageResource(R.drawable.document_tool_fav_on);
					else
						mImageFavorite.setImageResource(R.drawable.document_tool_fav_off);  
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Shake detection is active only between onResume and onPause of this screen.
		ShakeDetector.getInstance(mContext).onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ShakeDetector.getInstance(mContext).onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets ProgressManager release its dialog state for this context.
		ProgressManager.getInstance(mContext).onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		// Android calls this only when the activity declares that it handles orientation changes
		// itself. Otherwise the activity is recreated and the check in onCreate applies.
		super.onConfigurationChanged(pNewConfig);
		
		
		if(pNewConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			landscapeMode(true);
		}else if(pNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			landscapeMode(false);
		}
		
	}

	/**
	 * Public so that code holding this activity can close the drawer.
	 */
	public void closeDrawer(){
		mDrawer.close();
	}
	
	private void landscapeMode(boolean pActive){
		if(pActive){
			// Before Jelly Bean, full screen is set through window flags. From Jelly Bean on, it
			// is set through the decor view's system UI visibility.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
			     
			     View decorView = getWindow().getDecorView();
			     // Hide the status bar.
			     int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			     decorView.setSystemUiVisibility(uiOptions);
			}
			
			getActionBar().hide();
			// The drawer and bottom bar are looked up by id, so the "tools" case is also shown
			// again by the portrait branch.
			findViewById(R.id.drawer).setVisibility(View.GONE);
			findViewById(R.id.layoutDocumentsBottomBar).setVisibility(View.GONE);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    // Setting FLAG_FORCE_NOT_FULLSCREEN overrides the FLAG_FULLSCREEN set for
			    // landscape, which stays on the window.
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
			                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
			     
			     View decorView = getWindow().getDecorView();
			     // Show the status bar again.
			     int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			     decorView.setSystemUiVisibility(uiOptions);
			}

			// The reload runs at most once, on the first portrait switch after a landscape start.
			if(mMustReloadWebView)
				FragmentDocument.getInstance(mUrlToLoad, mDocument, true).reloadWebview();
			
			mMustReloadWebView = false;
			getActionBar().show();
			findViewById(R.id.drawer).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutDocumentsBottomBar).setVisibility(View.VISIBLE);
		}
	}

}
