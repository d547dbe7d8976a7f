/*
 * Wraps the panel_equipos layout. Both inflate overloads build the view tree from
 * R.layout.panel_equipos and end in bind, which looks up seven child views by id and passes them,
 * with the root, to the private constructor. Each public field is therefore set once and is never
 * null. Binding an already inflated root goes straight to bind, which throws at the first required
 * view it cannot find instead of returning a partial binding.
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
 * Enlace de vistas del layout panel_equipos.
 */
public final class PanelEquiposBinding implements ViewBinding {
    /**
     * Private and exposed through getRoot, as the ViewBinding interface requires; bind casts the
     * given root to LinearLayout, so the layout's top element must be one.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnEquiposAllOff;

    @NonNull
    public final ImageView btnEquiposClose;

    @NonNull
    public final LinearLayout equiposConnect;

    @NonNull
    public final LinearLayout equiposLayouts;

    @NonNull
    public final LinearLayout equiposRows;

    @NonNull
    public final TextView tvEquiposCount;

    @NonNull
    public final TextView tvEquiposLayout;

    /**
     * Private so that instances come only from bind, after every lookup has succeeded.
     */
    private PanelEquiposBinding(@NonNull LinearLayout rootView,
            @NonNull TextView btnEquiposAllOff,
            @NonNull ImageView btnEquiposClose,
            @NonNull LinearLayout equiposConnect,
            @NonNull LinearLayout equiposLayouts,
            @NonNull LinearLayout equiposRows,
            @NonNull TextView tvEquiposCount,
            @NonNull TextView tvEquiposLayout) {
        this.rootView = rootView;
        this.btnEquiposAllOff = btnEquiposAllOff;
        this.btnEquiposClose = btnEquiposClose;
        this.equiposConnect = equiposConnect;
        this.equiposLayouts = equiposLayouts;
        this.equiposRows = equiposRows;
        this.tvEquiposCount = tvEquiposCount;
        this.tvEquiposLayout = tvEquiposLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PanelEquiposBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attach, so the root stays detached and gets no layout params
        // from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PanelEquiposBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false lets the parent supply layout params without changing it.
        // The next step adds the view explicitly, and when attachToParent is true it needs a
        // non-null parent, or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.panel_equipos, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PanelEquiposBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so on break missingId it still names the view that was not
        // found. Lookups run in the order shown, so only the first absent id is reported.
        missingId: {
            id = R.id.btn_equipos_all_off;
            TextView btnEquiposAllOff = ViewBindings.findChildViewById(rootView, id);
            if (btnEquiposAllOff == null) {
                break missingId;
            }
            id = R.id.btn_equipos_close;
            ImageView btnEquiposClose = ViewBindings.findChildViewById(rootView, id);
            if (btnEquiposClose == null) {
                break missingId;
            }
            id = R.id.equipos_connect;
            LinearLayout equiposConnect = ViewBindings.findChildViewById(rootView, id);
            if (equiposConnect == null) {
                break missingId;
            }
            id = R.id.equipos_layouts;
            LinearLayout equiposLayouts = ViewBindings.findChildViewById(rootView, id);
            if (equiposLayouts == null) {
                break missingId;
            }
            id = R.id.equipos_rows;
            LinearLayout equiposRows = ViewBindings.findChildViewById(rootView, id);
            if (equiposRows == null) {
                break missingId;
            }
            id = R.id.tv_equipos_count;
            TextView tvEquiposCount = ViewBindings.findChildViewById(rootView, id);
            if (tvEquiposCount == null) {
                break missingId;
            }
            id = R.id.tv_equipos_layout;
            TextView tvEquiposLayout = ViewBindings.findChildViewById(rootView, id);
            if (tvEquiposLayout == null) {
                break missingId;
            }
            return new PanelEquiposBinding((LinearLayout) rootView, btnEquiposAllOff,
                    btnEquiposClose, equiposConnect, equiposLayouts, equiposRows,
                    tvEquiposCount, tvEquiposLayout);
        }
        // Example: if btn_equipos_close is absent, the break leaves id equal to
        // R.id.btn_equipos_close, and getResourceName gives its package-qualified name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
