/*
 * Builds a list with sticky headers in which the user ticks home categories and organizations to
 * keep in the menu. The backing list holds MetaCategory items followed by page-type and then
 * group-type Organization items, and its first meta category is dropped after every rebuild. Two
 * flags decide whether the pages and groups shown come from the lists captured at construction or
 * from fresh DataManager lookups; the "Voir plus"/"Voir moins" links toggle these flags. Each
 * checkbox change is saved through DataManager and then triggers a rebuild in
 * notifyDataSetChanged, and each row click loads that organization's documents before opening
 * ActivityListDocuments.
 */
package com.vallezo.tcsmedics.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ListPersonnalisationAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context mContext;
	/**
	 * getView, getHeaderView and getHeaderId branch on instanceof over this list, and the "see
	 * more" logic relies on pages coming before groups.
	 */
	private ArrayList<Object> mOrganizations; // A type MetaCaegory puis type Organisation
	
	/**
	 * These are the lists returned while both flags were false; they are reused whenever the
	 * matching flag is false.
	 */
	private ArrayList<Organization> mPagesOrganizationsFiltered;
	private ArrayList<Organization> mGroupsOrganizationsFiltered;
	
	/**
	 * Both flags start false.
	 */
	private boolean mPagesDisplayed;	// If we want to display all organizations or only some of them (page-type orgas) 
	private boolean mGroupsDisplayed;	// idem (group-type orgas)
	
	private LayoutInflater inflater;
	
	public ListPersonnalisationAdapter(Context context) {
		super();
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Append organizations in list
        mOrganizations = new ArrayList<Object>();
        mOrganizations.addAll(DataManager.getInstance(mContext).getMetaCategories()); // Force first item to ACCUEIL
        // Both flags are still false here; index 0 of the result holds page organizations and
        // index 1 holds groups.
        mPagesOrganizationsFiltered  = DataManager.getInstance(mContext).getCurrentOrganizations(mPagesDisplayed, mGroupsDisplayed).get(0);
        mGroupsOrganizationsFiltered = DataManager.getInstance(mContext).getCurrentOrganizations(mPagesDisplayed, mGroupsDisplayed).get(1);
        mOrganizations.addAll(mPagesOrganizationsFiltered); // Append organizations type pages
        mOrganizations.addAll(mGroupsOrganizationsFiltered); // Append organizations type groups
        // This drops the first meta category, and the meta checkbox listener adds 1 to the
        // position to reach the same category in DataManager; on an empty list,
        // ArrayList.remove(0) throws.
        mOrganizations.remove(0);
	}
	
    @Override
    public int getCount() {
        // Any exception while reading the size is reported as an empty list.
        int size = 0;
        try {
            size = mOrganizations.size();
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }
    
    @Override
    public void notifyDataSetChanged() {
		// The list is rebuilt in the same order as the constructor; a true flag fetches the lists
		// again with the current flags, and a false flag reuses the lists cached at construction.
		mOrganizations.clear();
		mOrganizations.addAll(DataManager.getInstance(mContext).getMetaCategories()); // Force first item to ACCUEIL
    	if (mPagesDisplayed) {
            mOrganizations.addAll(DataManager.getInstance(mContext).getCurrentOrganizations(mPagesDisplayed, mGroupsDisplayed).get(0));
    	}
    	else {
            mOrganizations.addAll(mPagesOrganizationsFiltered); // Append organizations type pages
    	}
    	
    	if (mGroupsDisplayed) {
            mOrganizations.addAll(DataManager.getInstance(mContext).getCurrentOrganizations(mPagesDisplayed, mGroupsDisplayed).get(1)); // Append organizations type groups
    	}
    	else {
            mOrganizations.addAll(mGroupsOrganizationsFiltered); // Append organizations type groups
    	}
        
        // The same removal as in the constructor keeps positions aligned with the +1 offset used
        // by the meta checkbox listener.
        mOrganizations.remove(0);
    	super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mOrganizations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Getting the row view. Using the holder pattern to optimize list
     * 
     * @param position	Position of the row to set
     * @param view		View to convert
     * @param parent	Parent view
     * 
     * @return	The modified view
     */
    @SuppressWarnings("deprecation")
	@Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_list_organization, null);
            holder.textViewLabel 		  = (FontTextView) view.findViewById(R.id.textviewItemListOrganizationLabel);
            holder.textViewSeeMore 		  = (FontTextView) view.findViewById(R.id.textviewItemListOrganizationVoirPlus);
            holder.imageViewOrga 		  = (ImageView) view.findViewById(R.id.imageViewItemListOrganizationThumb);
            holder.layoutBlackFrame	 	  = (FrameLayout) view.findViewById(R.id.layoutItemListOrganizationImage);
            holder.checkboxSelected 	  = (CheckBox) view.findViewById(R.id.checkboxItemListOrganizationIndicator);
            
            view.setTag(holder);
        } 
        else {
            holder = (ViewHolder) view.getTag();
        }
        
		Object obj = mOrganizations.get(position);
        
        // This is hidden by default; only the last page row and the last group row show it again.
        holder.textViewSeeMore.setVisibility(View.GONE);
        
    	// Si c'est du type "accueil" et pas un Organization :
        if (obj instanceof MetaCategory) {
        	MetaCategory cat = (MetaCategory) obj;

        	holder.textViewLabel.setText(cat.getLabel());
	        holder.checkboxSelected.setChecked(cat.isChecked());
			// The drawable is looked up by the name returned by getIcon in the app package, then
			// tinted with the category colour.
			holder.imageViewOrga.setImageResource(mContext.getResources().getIdentifier(cat.getIcon(), "drawable", mContext.getPackageName()));
			holder.imageViewOrga.setColorFilter(cat.getColor());
			holder.layoutBlackFrame.setBackgroundColor(Color.WHITE);
			
	        // Listeners are set again on every bind because rows are recycled; the captured final
	        // position refers to this row.
	        holder.checkboxSelected.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
			        // The first meta category was removed from the list, hence the offset
			        DataManager.getInstance(mContext).getMetaCategories().get(position+1).setChecked(((CheckBox) v).isChecked());
			        DataManager.getInstance(mContext).saveMetaCategories();
					notifyDataSetChanged();
		        }
	        });
			holder.imageViewOrga.setPadding(8, 8, 8, 8);
			// This clears any click listener left by a recycled organization row.
			view.setOnClickListener(null);
        }
        else {
        	// Padding and the colour filter are reset from any meta row this view showed before.
        	holder.imageViewOrga.setPadding(0, 0, 0, 0);
	        final Organization organization = (Organization) obj;
        	holder.imageViewOrga.setColorFilter(Color.TRANSPARENT);
	        holder.textViewLabel.setText(organization.getGroupLabel());
	        // The box is ticked when the user's organization list contains this organization.
	        holder.checkboxSelected.setChecked(DataManager.getInstance(mContext).getUserOrganizations().contains(organization));
			holder.layoutBlackFrame.setBackgroundColor(Color.BLACK);
			
			// Set logo
			if (FormUtils.isNullOrEmpty(organization.getGroupLogo()))
				holder.imageViewOrga.setImageResource(0);
			else
				ImageLoader.getInstance().displayImage(organization.getGroupLogo(), holder.imageViewOrga, ProjectUtils.getImageOptionsBlank());
			
	        holder.checkboxSelected.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// Checking produces, for example, "La page P a été ajoutée dans le menu." for
		        	// a page and "Le groupe G a été ajouté dans le menu." for a group, and then
		        	// adds the organization.
		        	if (((CheckBox)v).isChecked()) {
		        		// Show notification
		        		String message = "";
		        		if (organization.getGroupType().equals("page"))
		        			message += "La page ";
		        		else
		        			message += "Le groupe ";        			
		        		message += organization.getGroupLabel();
		        		message += " a été ajouté";
		        		if (!organization.getGroupType().equals("group"))
		        			message += "e";
		        		message += " dans le menu.";
		        		new QuickAlert(mContext).createNeutralMessage(null, message);
		        		DataManager.getInstance(mContext).getUserOrganizations().add(organization);
		        	}
		        	else
		        		DataManager.getInstance(mContext).getUserOrganizations().remove(mOrganizations.get(position));
			        // The choice is saved before the rebuild so that the redrawn checkboxes match
			        // the stored list.
			        DataManager.getInstance(mContext).saveUserOrganizations();
					notifyDataSetChanged();
		        }
	        });
	        
	        // Set "seeMore" status
	        if (organization.getGroupType().equals("page") && (position == mOrganizations.size()-1 || ((Organization) mOrganizations.get(position+1)).getGroupType().equals("group"))) {
	        	// The link goes on the last page row, which is a page that either ends the list or
	        	// is followed by a group; casting the next item is valid because meta categories
	        	// only come before organizations.
	        	holder.textViewSeeMore.setVisibility(View.VISIBLE);
	        	// While the pages are collapsed the link reads "Voir plus" and sets the flag, so
	        	// the next rebuild fetches the pages again.
	        	if (!mPagesDisplayed) {
	        		holder.textViewSeeMore.setText("Voir plus");
	        		holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			mPagesDisplayed = true;
		        			notifyDataSetChanged();
		        		}
	        		});
	        	}
	        	else {
	        		holder.textViewSeeMore.setText("Voir moins");
	        		holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			mPagesDisplayed = false;
		        			notifyDataSetChanged();
		        		}
	        		});
	        	}
	        }
	        
	        // The groups link only appears when a group is the final row.
	        if (organization.getGroupType().equals("group") && position == mOrganizations.size()-1) {
	        	holder.textViewSeeMore.setVisibility(View.VISIBLE);
	        	if (!mGroupsDisplayed) {
	        		holder.textViewSeeMore.setText("Voir plus");
	        		holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			mGroupsDisplayed = true;
		        			notifyDataSetChanged();
		        		}
	        		});
	        	}
	        	else {
	        		holder.textViewSeeMore.setText("Voir moins");
	        		holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			mGroupsDisplayed = false;
		        			notifyDataSetChanged();
		        		}
	        		});
	        	}
	        }
			view.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// The wait dialog is dismissed in the callback before either branch runs.
		        	ProgressManager.getInstance(mContext).showWaitDialog();
        			TCSMedicalClient.getInstance().getDocumentList(mContext, organization.getGroupId(), null, null, new TCSMedicalClient.OnFinishClientListener() {
    					@Override
    					public void onFinishClient(boolean isOk, String message) {
        		        	ProgressManager.getInstance(mContext).dismissDialog();
    						if (isOk) {
    							Intent i = new Intent(mContext, ActivityListDocuments.class);
    							// On success the documents just loaded into DataManager are passed
    							// on; mContext must be an Activity for the casts that follow.
    							i.putExtra("argument_documents", DataManager.getInstance(mContext).getCurrentDocuments());
    							i.putExtra("argument_title", organization.getGroupLabel());
    							i.putExtra("argument_group_type", organization.getGroupType());
    							((Activity)mContext).startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
    							((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    						}
    						else {
    							// On failure the client's message is shown in an "Erreur" alert.
    							new QuickAlert(mContext).createNeutralMessage("Erreur", message);
    						}
    					}
        			});
		        }
	        });
        }
        return view;
    }
    
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        ViewHeaderHolder holder;
        if (view == null) {
            holder = new ViewHeaderHolder();
            view = inflater.inflate(R.layout.header_list_accueil, parent, false);
            holder.textViewHeader  = (FontTextView) view.findViewById(R.id.textViewItemListAcceuilHeader);
            view.setTag(holder);
        } 
        else {
            holder = (ViewHeaderHolder) view.getTag();
        }
        
        // Meta category rows share the "ACCUEIL" header, and organizations use their sticky-list
        // label.
        Object obj = mOrganizations.get(position);
        if (obj instanceof MetaCategory) {
        	holder.textViewHeader.setText("ACCUEIL");
        }
        else {
        	holder.textViewHeader.setText(((Organization) obj).getStickyListLabel());
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        Object obj = mOrganizations.get(position);
        // The single id -1 keeps all meta category rows under one header, while organizations are
        // grouped by getStickyListId.
        return obj instanceof MetaCategory ? -1 : ((Organization) obj).getStickyListId(); // Return -1 for the ACCUEIL header
    }
	
    private class ViewHolder {
        public FontTextView textViewLabel;
        public FontTextView textViewSeeMore;
        public ImageView imageViewOrga;
        public FrameLayout layoutBlackFrame;
        public CheckBox checkboxSelected;
    }

    private class ViewHeaderHolder {
        public FontTextView textViewHeader;
    }
}
