/*
 * The constructor is private, so a LoadingDialog can only come from Builder. Builder collects the
 * message, cancelable and showMessage settings, and create() applies them to a new dialog on each
 * call.
 */
package com.moe.core.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.moe.www.R;

/**
 * A spinner with an optional message. dismiss() may be called from a worker thread: Dialog posts
 * it to the thread the dialog was made on.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * Defaults to true, so both back and a touch outside close the dialog.
         */
        private boolean cancelable = true;
        /**
         * Defaults to false, so the message stays hidden even when one is set.
         */
        private boolean showMessage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setShowMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setContentView(R.layout.widget_dialog_loading);
            TextView tv = dialog.findViewById(R.id.tv_loading_message);
            tv.setText(message);
            // setMessage alone shows nothing; setShowMessage(true) is also needed.
            tv.setVisibility(showMessage ? View.VISIBLE : View.GONE);
            dialog.setCancelable(cancelable);
            // One flag drives both back-key and outside-touch cancelling.
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
