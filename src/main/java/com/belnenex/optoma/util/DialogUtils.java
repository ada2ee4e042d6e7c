/*
 * Builds progress dialogs from string resources or text and shows a one-button error alert; the
 * progress dialogs are returned unshown, so the caller shows and dismisses them.
 */
package com.belnenex.optoma.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.belnenex.optoma.R;

public final class DialogUtils {
    public static ProgressDialog createLoadingDialog(Context context) {
        return createDialogFromResIds(context, R.string.loading_title, R.string.loading_msg);
    }

    public static ProgressDialog createDialogFromResIds(Context context, int titleId, int messageId) {
        // A message id of -1 gives an empty message; the title id has no such case.
        String message = messageId != -1 ? context.getString(messageId) : "";
        return createDialog(context, context.getString(titleId), message);
    }

    public static ProgressDialog createDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Touches outside leave the dialog up, while the back key can still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    public static void showErrorDialog(Context context, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_error_title);
        builder.setMessage(messageId);
        // With a null listener the button only dismisses the alert.
        builder.setPositiveButton(R.string.confirm_error_ok, null);
        builder.show();
    }
}
