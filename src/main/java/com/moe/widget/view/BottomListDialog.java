/*
 * Builds a bottom sheet from a layout resource once, in the constructor. Each setList call then
 * fills its list area with one tappable text row per string. The listener field is read only when
 * a row or the cancel view is tapped, so it may be set before or after setList. Callers set the
 * rows and the listener, then call show; each row closes the sheet itself through disMiss.
 */
package com.moe.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moe.www.R;

import java.util.ArrayList;

/**
 * A sheet at the bottom of the screen: one row per string, then 取消. Tapping a row closes the
 * sheet and reports the row's text and position; 取消 reports onClickBottom (the caller closes).
 */
public class BottomListDialog {

    public interface OnClickBottomListListener {
        void onClickItem(String text, int position);

        void onClickBottom();
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout listLayout;
    private OnClickBottomListListener listener;

    public BottomListDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_dialog_bottom_list);
        Window window = dialog.getWindow();
        // Bottom gravity with a full-width, wrap-content layout pins the window to the bottom edge
        // of the screen across its whole width.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLayout = dialog.findViewById(R.id.ll_bottom_list);
        dialog.findViewById(R.id.tv_bottom_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickBottom();
            }
        });
    }

    public void setList(ArrayList<String> list) {
        // Rows from an earlier call are dropped first, so each call replaces the list; an empty
        // list leaves only the cancel view.
        listLayout.removeAllViews();
        // 50dp is converted to pixels and truncated: at density 2.75 this is 137.5, so each row is
        // 137 px high.
        int height = (int) (50 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < list.size(); i++) {
            final String text = list.get(i);
            final int position = i;
            TextView item = new TextView(context);
            item.setText(text);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(16);
            item.setTextColor(ContextCompat.getColor(context, R.color.widget_text_dark));
            item.setOnClickListener(v -> {
                // Dismissing before the callback means the sheet is already closed when
                // onClickItem runs.
                disMiss();
                if (listener != null) {
                    listener.onClickItem(text, position);
                }
            });
            listLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    public void setOnClickBottomListListener(OnClickBottomListListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void disMiss() {
        dialog.dismiss();
    }
}
