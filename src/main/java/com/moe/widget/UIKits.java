/*
 * Static Android UI helpers: reading screen size from the default display, converting dp to
 * pixels, building a pressed/disabled/normal StateListDrawable, blocking text selection in an
 * EditText, and tying a clear button's visibility to an EditText's focus and content. The methods
 * share no mutable state; only the three state arrays are shared, and they are read by
 * createStateListDrawable.
 */
package com.moe.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class UIKits {

    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private static int getScreenHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Rounds half away from zero by applying the offset to the magnitude: with density 2.0, 1.3dp
     * gives (int)3.1 = 3 and -1.3dp gives -3, where a plain cast of -2.1 would give -2.
     */
    public static int dip2Px(Context context, float dpValue) {
        int px;
        if (dpValue < 0) {
            px = (int) (-dpValue * context.getResources().getDisplayMetrics().density + 0.5f) * -1;
        } else {
            px = (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
        }
        return px;
    }

    public static int getPixelsFromDp(Activity act, int size) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer math, multiplied before dividing by 160: size 10 at 480 dpi gives 30, while size
        // 3 at 240 dpi gives 720/160 = 4, with the fraction truncated.
        return size * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * An empty state set matches any view state, and StateListDrawable uses the first entry that
     * matches, so this entry must be added last.
     */
    public static final int[] STATE_NORMAL = new int[0];
    public static final int[] STATE_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed };
    /**
     * A negative attribute means the state must be absent, so this matches a disabled view.
     */
    public static final int[] STATE_NOT_ENABLE = new int[] { -android.R.attr.state_enabled };

    public static StateListDrawable createStateListDrawable(Context ctx, int normal, int press, int disable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed is added first and also requires enabled, so a disabled view that is pressed
        // falls through to the disabled entry.
        stateListDrawable.addState(STATE_PRESSED, ContextCompat.getDrawable(ctx, press));
        stateListDrawable.addState(STATE_NOT_ENABLE, ContextCompat.getDrawable(ctx, disable));
        stateListDrawable.addState(STATE_NORMAL, ContextCompat.getDrawable(ctx, normal));
        return stateListDrawable;
    }

    /**
     * 禁用EditText长按选中文本的功能
     * @param et edittext
     */
    public static void disableEidtTextLongClick(EditText et) {
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no copy or paste bar appears.
        et.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

        });
        // Also turns off long press itself, which is the gesture that would begin a selection.
        et.setLongClickable(false);
    }

    /**
     * 关联输入框和清除按钮
     * @param edit 输入框
     * @param delBtn 清除按钮
     */
    public static void linkEditAndDel(final EditText edit, final View delBtn) {
        // Without a clear button, nothing is wired, including the focus listener on edit.
        if (null == delBtn) {
            return;
        }
        // Replaces any focus listener already set on edit; it checks the raw length, so text that
        // is only spaces shows the button on focus.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                delBtn.setVisibility(hasFocus && edit.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
                // INVISIBLE rather than GONE keeps the button's space in the layout, so nearby
                // views do not shift.
                delBtn.setVisibility(View.INVISIBLE);
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the text here, so input that is only spaces keeps the button hidden, and
                // the button stays hidden while edit lacks focus.
                delBtn.setVisibility(edit.isFocused() && !TextUtils.isEmpty(edit.getText().toString().trim()) ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
