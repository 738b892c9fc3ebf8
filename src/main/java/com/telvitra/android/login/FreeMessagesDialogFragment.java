/*
 * Shows a non-cancellable dialog that reuses the congratulations layout to tell the user how many
 * free messages the current session's user has. Both buttons only dismiss it.
 */
package com.telvitra.android.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvitra.android.App;
import com.telvitra.android.R;

import java.util.Objects;

public class FreeMessagesDialogFragment extends DialogFragment {

    public static FreeMessagesDialogFragment newInstance() {
        return new FreeMessagesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getContext(), R.layout.dialog_congratulations, null);

        TextView title = dialogView.findViewById(R.id.tvTitle);
        TextView message = dialogView.findViewById(R.id.tvDialogMsg);

        // Needs a session with a user already stored in App; the count is formatted into the title
        // string.
        title.setText(getString(R.string.you_have_free_question_format, App.getInstance().getSession().getUser().getFreeMessages()));
        message.setText(R.string.free_question_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            message.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        Button button = dialogView.findViewById(R.id.btnOk);
        // Overrides the shared layout's OK button with a mixed-case "got it" label.
        button.setAllCaps(false);
        button.setText(R.string.got_it);
        button.setOnClickListener(v -> {
            dismiss();
        });

        // A transparent window lets only the layout's own background shape show; requireNonNull
        // fails fast if there is no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog are ignored, so only the buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
