/*
 * Feeds a list view with one row per linked Document, showing its label and a second line built
 * from its author and update year. Each row view is inflated once, and its subviews are cached in
 * a ViewHolder stored as the view's tag, so a recycled row only has its content rebound. Every
 * call to notifyDataSetChanged, including the one made by setDocs, first reloads the list from
 * DataManager's current linked documents, so the rows always end up reflecting that list.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.util.ArrayList;

public class ListLinkedDocumentsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Document> mDocuments;
	
	private LayoutInflater inflater;
	
	/**
	 * Standard Constructor
	 * 
	 * @param context		Needs context for manage preferences and retrieving resources (like images)
	 * @param docs			Documents used to show data
	 */
	public ListLinkedDocumentsAdapter(Context context, ArrayList<Document> docs) {
		super();
		mContext = context;
		mDocuments = docs;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    public void setDocs(ArrayList<Document> docs) {
    	mDocuments = docs;
    	// The list stored above is replaced at once, because the notifyDataSetChanged override
    	// reloads from DataManager.
    	notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return mDocuments.size();
	}

	@Override
	public Document getItem(int position) {
		return mDocuments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable when the list is reloaded.
		return position;
	}
	
    /**
     * Getting the row view. Using the holder pattern to optimize list
     * 
     * @param position		Position of the row to set
     * @param view			View to convert
     * @param parentView	Parent view
     * 
     * @return	The modified view
     */
	@Override
	public View getView(int position, View view, ViewGroup parentView) {
		ViewHolder holder = null;
        if(view == null) {
			view 					  	= inflater.inflate(R.layout.item_list_link_doc, null);
        	holder 					  	= new ViewHolder();
        	holder.textViewTitle 		= (FontTextView) view.findViewById(R.id.textviewItemListSearchLabel);
			holder.textViewSubstances 	= (FontTextView) view.findViewById(R.id.textviewItemListSearchLabelSubstances);
			holder.layoutExpand 		= (LinearLayout) view.findViewById(R.id.layoutItemListSearchExpand);
			holder.imageExpand 			= (ImageView) view.findViewById(R.id.imageViewItemListSearchExpand);
			holder.imageSelector		= (ImageView) view.findViewById(R.id.imageViewItemListSearchIndicator);
			holder.imageViewLink		= (ImageView) view.findViewById(R.id.imageViewItemListSearchLink);
            view.setTag(holder);
        }
        else {
        	holder = (ViewHolder) view.getTag();
        }
    	
        Document doc = mDocuments.get(position);
        holder.textViewTitle.setText(doc.getLabel());
        
        // Author and year are joined with ", ", and either one is skipped when it is null, empty
        // or the literal text "null"; author A with year Y gives "A, Y", the year alone gives "Y",
        // and neither gives an empty line.
        String metaData = "";
        
        if (doc.getMetaAuthor() != null && !doc.getMetaAuthor().equals("") && !doc.getMetaAuthor().equals("null"))
        	metaData += doc.getMetaAuthor();
        if (doc.getMetaUpdateYear() != null && !doc.getMetaUpdateYear().equals("") && !doc.getMetaUpdateYear().equals("null")) {
        	if (!metaData.equals(""))
        		metaData += ", ";
        	metaData += doc.getMetaUpdateYear();
        }
        
        holder.textViewSubstances.setText(metaData);
        // These visibilities are set on every bind so that a recycled row never keeps another
        // state.
        holder.imageSelector.setVisibility(View.VISIBLE);
        holder.layoutExpand.setVisibility(View.GONE);
        holder.imageViewLink.setVisibility(View.VISIBLE);
        
        return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list is reloaded before the base call so the list view reads the new size and items.
		mDocuments = DataManager.getInstance(mContext).getCurrentLinkedDocs();
		super.notifyDataSetChanged();
	}
	
	/**
     * Private class used to cache all the rows views
     * 
     * Use to avoid slow rendering
     * 
     */
    private class ViewHolder {
    	public FontTextView textViewTitle;
    	public FontTextView textViewSubstances;
    	public ImageView imageExpand;
    	public ImageView imageSelector;
    	public LinearLayout layoutExpand;
    	public ImageView imageViewLink;
    }
}
