/*
 * Holds typed references to the twenty views of the activity_main layout so callers do not have to
 * look up ids again. inflate builds the view tree, attaches it to a parent if asked, and passes
 * the root to bind. bind resolves every required id under that root and only then calls the
 * private constructor, so an instance exists only when all twenty views were found. The layout
 * root must be a FrameLayout, because bind casts it and getRoot returns that same object.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/** ViewBinding for the activity_main layout. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private and typed as FrameLayout; callers reach it only through getRoot, which fulfils the
     * ViewBinding contract.
     */
    @NonNull private final FrameLayout rootView;

    /**
     * Each public field is final and set once by the constructor, and bind never passes null, so
     * callers can use the fields without null checks. If a layout element's class differs from the
     * declared type, the assignment in bind fails with a ClassCastException.
     */
    @NonNull public final Space artworkSpacer;
    @NonNull public final ImageView bgBack;
    @NonNull public final ImageView bgFront;
    @NonNull public final LinearLayout btnHowto;
    @NonNull public final TextView btnMore;
    @NonNull public final ImageView btnSettings;
    @NonNull public final TextView btnUpdate;
    @NonNull public final ImageView ivNetwork;
    @NonNull public final LinearLayout poemColumns;
    @NonNull public final LinearLayout slideInfo;
    /**
     * Typed as plain View, so only View methods are available on it without a cast.
     */
    @NonNull public final View statusDot;
    @NonNull public final TextView tvDeviceName;
    @NonNull public final TextView tvNetwork;
    @NonNull public final TextView tvSession;
    @NonNull public final TextView tvSlideCredit;
    @NonNull public final TextView tvSlideKind;
    @NonNull public final TextView tvSlideSubtitle;
    @NonNull public final TextView tvSlideTitle;
    @NonNull public final TextView tvStatus;
    @NonNull public final TextView tvWarning;

    /**
     * Private, so bind is the only path to an instance; it stores each argument as given and
     * relies on bind having already rejected nulls.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Space artworkSpacer,
            @NonNull ImageView bgBack, @NonNull ImageView bgFront,
            @NonNull LinearLayout btnHowto, @NonNull TextView btnMore,
            @NonNull ImageView btnSettings, @NonNull TextView btnUpdate,
            @NonNull ImageView ivNetwork, @NonNull LinearLayout poemColumns,
            @NonNull LinearLayout slideInfo, @NonNull View statusDot,
            @NonNull TextView tvDeviceName, @NonNull TextView tvNetwork,
            @NonNull TextView tvSession, @NonNull TextView tvSlideCredit,
            @NonNull TextView tvSlideKind, @NonNull TextView tvSlideSubtitle,
            @NonNull TextView tvSlideTitle, @NonNull TextView tvStatus,
            @NonNull TextView tvWarning) {
        this.rootView = rootView;
        this.artworkSpacer = artworkSpacer;
        this.bgBack = bgBack;
        this.bgFront = bgFront;
        this.btnHowto = btnHowto;
        this.btnMore = btnMore;
        this.btnSettings = btnSettings;
        this.btnUpdate = btnUpdate;
        this.ivNetwork = ivNetwork;
        this.poemColumns = poemColumns;
        this.slideInfo = slideInfo;
        this.statusDot = statusDot;
        this.tvDeviceName = tvDeviceName;
        this.tvNetwork = tvNetwork;
        this.tvSession = tvSession;
        this.tvSlideCredit = tvSlideCredit;
        this.tvSlideKind = tvSlideKind;
        this.tvSlideSubtitle = tvSlideSubtitle;
        this.tvSlideTitle = tvSlideTitle;
        this.tvStatus = tvStatus;
        this.tvWarning = tvWarning;
    }

    /**
     * The view to put on screen; every public field is a view found under it.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): nothing is attached, and with no parent the root's
     * layout_ attributes are not resolved against any container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, even when attachToParent is true, so parent only supplies
        // matching layout params and attaching happens through the explicit addView below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so a missing id still throws even though the root is already
        // in parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Always holds the id currently being looked up, so the throw below can name the view that
        // failed.
        int id;
        // Any failed lookup breaks out of this labeled block to the single throw, and the return
        // inside is reached only when all twenty succeed. Lookups run in the listed order and stop
        // at the first miss. For example, if artwork_spacer, bg_back and bg_front exist but
        // btn_howto does not, id is left as R.id.btn_howto and no later ids are checked.
        missingId: {
            id = R.id.artwork_spacer;
            Space artworkSpacer = ViewBindings.findChildViewById(rootView, id);
            if (artworkSpacer == null) break missingId;

            id = R.id.bg_back;
            ImageView bgBack = ViewBindings.findChildViewById(rootView, id);
            if (bgBack == null) break missingId;

            id = R.id.bg_front;
            ImageView bgFront = ViewBindings.findChildViewById(rootView, id);
            if (bgFront == null) break missingId;

            id = R.id.btn_howto;
            LinearLayout btnHowto = ViewBindings.findChildViewById(rootView, id);
            if (btnHowto == null) break missingId;

            id = R.id.btn_more;
            TextView btnMore = ViewBindings.findChildViewById(rootView, id);
            if (btnMore == null) break missingId;

            id = R.id.btn_settings;
            ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) break missingId;

            id = R.id.btn_update;
            TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdate == null) break missingId;

            id = R.id.iv_network;
            ImageView ivNetwork = ViewBindings.findChildViewById(rootView, id);
            if (ivNetwork == null) break missingId;

            id = R.id.poem_columns;
            LinearLayout poemColumns = ViewBindings.findChildViewById(rootView, id);
            if (poemColumns == null) break missingId;

            id = R.id.slide_info;
            LinearLayout slideInfo = ViewBindings.findChildViewById(rootView, id);
            if (slideInfo == null) break missingId;

            id = R.id.status_dot;
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) break missingId;

            id = R.id.tv_device_name;
            TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceName == null) break missingId;

            id = R.id.tv_network;
            TextView tvNetwork = ViewBindings.findChildViewById(rootView, id);
            if (tvNetwork == null) break missingId;

            id = R.id.tv_session;
            TextView tvSession = ViewBindings.findChildViewById(rootView, id);
            if (tvSession == null) break missingId;

            id = R.id.tv_slide_credit;
            TextView tvSlideCredit = ViewBindings.findChildViewById(rootView, id);
            if (tvSlideCredit == null) break missingId;

            id = R.id.tv_slide_kind;
            TextView tvSlideKind = ViewBindings.findChildViewById(rootView, id);
            if (tvSlideKind == null) break missingId;

            id = R.id.tv_slide_subtitle;
            TextView tvSlideSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSlideSubtitle == null) break missingId;

            id = R.id.tv_slide_title;
            TextView tvSlideTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSlideTitle == null) break missingId;

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missingId;

            id = R.id.tv_warning;
            TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
            if (tvWarning == null) break missingId;

            // A root of any class other than FrameLayout raises ClassCastException here instead of
            // the missing-view error.
            return new ActivityMainBinding((FrameLayout) rootView, artworkSpacer, bgBack, bgFront,
                    btnHowto, btnMore, btnSettings, btnUpdate, ivNetwork, poemColumns, slideInfo,
                    statusDot, tvDeviceName, tvNetwork, tvSession, tvSlideCredit, tvSlideKind,
                    tvSlideSubtitle, tvSlideTitle, tvStatus, tvWarning);
        }
        // getResourceName turns the int back into its "package:type/entry" name, so in the example
        // above the message ends in ":id/btn_howto".
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
