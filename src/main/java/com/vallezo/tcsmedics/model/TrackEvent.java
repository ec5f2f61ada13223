/*
 * Builds one analytics event in its constructor and serializes it with getEventFormatted into a
 * JSONObject with fixed keys. The URL, document id, label and category come from an optional
 * Document, and search words replace the document label when given. With no document, only
 * zip_download and search get a preset label, URL and category; other types leave those fields
 * null. The remaining fields are the user id from DataManager, fixed channel and platform strings,
 * a local timestamp, the app version from the package manager, and the connectivity mode at
 * creation time.
 */
package com.vallezo.tcsmedics.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.vallezo.tcsmedics.data.DataManager;
import com.elletor.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackEvent implements Serializable{

	// --------------- Instances Variables ------------------
	private EventType mEventType;
	private String mUrl;
	private String mReferer;
	private String mDocId;
	private String mLabel;
	private String mUid;
	private String mCategory;
	private String mChanel;
	private String mPlatform;
	private String mTime;
	private String mApp;
	private String mMode;
	
	/**
	 * Event type
	 */
	public enum EventType {
		/**
		 * Constant names match, character for character, the strings that getEventTypeString
		 * sends.
		 */
		page_open, index_clic, index_open, zip_download, search;
	}
	
	public TrackEvent(Context context, EventType eventType, Document document, String searchWords){
		
		// Event Type
		this.mEventType=eventType;
		
		// gets some information from a Document (document can be null)
		if(document != null){
			mUrl = document.getUrl();
			// An empty URL falls back to the document's source.
			if(mUrl.equals("")){
				mUrl = document.getSource();
			}
			mDocId = document.getId();
			// Non-null search words win over the document label, so the event records the query
			// rather than the title.
			if(searchWords == null){
				mLabel = document.getLabel();
			}
			else{
				mLabel = searchWords;
			}
			mCategory = document.getNavMenuUri();
		}
		// no document
		else{
			// For page_open, index_clic or index_open without a document, url, doc id, label and
			// category all stay null.
			if(eventType == EventType.zip_download){
				mLabel = "Téléchargement en cours de la base de médicaments";
				mUrl = "mob://zip-download";
				mCategory = "medicaments";
			}
			else if(eventType == EventType.search){
				mLabel = searchWords;
				mUrl = "mob://searching";
				mCategory = "medicaments";
			}
		}
		
		// referer
		mReferer = null;
		
		// uid
		mUid = DataManager.getInstance(context).getUserId();

		// chanel
		mChanel = "Mobile";
		
		// platform
		mPlatform = "Android";
				
		// Time (yyyy-MM-dd HH:mm:ss)
		// The pattern gives a 24-hour timestamp, year-month-day then hour:minute:second.
		mTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance()).toString();
		// falls back to "kk" when "HH" is left unformatted
		if(mTime.contains("HH")){
			mTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance()).toString();
		}
		
		// App version
		PackageInfo pInfo;
		// Fallback value, kept only if the package lookup below throws.
		mApp = "Medics v1";
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			// For example, versionName "2.3" gives "Medical v2.3".
			mApp = "Medical v" + version;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Mode
		if(Utils.isNetworkAvailable(context)){
			// Connectivity is sampled when the event is built, not when it is sent.
			mMode = "Online";
		}
		else{
			mMode = "Offline";
		}
	}	
	
	
	/// -----------------------------------------------------
	/// ---------------- Getters & Setters ------------------
	/// -----------------------------------------------------
	
	/**
	 * Gets a JSON from the current TrackEvent
	 * @return the event as a JSONObject
	 */
	public JSONObject getEventFormatted(){
		// org.json's put with a null value removes the key, so referer, which is always null from
		// the constructor, and any other null field are absent from the output.
		JSONObject jsonEvent = new JSONObject();
		try{
			jsonEvent.put("type", getEventTypeString());
			jsonEvent.put("url", getUrl());
			jsonEvent.put("referer", getReferer());
			jsonEvent.put("doc_id", getDocId());
			jsonEvent.put("label", getLabel());
			jsonEvent.put("uid", getUid());
			jsonEvent.put("category", getCategory());
			jsonEvent.put("chanel", getChanel());
			jsonEvent.put("platform", getPlatform());
			jsonEvent.put("time", getTime());
			jsonEvent.put("app", getApp());
			jsonEvent.put("mode", getMode());
		}catch(JSONException je){
			// If a put fails, the object is still returned holding only the keys added before the
			// failure.
			je.printStackTrace();
		}
		return jsonEvent;
	}
	
	/**
	 * Event type
	 * @return the event type (enum)
	 */
	public EventType getEventType() {
		return mEventType;
	}
	
	/**
	 * Event type's string formatted
	 * @return the event type (string)
	 */
	public String getEventTypeString(){
		// Every constant has its own case returning its name; the default branch covers
		// zip_download.
		String eventString = "zip_download";
		switch(mEventType){
		case page_open : 
			eventString = "page_open";
			break;
		case index_clic : 
			eventString = "index_clic";
			break;
		case index_open : 
			eventString = "index_open";
			break;
		case search : 
			eventString = "search";
			break;
		default : 
			eventString = "zip_download";
			break;
		
		}
		return eventString;
	}

	public void setEventType(EventType type) {
		this.mEventType = type;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getReferer() {
		return mReferer;
	}

	public void setReferer(String referer) {
		this.mReferer = referer;
	}

	public String getDocId() {
		return mDocId;
	}

	public void setDocId(String docId) {
		this.mDocId = docId;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getChanel() {
		return mChanel;
	}

	public void setChanel(String chanel) {
		this.mChanel = chanel;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public void setPlatform(String platform) {
		this.mPlatform = platform;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		this.mTime = time;
	}

	public String getApp() {
		return mApp;
	}

	public void setApp(String app) {
		this.mApp = app;
	}

	public String getMode() {
		return mMode;
	}

	public void setMode(String mode) {
		this.mMode = mode;
	}
	
	

}
