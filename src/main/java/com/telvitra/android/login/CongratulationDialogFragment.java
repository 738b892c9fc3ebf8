/*
 * Shows a congratulations dialog built from a custom layout, and opens the free-messages dialog
 * whenever it is dismissed. Both buttons only call dismiss, so the follow-up dialog comes from
 * onDismiss and not from a click handler.
 */
package com.telvitra.android.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvitra.android.R;

import java.util.Objects;

public class CongratulationDialogFragment extends DialogFragment {

    public static CongratulationDialogFragment newInstance() {
        return new CongratulationDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getContext(), R.layout.dialog_congratulations, null);

        TextView message = dialogView.findViewById(R.id.tvDialogMsg);
        // Inter-word justification exists only from API 26, so older devices keep the layout's
        // default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            message.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        dialogView.findViewById(R.id.btnOk).setOnClickListener(v -> {
            dismiss();
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
        });
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        // A transparent window lets only the layout's own background show; requireNonNull fails
        // fast if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs on each dismissal, after OK or Cancel alike.
        FreeMessagesDialogFragment.newInstance().show(Objects.requireNonNull(getFragmentManager()), null);
        super.onDismiss(dialogInterface);
    }
}
