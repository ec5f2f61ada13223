/*
 * Sets up process-wide services at startup: ACRA crash reporting first, then a global ImageLoader
 * whose default options cache images in memory and on disk, downsample by powers of two and show
 * the launcher icon as a placeholder. It also holds a single DataManager reference that other code
 * sets and reads through the accessors.
 */
package com.vallezo.tcsmedics;

import android.app.Application;

import com.vallezo.tcsmedics.data.DataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are announced to the user with a toast showing the crash_toast string.
 */
@ReportsCrashes(formKey = "",
        mailTo = "support@company.example;devteam@company.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast)
public class TCSMedicalApplication extends Application {

	private DataManager mDataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showStubImage(R.drawable.ic_launcher).build();

        int memoryCacheSize;
        long maxMemory = Runtime.getRuntime().maxMemory();
        // A quarter of the heap limit goes to the image memory cache; with a 256 MB limit that is
        // 64 MB.
        memoryCacheSize = (int) (maxMemory / 4);

        ImageLoaderConfiguration.Builder configBuilder =
                new ImageLoaderConfiguration.Builder(this)
                        .defaultDisplayImageOptions(defaultOptions)
                        .threadPoolSize(
                                Runtime.getRuntime().availableProcessors())
                        .memoryCacheSize(memoryCacheSize);

        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader.getInstance().init(config);

    }
    
    /**
     * Returns null until setDataManager has been called.
     */
    public DataManager getDataManager() {
		return mDataManager;
	}
    
    public void setDataManager(DataManager dataManager) {
		this.mDataManager = dataManager;
	}
}
