/*
 * Binds the panel_settings layout, the largest of these panels. inflate builds the tree from
 * R.layout.panel_settings, and bind finds twenty child views by id before building one holder with
 * final fields. These views include buttons, rows, four switches and the value labels. A binding
 * exists only when every lookup succeeded, so callers can use any field without null checks. A
 * layout missing any of the ids makes bind throw instead, naming the first absent one.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/**
 * Enlace de vistas del layout panel_settings.
 */
public final class PanelSettingsBinding implements ViewBinding {
    /**
     * Unlike the other panels, the root here is a ScrollView, and getRoot returns that type, so a
     * caller adding it to a container adds the scrolling wrapper itself.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView btnCredits;

    @NonNull
    public final TextView btnDisconnect;

    @NonNull
    public final TextView btnLanguage;

    @NonNull
    public final TextView btnMiracastHowto;

    /**
     * row_name, row_screens, row_session and row_update are bound as LinearLayout, while row_stop
     * below is a TextView, so the row fields do not share one type.
     */
    @NonNull
    public final LinearLayout rowName;

    @NonNull
    public final LinearLayout rowScreens;

    @NonNull
    public final LinearLayout rowSession;

    @NonNull
    public final TextView rowStop;

    @NonNull
    public final LinearLayout rowUpdate;

    /**
     * The four toggles are typed as androidx SwitchCompat, so their views in the layout must be
     * that class or a subclass for the typed lookups in bind to succeed.
     */
    @NonNull
    public final SwitchCompat switchAutoStart;

    @NonNull
    public final SwitchCompat switchBackgrounds;

    @NonNull
    public final SwitchCompat switchConfirm;

    @NonNull
    public final SwitchCompat switchMiracast;

    @NonNull
    public final TextView tvMiracastState;

    @NonNull
    public final TextView tvNameValue;

    @NonNull
    public final TextView tvScreensValue;

    @NonNull
    public final TextView tvSessionHow;

    @NonNull
    public final TextView tvSessionWho;

    @NonNull
    public final TextView tvUpdate;

    @NonNull
    public final TextView tvVersion;

    /**
     * The twenty view parameters arrive in the same order bind looks them up. Each is stored
     * without checks because bind has already rejected nulls.
     */
    private PanelSettingsBinding(@NonNull ScrollView rootView,
            @NonNull TextView btnCredits,
            @NonNull TextView btnDisconnect,
            @NonNull TextView btnLanguage,
            @NonNull TextView btnMiracastHowto,
            @NonNull LinearLayout rowName,
            @NonNull LinearLayout rowScreens,
            @NonNull LinearLayout rowSession,
            @NonNull TextView rowStop,
            @NonNull LinearLayout rowUpdate,
            @NonNull SwitchCompat switchAutoStart,
            @NonNull SwitchCompat switchBackgrounds,
            @NonNull SwitchCompat switchConfirm,
            @NonNull SwitchCompat switchMiracast,
            @NonNull TextView tvMiracastState,
            @NonNull TextView tvNameValue,
            @NonNull TextView tvScreensValue,
            @NonNull TextView tvSessionHow,
            @NonNull TextView tvSessionWho,
            @NonNull TextView tvUpdate,
            @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnCredits = btnCredits;
        this.btnDisconnect = btnDisconnect;
        this.btnLanguage = btnLanguage;
        this.btnMiracastHowto = btnMiracastHowto;
        this.rowName = rowName;
        this.rowScreens = rowScreens;
        this.rowSession = rowSession;
        this.rowStop = rowStop;
        this.rowUpdate = rowUpdate;
        this.switchAutoStart = switchAutoStart;
        this.switchBackgrounds = switchBackgrounds;
        this.switchConfirm = switchConfirm;
        this.switchMiracast = switchMiracast;
        this.tvMiracastState = tvMiracastState;
        this.tvNameValue = tvNameValue;
        this.tvScreensValue = tvScreensValue;
        this.tvSessionHow = tvSessionHow;
        this.tvSessionWho = tvSessionWho;
        this.tvUpdate = tvUpdate;
        this.tvVersion = tvVersion;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the same ScrollView that bind received.
        return rootView;
    }

    @NonNull
    public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): the result is detached, and its root lacks
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is always false here. When attachToParent is true, the next step adds the root
        // itself, which throws NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.panel_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PanelSettingsBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block turns a chain of null checks into one exit. Every lookup writes its id
        // first, and break missingId jumps past the return to the error code with that id intact.
        missingId: {
            id = R.id.btn_credits;
            TextView btnCredits = ViewBindings.findChildViewById(rootView, id);
            if (btnCredits == null) {
                break missingId;
            }
            id = R.id.btn_disconnect;
            TextView btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }
            id = R.id.btn_language;
            TextView btnLanguage = ViewBindings.findChildViewById(rootView, id);
            if (btnLanguage == null) {
                break missingId;
            }
            id = R.id.btn_miracast_howto;
            TextView btnMiracastHowto = ViewBindings.findChildViewById(rootView, id);
            if (btnMiracastHowto == null) {
                break missingId;
            }
            id = R.id.row_name;
            LinearLayout rowName = ViewBindings.findChildViewById(rootView, id);
            if (rowName == null) {
                break missingId;
            }
            id = R.id.row_screens;
            LinearLayout rowScreens = ViewBindings.findChildViewById(rootView, id);
            if (rowScreens == null) {
                break missingId;
            }
            id = R.id.row_session;
            LinearLayout rowSession = ViewBindings.findChildViewById(rootView, id);
            if (rowSession == null) {
                break missingId;
            }
            // findChildViewById is generic, so the declared type chooses the cast. row_stop is
            // read as a TextView, and a view of an unrelated class under this id fails with
            // ClassCastException rather than reaching the null check.
            id = R.id.row_stop;
            TextView rowStop = ViewBindings.findChildViewById(rootView, id);
            if (rowStop == null) {
                break missingId;
            }
            id = R.id.row_update;
            LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
            if (rowUpdate == null) {
                break missingId;
            }
            id = R.id.switch_auto_start;
            SwitchCompat switchAutoStart = ViewBindings.findChildViewById(rootView, id);
            if (switchAutoStart == null) {
                break missingId;
            }
            id = R.id.switch_backgrounds;
            SwitchCompat switchBackgrounds = ViewBindings.findChildViewById(rootView, id);
            if (switchBackgrounds == null) {
                break missingId;
            }
            id = R.id.switch_confirm;
            SwitchCompat switchConfirm = ViewBindings.findChildViewById(rootView, id);
            if (switchConfirm == null) {
                break missingId;
            }
            // switch_miracast is checked after the other three switches. The order of these steps
            // matters only for which id is reported when several are absent.
            id = R.id.switch_miracast;
            SwitchCompat switchMiracast = ViewBindings.findChildViewById(rootView, id);
            if (switchMiracast == null) {
                break missingId;
            }
            id = R.id.tv_miracast_state;
            TextView tvMiracastState = ViewBindings.findChildViewById(rootView, id);
            if (tvMiracastState == null) {
                break missingId;
            }
            id = R.id.tv_name_value;
            TextView tvNameValue = ViewBindings.findChildViewById(rootView, id);
            if (tvNameValue == null) {
                break missingId;
            }
            id = R.id.tv_screens_value;
            TextView tvScreensValue = ViewBindings.findChildViewById(rootView, id);
            if (tvScreensValue == null) {
                break missingId;
            }
            id = R.id.tv_session_how;
            TextView tvSessionHow = ViewBindings.findChildViewById(rootView, id);
            if (tvSessionHow == null) {
                break missingId;
            }
            id = R.id.tv_session_who;
            TextView tvSessionWho = ViewBindings.findChildViewById(rootView, id);
            if (tvSessionWho == null) {
                break missingId;
            }
            id = R.id.tv_update;
            TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
            if (tvUpdate == null) {
                break missingId;
            }
            id = R.id.tv_version;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }
            // All twenty lookups have passed at this point. The cast of rootView to ScrollView
            // fails with ClassCastException if bind was handed a root of another type.
            return new PanelSettingsBinding((ScrollView) rootView, btnCredits, btnDisconnect,
                    btnLanguage, btnMiracastHowto, rowName, rowScreens, rowSession, rowStop,
                    rowUpdate, switchAutoStart, switchBackgrounds, switchConfirm, switchMiracast,
                    tvMiracastState, tvNameValue, tvScreensValue, tvSessionHow, tvSessionWho,
                    tvUpdate, tvVersion);
        }
        // Example: if only tv_version is absent, nineteen checks pass and the last one breaks with
        // id equal to R.id.tv_version. The thrown message is "Missing required view with ID: "
        // followed by its package-qualified name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
