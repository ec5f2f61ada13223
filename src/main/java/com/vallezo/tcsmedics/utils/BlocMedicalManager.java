package com.vallezo.tcsmedics.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.widget.FontTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Builds the dashboard pages as tiles. Page 0 is a single row holding metaCats[1] and metaCats[2];
 * metaCats[0] is never shown. Later pages stack up to 3 rows of 2 tiles. Members fill any
 * first-row slot without a category and then follow the remaining categories.
 */
public class BlocMedicalManager {

	private static BlocMedicalManager mInstance;
	private Context mContext;
	private ArrayList <LinearLayout> mLayouts = new ArrayList<LinearLayout>();

	public BlocMedicalManager(Context context){
		mContext = context;
	}

	/**
	 * Only one instance ever exists, but its context is replaced on every call. Built layouts stay
	 * cached across calls.
	 */
	public static BlocMedicalManager getInstance(Context context){
		if(mInstance == null)
			mInstance = new BlocMedicalManager(context);
		mInstance.setContext(context);
		return mInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void constructLayouts(){

		// Starts a fresh list, so a rebuild replaces every previous page.
		mLayouts = new ArrayList<LinearLayout>();

		int membersOffset = 0;

		LinearLayout item = null;
		LinearLayout vertical_layout = null;
		LinearLayout horizontal_layout = null;

		ArrayList<MetaCategory> metaCats = DataManager.getInstance(mContext).getMetaCategoriesSelected();
		ArrayList <Organization> members = DataManager.getInstance(mContext).getUserOrganizations();

		horizontal_layout = getNewHorizontalLayout(mContext);

		/*
		 * PREMIERE LIGNE
		 */

		// metaCats[1]
		if(metaCats.size()>1){

			// creation du bloc 1
			item = getNewItemBloc(mContext);
			this.populateBloc(mContext, metaCats.get(1), item);
			item.setTag(metaCats.get(1));

			// ajout du bloc 1 dans la premiere ligne horizontale
			horizontal_layout.addView(item);
			applyMarginRight(mContext, item);
		} else { // si pas de metaCats[1], on essaie membres[0]
			// membersOffset counts the first-row slots handed to members. It is bumped even when
			// no member is available, so the later loop never repeats one.
			membersOffset++;
			if(members.size()>0){
				item = getNewItemBloc(mContext);
				this.populateBloc(mContext, members.get(0), item);
				item.setTag(members.get(0));

				// ajout du bloc 1 dans la premiere ligne horizontale
				horizontal_layout.addView(item);
				applyMarginRight(mContext, item);
			};
		}

		// metaCats[2] || membres[membersOffset]
		if(metaCats.size()>2){

			// creation du bloc 2
			item = getNewItemBloc(mContext);
			item.setTag(metaCats.get(2));
			this.populateBloc(mContext, metaCats.get(2), item);

			// ajout du bloc 2 dans la premiere ligne horizontale
			horizontal_layout.addView(item);

		} else { // si pas de metaCats[2], on essaie membres[membersOffset]

			Organization itemMembers = null;

			// With offset 0, slot 1 held metaCats[1], so slot 2 takes members[0]. With offset 1,
			// members[0] is already in slot 1, so this takes members[1].
			if(membersOffset == 0 && members.size()>0)
				itemMembers = members.get(0);
			else if(membersOffset == 1 && members.size()>1)
				itemMembers = members.get(1);
			
			if(itemMembers!=null){
				item = getNewItemBloc(mContext);
				item.setTag(itemMembers);
				this.populateBloc(mContext, itemMembers, item);

				// ajout du bloc 2 dans la premiere ligne horizontale
				horizontal_layout.addView(item);				
			}
			
			// Example: with 2 metaCats, slot 1 is metaCats[1] and slot 2 is members[0]. That gives
			// offset 1, so the loop starts at members[1].
			membersOffset++;

		}

		// ajout de la premiere ligne horizontale dans la liste des layouts
		mLayouts.add(horizontal_layout);

		/*
		 * AUTRES LIGNES
		 */

		// on cree le layout vertical qui contiendra toutes les lignes !
		vertical_layout = getNewVerticalLayout(mContext);

		// on cree un bloc horizontal
		horizontal_layout = getNewHorizontalLayout(mContext);

		// on boucle sur metaCats (a partir de 3) et members (a partir de membersOffset)

		for(int i = 3; i < metaCats.size(); i++){

			// creation du bloc N
			item = getNewItemBloc(mContext);
			this.populateBloc(mContext, metaCats.get(i), item);
			item.setTag(metaCats.get(i));

			// ajout du bloc N dans la ligne horizontale N
			horizontal_layout.addView(item);

			// si la ligne horizontale est remplie, on la met dans le layout vertical
			if(horizontal_layout.getChildCount() == 2){
				// on ajoute la ligne horizontale N dans le layout vertical...
				vertical_layout.addView(horizontal_layout);
				//... et on cree une nouvelle ligne horizontale pour continuer !
				horizontal_layout = getNewHorizontalLayout(mContext);
			} else {
				// Only the first tile of a row gets the right margin, which makes the gap between
				// the pair.
				applyMarginRight(mContext, item);
			}

			// si le layout vertical est rempli, on le met dans la liste globale
			if(vertical_layout.getChildCount() == 3){
				mLayouts.add(vertical_layout);
				vertical_layout = getNewVerticalLayout(mContext);
			}

		}

		for(int i = membersOffset; i < members.size(); i++){

			// creation du bloc N
			item = getNewItemBloc(mContext);
			this.populateBloc(mContext, members.get(i), item);
			item.setTag(members.get(i));

			// ajout du bloc N dans la ligne horizontale N
			horizontal_layout.addView(item);

			// si la ligne horizontale est remplie, on la met dans le layout vertical
			if(horizontal_layout.getChildCount() == 2){
				// on ajoute la ligne horizontale N dans le layout vertical...
				vertical_layout.addView(horizontal_layout);
				//... et on cree une nouvelle ligne horizontale pour continuer !
				horizontal_layout = getNewHorizontalLayout(mContext);
			} else {
				applyMarginRight(mContext, item);
			}

			// si le layout vertical est rempli, on le met dans la liste globale
			if(vertical_layout.getChildCount() == 3){
				mLayouts.add(vertical_layout);
				vertical_layout = getNewVerticalLayout(mContext);
			}

		}

		// derniere ligne horizontale
		if(horizontal_layout.getChildCount()==1)
			vertical_layout.addView(horizontal_layout);

		// dernier bloc vertical
		if(vertical_layout.getChildCount()>0)
			mLayouts.add(vertical_layout);

	}

	/**
	 * Turns 2dp into pixels, e.g. 4px at density 2.0. The cast requires that
	 * LinearLayout.LayoutParams were already set, as getNewItemBloc does.
	 */
	private void applyMarginRight(Context context, LinearLayout item) {
		int marginRightDp = 2;
		int marginRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginRightDp, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)item.getLayoutParams();
		mParam.setMargins(0, 0, marginRightPx, 0);
	}

	/**
	 * A height of 0 with weight 3 gives each row a third of a page whose weightSum is 9. A
	 * weightSum of 2 gives each weight-1 tile half the width.
	 */
	private LinearLayout getNewHorizontalLayout(Context context){
		LinearLayout tmp_horizontal_layout = new LinearLayout(context);
		tmp_horizontal_layout.setWeightSum(2);
		tmp_horizontal_layout.setBackgroundColor(Color.WHITE);
		tmp_horizontal_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));
		tmp_horizontal_layout.setOrientation(LinearLayout.HORIZONTAL);
		return tmp_horizontal_layout;
	}

	private LinearLayout getNewVerticalLayout(Context context){
		LinearLayout tmp_vertical_layout = new LinearLayout(context);
		tmp_vertical_layout.setWeightSum(9);
		tmp_vertical_layout.setBackgroundColor(Color.WHITE);
		tmp_vertical_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tmp_vertical_layout.setOrientation(LinearLayout.VERTICAL);
		return tmp_vertical_layout;
	}

	private LinearLayout getNewItemBloc(Context context){
		// Inflated with no parent, so the layout params are set explicitly on the next line.
		LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bloc_medical_item, null);
		item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return item;
	}

	/**
	 * Category tile: the circular icon is hidden, and the drawable is looked up by the name in
	 * getIcon() and tinted with the category color.
	 */
	private void populateBloc(Context context, MetaCategory category, LinearLayout bloc){
		((FontTextView)bloc.findViewById(R.id.imageViewBlocMedicalTitle)).setText(category.getLabel());
		((FontTextView)bloc.findViewById(R.id.imageViewBlocMedicalTitle)).setTextColor(category.getColor());
		bloc.findViewById(R.id.imageViewBlocMedicalCircularIcon).setVisibility(View.GONE);

		((ImageView)bloc.findViewById(R.id.imageViewBlocMedicalIcon)).setImageResource(context.getResources().getIdentifier(category.getIcon(), "drawable", context.getPackageName()));
		((ImageView)bloc.findViewById(R.id.imageViewBlocMedicalIcon)).setColorFilter(category.getColor());
		((ImageView)bloc.findViewById(R.id.imageViewBlocMedicalIcon)).setBackgroundColor(Color.TRANSPARENT);

		((ImageView)bloc.findViewById(R.id.imageViewBlocMedicalArrow)).setColorFilter(category.getColor());
	}

	/**
	 * Member tile: the plain icon is hidden, and the group logo is loaded into the circular icon
	 * through ImageLoader.
	 */
	private void populateBloc(Context context, Organization organization, LinearLayout bloc){
		((FontTextView)bloc.findViewById(R.id.imageViewBlocMedicalTitle)).setText(organization.getGroupLabel());
		((FontTextView)bloc.findViewById(R.id.imageViewBlocMedicalTitle)).setTextColor(Color.GRAY);
		bloc.findViewById(R.id.imageViewBlocMedicalIcon).setVisibility(View.GONE);

		((CircularImageView)bloc.findViewById(R.id.imageViewBlocMedicalCircularIcon)).setBorderWidth(0);
		ImageLoader.getInstance().displayImage(organization.getGroupLogo(), ((CircularImageView)bloc.findViewById(R.id.imageViewBlocMedicalCircularIcon)), ProjectUtils.getImageOptionsBlank());

		((ImageView)bloc.findViewById(R.id.imageViewBlocMedicalArrow)).setColorFilter(Color.GRAY);
	}

	/**
	 * Builds the pages lazily on first use. After a build there is always at least page 0, and
	 * position must be below getLayouts().size().
	 */
	public LinearLayout getLayoutFromPosition(int position){
		if(mLayouts.size() == 0)
			constructLayouts();

		return mLayouts.get(position);
	}

	public ArrayList<LinearLayout> getLayouts() {
		return mLayouts;
	}

	public void setLayouts(ArrayList<LinearLayout> layouts) {
		this.mLayouts = layouts;
	}


}
