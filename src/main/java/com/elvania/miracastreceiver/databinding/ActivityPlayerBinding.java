/*
 * Holds typed references to the eleven views of the activity_player layout, including a
 * SurfaceView, a media3 PlayerView and two progress bars. inflate builds the tree and hands the
 * root to bind. bind resolves each id in a fixed order and builds an instance only if none is
 * missing. The root must be a FrameLayout.
 */
package com.elvania.miracastreceiver.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvania.miracastreceiver.R;

/** ViewBinding for the activity_player layout. */
public final class ActivityPlayerBinding implements ViewBinding {
    /**
     * Exposed through getRoot; the cast in bind fixes its type as FrameLayout.
     */
    @NonNull private final FrameLayout rootView;

    /**
     * A SurfaceView rather than a TextureView, so callers drawing into it work through its
     * SurfaceHolder.
     */
    @NonNull public final SurfaceView airplayMirrorSurface;
    @NonNull public final ImageView btnMenu;
    /**
     * bufferingIndicator and progressBar are both ProgressBar; only their layout ids tell them
     * apart.
     */
    @NonNull public final ProgressBar bufferingIndicator;
    @NonNull public final ImageView imageView;
    /**
     * This is the PlayerView itself; bind does not look up any of the controls inside it.
     */
    @NonNull public final PlayerView playerView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final LinearLayout statusBar;
    @NonNull public final TextView tvError;
    @NonNull public final TextView tvStatus;
    @NonNull public final TextView tvStreamInfo;
    @NonNull public final TextView tvTitle;

    /**
     * Only bind calls this, after checking every view for null, so the constructor does no checks
     * of its own.
     */
    private ActivityPlayerBinding(@NonNull FrameLayout rootView,
            @NonNull SurfaceView airplayMirrorSurface, @NonNull ImageView btnMenu,
            @NonNull ProgressBar bufferingIndicator, @NonNull ImageView imageView,
            @NonNull PlayerView playerView, @NonNull ProgressBar progressBar,
            @NonNull LinearLayout statusBar, @NonNull TextView tvError, @NonNull TextView tvStatus,
            @NonNull TextView tvStreamInfo, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.airplayMirrorSurface = airplayMirrorSurface;
        this.btnMenu = btnMenu;
        this.bufferingIndicator = bufferingIndicator;
        this.imageView = imageView;
        this.playerView = playerView;
        this.progressBar = progressBar;
        this.statusBar = statusBar;
        this.tvError = tvError;
        this.tvStatus = tvStatus;
        this.tvStreamInfo = tvStreamInfo;
        this.tvTitle = tvTitle;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false, so parent only provides layout params; attaching is done by
        // addView below.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView) {
        // Tracks the id under lookup so the error message names the first missing view.
        int id;
        // A null lookup breaks to the throw below, skipping all later ids. For example, if
        // player_view is absent, id stays R.id.player_view and progress_bar is never checked.
        missingId: {
            id = R.id.airplay_mirror_surface;
            SurfaceView airplayMirrorSurface = ViewBindings.findChildViewById(rootView, id);
            if (airplayMirrorSurface == null) break missingId;

            id = R.id.btn_menu;
            ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) break missingId;

            id = R.id.buffering_indicator;
            ProgressBar bufferingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (bufferingIndicator == null) break missingId;

            id = R.id.image_view;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) break missingId;

            id = R.id.player_view;
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) break missingId;

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;

            id = R.id.status_bar;
            LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
            if (statusBar == null) break missingId;

            id = R.id.tv_error;
            TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) break missingId;

            // tv_status is also looked up by ActivityMainBinding. Each lookup searches only its
            // own rootView, so each binding gets the view from its own tree.
            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missingId;

            id = R.id.tv_stream_info;
            TextView tvStreamInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvStreamInfo == null) break missingId;

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) break missingId;

            // Raises ClassCastException if the layout root is not a FrameLayout.
            return new ActivityPlayerBinding((FrameLayout) rootView, airplayMirrorSurface, btnMenu,
                    bufferingIndicator, imageView, playerView, progressBar, statusBar, tvError,
                    tvStatus, tvStreamInfo, tvTitle);
        }
        // The message carries the full resource name from getResourceName, such as one ending in
        // ":id/player_view".
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
