/*
 * Static wrappers that show a toast, long or short, at the default position or centred, and show
 * or hide a ProgressDialog passed in by the caller.
 */
package com.dortavik.app.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts (long or short, default or centred position) and the progress dialog.
 */
public class ToastUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gravity.CENTER with zero x and y offsets places the toast in the middle of the screen.
     */
    public static void showToastCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastCenterShort(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Cancelable is set before show(), so the dialog opens with the chosen back-key behaviour.
     */
    public static void showProgress(ProgressDialog progressDialog, boolean cancelable) {
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * Checking isShowing() makes calling this on a dialog that is already hidden a no-op.
     */
    public static void hideProgress(ProgressDialog progressDialog) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
