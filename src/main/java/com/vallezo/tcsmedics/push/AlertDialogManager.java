/*
 * Holds one dialog method taking context, title, message and status.
 */
package com.vallezo.tcsmedics.push;

import android.content.Context;

public class AlertDialogManager {
	
    public void showAlertDialog(Context context, String title, String message,
            Boolean status)
    {
    }
}
