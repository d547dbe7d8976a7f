/*
 * Holds typed references to the nine views of the custom_player_control layout: six ImageButtons,
 * two TextViews and a media3 DefaultTimeBar, under a LinearLayout root. inflate builds the tree
 * and passes the root to bind. bind checks each id in order and creates an instance only when all
 * nine are present.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/** ViewBinding for the custom_player_control layout. */
public final class CustomPlayerControlBinding implements ViewBinding {
    /**
     * Typed as LinearLayout because bind casts the layout root to that class.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * ImageButton here, while ActivityMainBinding's btnMore is a TextView. Each binding casts the
     * view from its own layout, so the shared id name causes no conflict.
     */
    @NonNull public final ImageButton btnMore;
    @NonNull public final TextView exoDuration;
    @NonNull public final ImageButton exoFfwd;
    @NonNull public final ImageButton exoNext;
    @NonNull public final ImageButton exoPlayPause;
    @NonNull public final TextView exoPosition;
    @NonNull public final ImageButton exoPrev;
    /**
     * The DefaultTimeBar from androidx.media3.ui; bind fails with ClassCastException if the
     * exo_progress element has another class.
     */
    @NonNull public final DefaultTimeBar exoProgress;
    @NonNull public final ImageButton exoRew;

    private CustomPlayerControlBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnMore, @NonNull TextView exoDuration,
            @NonNull ImageButton exoFfwd, @NonNull ImageButton exoNext,
            @NonNull ImageButton exoPlayPause, @NonNull TextView exoPosition,
            @NonNull ImageButton exoPrev, @NonNull DefaultTimeBar exoProgress,
            @NonNull ImageButton exoRew) {
        this.rootView = rootView;
        this.btnMore = btnMore;
        this.exoDuration = exoDuration;
        this.exoFfwd = exoFfwd;
        this.exoNext = exoNext;
        this.exoPlayPause = exoPlayPause;
        this.exoPosition = exoPosition;
        this.exoPrev = exoPrev;
        this.exoProgress = exoProgress;
        this.exoRew = exoRew;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomPlayerControlBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomPlayerControlBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so parent only contributes layout params.
        View root = inflater.inflate(R.layout.custom_player_control, parent, false);
        // Requires a non-null parent when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomPlayerControlBinding bind(@NonNull View rootView) {
        // Holds the id being resolved so the throw below can report it.
        int id;
        // Each failed lookup breaks to the throw, so no later ids are checked. For example, a
        // layout without exo_prev leaves id at R.id.exo_prev even though exo_progress and exo_rew
        // are never looked up.
        missingId: {
            id = R.id.btn_more;
            ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
            if (btnMore == null) break missingId;

            id = R.id.exo_duration;
            TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
            if (exoDuration == null) break missingId;

            id = R.id.exo_ffwd;
            ImageButton exoFfwd = ViewBindings.findChildViewById(rootView, id);
            if (exoFfwd == null) break missingId;

            id = R.id.exo_next;
            ImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
            if (exoNext == null) break missingId;

            id = R.id.exo_play_pause;
            ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (exoPlayPause == null) break missingId;

            id = R.id.exo_position;
            TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
            if (exoPosition == null) break missingId;

            id = R.id.exo_prev;
            ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
            if (exoPrev == null) break missingId;

            id = R.id.exo_progress;
            DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
            if (exoProgress == null) break missingId;

            id = R.id.exo_rew;
            ImageButton exoRew = ViewBindings.findChildViewById(rootView, id);
            if (exoRew == null) break missingId;

            // Casting to LinearLayout means a layout with any other root class fails here.
            return new CustomPlayerControlBinding((LinearLayout) rootView, btnMore, exoDuration,
                    exoFfwd, exoNext, exoPlayPause, exoPosition, exoPrev, exoProgress, exoRew);
        }
        // Reports the first missing id by its full resource name, such as one ending in
        // ":id/exo_prev".
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
