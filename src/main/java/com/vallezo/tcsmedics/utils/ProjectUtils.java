/*
 * Static helpers for an Android app: number-picker dialogs, reading a stream or file into text,
 * measuring the theme's action bar height, routing a tapped document to the right screen, and
 * image-loading options. The three displayNewPicker overloads all end in the String[] version,
 * which puts a NumberPicker inside a QuickAlert and reports the chosen index through
 * OnPickerItemSelected only when Ok is pressed. listItemClicked picks a destination in a fixed
 * order: linked documents, tools entries, medicaments (from the local database when one exists),
 * documents with remote indexes, folders, and plain documents. Screens it opens itself are started
 * for result with REQUEST_CODE_FINISH and a right-to-left slide, which requires the context to be
 * an Activity.
 */
package com.vallezo.tcsmedics.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.activities.ActivityTools;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.fragments.FragmentListLinkedDocuments;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.Index;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ProjectUtils {

	/**
	 * The picker's numeric range 0..length-1 matches the array indices, so the value reported on
	 * Ok is the index of the chosen label; for example, three labels give the range 0..2.
	 * currentItemSelected must fall in that range.
	 */
	public static void displayNewPicker(Context context, String title, String[] vpickerValues, int currentItemSelected, final OnPickerItemSelected itemSelected)
    {
	    // Create the dialog
	    QuickAlert qa = new QuickAlert(context);
	    final NumberPicker numberPicker = new NumberPicker(context);
	    numberPicker.setMinValue(0);
	    numberPicker.setMaxValue(vpickerValues.length - 1);
	    qa.setView(numberPicker);
	    // data portion
	    numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	    numberPicker.setDisplayedValues(vpickerValues);
	    numberPicker.setValue(currentItemSelected);
	    // button portion
	    QuickAlertButton buttonYes = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Ok",
				new QuickAlertButton.OnQuickAlertButtonSelected() {
					
					@Override
					public void buttonSelected() {
						// The value is read when Ok is pressed, so the last scrolled position is
						// what the caller receives.
						itemSelected.onItemSelected(numberPicker.getValue());
					}
				});
	    // The cancel button is given only a label, so choosing it closes the dialog without
	    // calling the callback.
	    QuickAlertButton buttonNo = new QuickAlertButton("Annuler");
	    qa.createMessage(title, null, buttonYes, buttonNo);
    }
	
	/**
	 * Resolves a string-array resource and delegates to the String[] overload.
	 */
	public static void displayNewPicker(Context context, String title, int vpickerValuesId, int currentItemSelected, final OnPickerItemSelected itemSelected)
    {
		displayNewPicker(context, title, context.getResources().getStringArray(vpickerValuesId), currentItemSelected, itemSelected);
    }
	
	/**
	 * Copies the list into an array in the same order, so the reported index matches the list
	 * position.
	 */
	public static void displayNewPicker(Context context, String title, ArrayList<String> array, int currentItemSelected, final OnPickerItemSelected itemSelected)
	{
		String[] vpickerValues = new String[array.size()];
		for (int i = 0; i < vpickerValues.length; i++)
			vpickerValues[i] = array.get(i);
		displayNewPicker(context, title, vpickerValues, currentItemSelected, itemSelected);
	}

	public static String convertStreamToString(InputStream is)
			throws Exception {
		// No charset is given, so bytes are decoded with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// A "\n" is appended after every line, so "\r\n" endings become "\n" and a trailing
			// newline is always added; "a\r\nb" yields "a\nb\n".
			sb.append(line).append("\n");
		}
		// Closing the BufferedReader also closes the wrapped reader and the stream passed in.
		reader.close();
		return sb.toString();
	}

	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	/**
	 * Returns 0 when the theme does not resolve actionBarSize; otherwise the dimension is
	 * converted to pixels, for example 56dp at density 3 gives 168px.
	 */
	public static int getActionBarHeight(Activity activity) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(
					tv.data, activity.getResources()
							.getDisplayMetrics());
		}
		return actionBarHeight;
	}
	
	public static void listItemClicked(final Context context, final Document doc)
	{
		// linked documents go straight to their indexes
		if (doc.isLinkDocument())
		{
			FragmentListLinkedDocuments.goToIndexs(context, doc);
		}
		else
		{
			// Tools entries with target "blank" open in the browser, and only the three listed
			// native URIs go to ActivityTools; any other tools entry falls through to the checks
			// below.
			if (doc.getNavMenuUri().equals("tools"))
			{
				if (doc.getTarget().equals("blank"))
				{
					Utils.openWebURL(doc.getUrl(), context);
					return;
				}
				else
				{
					if (doc.getUri().equals("natif_score-glasgow") ||
							doc.getUri().equals("natif_calcul-clairance-creatinine") ||
							doc.getUri().equals("natif_tableau-equianalgesie-morphinique"))
					{
						ActivityTools.listItemClicked(context, doc);
						return;									
					}
				}
			}

			if (doc.getNavMenuUri().equals("medicaments"))
			{
				// Medicaments are recorded as last viewed before any navigation, whichever screen
				// follows.
				DataManager.getInstance(context).addLastView(doc);
			}
			
			// Medicaments use the local database only when it exists; without it they take the
			// remote path below like other documents.
			if (DataBaseHelper.checkDataBase(context) && 
					doc.getNavMenuUri().equals("medicaments"))
			{
				ArrayList<Index> indexs = DatabaseAdapter.getInstance(context).readDBIndexWithId(context, doc.getId());
				if (indexs != null && indexs.size() > 0)
				{
					Intent intent = new Intent(context, ActivityListIndexs.class);
					intent.putExtra("argument_indexs", indexs);
					intent.putExtra("argument_document", doc);
					((Activity)context).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				else
				{
					// With no stored indexes, the document opens directly, and the URL passed here
					// is getSource rather than getUrl.
					Intent intent = new Intent(context, ActivityDocument.class);
					intent.putExtra("argument_document", doc);
					intent.putExtra("argument_url", doc.getSource());
					((Activity)context).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			else
			{
				if (doc.hasIndexes())
				{
					// The wait dialog is dismissed in the callback whatever the outcome, so it
					// stays up until the client answers.
					ProgressManager.getInstance(context).showWaitDialog();
					TCSMedicalClient.getInstance().getDocumentIndex(context, doc.getId(), new TCSMedicalClient.OnFinishClientListener() {

						@Override
						public void onFinishClient(boolean isOk, String errorMsg) {
							ProgressManager.getInstance(context).dismissDialog();
							if (isOk)
							{
								Intent intent = new Intent(context, ActivityListIndexs.class);
								// The callback carries only a status and message, so the indexes
								// are read from DataManager's current indexes.
								intent.putExtra("argument_indexs", DataManager.getInstance(context).getCurrentIndexs());
								intent.putExtra("argument_document", doc);
								((Activity)context).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
								((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
							else 
							{
								new QuickAlert(context).createNeutralMessage("Erreur", errorMsg);
							}
						}
					});
				} 
				else if (doc.getObjectType().equals("folder"))
				{
					// go to second level of folders
					Intent intent = new Intent(context, ActivityListDocuments.class);
					// Only the folder's children, title and URI are passed on, and the next list
					// screen shows that level.
					intent.putExtra("argument_documents", doc.getChildren());
					intent.putExtra("argument_title", doc.getLabel());
					intent.putExtra("argument_uri", doc.getUri());
					((Activity)context).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				else
				{
					Intent intent = new Intent(context, ActivityDocument.class);
					intent.putExtra("argument_url", doc.getUrl());
					intent.putExtra("argument_document", doc);
					((Activity)context).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		}
	}

	/**
	 * Caches images in memory and on disk, downsamples by powers of two, and shows the white
	 * drawable while an image loads.
	 */
	public static DisplayImageOptions getImageOptionsBlank() {
		return new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .showStubImage(R.drawable.default_white)
        .build();
	}
	
	public interface OnPickerItemSelected
	{
		/**
		 * Receives the index of the chosen entry in the values shown by the picker.
		 */
		void onItemSelected(int itemId);
	}
}
