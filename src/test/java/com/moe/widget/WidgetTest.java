/*
 * Robolectric tests of custom widgets inside a FragmentActivity that setUp builds fresh for each
 * test: the six-digit password field, the bottom list dialog, the pull-to-refresh layout and the
 * letter index bar. Touch input is built from synthetic MotionEvents. drag spreads a vertical
 * gesture over four equal moves, so the layout sees a gradual pull.
 */
package com.moe.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.moe.widget.smart_refresh_util.SmartRefreshLayout;
import com.moe.widget.view.BottomListDialog;
import com.moe.widget.view.LetterIndexBar;
import com.moe.widget.view.PasswordEditText;
import com.moe.www.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void passwordFiresWithSixDigitsAndClears() {
        PasswordEditText edit = new PasswordEditText(activity);
        List<String> got = new ArrayList<>();
        // As FirstTimePayPasswordActivity does: clear from inside the callback.
        edit.setPasswordFullListener(pw -> {
            got.add(pw);
            edit.clearPassword();
        });
        // Five digits are not enough, so the listener has not fired.
        edit.setText("12345");
        assertTrue(got.isEmpty());
        // The sixth digit fires the listener with all six digits, and its clearPassword call
        // leaves the field empty.
        edit.append("6");
        assertEquals(Arrays.asList("123456"), got);
        assertEquals("", edit.getText().toString());
        // Seven digits entered at once report only the first six, "654321".
        edit.setText("6543219");
        assertEquals(Arrays.asList("123456", "654321"), got);
        // Clearing outside the callback also empties a partial entry.
        edit.setText("12");
        edit.clearPassword();
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void bottomListReportsTappedItemAndCloses() {
        BottomListDialog dialog = new BottomListDialog(activity);
        dialog.setList(new ArrayList<>(Arrays.asList("照相", "相册")));
        String[] got = new String[2];
        dialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
            @Override
            public void onClickItem(String text, int position) {
                got[0] = text + position;
            }

            @Override
            public void onClickBottom() {
                got[1] = "bottom";
            }
        });
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ViewGroup list = shown.findViewById(R.id.ll_bottom_list);
        // The dialog adds one child view per list item, in list order.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The second item reports its text with position 1, and the tap closes the dialog.
        assertEquals("相册1", got[0]);
        assertFalse(shown.isShowing());
        // The cancel row still calls onClickBottom after the dialog has closed.
        shown.findViewById(R.id.tv_bottom_cancel).performClick();
        assertEquals("bottom", got[1]);
    }

    @Test
    public void refreshAndLoadMore() {
        SmartRefreshLayout layout = new SmartRefreshLayout(activity);
        layout.addView(new View(activity));
        // The layout gets a fixed 480 by 800 size and is laid out by hand, so the drags have real
        // coordinates to act on.
        activity.setContentView(layout, new ViewGroup.LayoutParams(480, 800));
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        int[] refreshes = new int[1];
        int[] loads = new int[1];
        layout.setOnRefreshListener(r -> refreshes[0]++);
        layout.setOnLoadMoreListener(r -> loads[0]++);

        // autoRefresh fires the refresh listener at once, with no touch.
        layout.autoRefresh();
        assertEquals(1, refreshes[0]);
        layout.finishRefresh();

        // Pulling down 400 px from y 100 starts a second refresh.
        drag(layout, 100, 500);
        assertEquals(2, refreshes[0]);
        layout.finishRefresh();

        layout.setEnableLoadMore(false);
        // Pushing up 500 px with load-more off fires nothing; the same push after enabling it
        // fires one load and no refresh.
        drag(layout, 600, 100);
        assertEquals(0, loads[0]);
        layout.setEnableLoadMore(true);
        drag(layout, 600, 100);
        assertEquals(1, loads[0]);
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void letterBarReportsLetterUnderFinger() {
        LetterIndexBar bar = new LetterIndexBar(activity);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 270);
        List<String> letters = new ArrayList<>();
        bar.setOnIndexLetterChangedListener(new LetterIndexBar.OnIndexLetterChangedListener() {
            @Override
            public void onLetterChanged(CharSequence letter, int position, float y) {
                letters.add(letter + "" + position);
            }

            @Override
            public void onTouched(boolean down) {
            }
        });
        // y 25 selects C at position 2. The move to 28 stays on C and adds no report. y 255
        // selects Z at position 25, so there are two reports in all.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 25, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 28, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 255, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 255, 0));
        assertEquals(Arrays.asList("C2", "Z25"), letters);
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            // The moves land at quarter steps: from 100 to 500 they are 200, 300, 400 and 500,
            // each 10 ms after the last.
            float y = fromY + (toY - fromY) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
