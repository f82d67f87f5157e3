/*
 * Fetches the Firebase instance token and, when it differs from the stored one, saves it,
 * subscribes to the "book" topic and uploads device details. setDeviceInformation builds a JSON
 * body with JsonWriter, parses it into a JSONObject and sends it as an unauthorized POST. If that
 * request fails, the stored token is cleared, so a later getToken treats the token as new and
 * repeats both steps. The singleton keeps the context from the latest call, and the asynchronous
 * callbacks read it.
 */
package com.dortavik.app.Business.Service;

import android.content.Context;
import android.os.Build;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.Utils.DateUtils;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calbetra.logger.Business.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.TimeZone;

import org.json.JSONObject;

public class NotificationInstanceID {
    private static final String TAG = "NotificationInstanceID";
    /**
     * Overwritten by each call; callbacks read the field when they run, so they use the latest
     * context passed in.
     */
    private Context context;
    private static NotificationInstanceID manager;

    private NotificationInstanceID() {
    }

    /**
     * Creates the single instance lazily on the first call, with no locking.
     */
    public static NotificationInstanceID getInstance() {

        if (manager == null) {
            manager = new NotificationInstanceID();
        }
        return manager;
    }

    public void getToken(Context context) {
        this.context = context;
        // The token arrives asynchronously; everything after it happens in the completion
        // listener.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "NotificationInstanceID", "onComplete", "Token returned Error - " + task.getException().getMessage(), task.getException().getStackTrace());
                    return;
                }

                String token = task.getResult().getToken();
                Logger.getInstance().write(Logger.LogLevel.Info, "NotificationInstanceID", "onComplete", "Token received");
                // Comparing with the stored token means subscribing and uploading happen only when
                // the token is new or was cleared after a failed upload.
                if (!token.equals(SharedPreferenceManager.getInstance().getToken(NotificationInstanceID.this.context))) {
                    SharedPreferenceManager.getInstance().setToken(NotificationInstanceID.this.context, token);
                    FirebaseMessaging.getInstance().subscribeToTopic("book");
                    setDeviceInformation(NotificationInstanceID.this.context);
                }
            }
        });
    }

    public void setDeviceInformation(Context context) {
        this.context = context;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Error, "NotificationInstanceID", "setDeviceInformation", "API Success");

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.getInstance().write(Logger.LogLevel.Error, "NotificationInstanceID", "setDeviceInformation", "API Error");
                // The stored token is cleared, so the next getToken subscribes and uploads again.
                SharedPreferenceManager.getInstance().setToken(NotificationInstanceID.this.context, "");
                VolleyErrorHandler.getVolleyErrorType(error, NotificationInstanceID.this.context);
            }
        };
        JSONObject param = null;
        ByteArrayOutputStream out;
        out = new ByteArrayOutputStream();
        try {
            // The JSON is written as UTF-8 bytes into an in-memory stream and later parsed back,
            // so the indentation only shapes the intermediate text.
            JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            jWriter.setIndent("  ");
            jWriter.beginObject();
            jWriter.name("ID").value(SharedPreferenceManager.getInstance().getDeviceId(this.context));
            // The SDK level is sent as a string, not a number.
            jWriter.name("OSVersion").value("" + Build.VERSION.SDK_INT);
            jWriter.name("AppVersion").value(DeviceUtils.getManifestVersion(this.context));
            jWriter.name("DevicePlatform").value("Android");
            jWriter.name("DeviceTimezone").value("" + TimeZone.getDefault().getID().toString());
            jWriter.name("DeviceCurrentTimestamp").value(DateUtils.getCurrentTimeStamp());
            jWriter.name("OSName").value("Android");
            jWriter.endObject();
            // Closing flushes the writer into the stream; without it, toString could see an
            // incomplete document.
            jWriter.close();
            param = new JSONObject(out.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", e.getMessage(), e.getStackTrace());
        }

        // The body is sent as the string form of the parsed JSON object.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.POST, APIConstants.SAVE_DEVICE_DETAILS, param.toString(), listener, errorListener);
    }
}
