/*
 * Classifies a failed Volley request by its error subclass into one of the VolleyConstants codes,
 * tells the user with a localized message and writes an error log entry. One overload shows the
 * message as a toast. The other puts it in a GeneralDialog titled "Error" and attaches the
 * caller's dismiss listener. Both return the code so callers can branch on it.
 */
package com.dortavik.app.Business.ServerConnector;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dortavik.app.R;
import com.dortavik.app.UI.General.Dialog.GeneralDialog;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

public class VolleyErrorHandler {

    /**
     * These are the codes both getVolleyErrorType overloads return. CONNECTION_ERROR covers both
     * timeouts and missing connections, so callers cannot tell those apart by code alone.
     */
    public static class VolleyConstants {
        public static int CONNECTION_ERROR = 1;
        public static int AUTHENTICATION_ERROR = 2;
        public static int SERVER_ERROR = 3;
        public static int NETWORK_ERROR = 4;
        public static int PARSE_ERROR = 5;
        public static int GENERAL_ERROR = 6;
        public static final String ERROR_UNKNOWN = "Unknown Error";

    }

    /**
     * Every branch assigns a code from 1 to 6, so the initial 0 is never returned. error must not
     * be null: a null error matches no instanceof test and reaches error.getMessage() in the last
     * branch.
     */
    public static int getVolleyErrorType(VolleyError error, Context context) {
        int errorType = 0;

        // A timeout is reported as a connection error, and the log line records whether
        // DeviceUtils reported the device online when the error was handled.
        if (error instanceof TimeoutError) {
            errorType = VolleyConstants.CONNECTION_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_timeout));

            if (DeviceUtils.isOnline(context)) {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                        "error Response - network connection Error :: Device Online", null);

            } else {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                        "error Response - network connection Error :: Device Offline", null);
            }

        } else if (error instanceof NoConnectionError) {
            // NoConnectionError is a subclass of Volley's NetworkError, so this test must stay
            // ahead of the NetworkError branch or no-connection failures would be reported as
            // NETWORK_ERROR.
            errorType = VolleyConstants.CONNECTION_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_network));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - connection error", null);

        } else if (error instanceof AuthFailureError) {
            errorType = VolleyConstants.AUTHENTICATION_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_auth));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - authentication error", null);

        } else if (error instanceof ServerError) {
            errorType = VolleyConstants.SERVER_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_server));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - server error", null);

        } else if (error instanceof NetworkError) {
            errorType = VolleyConstants.NETWORK_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_network));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - network error", null);

        } else if (error instanceof ParseError) {
            errorType = VolleyConstants.PARSE_ERROR;

            // Parse failures use a centered toast instead of the short toast used in the other
            // cases.
            ToastUtils.showToastCenter(context, context.getString(R.string.volley_error_parser));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - server response(Parse) error", null);

        } else {
            errorType = VolleyConstants.GENERAL_ERROR;

            ToastUtils.showToastShort(context, context.getString(R.string.volley_error_unknown));

            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - unknown :" + error.getMessage(), null);
        }

        return errorType;
    }

    /**
     * Uses the same classification and logging as the toast overload, but the message goes into a
     * dialog with the given dismiss listener. The initial Integer.MIN_VALUE is always overwritten
     * because every branch sets a code.
     */
    public static int getVolleyErrorType(VolleyError error, Context context, DialogInterface.OnDismissListener onDismissListener) {
        int errorType = Integer.MIN_VALUE;
        String strErrorMessage = "";
        if (error instanceof TimeoutError) {
            errorType = VolleyConstants.CONNECTION_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_timeout);
            if (DeviceUtils.isOnline(context)) {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                        "error Response - network connection Error :: Device Online", null);

            } else {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                        "error Response - network connection Error :: Device Offline", null);
            }
        } else if (error instanceof NoConnectionError) {
            // This test must precede the NetworkError test for the same subclass reason as in the
            // toast overload.
            errorType = VolleyConstants.CONNECTION_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_network);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - connection error", null);
        } else if (error instanceof AuthFailureError) {
            errorType = VolleyConstants.AUTHENTICATION_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_auth);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - authentication error", null);
        } else if (error instanceof ServerError) {
            errorType = VolleyConstants.SERVER_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_server);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - server error", null);
        } else if (error instanceof NetworkError) {
            errorType = VolleyConstants.NETWORK_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_network);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - network error", null);
        } else if (error instanceof ParseError) {
            errorType = VolleyConstants.PARSE_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_parser);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - server response(Parse) error", null);

        } else {
            errorType = VolleyConstants.GENERAL_ERROR;
            strErrorMessage = context.getString(R.string.volley_error_unknown);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "getVolleyError",
                    "error Response - unknown :" + error.getMessage(), null);
        }

        // Every branch sets a resource string, so the dialog is skipped only if that resource is
        // empty.
        if (!strErrorMessage.isEmpty()) {
            new GeneralDialog(context, "Error", strErrorMessage).setOnDismissListener(onDismissListener);
        }

        return errorType;
    }
}
