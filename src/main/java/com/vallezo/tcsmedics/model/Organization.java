/*
 * Holds one page or group record read from a JSON object, with each field taken by key through
 * optString or optInt, so a key that is absent becomes an empty string or 0. The constructor also
 * derives a section id from the group type: "page" gives 0 and any other value gives 1. That id
 * drives the section heading in getStickyListLabel and the natural order in compareTo, so sorting
 * a list puts pages before groups. Equality ignores every field except the group id.
 */
package com.vallezo.tcsmedics.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

public class Organization implements Serializable, Comparable<Organization>{

	private String mGroupId;
	private String mGroupLabel;
	private String mGroupType;
	private String mGroupeCategory;
	private String mGroupContentType;
	private String mGroupLogo;
	private String mGroupWebsite;
	private int mGroupNbDocs;
	/**
	 * Section id, 0 for pages and 1 for everything else; the label and the sort order both depend
	 * on it.
	 */
	private Integer mStickyListId;
		
	public Organization(Context context, JSONObject obj){
		// optString returns an empty string for an absent key, so mGroupType is non-null when it
		// is compared below.
		this.mGroupId = obj.optString("ID");
		this.mGroupLabel = obj.optString("groupLabel");
		this.mGroupType = obj.optString("groupType");
		this.mGroupeCategory = obj.optString("groupCategory");
		this.mGroupContentType = obj.optString("contentType");
		this.mGroupLogo = obj.optString("groupLogo");
		this.mGroupWebsite = obj.optString("groupWebsite");
		this.mGroupNbDocs = obj.optInt("nbDocs");
		
		// pages = 0 ; groupes = 1
		if(this.mGroupType.equals("page")){
			// For example, groupType "page" lands here.
			mStickyListId = 0;
		}
		else{
			// Any other type, including "group" or an empty string from a missing key, falls into
			// the groups section.
			mStickyListId = 1;
		}
	}

	/***************** Getters & Setters ********************/
	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		this.mGroupId = groupId;
	}

	public String getGroupLabel() {
		return mGroupLabel;
	}

	public void setGroupLabel(String groupLabel) {
		this.mGroupLabel = groupLabel;
	}

	public String getGroupType() {
		return mGroupType;
	}

	public void setGroupType(String groupType) {
		this.mGroupType = groupType;
	}

	public String getGroupeCategory() {
		return mGroupeCategory;
	}

	public void setGroupeCategory(String groupeCategory) {
		this.mGroupeCategory = groupeCategory;
	}

	public String getGroupContentType() {
		return mGroupContentType;
	}

	public void setGroupContentType(String groupContentType) {
		this.mGroupContentType = groupContentType;
	}

	public String getGroupLogo() {
		return mGroupLogo;
	}

	public void setGroupLogo(String groupLogo) {
		this.mGroupLogo = groupLogo;
	}

	public String getGroupWebsite() {
		return mGroupWebsite;
	}

	public void setGroupWebsite(String groupWebsite) {
		this.mGroupWebsite = groupWebsite;
	}

	public int getGroupNbDocs() {
		return mGroupNbDocs;
	}

	public void setGroupNbDocs(int groupNbDocs) {
		this.mGroupNbDocs = groupNbDocs;
	}

	public Integer getStickyListId() {
		return mStickyListId;
	}

	public void setStickyListId(Integer stickyListId) {
		this.mStickyListId = stickyListId;
	}
	
	/**
	 * Gets the sticky label
	 * @return The sticky label (page or group)
	 */
	public String getStickyListLabel(){
		// Only id 0 maps to the pages heading; 1 or any other id set later maps to the groups
		// heading.
		return mStickyListId==0?"MES PAGES":"MES GROUPES";
	}
	
	/**
	 * Compares current organization with another organization and returns an integer (0, 1 or -1)
	 * The comparison is based upon StickyListId
	 * @param organization	organization to compare
	 * @return Integer (== 0, < 0 or > 0)
	 */
	@Override
	public int compareTo(Organization organization) {
		// Integer comparison of section ids: a page (0) against a group (1) gives a negative
		// result, so pages sort first, and records in the same section compare as 0.
		return  this.getStickyListId().compareTo(organization.getStickyListId());
	}

	@Override
	public boolean equals(Object o) {
	    // Two records with the same ID but different labels or types count as equal.
	    return this.mGroupId.equals(((Organization)o).getGroupId());
	}
}
