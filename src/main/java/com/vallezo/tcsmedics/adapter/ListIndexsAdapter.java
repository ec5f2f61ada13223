/*
 * Feeds an ExpandableListView with a two-level tree of Index entries: top-level indexes are
 * groups, and each one's getChildren list supplies its child rows. A null child list counts as
 * zero children, so that group cannot expand. Group rows show an arrow only when there are
 * children, and it switches between the min and max drawables with the expanded state. Child rows
 * reuse the same layout and holder and are indented 50 px. Group and child ids are always 0, and
 * hasStableIds returns false.
 */
package com.vallezo.tcsmedics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.model.Index;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.util.ArrayList;

public class ListIndexsAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ArrayList<Index> mIndexs;
    private LayoutInflater inflater;

    public ListIndexsAdapter(Context pContext, ArrayList<Index> pIndexs){
        mContext = pContext;
        mIndexs = pIndexs;
        inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the tree and refreshes the list. Expanded state is tracked by position, so it may
     * end up on different groups after the change.
     */
    public void setIndexs(ArrayList<Index> listIndexs) {
        mIndexs = listIndexs;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mIndexs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null child list is reported as 0, so the list never asks getChild or getChildView for
        // that group.
        return mIndexs.get(groupPosition).getChildren() == null ? 0 : mIndexs.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mIndexs.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only reached for positions below getChildrenCount, so the child list is non-null
        // whenever this runs.
        return mIndexs.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0. This is acceptable only because hasStableIds returns false, so the list
        // does not rely on ids to keep track of rows.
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


    private class ViewHolder {
        public FontTextView textViewTitle;
        public ImageView imageViewArrow;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_index, null);
            holder = new ViewHolder();
            holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textviewItemListCategoryThumb);
            holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewItemListIndex);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewTitle.setText(mIndexs.get(groupPosition).getLabel());

        // INVISIBLE rather than GONE keeps the arrow's space, so titles line up whether or not a
        // group has children.
        if(mIndexs.get(groupPosition).getChildren() != null && mIndexs.get(groupPosition).getChildren().size() != 0){
            holder.imageViewArrow.setVisibility(View.VISIBLE);
        }else{
            holder.imageViewArrow.setVisibility(View.INVISIBLE);
        }
        // The drawable follows the expanded state even when the arrow is hidden, so a recycled row
        // shows the right one when it becomes visible.
        if(isExpanded){
            holder.imageViewArrow.setImageResource(R.drawable.indicator_min);
        }else{
            holder.imageViewArrow.setImageResource(R.drawable.indicator_max);
        }

        return convertView;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_index, null);
            holder = new ViewHolder();
            holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textviewItemListCategoryThumb);
            holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewItemListIndex);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewTitle.setText(mIndexs.get(groupPosition).getChildren().get(childPosition).getLabel());

        // The 50 px left padding is what makes a child row look nested under its group, since both
        // use the same layout.
        holder.textViewTitle.setPadding(50, 0, 0, 0);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, so a tap reaches the list's child-click listener.
        return true;
    }
}
