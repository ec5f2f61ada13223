/*
 * Handles the notification's cancel action: on its worker thread it cancels any request in
 * DownloadService.mHandle, clears the handle so a later start can download again, removes the
 * notification and stops DownloadService.
 */
package com.vallezo.tcsmedics;

import android.app.IntentService;
import android.content.Intent;

public class NotificationActionService extends IntentService {
    public NotificationActionService(String name) {
        super(name);
    }

    public NotificationActionService() {
        super(NotificationActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (DownloadService.mHandle != null) {
            DownloadService.mHandle.cancel(true);
        }

        DownloadService.mHandle = null;

        if (DownloadService.mNotifyManager !=null) {
            DownloadService.mNotifyManager.cancel(DownloadService.ID_NOTIF);
        }

        stopService(new Intent(NotificationActionService.this, DownloadService.class));

    }
}
