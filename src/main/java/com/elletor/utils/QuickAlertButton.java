package com.elletor.utils;

/**
 * One button of a QuickAlert. Without a type the button is the neutral one; a null listener just
 * closes the dialog.
 */
public class QuickAlertButton {

	public enum TypeButton {
		POSITIVE, NEGATIVE, NEUTRAL
	}

	public interface OnQuickAlertButtonSelected {
		void buttonSelected();
	}

	private TypeButton mType;
	private String mTitle;
	private OnQuickAlertButtonSelected mListener;

	public QuickAlertButton(TypeButton type, String title, OnQuickAlertButtonSelected listener) {
		mType = type;
		mTitle = title;
		mListener = listener;
	}

	public QuickAlertButton(String title, OnQuickAlertButtonSelected listener) {
		this(TypeButton.NEUTRAL, title, listener);
	}

	public QuickAlertButton(String title) {
		this(TypeButton.NEUTRAL, title, null);
	}

	public TypeButton getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public OnQuickAlertButtonSelected getListener() {
		return mListener;
	}
}
