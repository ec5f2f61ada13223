/*
 * Backs a sticky-header list of Document rows. Each row shows a label and, for link documents, a
 * line made from the author and the update year. Headers come from each document's sticky label,
 * and getStickyListId groups the rows. notifyDataSetChanged does not keep the current list: it
 * reloads it from DataManager, using the home list when the adapter was built with pFromMeds true
 * and the tools list otherwise. ViewHolder tags keep the child-view lookups from being repeated on
 * recycled rows.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ListAcceuilAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private ArrayList<Document> mDocuments;
    private LayoutInflater inflater;
    private boolean mFromMeds;

    public ListAcceuilAdapter(Context pContext, ArrayList<Document> pDocuments, boolean pFromMeds){
        mDocuments = pDocuments;
        mContext = pContext;
        inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFromMeds = pFromMeds;
    }

    /**
     * Does not notify the list. The next notifyDataSetChanged replaces this list with the one
     * reloaded from DataManager.
     */
    public void setItems(ArrayList<Document> pDocuments){
        mDocuments = pDocuments;
    }

    @Override
    public int getCount() {
        // Any exception from size(), such as a null list, is caught and reported as zero rows.
        int result = 0;
        try{
            result = mDocuments.size();
        }catch(Exception e){
        }
        return result;
    }


    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before super is called, so observers that query the adapter during
        // the notification already see the new data.
        if(mFromMeds){
            mDocuments = DataManager.getInstance(mContext).getListHome();
        }else{
            mDocuments = DataManager.getInstance(mContext).getListTools();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Document getItem(int position) {
        return mDocuments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public FontTextView textViewLabel;
        public FontTextView textViewLink;
        public LinearLayout layoutLinkDoc;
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
        } else {
            // A recycled row keeps its holder in the tag, so the findViewById lookups run only
            // once per inflated row.
            holder = (ViewHolder) convertView.getTag();
        }

        Document doc = mDocuments.get(position);
        holder.textViewLabel.setText(mDocuments.get(position).getLabel());
        // Both branches set the link layout's visibility, because a recycled row may still carry
        // the state of another document.
        if(mDocuments.get(position).isLinkDocument()){
            holder.layoutLinkDoc.setVisibility(View.VISIBLE);
            String meta = "";
            // The literal text "null" is treated like a missing value. With author A and year Y
            // the line reads "A, Y"; with only Y it reads "Y"; with neither it is empty but still
            // visible.
            if(doc.getMetaAuthor() != null && !doc.getMetaAuthor().equals("")
                    && !doc.getMetaAuthor().equals("null")){
                meta += doc.getMetaAuthor();
            }

            if(doc.getMetaUpdateYear() != null && !doc.getMetaUpdateYear().equals("")
                    && !doc.getMetaUpdateYear().equals("null")){
                // The separator is added only when an author is already present, so a line never
                // starts with ", ".
                if(!meta.equals("")){
                    meta += ", ";
                }
                meta += doc.getMetaUpdateYear();
            }

            holder.textViewLink.setText(meta);
        }else{
            holder.layoutLinkDoc.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHeaderHolder {
        public FontTextView textViewHeader;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ViewHeaderHolder holder = null;

        if (convertView == null) {
            holder = new ViewHeaderHolder();
            convertView = inflater.inflate(R.layout.header_list_accueil, parent, false);
            holder.textViewHeader = (FontTextView) convertView.findViewById(R.id.textViewItemListAcceuilHeader);
            convertView.setTag(holder);
        } else {
            holder = (ViewHeaderHolder) convertView.getTag();
        }

        // The header text comes from the first row's document; the library shows one header for
        // each run of consecutive rows with the same header id.
        holder.textViewHeader.setText(mDocuments.get(position).getStickyListLabel());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows that return the same id are drawn under one header, so the source list must keep
        // each group's documents next to each other.
        return mDocuments.get(position).getStickyListId();
    }
}
