/*
 * Shows an error report form that sends the user's email and comment two ways at once when Send is
 * tapped. The Throwable passed in the launching intent is printed, and its message and stack
 * frames go into an email sent by LoggerEmailTask, while sendFeedback posts the email and comment
 * as JSON to the feedback endpoint through Volley. The isClickedFeedback flag blocks repeated
 * submissions until a callback clears it. Success of the email task closes the screen; its failure
 * leaves the form open for another try.
 */
package com.dortavik.app.UI;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.R;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Utils.ValidationUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.material.textfield.TextInputEditText;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorActivity extends AppCompatActivity {
    private TextInputEditText etxtEmail, etxtComment;
    private Button btnSend;
    private Context context;
    private ProgressBar progressExit;
    /**
     * Set while a submission is in flight; cleared by either callback of the email task and by
     * either listener of the Volley request.
     */
    private Boolean isClickedFeedback = false;
    private ImageButton iBtnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
        context = this;
        etxtEmail = findViewById(R.id.etxtEmail);
        etxtComment = findViewById(R.id.etxtComments);
        btnSend = findViewById(R.id.btnSend);
        progressExit = findViewById(R.id.progressExit);
        iBtnClose = findViewById(R.id.iBtnClose);

        iBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry a Serializable Throwable under "Throwable"; it is
        // dereferenced on the next line, so a missing extra throws here.
        final Throwable exception = (Throwable) getIntent().getSerializableExtra("Throwable");
        exception.printStackTrace();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a submission is still in flight.
                if (!isClickedFeedback) {
                    boolean isAllValid = true;
                    // Only the email is validated; a blank comment is allowed and replaced with a
                    // default description in sendFeedback.
                    if (!ValidationUtils.isValidEmail(etxtEmail.getText().toString())) {
                        isAllValid = false;
                        etxtEmail.setError(getString(R.string.error_valid_email));
                    }
                    if (isAllValid) {
                        isClickedFeedback = true;
                        progressExit.setVisibility(View.VISIBLE);
                        // The JSON post and the email task start together and finish independently
                        // of each other.
                        sendFeedback();
                        // The email body is the email, the comment, then the exception message and
                        // its stack frames joined by commas, all read at tap time.
                        new LoggerEmailTask(context, new LoggerEmailCallbacks() {
                            @Override
                            public void onSuccessListener() {
                                progressExit.setVisibility(View.GONE);
                                isClickedFeedback = false;
                                ToastUtils.showToastCenter(context, "Thank you for your feedback.");
                                // Only the email task's success closes the screen; the Volley
                                // result never does.
                                finish();
                            }

                            @Override
                            public void onErrorListener(String error) {
                                progressExit.setVisibility(View.GONE);
                                isClickedFeedback = false;
                                // On failure the form stays open with the flag cleared, so the
                                // user can tap Send again.
                                ToastUtils.showToastCenter(context, "Sorry, feedback could not be sent.");
                                Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "onCreate", error);
                            }
                        }).execute("Email Id: "+etxtEmail.getText().toString()+
                                "\nComments: "+etxtComment.getText().toString()+"\nException:\n"+exception.getMessage()+"\n\n"+TextUtils.join(",", exception.getStackTrace()));

                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity, the same as the close button.
        finish();
    }

    public void sendFeedback() {
        // Success listener
        Response.Listener<Integer> responseListener = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Success of sendFeedback");
                // Only clears the flag; the screen stays open until the email task reports back.
                isClickedFeedback = false;
            }
        };

        // Error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the flag before logging, so a failed post never blocks another attempt.
                isClickedFeedback = false;
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", "Api Error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", "Api Error Response" + error.getMessage(), error.getStackTrace());
                }
                // Calls error type according to the error object
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };

        // Preparing json to be sent
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EmailId", etxtEmail.getText().toString());
            // A blank or whitespace-only comment is sent as "Issue reported"; otherwise the
            // comment is sent untrimmed.
            if (etxtComment.getText().toString().trim().isEmpty()){
                jsonObject.put("Description", "Issue reported");
            }else{
                jsonObject.put("Description",etxtComment.getText().toString());
            }

        } catch (JSONException e) {
            // If building the JSON fails, the request still goes out with whatever fields were
            // already put.
            Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Sending feedback");
        // Posts the JSON text to APIConstants.SEND_FEEDBACK; the outcome arrives in the listeners
        // above.
        VolleyGet.getInstance().makeStatusCodeRequestAuthorized(Request.Method.POST,
                APIConstants.SEND_FEEDBACK, jsonObject.toString(), responseListener, errorListener);
    }

}
