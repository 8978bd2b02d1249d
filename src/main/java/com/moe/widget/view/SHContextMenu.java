/*
 * Builds one dialog in the constructor, placed near the top right with no dimming, and fills its
 * list area in setItemList with one row per ContextMenuItem. All sizes are in dp, converted by
 * dp() with rounding. A row tap dismisses the dialog first and then reports the position, read
 * through the listener field at tap time.
 */
package com.moe.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moe.www.R;

import java.util.List;

/**
 * A drop-down menu under the title bar's right corner: one row (icon and text) per item. Tapping
 * a row closes the menu and reports its position.
 */
public class SHContextMenu {

    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout menuLayout;
    private OnItemSelectListener listener;

    public SHContextMenu(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_context_menu);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With END gravity, lp.x counts from the window's end edge and lp.y from its top, so the
        // menu sits 8dp in from the end and 48dp down.
        window.setGravity(Gravity.TOP | Gravity.END);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = dp(48);
        lp.x = dp(8);
        window.setAttributes(lp);
        menuLayout = dialog.findViewById(R.id.ll_context_menu);
    }

    public void setItemList(List<ContextMenuItem> items) {
        // Earlier rows are removed, so each call replaces the menu.
        menuLayout.removeAllViews();
        int iconSize = dp(20);
        for (int i = 0; i < items.size(); i++) {
            ContextMenuItem item = items.get(i);
            final int position = i;
            TextView row = new TextView(context);
            row.setText(item.text);
            row.setTextSize(15);
            row.setTextColor(ContextCompat.getColor(context, R.color.widget_text_dark));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            if (item.icon != null) {
                // setCompoundDrawables draws with the drawable's own bounds, so a 20dp square is
                // set here; this changes the bounds on the caller's Drawable object.
                item.icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawables(item.icon, null, null, null);
                row.setCompoundDrawablePadding(dp(8));
            }
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemSelect(position);
                }
            });
            menuLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void showMenu() {
        dialog.show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, dp(3) is 4.5 + 0.5 = 5.0, so 5 px rather
        // than the 4 a plain cast would give.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
