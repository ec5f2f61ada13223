/*
 * Shows tool documents as a flat list, one label per row, with the linked-document views always
 * hidden. setItems can supply a list, but every notifyDataSetChanged reloads the list from
 * DataManager's current tools and replaces whatever was set.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.util.ArrayList;

public class ListSearchedToolsAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflater;
	
	private ArrayList<Document> mDocuments;
	public ListSearchedToolsAdapter(Context context) {
		this.mContext = context;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Does not redraw the list, and the next notifyDataSetChanged replaces this list too.
	 */
	public void setItems(ArrayList<Document> list){
		mDocuments = list;
	}
	
	private class ViewHolder{
		public FontTextView textViewLabel;
		public FontTextView textViewLink;
		public LinearLayout layoutLinkDoc;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// Any exception, such as a list that was never set, leaves the count at 0, so the list
		// draws empty.
		try{
		   count = mDocuments.size();
		}catch(Exception e){
			
		}
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloads before notifying so the redraw reads the fresh tools.
		mDocuments = DataManager.getInstance(mContext).getCurrentTools();
		super.notifyDataSetChanged();
	}
	
	@Override
	public Document getItem(int position) {
		return mDocuments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_accueil, null);
			holder = new ViewHolder();
			holder.textViewLabel = (FontTextView) convertView.findViewById(R.id.textViewItemListAcceuilLabel);
			holder.textViewLink = (FontTextView) convertView.findViewById(R.id.textViewItemListAcceuilLinkedDoc);
			holder.layoutLinkDoc = (LinearLayout) convertView.findViewById(R.id.layoutItemListAccueilLink);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textViewLabel.setText(mDocuments.get(position).getLabel());
	    // Both link views are hidden on every bind because a recycled row can come from any
	    // position.
	    holder.textViewLink.setVisibility(View.GONE);
     	holder.layoutLinkDoc.setVisibility(View.GONE);
		return convertView;
	}

}
