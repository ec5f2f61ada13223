/*
 * Holds one entry of a document's index, such as its label, page, scroll position, anchor and url,
 * parsed from JSON. Child entries are built recursively from a "children" array. Every string
 * field defaults to an empty string through optString when its key is missing. clone returns a
 * shallow copy, so a clone and its source share the same children list.
 */
package com.vallezo.tcsmedics.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Index implements Serializable, Cloneable
{
	private String mDocId;
	private String mDocUri;
	private String mIndex;
	private String mLabel;
	private String mPage;
	private String mScrollPosition;
	private String mUrl;
	private String mAnchor;
	private String mRelativeOrder;
	private ArrayList<Index> mChildren;
	
	public Index(JSONObject index)
	{
		// The JSON "ID" is stored as the owning document's id, alongside doc_uri.
		mDocId = index.optString("ID");
		mDocUri = index.optString("doc_uri");
		mIndex = index.optString("index");
		mLabel = index.optString("label");
		mPage = index.optString("page");
		mScrollPosition = index.optString("scroll_position");
		mUrl = index.optString("mobileWebviewerUrl");
		mRelativeOrder = index.optString("relative_order");
		mAnchor = index.optString("entryAnchor");
		
		JSONArray arrayChildren = index.optJSONArray("children");
		
		// Children are null when the key is missing and empty when the array is empty; hasChild
		// treats both as having no children.
		if(arrayChildren != null)
		{
			mChildren = new ArrayList<Index>();
		
			for(int i = 0 ; i < arrayChildren.length() ; i++)
				mChildren.add(new Index(arrayChildren.optJSONObject(i)));
		}
	}
	
	public String getDocUri()
	{
		return mDocUri;
	}

	public void setDocUri(String docUri)
	{
		this.mDocUri = docUri;
	}

	public String getDocId()
	{
		return mDocId;
	}
	
	public void setDocId(String docId)
	{
		this.mDocId = docId;
	}
	
	public String getLabel()
	{
		return mLabel;
	}
	public void setLabel(String label)
	{
		this.mLabel = label;
	}
	public String getPage()
	{
		return mPage;
	}
	public void setPage(String page)
	{
		this.mPage = page;
	}
	public String getScrollPosition()
	{
		return mScrollPosition;
	}
	public void setScrollPosition(String scrollPosition)
	{
		this.mScrollPosition = scrollPosition;
	}
	public String getIndex()
	{
		return mIndex;
	}
	public void setIndex(String index)
	{
		this.mIndex = index;
	}
	public String getUrl()
	{
		return mUrl;
	}
	public void setUrl(String url)
	{
		this.mUrl = url;
	}
	public String getRelativeOrder()
	{
		return mRelativeOrder;
	}
	public void setRelativeOrder(String relativeOrder)
	{
		this.mRelativeOrder = relativeOrder;
	}
	public String getAnchor()
	{
		return mAnchor;
	}
	public void setAnchor(String hashNom)
	{
		this.mAnchor = hashNom;
	}
	public ArrayList<Index> getChildren()
	{
		return mChildren;
	}
	public void setChildren(ArrayList<Index> children)
	{
		this.mChildren = children;
	}
	
	@Override
	public Index clone()
	{
		// Index implements Cloneable, so super.clone succeeds. The catch would fall back to
		// returning this object itself.
		Index index = null;
		
		try
		{
			index = (Index)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
			index = this; 
		}
		
		return index;
	}
	
	public boolean hasChild()
	{
		// True only for a non-null list with at least one entry.
		if(mChildren == null || mChildren.size() == 0)
			return false;
		else
			return true;
	}

}
