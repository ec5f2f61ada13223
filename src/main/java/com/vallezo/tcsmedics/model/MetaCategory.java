/*
 * Top-level grouping with display attributes (colour, icon, subtitle, order) parsed from JSON. Its
 * Category trees are supplied separately through parseCategories. Identity is the uri: equals
 * compares uris, and updateFields copies display fields from a newer instance while keeping the
 * uri, the checked flag and the categories. Sorting uses item_order ascending. The constructor
 * never sets the id.
 */
package com.vallezo.tcsmedics.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaCategory implements Serializable, Comparable<MetaCategory>
{
	private String mId;
	private String mUri;
	private String mLabel;
	private int mColor;
	private String mIcon;
	private String mSubtitle;
	private boolean mSubcats;
	private boolean mChecked;
	private ArrayList<Category> mCategories;
	private Integer mItemOrder;
	
	public MetaCategory(JSONObject category)
	{
		mUri = category.optString("uri");
		mLabel = category.optString("label");
		// The colour arrives as hex without a leading '#', which is added before parsing. For
		// example, "FF0000" becomes "#FF0000", which is red. A non-empty value that
		// Color.parseColor cannot read throws IllegalArgumentException, and an empty one gives
		// black.
		String color = category.optString("color");
		
		if(!color.equals(""))
			mColor = Color.parseColor("#" + color);
		else
			mColor = Color.BLACK;
		
		mIcon = category.optString("icon");
		mSubtitle = category.optString("subtitle");
		mSubcats = category.optBoolean("subcats");
		
		// A missing or empty item_order becomes 0. A non-numeric value throws
		// NumberFormatException from Integer.parseInt.
		if(category.optString("item_order").equals(""))
			mItemOrder = 0;
		else
			mItemOrder = Integer.parseInt(category.optString("item_order"));
		
		// Every newly parsed meta category starts checked.
		mChecked = true;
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
	public int getColor()
	{
		return mColor;
	}
	public void setColor(int color)
	{
		this.mColor = color;
	}
	public String getIcon()
	{
		return mIcon;
	}
	public void setIcon(String icon)
	{
		this.mIcon = icon;
	}
	public String getSubtitle()
	{
		return mSubtitle;
	}
	public void setSubtitle(String subtitle)
	{
		this.mSubtitle = subtitle;
	}
	public boolean isSubcats()
	{
		return mSubcats;
	}
	public void setSubcats(boolean subcats)
	{
		this.mSubcats = subcats;
	}
	
	public boolean isChecked()
	{
		return mChecked;
	}
	public void setChecked(boolean checked)
	{
		this.mChecked = checked;
	}
	public ArrayList<Category> getCategories()
	{
		return mCategories;
	}
	public void setCategories(ArrayList<Category> categories)
	{
		this.mCategories = categories;
	}
	public Integer getItemOrder()
	{
		return mItemOrder;
	}
	public void setItemOrder(Integer order)
	{
		this.mItemOrder = order;
	}
	public void parseCategories(JSONArray categories)
	{
		// A null or empty array leaves mCategories unchanged, so an earlier list survives.
		// Otherwise a new list replaces it.
		if(categories != null && categories.length() > 0)
		{
			mCategories = new ArrayList<Category>();
			
			for(int i = 0 ; i < categories.length() ; i++)
				mCategories.add(new Category(categories.optJSONObject(i)));
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Casts without a type check and compares uris only.
		return mUri.equals(((MetaCategory)o).getUri());
	}
	
	public void updateFields(MetaCategory nwMetaCat)
	{
		// Only display fields are copied. The uri, id, checked state and categories of this
		// instance are kept.
		mLabel = nwMetaCat.getLabel();
		mColor = nwMetaCat.getColor();
		mIcon = nwMetaCat.getIcon();
		mSubtitle = nwMetaCat.getSubtitle();
		mSubcats = nwMetaCat.isSubcats();
		mItemOrder = nwMetaCat.getItemOrder();
	}
	
	@Override
	public int compareTo(MetaCategory another)
	{
		// Ascending by item order. For example, 0 sorts before 3, and two categories whose order
		// was missing both hold 0 and compare equal.
		return getItemOrder().compareTo(another.getItemOrder());
	}
}
