/*
 * Displays one Document in a WebView built in code. onCreateView reads the document and URL that
 * getInstance stored as arguments, then initWebview configures the view and calls loadWebView.
 * That method picks the source: a network URL carrying the user id, a Google Docs viewer link for
 * tool PDFs, or a page that ConstructPageTask assembles from cached templates and database HTML.
 * The WebViewClient hides the view when a page starts. When it finishes, the client either
 * restarts loading after the about:blank page that clearWebView sets, or calls scrollToPosition to
 * jump to an index and reveal the view.
 */
package com.vallezo.tcsmedics.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.StorageUtils;
import com.elletor.utils.Utils;

@SuppressLint("ValidFragment")
public class FragmentDocument extends Fragment {

	private WebView mWebViewInfo;
	/**
	 * Reset by every loadWebView; it becomes true only when scrollToPosition runs while the
	 * progress bar is already gone, and after that scrollToPosition does nothing until the next
	 * load.
	 */
	private boolean mWebviewAlreadyScrolled;
	private RelativeLayout mFrameWebview;
	private Context mContext;
	private ProgressBar mProgress;
	private View mMainView;
	private String mUrlToLoad;

	private float mCurrentScrollPosition;
	private Document mDocument;
	/**
	 * Set by clearWebView so that the about:blank page finishing triggers a fresh loadWebView;
	 * loadWebView clears it again.
	 */
	private boolean mMustLoadWebview;
	/**
	 * Last fragment created by getInstance(..., false), shared statically and returned when
	 * justGetInstance is true.
	 */
	private static FragmentDocument mInstance;
	private static final int MIN_CLICK_DISTANCE = 15;

	private float mPressedX, mPressedY;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// Retained fields survive activity recreation; because onDestroyView nulls mMainView, the
		// next onCreateView inflates and rebuilds the WebView with the new activity.
		setRetainInstance(true);
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.fragment_document, null);
			Bundle extras = getArguments();
			if (extras != null){
				// The keys must match those written in getInstance; the URL is stored with
				// putSerializable but read with getString, which works because the value is a
				// String.
				mDocument = (Document) extras.get("argument_document");
				mUrlToLoad = extras.getString("argument_url");
			}
			mFrameWebview = (RelativeLayout) mMainView.findViewById(R.id.frameWebview);
			mProgress = (ProgressBar) mMainView.findViewById(R.id.progressBarInfoWebView);
			initWebview();
		}
		return mMainView;
	}
	
	private void initWebview() {
		mWebViewInfo = new WebView(mContext);
		mWebViewInfo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mFrameWebview.addView(mWebViewInfo);

		mWebViewInfo.getSettings().setAllowFileAccess(true);
		mWebViewInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebViewInfo.getSettings().setJavaScriptEnabled(true);
		mWebViewInfo.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebViewInfo.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebViewInfo.setScrollbarFadingEnabled(true);
		mWebViewInfo.getSettings().setUseWideViewPort(true);
		mWebViewInfo.getSettings().setLoadWithOverviewMode(true);
		mWebViewInfo.getSettings().setBuiltInZoomControls(true);
		mWebViewInfo.getSettings().setDefaultTextEncodingName("utf-8");

		if(mUrlToLoad != null && mUrlToLoad.equals(mDocument.getSource())){
			mWebViewInfo.getSettings().setBuiltInZoomControls(true);
		}
		
		mWebViewInfo.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Keeps a half-rendered page hidden behind the progress bar until scrollToPosition
				// reveals it.
				hideWebView();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// about:blank with the flag set means clearWebView finished, so the real content
				// is loaded again; any other finished page gets its index scroll.
				if(url.equals("about:blank") && mMustLoadWebview){
					loadWebView();
				}else{
					scrollToPosition(true);
				}

				// Clears the WebView's back/forward list after every page, including about:blank.
				mWebViewInfo.clearHistory();
			}
		});

		mWebViewInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				((ActivityDocument)getActivity()).closeDrawer();
				return false;
			}
		});

		loadWebView();
	}
	
	/**
	 * The branches run in this order: remote-only HTML that needs a network; medication documents
	 * rebuilt from the local database; then the URL-based cases.
	 */
	private void loadWebView(){
		mMustLoadWebview = false;
		// The user id is sent to the server as the userId query parameter.
		String token = DataManager.getInstance(mContext).getUserId();
		mWebviewAlreadyScrolled = false;
		if (!mDocument.hasHtml() && !mDocument.hasIndexes() && mDocument.getContentType().equals(Consts.DOC_CONTENT_TYPE_HTML)) {
			if(!Utils.isNetworkAvailable(mContext)) {
				new QuickAlert(mContext).createNeutralMessage("",  "Ce document n'est exceptionnellement pas accessible hors connexion");
			}else{
				if (mDocument.getNavMenuUri().equals(Consts.URI_TOOLS)) {
					String url = mDocument.getUrl() + "?header=false&pagenbr=false&userId=" + token;
					mWebViewInfo.loadUrl(url);
				}else{
					mDocument.setContentType(Consts.DOC_CONTENT_TYPE_HTML);
					mWebViewInfo.loadUrl(mDocument.getSource());
				}
			}
		} else {
			if (DataBaseHelper.checkDataBase(mContext) && !mDocument.isLinkDocument() && mDocument.getNavMenuUri().equals(Consts.URI_MEDS)) {
				ConstructPageTask task = new ConstructPageTask();
				task.execute();
			} else {
				if (mDocument.getContentType().equals(Consts.DOC_CONTENT_TYPE_HTML)) {
					String url = mDocument.getUrl() + "?header=false&pagenbr=false&userId=" + token;
					mWebViewInfo.loadUrl(url);
				} else {
					if (mDocument.getNavMenuUri().equals(Consts.URI_TOOLS)) {
						if(mUrlToLoad.endsWith(".pdf")){
							// PDF URLs go through the Google Docs viewer as its url parameter, so
							// the WebView displays rendered pages instead of a file.
							mWebViewInfo.loadUrl("https://docs.google.com/gview?embedded=true&url="+mUrlToLoad);
						}else{
							mWebViewInfo.loadUrl(mUrlToLoad);
						}
					} else {
						if(mUrlToLoad.contains("#")){
							mWebViewInfo.loadUrl(mUrlToLoad.replace("#", "&userId="+token+"#"));
						}else{
							String url = mUrlToLoad + "?header=false&userId=" + token;
							mWebViewInfo.loadUrl(url);
						}
					}
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
	}
	
	/**
	 * Asks the page's own JavaScript to jump to the indexed position, then shows the WebView and
	 * hides the progress bar.
	 */
	private void scrollToPosition(boolean fromPageFinished){
		if(!mWebviewAlreadyScrolled){
			if(mDocument.hasIndexes()){
				
				if (mDocument.getContentType().equals(Consts.DOC_CONTENT_TYPE_PDF)) {
					String[] args = mUrlToLoad.split("/");
					if(args.length > 9){
						if(args[9].contains("?")){
							args[9] = args[9].substring(0, args[9].indexOf("?"));
						}
						String javascript = "javascript:autoScroll("+args[8]+","+args[9]+","+args[7]+")";
						mWebViewInfo.loadUrl(javascript);
					}else{
						if(!fromPageFinished && mUrlToLoad.contains("#")){
							hideWebView();
							clearWebView();
							mWebviewAlreadyScrolled = true;
							return;
						}
					}
				} else {
					// The URL is inserted between single quotes, so it must not itself contain
					// one.
					if (mDocument.getContentType().equals(Consts.DOC_CONTENT_TYPE_HTML) || DataBaseHelper.checkDataBase(mContext)) {
						String javascript = "javascript:scrollToHashHtml('"+mUrlToLoad+"')";
						mWebViewInfo.loadUrl("javascript:scrollOf()");
						mWebViewInfo.loadUrl(javascript);
						mWebViewInfo.loadUrl("javascript:scrollOf()");
						mWebViewInfo.loadUrl(javascript);
					}
				}
				}
			// On the first call after onPageStarted the progress bar is still visible, so the flag
			// stays false and only the visibility swap happens.
			if(mProgress.getVisibility() == View.GONE){
				mWebviewAlreadyScrolled = true;
				mCurrentScrollPosition = mWebViewInfo.getScrollY();
			}
			mWebViewInfo.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the default cache mode and runs loadWebView again, which resets the scroll flag so
	 * the index jump repeats; the view stays hidden until a page finishes.
	 */
	public void reloadWebview(){
		mWebViewInfo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebViewInfo.reload();
		loadWebView();
		mWebViewInfo.setVisibility(View.GONE);
		mWebViewInfo.clearHistory();
	}
	
	/**
	 * Reloads by way of a blank page: the flag set here makes onPageFinished for about:blank call
	 * loadWebView.
	 */
	public void clearWebView() {
		mWebViewInfo.stopLoading();
		mMustLoadWebview = true;
		mWebViewInfo.loadUrl("about:blank");
		mWebViewInfo.clearHistory();
	}
	
	public static boolean instanceExists() {
		return mInstance != null;
	}

	/**
	 * With justGetInstance true, the arguments are ignored and the stored fragment, which may be
	 * null, is returned; otherwise a new fragment replaces it.
	 */
	public static FragmentDocument getInstance(String urlToLoad, Document document, boolean justGetInstance) {
		if(justGetInstance){
			return mInstance;
		}else{
			mInstance = new FragmentDocument();
			Bundle args = new Bundle();
			args.putSerializable("argument_document", document);
			args.putSerializable("argument_url", urlToLoad);
			mInstance.setArguments(args);
			return mInstance;	
		}
	}

	/**
	 * Builds a full page from header.tpl, the document's database HTML and footer.tpl, all from
	 * the cache directory, off the UI thread.
	 */
	class ConstructPageTask extends AsyncTask<Void, Void, Void> {

		private String mContent;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgress.setVisibility(View.GONE);
			// The content is null when any step in doInBackground threw, for example a missing
			// template or database row.
			if (mContent == null) {
				new QuickAlert(mContext).createNeutralMessage("",  "Ce document n'est exceptionnellement pas accessible hors connexion");
				return;
			}
			// The cache-directory base URL lets the remaining relative references in the page
			// resolve to local files.
			mWebViewInfo.loadDataWithBaseURL("file://" + StorageUtils.getCacheDirectory(mContext).getAbsolutePath() + "/", mContent, "text/html", "utf-8", null);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String urlAdress = StorageUtils.getCacheDirectory(mContext).getAbsolutePath() + "/header.tpl";
				mContent = ProjectUtils.getStringFromFile(urlAdress);
				mContent = mContent.replace("../js/", "file://" + StorageUtils.getCacheDirectory(mContext).getAbsolutePath() + "/js/");
				mContent = mContent.replace("../css/", "file://" + StorageUtils.getCacheDirectory(mContext).getAbsolutePath() + "/css/");
				String contentBody = DatabaseAdapter.getInstance(mContext).readDBHTMLWithId(mContext, mDocument.getId());
				// Only these exact wrapper strings are stripped, so the body can sit between the
				// header and the footer.
				contentBody = contentBody.replace("<html><body>", "");
				contentBody = contentBody.replace("</body></html>", "");
				contentBody = contentBody.replace("''''", "");
				String contentFooter = ProjectUtils.getStringFromFile(StorageUtils.getCacheDirectory(mContext).getAbsolutePath() + "/footer.tpl");
				mContent +=  contentBody + contentFooter;
			} catch (Exception e) {
				e.printStackTrace();
				mContent = null;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Shown before the background work starts; onPostExecute hides it whether or not the
			// build succeeded.
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}
	
	/**
	 * Reversed by scrollToPosition once the page is ready.
	 */
	private void hideWebView(){
		mWebViewInfo.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}
	
	public boolean isWebviewAlreadyScrolled() {
		return mWebviewAlreadyScrolled;
	}

	public void setWebviewAlreadyScrolled(boolean webviewAlreadyScrolled) {
		mWebviewAlreadyScrolled = webviewAlreadyScrolled;
	}

	public String getUrlToLoad() {
		return mUrlToLoad;
	}
	public void setUrlToLoad(String urlToLoad) {
		mUrlToLoad = urlToLoad;
	}
	public Document getDocument() {
		return mDocument;
	}
	public void setDocument(Document document) {
		mDocument = document;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained instance outlives its activity: the next view is built with the new one.
		mMainView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
