/*
 * Gets one picture from the camera or the gallery and writes it to a single cache file, photo.jpg,
 * which every request reuses. openAddPhoto clears that file and shows a three-button dialog that
 * starts the chosen intent from the context, so the context must be an Activity. The host then
 * passes its result to onActivityResult. That method copies or compresses the picture into the
 * file and calls the listener once, with either imageSaved or imageNotSaved.
 */
package com.elletor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for a picture from the camera or the gallery. The host activity forwards its results to
 * onActivityResult, which hands the picture over as a file.
 */
public class PhotoTaker {

	/**
	 * The two codes tell camera and gallery results apart in onActivityResult, and any other code
	 * is ignored there; they must not clash with other request codes the host activity uses.
	 */
	public static final int REQUEST_CODE_CAMERA = 5001;
	public static final int REQUEST_CODE_GALLERY = 5002;

	public interface OnImageSaved {
		void imageSaved(File result);

		void imageNotSaved();
	}

	private Context mContext;
	private OnImageSaved mListener;
	private File mPhotoFile;

	public PhotoTaker(Context context, OnImageSaved listener) {
		mContext = context;
		mListener = listener;
		// The same file is overwritten on each request, so a file handed to imageSaved is deleted
		// by the next call to openAddPhoto.
		mPhotoFile = new File(StorageUtils.getCacheDirectory(context), "photo.jpg");
	}

	public void openAddPhoto() {
		// Deleting first means a cancelled or failed request leaves no stale picture behind, so
		// the exists check in onActivityResult fails as it should.
		mPhotoFile.delete();
		new QuickAlert(mContext).createMessage("Justificatif", "Choisissez la source de la photo",
				new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Appareil photo", new QuickAlertButton.OnQuickAlertButtonSelected() {
					@Override
					public void buttonSelected() {
						((Activity) mContext).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
					}
				}),
				new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Galerie", new QuickAlertButton.OnQuickAlertButtonSelected() {
					@Override
					public void buttonSelected() {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_GALLERY);
					}
				}),
				new QuickAlertButton("Annuler"));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_GALLERY) {
			return;
		}
		try {
			if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
				copy(mContext.getContentResolver().openInputStream(data.getData()), mPhotoFile);
			} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CAMERA && data != null && data.getExtras() != null
					&& data.getExtras().get("data") instanceof Bitmap) {
				// Without an output file the camera answers with its picture in the "data" extra.
				OutputStream out = new FileOutputStream(mPhotoFile);
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			mPhotoFile.delete();
		}
		// Success is judged from the file itself: RESULT_OK still ends in imageNotSaved when the
		// file is missing, empty or was deleted after an IOException.
		if (resultCode == Activity.RESULT_OK && mPhotoFile.exists() && mPhotoFile.length() > 0) {
			mListener.imageSaved(mPhotoFile);
		} else {
			mListener.imageNotSaved();
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
