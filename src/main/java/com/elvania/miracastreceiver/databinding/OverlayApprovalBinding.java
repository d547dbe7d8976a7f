/*
 * Holds typed references to the three TextViews of the overlay_approval layout under a
 * LinearLayout root. inflate builds the tree and passes the root to bind. bind checks btn_accept,
 * btn_cancel and tv_request in that order and creates an instance only when all three are found.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/** ViewBinding for the overlay_approval layout. */
public final class OverlayApprovalBinding implements ViewBinding {
    /**
     * Typed as LinearLayout to match the cast in bind.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final TextView btnAccept;
    @NonNull public final TextView btnCancel;
    @NonNull public final TextView tvRequest;

    private OverlayApprovalBinding(@NonNull LinearLayout rootView,
            @NonNull TextView btnAccept, @NonNull TextView btnCancel,
            @NonNull TextView tvRequest) {
        this.rootView = rootView;
        this.btnAccept = btnAccept;
        this.btnCancel = btnCancel;
        this.tvRequest = tvRequest;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OverlayApprovalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OverlayApprovalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false; when attachToParent is true, parent must be non-null and receives
        // the root through addView.
        View root = inflater.inflate(R.layout.overlay_approval, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OverlayApprovalBinding bind(@NonNull View rootView) {
        int id;
        // Stops at the first missing id: if btn_accept is absent, id stays R.id.btn_accept and
        // neither btn_cancel nor tv_request is looked up.
        missingId: {
            id = R.id.btn_accept;
            TextView btnAccept = ViewBindings.findChildViewById(rootView, id);
            if (btnAccept == null) break missingId;

            id = R.id.btn_cancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) break missingId;

            id = R.id.tv_request;
            TextView tvRequest = ViewBindings.findChildViewById(rootView, id);
            if (tvRequest == null) break missingId;

            // Raises ClassCastException if the layout root is not a LinearLayout.
            return new OverlayApprovalBinding((LinearLayout) rootView, btnAccept, btnCancel,
                    tvRequest);
        }
        // Names the missing view by its full resource name from getResourceName.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
