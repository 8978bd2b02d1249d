/*
 * Holds an icon, null for none, and a row label; SHContextMenu reads both package-private fields
 * directly.
 */
package com.moe.widget.view;

import android.graphics.drawable.Drawable;

/** One row of an SHContextMenu. */
public class ContextMenuItem {
    final Drawable icon;
    final String text;

    public ContextMenuItem(Drawable icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
