/*
 * Shows a simple message dialog with a title, a message and one OK button that closes it. All
 * setup happens in the constructor, including the call to show(), so constructing one is enough to
 * display it.
 */
package com.dortavik.app.UI.General.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dortavik.app.R;

public class GeneralDialog extends Dialog {
    private Context context;
    private TextView txtTitle, txtMessage;
    private Button btnOk;

    public GeneralDialog(Context context, String title, String message) {
        super(context);

        this.context = context;

        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_dialog);

        txtTitle = findViewById(R.id.txtDialogGeneralTitle);
        txtMessage = findViewById(R.id.txtDialogGeneralMessage);
        btnOk = findViewById(R.id.btnDialogGeneralOk);

        // Taps outside the dialog do not close it; the OK button dismisses it.
        setCanceledOnTouchOutside(false);
        txtTitle.setText(title);
        txtMessage.setText(message);
        show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
