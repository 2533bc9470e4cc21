package com.dallavan.core;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A confirmation dialog with a message, OK and Cancel. It is built once through Builder and can be
 * shown again and again; OK calls the DialogCallback, Cancel only dismisses.
 */
public class DialogBuilder {
    private final AlertDialog dialog;

    private DialogBuilder(Builder builder) {
        final DialogCallback callback = builder.callback;
        dialog = new AlertDialog.Builder(builder.context)
                .setMessage(builder.message)
                .setCancelable(builder.cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private final String message;
        private final DialogCallback callback;
        private boolean cancelable = true;

        public Builder(Context context, String message, DialogCallback callback) {
            this.context = context;
            this.message = message;
            this.callback = callback;
        }

        /**
         * With false, Back and a touch outside do not close the dialog; only its buttons do.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder build() {
            return new DialogBuilder(this);
        }
    }
}
