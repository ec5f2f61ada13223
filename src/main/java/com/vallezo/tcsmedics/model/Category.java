/*
 * Builds a category tree from JSON: it reads id, uri and label, then recurses into an "items"
 * array to build child categories. Missing string keys become empty strings through optString.
 */
package com.vallezo.tcsmedics.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category implements Serializable
{
	private String mId;
	private String mUri;
	private String mLabel;
	private ArrayList<Category> mChildren;
	
	public Category(JSONObject category)
	{
		mId = category.optString("ID");
		mUri = category.optString("uri");
		mLabel = category.optString("label");

		JSONArray arrayChildren = category.optJSONArray("items");
		
		// Children stay null when "items" is absent or not an array. An empty array gives an empty
		// list.
		if(arrayChildren != null)
		{
			mChildren = new ArrayList<Category>();
			
			// Each entry must be a JSON object, because optJSONObject yields null for anything
			// else and the nested constructor reads from that value.
			for(int i = 0 ; i < arrayChildren.length() ; i++)
				mChildren.add(new Category(arrayChildren.optJSONObject(i)));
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
	public String getUri()
	{
		return mUri;
	}
	public void setUri(String uri)
	{
		this.mUri = uri;
	}
	public String getLabel()
	{
		return mLabel;
	}
	public void setLabel(String label)
	{
		this.mLabel = label;
	}
	public ArrayList<Category> getChildren()
	{
		return mChildren;
	}
	public void setChildren(ArrayList<Category> children)
	{
		this.mChildren = children;
	}
}
