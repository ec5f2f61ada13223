/*
 * Feeds an expandable list of searched documents, one group per document. A group with a non-null
 * child list gets that many rows plus one: row 0 repeats the document itself and later rows map to
 * its children. This adapter does not toggle expansion itself. Tapping a group's expand area calls
 * OnMustExpandCell with the requested state and the group position, and the owner decides what to
 * do. setDocs replaces the whole list and redraws.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.util.ArrayList;

public class ListSearchedDocumentsAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	private LayoutInflater inflater;
	
	/**
	 * The caller's list is stored by reference, so changes made to it from outside show only after
	 * a notify.
	 */
	private ArrayList<Document> mDocuments;
    /**
     * Receives expand and collapse requests from group rows, through the click listener set in
     * getGroupView.
     */
    private OnMustExpandCell mOnMustExpandCell;
	
	public ListSearchedDocumentsAdapter(Context context, 
			ArrayList<Document> docs, OnMustExpandCell onMustExpandCell) {
		this.mContext = context;
		mDocuments = docs;
		mOnMustExpandCell = onMustExpandCell;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setDocs(ArrayList<Document> docs){
		mDocuments = docs;
	
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps a row's subviews in the row's tag so recycled rows skip findViewById; child rows fill
	 * only textViewTitle and imageViewLink.
	 */
	private class ViewHolder{
		public FontTextView textViewTitle;
		public FontTextView textViewNumChild;
		public LinearLayout layoutExpand;
		public ImageView imageExpand;
		public ImageView imageSelector;
		public ImageView imageViewLink;
	}

	public interface OnMustExpandCell{
		public void onMustExpand(boolean shouldExpand, int groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return mDocuments.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list gives 0 rows, but any non-null list gives its size plus one, so an
		// empty list still yields one row, the document itself; three children give 4 rows.
		return mDocuments.get(groupPosition).getChildren() == null ? 0 : mDocuments.get(groupPosition).getChildren().size() + 1;
	} 

	@Override
	public Object getGroup(int groupPosition) {
		return mDocuments.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Row 0 returns the group's own document and row n returns child n minus 1, so with three
		// children rows 1 to 3 map to indexes 0 to 2.
		Document doc = mDocuments.get(groupPosition);
		if(childPosition == 0){
			return doc;
		}else{
			return doc.getChildren().get(childPosition - 1);
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0, and hasStableIds returns false so the list does not rely
		// on them.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition,final boolean isExpanded, View convertView, ViewGroup parent) {
		 ViewHolder holder = null;
		 if (convertView == null) {
			 convertView = inflater.inflate(R.layout.item_list_search_med, null);
			 holder = new ViewHolder();
			 holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textviewItemListSearchLabel);
			 holder.textViewNumChild = (FontTextView) convertView.findViewById(R.id.textViewItemListSearchNumChild);
			 holder.layoutExpand = (LinearLayout) convertView.findViewById(R.id.layoutItemListSearchExpand);
			 holder.imageExpand = (ImageView) convertView.findViewById(R.id.imageViewItemListSearchExpand);
			 holder.imageSelector = (ImageView) convertView.findViewById(R.id.imageViewItemListSearchIndicator);
			 holder.imageViewLink = (ImageView) convertView.findViewById(R.id.imageViewItemListSearchLink);
			 convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		 
		 // An expanded group shows only the text before the first comma, while child row 0 below
		 // it shows the full label.
		 String label;
		 if(isExpanded){
			label = getShortLabel(mDocuments.get(groupPosition).getLabel());
		 }else{
			 label = mDocuments.get(groupPosition).getLabel();
		 }
		 // The expand area and count appear only when there is at least one child; otherwise the
		 // selector icon takes their place.
		 if(mDocuments.get(groupPosition).getChildren() != null && mDocuments.get(groupPosition).getChildren().size() != 0){
			holder.layoutExpand.setVisibility(View.VISIBLE);
			holder.imageSelector.setVisibility(View.GONE);
			// The count includes the document itself, matching getChildrenCount, so two children
			// display 3.
			holder.textViewNumChild.setText(String.valueOf(mDocuments.get(groupPosition).getChildren().size() + 1));
		    // The listener is set again each time the row is bound, so it captures this call's
		    // isExpanded and groupPosition and asks for the opposite state.
		    holder.layoutExpand.setOnClickListener(new View.OnClickListener() 
            { 
               @Override 
               public void onClick(View v) 
               { 
            	   mOnMustExpandCell.onMustExpand(!isExpanded, groupPosition);
               } 
            });
		 }else{
			holder.imageSelector.setVisibility(View.VISIBLE);
			holder.layoutExpand.setVisibility(View.GONE); 
		 }
		 if(mDocuments.get(groupPosition).hasLinkedDocs()){
            holder.imageViewLink.setVisibility(View.VISIBLE);
            // The four leading spaces are added only when the link icon is shown beside the title.
            holder.textViewTitle.setText("    " + label);
         }else{
            holder.imageViewLink.setVisibility(View.GONE);
            holder.textViewTitle.setText(label);
         }
		 
		 // Expanded groups show the remove icon and hide the count; collapsed groups show the add
		 // icon and the count.
		 if(isExpanded){
			holder.imageExpand.setImageResource(R.drawable.scanner_picto_remove_note);
			holder.textViewNumChild.setVisibility(View.GONE);
		 }else{
			holder.imageExpand.setImageResource(R.drawable.scanner_picto_add_note);
			holder.textViewNumChild.setVisibility(View.VISIBLE);
		 }
		 return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		 if (convertView == null) {
			 convertView = inflater.inflate(R.layout.item_list_search_med, null);
			 holder = new ViewHolder();
			 holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textviewItemListSearchLabel);
			 holder.imageViewLink = (ImageView) convertView.findViewById(R.id.imageViewItemListSearchLink);
			 convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		 if(childPosition == 0){
		   holder.textViewTitle.setText(mDocuments.get(groupPosition).getLabel());
		 }else{
		   holder.textViewTitle.setText(mDocuments.get(groupPosition).getChildren().get(childPosition - 1).getLabel());
		 }    
		
		// The fixed left padding of 50 indents child rows under their group; setPadding takes
		// pixels, not dp.
		holder.textViewTitle.setPadding(50, 0, 0, 0);
		holder.imageViewLink.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Keeps the text before the first comma, so "Name, 10 mg" gives "Name"; a label with no comma
	 * is returned whole.
	 */
	private String getShortLabel(String label){
	   return label.split(",")[0];	
	}
}
