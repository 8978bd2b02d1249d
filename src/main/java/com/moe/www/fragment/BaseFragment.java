/*
 * Base for fragments that inflate one layout given by getLayoutId and may react to a title bar
 * button.
 */
package com.moe.www.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    /**
     * Creates the fragment by reflection, so cls needs an accessible no-argument constructor; if
     * it has none, the failure is rethrown as IllegalArgumentException.
     */
    public static <T extends BaseFragment> T newInstance(Class<T> cls) {
        try {
            return cls.newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected abstract int getLayoutId();

    /** The title bar's right button, where a fragment has one. */
    protected abstract void titleMoreClick(View view);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to container, because the fragment manager adds the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }
}
