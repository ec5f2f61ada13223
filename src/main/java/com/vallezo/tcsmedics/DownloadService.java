/*
 * Downloads a zipped medicines database into the cache directory, extracts it there and records
 * the download in the default shared preferences, showing each stage in one notification under
 * ID_NOTIF. onStartCommand calls downloadBase unless the static mHandle shows a download is
 * already under way. The HTTP success callback hands the zip to DezipWorkerTask, whose
 * onPostExecute starts CopyWorkerTask; that task reads the shared mUnzipIsDone flag and writes the
 * preferences only when it is true. mHandle and mNotifyManager are static so
 * NotificationActionService can cancel the request and remove the notification; onFailure and
 * CopyWorkerTask clear mHandle again.
 */
package com.vallezo.tcsmedics;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.vallezo.tcsmedics.activities.Splashscreen;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.elletor.utils.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class DownloadService extends Service {

	/**
	 * Chunk size in bytes for each read in extractFile.
	 */
	private final static int BUFFER_SIZE = 4096;

	/**
	 * Every stage posts or cancels under this one id, so each new notification replaces the
	 * previous one.
	 */
	public static int ID_NOTIF = 34681039;

	public static String ARGUMENT_BDD_DATE = "argument_bdd_date";

	/**
	 * Date string taken from the start intent and saved under PREFS_KEY_DATABASE_UPDATE_DATE once
	 * the steps succeed.
	 */
	private String mBDDDate;

	/**
	 * Replaced by a fresh builder at each stage, so progress bars and actions from earlier stages
	 * do not carry over.
	 */
	private NotificationCompat.Builder mBuilder;

	/**
	 * Written on DezipWorkerTask's background thread and read by CopyWorkerTask; it stays false
	 * until an extraction succeeds.
	 */
	private boolean mUnzipIsDone;

	public static NotificationManager mNotifyManager;

	/**
	 * Static so NotificationActionService can cancel the request. A non-null value means a
	 * download is under way in this process.
	 */
	public static RequestHandle mHandle;

	public DownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system can pass a null intent when it restarts the service; the stored date is then
		// left as it was.
		if (intent != null) {
			mBDDDate = intent.getStringExtra(ARGUMENT_BDD_DATE);
		}

		// A start during a running download only updates mBDDDate, so the date saved at the end
		// comes from the latest start.
		if (mHandle == null)
			downloadBase();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matches this class name against every running service the ActivityManager reports;
	 * Integer.MAX_VALUE keeps that list from being cut short.
	 */
	public static boolean isMyServiceRunning(Context c) {

		ActivityManager manager = (ActivityManager) c
				.getSystemService(ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	public void downloadBase() {

		// FileAsyncHttpResponseHandler writes the response body to this file and hands the same
		// file to onSuccess.
		final String pathToFile = StorageUtils.getCacheDirectory(this)
				+ "/base.zip";
		File file = new File(pathToFile);


		Intent cancelIntent = new Intent(DownloadService.this, NotificationActionService.class);
		// The notification's cancel action starts NotificationActionService, which cancels mHandle
		// and stops this service.
		PendingIntent piCancel = PendingIntent.getService(DownloadService.this, 0, cancelIntent, 0);


		Intent resultIntent = new Intent(DownloadService.this, Splashscreen.class);

		// Tapping the notification opens Splashscreen with its parent activities on the back
		// stack; FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of
		// creating another.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(DownloadService.this);
		stackBuilder.addParentStack(Splashscreen.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				0,
				PendingIntent.FLAG_UPDATE_CURRENT
		);

		mNotifyManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Téléchargement de la base des médicaments")
				.setContentText("Téléchargement en cours")
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Le téléchargement de la base des médicaments est en cours. Voulez-vous l'annuler ?"))
				.addAction(R.drawable.ic_action_cancel, "Annuler le téléchargement", piCancel);

		mBuilder.setContentIntent(resultPendingIntent);

		AsyncHttpClient client = new AsyncHttpClient();
		// client.get returns at once; the callbacks below run later. Storing the handle marks the
		// download as in progress for onStartCommand.
		mHandle = client.get(Consts.ZIP_URL,
				new FileAsyncHttpResponseHandler(file) {

					// Last percentage shown; the notification is posted again only when the whole
					// percent changes, not on every chunk.
					long currentProgress;

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);

						// Widening to long before multiplying keeps large sizes from overflowing:
						// 30,000,000 bytes times 100 exceeds Integer.MAX_VALUE. With 15,000,000 of
						// 60,000,000 bytes written, progress is 25.
						int progress = (int) ((long) bytesWritten * 100 / totalSize);

						if (progress != currentProgress) {
							currentProgress = progress;
							mBuilder.setProgress(100, (int) currentProgress,
									false);
							mNotifyManager.notify(ID_NOTIF, mBuilder.build());
						}
					}

					@Override
					public void onCancel() {
						super.onCancel();

						// Removes the partly written zip so no incomplete archive is left in the
						// cache.
						deleteTargetFile();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {

						// Extraction runs on a background thread while the notification switches
						// to an indeterminate bar with no cancel action.
						DezipWorkerTask task = new DezipWorkerTask();
						task.execute(file);


						mBuilder = new NotificationCompat.Builder(
								DownloadService.this);
						mBuilder.setContentTitle(
								"Téléchargement de la base des médicaments")
								.setContentText("Extraction en cours ...")
								.setSmallIcon(R.drawable.ic_launcher)
								.setProgress(0, 0, true);
						mNotifyManager.notify(ID_NOTIF, mBuilder.build());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						// Clearing the handle lets a later start try again; the notification is
						// removed and the user is told by toast.
						mHandle = null;
						mNotifyManager.cancel(ID_NOTIF);

						Toast.makeText(
								DownloadService.this,
								"Une erreur réseau s'est produite. Veuillez réessayer ultérieurement.",
								Toast.LENGTH_LONG).show();
						stopSelf();
					}
				});

	}



	/**
	 * Copies DB_NAME from the cache directory into DataBaseHelper.DB_PATH in 1 KB chunks, creating
	 * the folder first, then deletes the cached copy.
	 */
	private void copyDatabase() throws IOException {

		File dir = new File(DataBaseHelper.DB_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Open your local db as the input stream
		InputStream myInput = new FileInputStream(StorageUtils.getCacheDirectory(this) + "/" + DataBaseHelper.DB_NAME);

		File f = new File(DataBaseHelper.DB_PATH);
		if (!f.exists()){
			f.mkdirs();
		}

		String outFileName = DataBaseHelper.DB_PATH + DataBaseHelper.DB_NAME;

		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) != -1){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myInput.close();
		myOutput.flush();
		myOutput.close();

		// Remove it
		new File(StorageUtils.getCacheDirectory(this) + "/" + DataBaseHelper.DB_NAME).delete();
	}


	/**
	 * Extracts each entry into the cache directory under its own relative name, creating that
	 * directory first if needed.
	 */
	private void unzip(String zipFilePath) throws IOException {
		String destDirectory = StorageUtils.getCacheDirectory(this).getAbsolutePath();
		File destDir = new File(destDirectory);
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		// Canonical paths resolve ".." parts, so the check below compares where an entry really
		// lands.
		String canonicalDest = destDir.getCanonicalPath();
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(
				zipFilePath));
		try {
			ZipEntry entry = zipIn.getNextEntry();
			// iterates over entries in the zip file
			while (entry != null) {
				String filePath = destDirectory + File.separator + entry.getName();

				String canonicalEntry = new File(filePath).getCanonicalPath();
				// With destination /cache, an entry "../x" resolves to /x, which neither equals
				// /cache nor starts with "/cache/", so extraction stops with an IOException.
				if (!canonicalEntry.equals(canonicalDest)
						&& !canonicalEntry.startsWith(canonicalDest + File.separator)) {
					zipIn.close();
					throw new IOException("Zip entry outside of target directory: "
							+ entry.getName());
				}

				// extractFile creates no parent folders, so a file in a subfolder needs that
				// folder's directory entry earlier in the archive; mkdir also creates just one
				// level.
				if (!entry.isDirectory()) {
					// if the entry is a file, extracts it
					extractFile(zipIn, filePath);

				} else {
					// if the entry is a directory, make the directory
					File dir = new File(filePath);
					dir.mkdir();
				}
				// Closing the entry before getNextEntry moves the stream past any bytes of this
				// entry still unread.
				zipIn.closeEntry();

				entry = zipIn.getNextEntry();
			}
		} finally {
			zipIn.close();
		}
	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, so this loop writes that one
	 * entry only.
	 */
	private void extractFile(ZipInputStream zipIn, String filePath)
			throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(filePath));
		try {
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		} finally {
			bos.close();
		}
	}

	/**
	 * An IOException from unzip is printed and recorded in mUnzipIsDone. onPostExecute still runs,
	 * and the copy stage then reports the failure instead of recording the download.
	 */
	class DezipWorkerTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... files) {

			try {
				// The zip is deleted and the flag set only when every entry extracted without an
				// exception.
				unzip(files[0].getAbsolutePath());

				files[0].delete();
				mUnzipIsDone = true;

			} catch (IOException e) {
				e.printStackTrace();
				mUnzipIsDone = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void file) {

			super.onPostExecute(file);

			// Runs on the main thread after extraction; the copy task starts whatever the outcome,
			// and its result follows mUnzipIsDone.
			CopyWorkerTask task = new CopyWorkerTask();
			task.execute();


			mBuilder = new NotificationCompat.Builder(DownloadService.this);
			mBuilder.setContentTitle(
					"Téléchargement de la base des médicaments")
					.setContentText("Copie des fichiers en cours")
					.setSmallIcon(R.drawable.ic_launcher)
					.setProgress(0, 0, true);
			mNotifyManager.notify(ID_NOTIF, mBuilder.build());

			// The service asks to stop here, and CopyWorkerTask asks again when it finishes.
			stopSelf();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}
	}

	/**
	 * doInBackground copies nothing and only returns the flag set by DezipWorkerTask, so
	 * onPostExecute branches on the extraction result.
	 */
	class CopyWorkerTask extends AsyncTask<File, Void, Boolean> {

		@Override
		protected Boolean doInBackground(File... files) {

			return mUnzipIsDone;
		}

		@Override
		protected void onPostExecute(Boolean copyIsDone) {

			super.onPostExecute(copyIsDone);
			// The download is over: a later start may download again.
			mHandle = null;

			if (copyIsDone) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Local time of completion, saved under PREFS_KEY_DATABASE_MICRO_UPDATE_DATE.
				String formatedDate = sdf.format(Calendar.getInstance()
						.getTime());

				// Fall back to the kk hour pattern if HH was left unformatted
				if (formatedDate.contains("HH")) {
					sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					formatedDate = sdf.format(Calendar.getInstance().getTime());
				}
				
				// Each of the three values is committed in its own synchronous edit;
				// PREFS_KEY_IS_DOWNLOADED is written last.
				PreferenceManager.getDefaultSharedPreferences(
						DownloadService.this).edit()
						.putString(DataManager.PREFS_KEY_DATABASE_UPDATE_DATE, mBDDDate)
						.commit();
				PreferenceManager.getDefaultSharedPreferences(
						DownloadService.this).edit()
						.putString(DataManager.PREFS_KEY_DATABASE_MICRO_UPDATE_DATE,
								formatedDate).commit();
				PreferenceManager.getDefaultSharedPreferences(
						DownloadService.this).edit()
						.putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, true).commit();

				mBuilder = new NotificationCompat.Builder(
						DownloadService.this);
				mBuilder.setContentTitle(
						"Téléchargement de la base des médicaments")
						.setContentText("Téléchargement terminé")
						.setSmallIcon(R.drawable.ic_launcher);
				mNotifyManager.notify(ID_NOTIF, mBuilder.build());
			} else {
				// Shown when extraction failed; no preference is changed, so the earlier download
				// state stays.
				mBuilder = new NotificationCompat.Builder(
						DownloadService.this);
				mBuilder.setContentTitle(
						"Téléchargement de la base des médicaments")
						.setContentText(
								"Une erreur s'est produite durant la copie des fichiers. Veuillez vérifier que la taille disponible sur l'appareil soit supérieure à 600Mo.")
						.setSmallIcon(R.drawable.ic_launcher);
				mNotifyManager.notify(ID_NOTIF, mBuilder.build());
			}

			stopSelf();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
	}


}
