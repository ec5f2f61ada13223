/*
 * Models a document or folder node parsed from JSON, building nested children and linked documents
 * recursively through the same constructors. The constructors that take an extra argument set a
 * field before populateDocument runs. A preset nav menu uri is kept over the JSON one, and the
 * sticky list id is handed to every child. Linked documents are kept only if
 * DataManager.canAddLinkedDoc accepts them. Equality compares ids only. Ordering places tools that
 * have a sort id first, then falls back to case-insensitive label order.
 */
package com.vallezo.tcsmedics.model;

import android.content.Context;

import com.vallezo.tcsmedics.data.DataManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Document implements Serializable, Comparable<Document>, Cloneable
{
	private String mId;
	private String mLabel;
	private String mUri;
	private String mUrl;
	private String mType;
	/**
	 * -1 for ordinary items, and 0 to 2 for the three tools recognised in populateDocument;
	 * compareTo puts higher values first.
	 */
	private int mToolSortId;
	private String mSource;
	private String mContentType;
	private String mNavMenuUri;
	private ArrayList<Document> mChildren;
	private String mObjectType;
	private ArrayList<Document> mLinkedDocs;
	private int mColor;
	private String mSubstActives;
	private boolean mHasHtml;
	private boolean mHasIndexes;
	private ArrayList<String> mStatusTypeId;
	private ArrayList<String> mSpecialitiesId;
	private String mTarget;
	
	private String mMetaAuthor;
	private String mMetaUpdate;
	private String mMetaUpdateYear;
	private String mMetaScreenshot;
	
	/**
	 * True for documents built as entries of another document's linked_docs.
	 */
	private boolean mLinkDocument;
	
	/**
	 * Values for mStickyListId. A document built without a sticky id keeps the default 0, which
	 * equals STICKY_ID_LAST_VIEW.
	 */
	public static int STICKY_ID_LAST_VIEW = 0;
	public static int STICKY_ID_FAVORITES = 1;
	
	private int mStickyListId;
	
	/**
	 * Manual constructor in which type also serves as the nav menu uri; every field not passed in,
	 * including the lists, stays null.
	 */
	public Document(String id, String label, String uri, String type, int stickyListId, int toolSortId)
	{
		mId = id;
		mLabel = label;
		mUri = uri;
		mNavMenuUri = type;
		mType = type;
		mStickyListId = stickyListId;
		mToolSortId = toolSortId;
	}
	
	public Document(Context context, JSONObject document)
	{
		populateDocument(context, document);
	}
	
	public Document(Context context, JSONObject document, boolean linkDocument)
	{
		mLinkDocument = linkDocument;
		populateDocument(context, document);
	}

	/**
	 * Set before populating so that the null check in populateDocument keeps this value. Passing
	 * null falls back to the JSON nav_menu_uri.
	 */
	public Document(Context context, JSONObject document, String navMenuUri)
	{
		mNavMenuUri = navMenuUri;
		populateDocument(context, document);
	}
	
	public Document(Context context, JSONObject document, int stickyListId)
	{
		mStickyListId = stickyListId;
		populateDocument(context, document);
	}
	
	private void populateDocument(Context context, JSONObject document)
	{
		mId = document.optString("ID");
		mLabel = document.optString("label");
		mUri = document.optString("uri");
		mUrl = document.optString("mobileWebviewerUrl");
		mType = document.optString("type");
		mSource = document.optString("source");
		mContentType = document.optString("contentType");
		// A value preset by a constructor wins over the JSON key.
		if(mNavMenuUri == null)
			mNavMenuUri = document.optString("nav_menu_uri");
		// Must be read before populateChildren, which compares the object type.
		mObjectType = document.optString("objectType");
		mSubstActives = document.optString("substActives");
		mTarget = document.optString("target");
		
		mHasIndexes = document.optBoolean("has_indexes");
		mHasHtml = document.optBoolean("has_html");

		populateChildren(context, document.optJSONArray("children"));
		populateLinkedDocs(context, document.optJSONArray("linked_docs"));
		
		// optString returns "" for a missing key, and "".split(";") yields one empty element, so
		// both lists then hold a single "" entry. A value of "3; 7" gives "3" and "7" after
		// trimming.
		populateStatusAndSpecialitiesId(document.optString("status_type_ids"), document.optString("specialities_ids"));
		
		mMetaUpdate = document.optString("meta_pubdate");
		mMetaAuthor = document.optString("meta_author");
		mMetaScreenshot = document.optString("meta_screenshot");
		mMetaUpdateYear = document.optString("meta_pubdate_year");
		
		// Reset first, then set only for the three known tool uris. For example, nav menu uri
		// "tools" with uri "natif_score-glasgow" gives 1, and any other uri stays -1.
		mToolSortId = -1;
		
		if(getNavMenuUri().equals("tools"))
		{
			if(getUri().equals("natif_calcul-clairance-creatinine"))
				mToolSortId = 2;
			else if(getUri().equals("natif_score-glasgow"))
				mToolSortId = 1;
			else if(getUri().equals("natif_tableau-equianalgesie-morphinique"))
				mToolSortId = 0;
		}
	}
	
	private void populateStatusAndSpecialitiesId(String status, String specialities)
	{
		mStatusTypeId = new ArrayList<String>();
		mSpecialitiesId = new ArrayList<String>();
		
		String[] arrayStatus = status.split(";");
		String[] arraySpecialities = specialities.split(";");
		
		for(int i = 0 ; i < arrayStatus.length ; i++)
		{
			try
			{
				mStatusTypeId.add(arrayStatus[i].trim());
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		
		for(int i = 0 ; i < arraySpecialities.length ; i++)
			mSpecialitiesId.add(arraySpecialities[i].trim());
	}
	
	public void populateChildren(Context context, JSONArray arrayChildren)
	{
		// Folders always get a list, possibly empty, while other documents without children keep
		// null. Children inherit only mStickyListId, not the nav menu uri or the link flag.
		if(arrayChildren != null && arrayChildren.length() > 0)
		{
			mChildren = new ArrayList<Document>();
			
			for(int i = 0 ; i < arrayChildren.length() ; i++)
				mChildren.add(new Document(context, arrayChildren.optJSONObject(i), mStickyListId));
		}
		else if(getObjectType().equals("folder"))
			mChildren = new ArrayList<Document>();
	}
	
	public void populateLinkedDocs(Context context, JSONArray arrayLinkedDocs)
	{
		// The list stays null for a missing or empty array. It can still end up empty if every
		// entry is rejected, which is why hasLinkedDocs checks both cases.
		if(arrayLinkedDocs != null && arrayLinkedDocs.length() > 0)
		{
			mLinkedDocs= new ArrayList<Document>();
			
			for(int i = 0 ; i < arrayLinkedDocs.length() ; i++)
			{
				// Each linked document is parsed in full, including its own children and linked
				// docs, before the DataManager check decides whether to keep it.
				Document doc = new Document(context, arrayLinkedDocs.optJSONObject(i), true);
				if(DataManager.getInstance(context).canAddLinkedDoc(doc))
					mLinkedDocs.add(doc);
			}
		}
	}
	
	public String getId()
	{
		return mId;
	}
	public void setId(String id)
	{
		this.mId = id;
	}
	public String getLabel()
	{
		return mLabel;
	}
	public void setLabel(String label)
	{
		this.mLabel = label;
	}
	public String getUri()
	{
		return mUri;
	}
	public void setUri(String uri)
	{
		this.mUri = uri;
	}
	public String getMetaUpdate()
	{
		return mMetaUpdate;
	}
	public void setMetaUpdate(String version)
	{
		this.mMetaUpdate = version;
	}
	public String getMetaAuthor()
	{
		return mMetaAuthor;
	}
	public void setMetaAuthor(String author)
	{
		this.mMetaAuthor = author;
	}
	public String getMetaScreenshot()
	{
		return mMetaScreenshot;
	}
	public void setMetaScreenshot(String meta)
	{
		this.mMetaScreenshot = meta;
	}
	
	public String getMetaUpdateYear()
	{
		return mMetaUpdateYear;
	}
	public void setMetaUpdateYear(String metaUpdateYear)
	{
		this.mMetaUpdateYear = metaUpdateYear;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	public void setUrl(String url)
	{
		this.mUrl = url;
	}
	public String getType()
	{
		return mType;
	}
	public void setType(String type)
	{
		this.mType = type;
	}
	public String getSource()
	{
		return mSource;
	}
	public void setSource(String source)
	{
		this.mSource = source;
	}
	public String getContentType()
	{
		return mContentType;
	}
	public void setContentType(String contentType)
	{
		this.mContentType = contentType;
	}
	public String getNavMenuUri()
	{
		return mNavMenuUri;
	}
	public void setNavMenuUri(String navMenuUri)
	{
		this.mNavMenuUri = navMenuUri;
	}
	public ArrayList<Document> getChildren()
	{
		return mChildren;
	}
	public void setChildren(ArrayList<Document> children)
	{
		this.mChildren = children;
	}
	public String getObjectType()
	{
		return mObjectType;
	}
	public void setObjectType(String objectType)
	{
		this.mObjectType = objectType;
	}
	public int getColor()
	{
		return mColor;
	}
	public void setColor(int color)
	{
		this.mColor = color;
	}
	public boolean hasHtml()
	{
		return mHasHtml;
	}
	public void setHasHtml(boolean hasHtml)
	{
		this.mHasHtml = hasHtml;
	}
	public boolean hasIndexes()
	{
		return mHasIndexes;
	}
	public void setHasIndexes(boolean hasIndexes)
	{
		this.mHasIndexes = hasIndexes;
	}
	public int getStickyListId()
	{
		return mStickyListId;
	}
	public void setStickyListId(int mStickyListId)
	{
		this.mStickyListId = mStickyListId;
	}
	public String getSubstActives()
	{
		return mSubstActives;
	}
	public void setSubstActives(String substActives)
	{
		this.mSubstActives = substActives;
	}
	public boolean isLinkDocument()
	{
		return mLinkDocument;
	}
	public void setLinkDocument(boolean linkDocument)
	{
		this.mLinkDocument = linkDocument;
	}
	
	public ArrayList<Document> getLinkedDocs()
	{
		return mLinkedDocs;
	}
	
	public void setLinkedDocs(ArrayList<Document> linkedDocs)
	{
		this.mLinkedDocs = linkedDocs;
	}

	public ArrayList<String> getSpecialitiesId()
	{
		return mSpecialitiesId;
	}

	public void setSpecialitiesId(ArrayList<String> specialitiesId)
	{
		this.mSpecialitiesId = specialitiesId;
	}

	public ArrayList<String> getStatusTypeId()
	{
		return mStatusTypeId;
	}
	
	public void setStatusTypeId(ArrayList<String> statusTypeId)
	{
		this.mStatusTypeId = statusTypeId;
	}
	
	/**
	 * Returned boxed so that compareTo can call Integer.compareTo on it.
	 */
	public Integer getToolSortId()
	{
		return mToolSortId;
	}
	
	public void setToolSortId(int toolSortId)
	{
		this.mToolSortId = toolSortId;
	}
	
	public String getTarget()
	{
		return mTarget;
	}
	
	public void setTarget(String target)
	{
		this.mTarget = target;
	}
	
	@Override
	public int compareTo(Document another)
	{
		// When both are tools, the comparison is reversed, so higher sort ids come first.
		// Clairance (2), Glasgow (1) and the morphine table (0) precede every -1 tool, and two -1
		// tools fall back to lowercase label order. Outside tools, only labels are compared.
		if(getNavMenuUri().equals("tools") && another.getNavMenuUri().equals("tools"))
		{
			if(getToolSortId() == -1 && another.getToolSortId() == -1)
				return mLabel.toLowerCase().compareTo(another.getLabel().toLowerCase());
			else
				return another.getToolSortId().compareTo(getToolSortId());
		}
		else
			return mLabel.toLowerCase().compareTo(another.getLabel().toLowerCase());
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Casts without a type check and compares ids only, so two documents with the same id are
		// equal whatever their other fields hold.
		return mId.equals(((Document)o).getId());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly, so the clone shares the children, linked docs and
		// id lists with the original.
		return super.clone();
	}
	
	public String getStickyListLabel()
	{
		// Any id other than STICKY_ID_FAVORITES, including the default 0, gives the last-viewed
		// label.
		return mStickyListId == STICKY_ID_FAVORITES ? "FAVORIS" : "DERNIERS CONSULT\u00c9S";
	}
	
	public boolean hasLinkedDocs()
	{
		if(mLinkedDocs != null && mLinkedDocs.size() > 0)
			return true;
		else
			return false;
	}
	
}
