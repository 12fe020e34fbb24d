/*
 * Shows a reusable custom-layout alert with a title, a body, an OK button and an optional Cancel
 * button, and passes each button press to a subclass callback. The constructor inflates the layout
 * once and builds one AlertDialog that every show call reuses, so button texts and Cancel
 * visibility stay as they are between shows until changed.
 */
package com.belsario.ckslibrary.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsario.ckslibrary.R;

public abstract class AllDialog {

    private final AlertDialog dialog;

    private final TextView text_title;
    private final TextView text_content;
    private final TextView btn_ok;
    private final TextView btn_cancel;

    public AllDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_message_dialog, null);

        text_title = view.findViewById(R.id.custom_message_dialog_Title);
        text_content = view.findViewById(R.id.custom_message_dialog_Content);
        btn_ok = view.findViewById(R.id.custom_message_dialog_Ok);
        btn_cancel = view.findViewById(R.id.custom_message_dialog_Cancel);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is read at click time, after the constructor has assigned it;
                // dismissing before the callback means a callback that finishes the activity or
                // shows the dialog again acts on an already closed dialog.
                dialog.dismiss();
                clickOk();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                clickCancel();
            }
        });

        builder.setView(view);
        dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    protected abstract void clickOk();
    protected abstract void clickCancel();

    public void setBtnOKText(String text){
        btn_ok.setText(text);
    }

    public void setBtnCancelText(String text){
        btn_cancel.setText(text);
    }

    public void messageDialog(String title, String content) {
        // Visibility is set on every call because the same view is reused; otherwise a Cancel
        // button shown by messageDialogWithCancel would still show here.
        btn_cancel.setVisibility(View.GONE);
        showDialog(title, content);
    }

    public void messageDialogWithCancel(String title, String content) {
        btn_cancel.setVisibility(View.VISIBLE);
        showDialog(title, content);
    }

    private void showDialog(String title, String content) {
        text_title.setText(title);
        text_content.setText(content);
        dialog.show();
    }
}
