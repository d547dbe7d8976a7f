/*
 * Holds a typed reference to the single ImageView of the overlay_view_badge layout under a
 * LinearLayout root. inflate builds the tree and passes the root to bind, which checks btn_cut and
 * creates the instance only if it is present.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/** ViewBinding for the overlay_view_badge layout. */
public final class OverlayViewBadgeBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView btnCut;

    private OverlayViewBadgeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnCut) {
        this.rootView = rootView;
        this.btnCut = btnCut;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OverlayViewBadgeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OverlayViewBadgeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching; addView below attaches the root, and it requires a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.overlay_view_badge, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OverlayViewBadgeBinding bind(@NonNull View rootView) {
        int id;
        // With only one lookup, a plain if replaces the labeled block the other bindings use.
        id = R.id.btn_cut;
        ImageView btnCut = ViewBindings.findChildViewById(rootView, id);
        if (btnCut == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // The root must be a LinearLayout, or this cast throws ClassCastException.
        return new OverlayViewBadgeBinding((LinearLayout) rootView, btnCut);
    }
}
