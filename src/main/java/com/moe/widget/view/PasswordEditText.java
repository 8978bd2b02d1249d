/*
 * An EditText fixed in code to numeric password input capped at six characters, plus a watcher
 * that calls the listener whenever the text length reaches six. Because the filter stops input at
 * six, reaching six means the password is full. Deleting a digit and typing it again calls the
 * listener again.
 */
package com.moe.widget.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.moe.www.R;

/**
 * A masked box for a 6-digit pay password. Typing the 6th digit hands the password to the
 * PasswordFullListener.
 */
public class PasswordEditText extends EditText {

    public interface PasswordFullListener {
        void passwordFull(String password);
    }

    private static final int LENGTH = 6;
    private PasswordFullListener listener;

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter blocks any seventh character, so the length never exceeds LENGTH.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setGravity(Gravity.CENTER);
        setLongClickable(false);
        setTextColor(ContextCompat.getColor(context, R.color.widget_text_dark));
        setBackgroundResource(R.drawable.widget_bg_password);
        setTextSize(20);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every change, so six digits set from code also call the listener;
                // clearPassword leaves length 0 and calls nothing.
                if (s.length() == LENGTH && listener != null) {
                    listener.passwordFull(s.toString());
                }
            }
        });
    }

    public void setPasswordFullListener(PasswordFullListener listener) {
        this.listener = listener;
    }

    public void clearPassword() {
        setText("");
    }
}
