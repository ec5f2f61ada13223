/*
 * Backs a flat list of Document rows with two styles. Folder rows (objectType "folder", or every
 * row when the adapter serves the add-favourite screen) show a tinted folder icon and a child
 * count. Document rows show a "year - author" line, a thumbnail or the medicines pictogram, and a
 * share icon while share mode is on. Because ListView recycles rows, each style branch resets the
 * padding, colour filter, backgrounds and visibilities the other branch changes. setShareMode and
 * setDocuments both redraw the list at once.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.vallezo.tcsmedics.widget.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elletor.utils.FormUtils;

import java.util.ArrayList;

public class ListDocumentAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Document> mDocuments;
    private LayoutInflater inflater;
    private boolean mShareMode;
    private boolean mAddFavorite;

    /**
     * pFromAddFavorite draws every row in folder style and hides the count line.
     */
    public ListDocumentAdapter(Context pContext, ArrayList<Document> pDocuments, boolean pFromAddFavorite){
        mContext = pContext;
        mDocuments = pDocuments;
        mShareMode = false;
        mAddFavorite = pFromAddFavorite;
        inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean isShareMode(){
        return mShareMode;
    }

    /**
     * Redraws the list so the share icons appear or disappear on the visible document rows at
     * once.
     */
    public void setShareMode(boolean pIsShareMode){
        mShareMode = pIsShareMode;
        notifyDataSetChanged();
    }

    public void setDocuments(ArrayList<Document> documents) {
        mDocuments = documents;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // mDocuments must not be null; setDocuments(null) would make the next layout pass throw.
        return mDocuments.size();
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
        public FontTextView textViewTitle;
        public FontTextView textViewAuthor;
        public SquareImageView imageViewThumb;
        public ImageView imageViewShare;
        public FrameLayout layoutImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_documents, null);
            holder = new ViewHolder();
            holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textviewItemListDocumentLabel);
            holder.textViewAuthor = (FontTextView) convertView.findViewById(R.id.textviewItemListDocumentAuthor);
            holder.imageViewThumb = (SquareImageView) convertView.findViewById(R.id.imageViewItemListDocumentThumb);
            holder.imageViewShare = (ImageView) convertView.findViewById(R.id.imageViewItemListDocumentShare);
            holder.layoutImage = (FrameLayout) convertView.findViewById(R.id.layoutItemListDocumentImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Document doc = mDocuments.get(position);

        holder.textViewTitle.setText(doc.getLabel());

        // In add-favourite mode even plain documents take the folder branch.
        if(doc.getObjectType().equals("folder") || mAddFavorite){
            if(doc.getChildren() != null){
                // Sizes 0 and 1 give the singular: 0 → "0 document", 1 → "1 document", 3 → "3
                // documents". A null child list also shows "0 document".
                if(doc.getChildren().size() < 2){
                    holder.textViewAuthor.setText(doc.getChildren().size() + " document");
                }else{
                    holder.textViewAuthor.setText(doc.getChildren().size() + " documents");
                }
            }else{
                holder.textViewAuthor.setText("0 document");
            }
            // A recycled document row may have hidden the line.
            holder.textViewAuthor.setVisibility(View.VISIBLE);

            holder.imageViewThumb.setImageResource(R.drawable.document_list_folder);
            // For folders the screenshot field holds a hex colour
            if(!FormUtils.isNullOrEmpty(doc.getMetaScreenshot()) && doc.getMetaScreenshot().length() == 6){
                holder.imageViewThumb.setColorFilter(Color.parseColor("#" + doc.getMetaScreenshot()));
            }else{
                holder.imageViewThumb.setColorFilter(Color.GRAY);
            }
            // The 16 px inset shrinks the folder icon inside its square; the document branch
            // resets it to 0.
            holder.imageViewThumb.setPadding(16, 16, 16, 16);
            holder.layoutImage.setBackgroundColor(Color.TRANSPARENT);
            holder.imageViewThumb.setBackgroundColor(Color.TRANSPARENT);
            holder.imageViewShare.setVisibility(View.GONE);
        }else{
            String meta = "";
            // A year of "0" counts as absent. Year Y with author A gives "Y - A", year "0" with
            // author A gives "A", and nothing at all hides the line.
            if(!FormUtils.isNullOrEmpty(doc.getMetaUpdateYear())){
                if(!doc.getMetaUpdateYear().equals("0")){
                    meta += doc.getMetaUpdateYear();
                }
            }

            if(!FormUtils.isNullOrEmpty(doc.getMetaAuthor())){
                if(meta.length() > 0) meta += " - ";
                meta += doc.getMetaAuthor();
            }

            if(meta.length() > 0){
                holder.textViewAuthor.setText(meta);
                holder.textViewAuthor.setVisibility(View.VISIBLE);
            }else{
                holder.textViewAuthor.setVisibility(View.GONE);
            }
            // Clears the folder tint a recycled row may still carry.
            holder.imageViewThumb.setColorFilter(Color.TRANSPARENT);
            // getNavMenuUri() must not be null here. Medicine documents always show the fixed
            // pictogram instead of a loaded screenshot.
            if(doc.getNavMenuUri().equals("medicaments")){
                holder.imageViewThumb.setImageResource(R.drawable.picto_meds_default);
            }else{
                if(FormUtils.isNullOrEmpty(doc.getMetaScreenshot())){
                    // Resource 0 clears the image, so a recycled row does not show the previous
                    // document's thumbnail.
                    holder.imageViewThumb.setImageResource(0);
                }else{
                    // The image loader fetches the screenshot asynchronously into this view, with
                    // the project's blank-image display options.
                    ImageLoader.getInstance().displayImage(doc.getMetaScreenshot(), holder.imageViewThumb, ProjectUtils.getImageOptionsBlank());
                }
            }
            // The document style undoes the folder padding and transparent backgrounds, giving a
            // white image on a black frame.
            holder.imageViewThumb.setPadding(0, 0, 0, 0);
            holder.imageViewThumb.setBackgroundColor(Color.WHITE);
            holder.layoutImage.setBackgroundColor(Color.BLACK);
            if(isShareMode()){
                holder.imageViewShare.setVisibility(View.VISIBLE);
            }else{
                holder.imageViewShare.setVisibility(View.GONE);
            }
        }
        // Applied last so it overrides the VISIBLE set in the folder branch; the add-favourite
        // screen shows labels only.
        if(mAddFavorite){
            holder.textViewAuthor.setVisibility(View.GONE);
        }
        return convertView;
    }

}
