/*
 * Binds the activity_main layout to typed view fields. Both inflate overloads inflate the layout
 * and pass the root to bind, which looks up four child views by ID in a fixed order. bind returns
 * a binding only when every lookup succeeds; otherwise it throws, naming the first missing view.
 */
package com.obtenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtenor.app.R;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView connectionText;
    public final Button ringButton;
    public final TextView statusText;
    public final Button stopButton;

    private ActivityMainBinding(LinearLayout rootView,
            TextView connectionText,
            Button ringButton,
            TextView statusText,
            Button stopButton) {
        this.rootView = rootView;
        this.connectionText = connectionText;
        this.ringButton = ringButton;
        this.statusText = statusText;
        this.stopButton = stopButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the root is added to it
     * explicitly.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here makes inflate return the inflated root itself rather than the parent,
        // which bind needs as its search root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the ID of the most recent lookup, so a failed lookup leaves it on the
        // missing view. For example, if ringButton is absent, id stays R.id.ringButton.
        int id = R.id.connectionText;
        TextView connectionText = ViewBindings.findChildViewById(rootView, id);
        if (connectionText != null) {
            id = R.id.ringButton;
            Button ringButton = ViewBindings.findChildViewById(rootView, id);
            if (ringButton != null) {
                id = R.id.statusText;
                TextView statusText = ViewBindings.findChildViewById(rootView, id);
                if (statusText != null) {
                    id = R.id.stopButton;
                    Button stopButton = ViewBindings.findChildViewById(rootView, id);
                    if (stopButton != null) {
                        // The cast requires the layout's root to be a LinearLayout; any other root
                        // type throws ClassCastException.
                        return new ActivityMainBinding((LinearLayout) rootView,
                                connectionText,
                                ringButton,
                                statusText,
                                stopButton);
                    }
                }
            }
        }

        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
