/*
 * Binds the panel_howto layout. Both inflate overloads build the tree from R.layout.panel_howto
 * and pass its root to bind, which finds six child views by id and builds the binding only when
 * all of them are present. The fields are public and final, so callers read the views directly,
 * and the set of views is fixed once bind returns.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/**
 * Enlace de vistas del layout panel_howto.
 */
public final class PanelHowtoBinding implements ViewBinding {
    /**
     * getRoot returns this field. bind casts its argument to LinearLayout, so a root of another
     * type fails with ClassCastException after all six lookups pass.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout howAndroid;

    @NonNull
    public final ImageView ivHowtoQr;

    @NonNull
    public final TextView tvHowtoEmisor;

    @NonNull
    public final TextView tvHowtoEmisorTitle;

    @NonNull
    public final TextView tvHowtoName;

    @NonNull
    public final TextView tvHowtoPc;

    private PanelHowtoBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout howAndroid,
            @NonNull ImageView ivHowtoQr,
            @NonNull TextView tvHowtoEmisor,
            @NonNull TextView tvHowtoEmisorTitle,
            @NonNull TextView tvHowtoName,
            @NonNull TextView tvHowtoPc) {
        this.rootView = rootView;
        this.howAndroid = howAndroid;
        this.ivHowtoQr = ivHowtoQr;
        this.tvHowtoEmisor = tvHowtoEmisor;
        this.tvHowtoEmisorTitle = tvHowtoEmisorTitle;
        this.tvHowtoName = tvHowtoName;
        this.tvHowtoPc = tvHowtoPc;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PanelHowtoBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attach false, returning a detached tree.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PanelHowtoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, and the explicit addView below does it instead, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.panel_howto, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PanelHowtoBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the id before the lookup, so a break out of this block carries the
        // failing id to the error path. The order (how_android, iv_howto_qr, then the TextViews)
        // decides which absent view is named first.
        missingId: {
            id = R.id.how_android;
            LinearLayout howAndroid = ViewBindings.findChildViewById(rootView, id);
            if (howAndroid == null) {
                break missingId;
            }
            id = R.id.iv_howto_qr;
            ImageView ivHowtoQr = ViewBindings.findChildViewById(rootView, id);
            if (ivHowtoQr == null) {
                break missingId;
            }
            id = R.id.tv_howto_emisor;
            TextView tvHowtoEmisor = ViewBindings.findChildViewById(rootView, id);
            if (tvHowtoEmisor == null) {
                break missingId;
            }
            id = R.id.tv_howto_emisor_title;
            TextView tvHowtoEmisorTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvHowtoEmisorTitle == null) {
                break missingId;
            }
            id = R.id.tv_howto_name;
            TextView tvHowtoName = ViewBindings.findChildViewById(rootView, id);
            if (tvHowtoName == null) {
                break missingId;
            }
            id = R.id.tv_howto_pc;
            TextView tvHowtoPc = ViewBindings.findChildViewById(rootView, id);
            if (tvHowtoPc == null) {
                break missingId;
            }
            return new PanelHowtoBinding((LinearLayout) rootView, howAndroid, ivHowtoQr,
                    tvHowtoEmisor, tvHowtoEmisorTitle, tvHowtoName, tvHowtoPc);
        }
        // Example: with tv_howto_pc missing and the others present, the five earlier checks pass,
        // the sixth breaks with id holding R.id.tv_howto_pc, and the message ends with its full
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
