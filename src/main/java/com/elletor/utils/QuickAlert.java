/*
 * Builds and shows an AlertDialog in one call from a title, a message, an optional custom view and
 * QuickAlertButtons. It keeps the last shown dialog so that dismiss can close it. setView must be
 * called before createMessage to take effect.
 */
package com.elletor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * AlertDialog helper: a title, a message, an optional view and up to one button of each type.
 */
public class QuickAlert {

	private Context mContext;
	private View mView;
	private AlertDialog mDialog;

	public QuickAlert(Context context) {
		mContext = context;
	}

	public void setView(View view) {
		mView = view;
	}

	public AlertDialog createNeutralMessage(String title, String message) {
		return createMessage(title, message, new QuickAlertButton("Ok"));
	}

	public AlertDialog createMessage(String title, String message, QuickAlertButton... buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (!FormUtils.isNullOrEmpty(title)) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		if (mView != null) {
			builder.setView(mView);
		}
		// Each button goes to the builder's positive, negative or neutral slot by its type, and a
		// second button of the same type replaces the first.
		for (final QuickAlertButton button : buttons) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed before the button's listener runs, and a button with
					// a null listener only closes it.
					dialog.dismiss();
					if (button.getListener() != null) {
						button.getListener().buttonSelected();
					}
				}
			};
			switch (button.getType()) {
				case POSITIVE:
					builder.setPositiveButton(button.getTitle(), listener);
					break;
				case NEGATIVE:
					builder.setNegativeButton(button.getTitle(), listener);
					break;
				default:
					builder.setNeutralButton(button.getTitle(), listener);
					break;
			}
		}
		mDialog = builder.create();
		mDialog.show();
		return mDialog;
	}

	public void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
