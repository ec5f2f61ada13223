package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.vallezo.tcsmedics.widget.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows organizations as rows with title, document count and logo, reusing the documents row
 * layout.
 */
public class ListOrganizationAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Organization> mOrganizations;
	
	private LayoutInflater inflater;
	
	/**
	 * Standard Constructor
	 * 
	 * @param context		Needs context for manage preferences and retrieving resources (like images)
	 * @param Organizations	Organizations used to show data
	 */
	public ListOrganizationAdapter(Context context, ArrayList<Organization> Organizations) {
		super();
		mContext = context;
		mOrganizations = Organizations;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    /**
     * Replaces the held list reference and redraws all rows.
     */
    public void setOrganizations(ArrayList<Organization> organizations) {
    	mOrganizations = organizations;
    	notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return mOrganizations.size();
	}

	@Override
	public Organization getItem(int position) {
		return mOrganizations.get(position);
	}

	@Override
	public long getItemId(int position) {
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
			view 					  	= inflater.inflate(R.layout.item_list_documents, null);
        	holder 					  	= new ViewHolder();
        	holder.textViewTitle 		= (FontTextView) view.findViewById(R.id.textviewItemListDocumentLabel);
			holder.textViewAuthor 		= (FontTextView) view.findViewById(R.id.textviewItemListDocumentAuthor);
			holder.imageViewThumb 		= (SquareImageView) view.findViewById(R.id.imageViewItemListDocumentThumb);
            view.setTag(holder);
        }
        else {
        	holder = (ViewHolder) view.getTag();
        }
    	
        holder.textViewTitle.setText(mOrganizations.get(position).getGroupLabel());
        int nbDocs = mOrganizations.get(position).getGroupNbDocs();
        // Zero and one both take the singular: 0 gives "0 document", 1 gives "1 document", 5 gives
        // "5 documents".
        if (nbDocs < 2)
        	holder.textViewAuthor.setText(nbDocs+" document");
        else
        	holder.textViewAuthor.setText(nbDocs+" documents");
		// Called on every bind so a recycled row's image is replaced with this organization's
		// logo. The display options come from ProjectUtils.getImageOptionsBlank.
		ImageLoader.getInstance().displayImage(mOrganizations.get(position).getGroupLogo(), holder.imageViewThumb, ProjectUtils.getImageOptionsBlank());
        
        return view;
	}
	
	/**
     * Private class used to cache all the rows views
     * 
     * Use to avoid slow rendering
     * 
     */
    private class ViewHolder {
    	public FontTextView textViewTitle;
    	public FontTextView textViewAuthor;
    	public SquareImageView imageViewThumb;
    }
}
