/*
 * A plain centred TextView showing the load-more string in gray at 14sp, styled entirely in code
 * so it needs only a Context.
 */
package com.moe.widget.smart_refresh_util.footer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import com.moe.www.R;

/** The "加载更多" strip shown under the list while pulling up. */
public class ClassicsFooter extends TextView {

    public ClassicsFooter(Context context) {
        super(context);
        setText(R.string.widget_load_more);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTextColor(ContextCompat.getColor(context, R.color.widget_text_gray));
    }
}
