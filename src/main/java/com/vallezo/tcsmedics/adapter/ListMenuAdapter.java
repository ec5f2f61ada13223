package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for the side menu. Titles and icons are parallel arrays indexed by row position, and the
 * row count follows the titles.
 */
public class ListMenuAdapter extends BaseAdapter {

	// Titles
	private String[] mTitles;
	
	// Images
	private int[] mIcons;
	
	// App context
	private Context mContext;
	
	/**
	 * When true, row 3 is the database download item, with its own icon and an optional subtitle.
	 */
	private boolean mHasDownloadItem;
	
	private LayoutInflater inflater;
	
	/**
	 * Standard Constructor
	 * 
	 * @param context			Needs context for manage preferences and retrieving resources (like images)
	 * @param icons				Icons of the menu items
	 * @param titles			Titles of the menu items
	 * @param hasDownloadItem	Whether the menu shows the database download item
	 */
	public ListMenuAdapter(Context context, int[] icons, String[] titles, boolean hasDownloadItem) {
		super();
		mHasDownloadItem = hasDownloadItem;
		mContext = context;
		mIcons = icons;
		mTitles = titles;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public String getItem(int position) {
		return(mTitles[position]);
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
			view 					  	= inflater.inflate(R.layout.item_list_menu, null);
			holder 					  	= new ViewHolder();
			holder.textViewTitle 		= (FontTextView) view.findViewById(R.id.textviewItemListMenuThumb);
			holder.textViewSubTitle 	= (FontTextView) view.findViewById(R.id.textviewItemListMenuSubtitle);
			holder.imageThumb 			= (ImageView) view.findViewById(R.id.imageViewItemListMenuThumb);
            view.setTag(holder);
        }
        else {
        	holder = (ViewHolder) view.getTag();
        }
        
        // Show optional text if this is about downloading db
        holder.textViewSubTitle.setVisibility(View.GONE);
        
        // Row 3 is fixed as the download entry. Its subtitle is hidden above on every bind, so a
        // recycled row never keeps it. In this branch mIcons[3] is never read.
        if (position == 3 && mHasDownloadItem) {
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        	// The plain download icon means the database has been downloaded. The badge icon means
        	// it has not.
        	if (preferences.getBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false)) {
        		holder.imageThumb.setImageResource(R.drawable.menu_icon_download);
        		String date = DataManager.getInstance(mContext).getLastDataBaseUpdateDate();
        		// An empty date means no update was recorded, so no subtitle is shown. If the date
        		// fails to parse, the exception is printed and the subtitle stays hidden.
        		if (!date.equals("")) {
	            	try {
	            		holder.textViewSubTitle.setText("Dernière mise à jour le " + changeFormatDate(date));
	            		holder.textViewSubTitle.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						e.printStackTrace();
					}
            	}
        	}
        	else {
        		holder.imageThumb.setImageResource(R.drawable.menu_icon_download_badge);
        	}
        }
        else {
        	// Set the image
        	holder.imageThumb.setImageResource(mIcons[position]);
        }
        
        // Set the title
        holder.textViewTitle.setText(mTitles[position]);
        
        return view;
	}
	
    /**
     * Change format date
     * @param date	String date with format "yyyy-MM-dd HH:mm:ss"
     * @return		String with format "dd/MM/yyyy"
     * @throws ParseException
     */
    private String changeFormatDate(String date) throws ParseException {
    	SimpleDateFormat formaterBefore = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date dateFormated = formaterBefore.parse(date);
    	
    	SimpleDateFormat formaterAfter = new SimpleDateFormat("dd/MM/yyyy");
    	return formaterAfter.format(dateFormated);
    }
	
	/**
     * Private class used to cache all the rows views
     * 
     * Use to avoid slow rendering
     * 
     */
    private class ViewHolder {
    	public FontTextView textViewTitle;
    	public FontTextView textViewSubTitle;
    	public ImageView imageThumb;
    }
}
