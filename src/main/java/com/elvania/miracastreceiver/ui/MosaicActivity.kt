package com.elvania.miracastreceiver.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.emisor.EmisorSession
import com.elvania.miracastreceiver.emisor.Mosaic
import com.elvania.miracastreceiver.emisor.TileSurfaces
import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.util.Language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

import timber.log.Timber

import kotlin.math.abs

/**
 * Split screen: one tile per casting phone, laid out on the shared Mosaic grid.
 */
class MosaicActivity : AppCompatActivity() {

    /** The tile of each cast. */
    private val tiles = LinkedHashMap<Long, TileView>()
    private lateinit var root: FrameLayout
    private var equipos: EquiposPanel? = null

    /** Closes itself once the grid has nothing left to show. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the grid is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)

        // The menu of the receiver.
        root.addView(
            menuButton {
                val emisor = CastReceiverService.emisor
                if (emisor == null) {
                    ReceiverMenu.show(this)
                } else {
                    // Close a panel that is already open before opening a new one.
                    equipos?.dismiss()
                    // The new panel is kept so that apply() can refresh it while it is showing.
                    EquiposPanel(this, emisor).apply { show(emisor.views.value); equipos = this }
                }
            },
            FrameLayout.LayoutParams(
                (52 * resources.displayMetrics.density).toInt(),
                (52 * resources.displayMetrics.density).toInt(),
                Gravity.TOP or Gravity.START,
            ).apply {
                val m = (18 * resources.displayMetrics.density).toInt()
                setMargins(m, m, m, m)
            },
        )

        // Back disconnects and closes the split screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    ReceiverMenu.disconnect(this@MosaicActivity)
                    finish()
                }
            },
        )

        // Without a running emisor there is nothing to show. The menu and back handling are
        // already set up by then.
        val emisor = CastReceiverService.emisor ?: run {
            finish()
            return
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collects only while started. On return to the foreground collection starts again
                // and applies the latest view.
                emisor.views.collect { apply(it) }
            }
        }

        // Re-scales every tile whenever the root's bounds change, such as on the first layout or a
        // rotation.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            place(emisor.views.value)
        }
    }

    /** Shows the tiles of this mosaic and places them. */
    fun apply(view: Mosaic.View) {
        val emisor = CastReceiverService.emisor ?: return
        // Dispose of the tiles whose phones are no longer in the mosaic.
        val vivas = view.tiles.map { it.id }.toSet()
        // The filter copies the keys into a list first, so removing from the map does not disturb
        // the iteration.
        tiles.keys.filter { it !in vivas }.forEach { id ->
            tiles.remove(id)?.let { tile ->
                tile.release()
                root.removeView(tile)
            }
        }

        view.tiles.forEach { t ->
            val tile = tiles.getOrPut(t.id) {
                TileView(t.id).also {
                    // Added below the menu button at 1x1; place() gives it its real size.
                    root.addView(it, 0, FrameLayout.LayoutParams(1, 1))
                }
            }
            tile.label.text = t.name
            // With a single tile there is nothing to tell apart.
            tile.label.visibility = if (view.tiles.size > 1) View.VISIBLE else View.GONE
            // A lone tile is never treated as enlarged, so it gets no back-to-grid button and no
            // tap-to-enlarge.
            val enlarged = view.tiles.size > 1 && view.full == t.id
            tile.show(
                many = view.tiles.size > 1,
                enlarged = enlarged,
                sounding = t.sounding,
                backToGrid = view.layout == Mosaic.Layout.AUTO,
                visible = t.visible,
            )
            tile.awaitSession(emisor)
        }
        place(view)

        // Refresh the panel if it is open.
        equipos?.let { if (it.showing) it.render(view) }

        // The isFinishing check keeps a later empty update from calling finish() and logging a
        // second time.
        if (view.empty && !isFinishing) {
            Timber.i("Split screen: no window left, closing")
            finish()
        }
    }

    private fun place(view: Mosaic.View) {
        // Scales each tile's rectangle from mosaic coordinates to the screen.
        val emisor = CastReceiverService.emisor ?: return
        // Before the first layout the root has no size. The layout change listener calls this
        // again once it does.
        if (root.width <= 0 || root.height <= 0) return
        // For a 1920 px wide root on a 1280 wide mosaic, sx is 1.5, so a rect starting at 640
        // lands at 960.
        val sx = root.width.toFloat() / emisor.mosaic.width
        val sy = root.height.toFloat() / emisor.mosaic.height
        for (t in view.tiles) {
            val tile = tiles[t.id] ?: continue
            val lp = tile.layoutParams as FrameLayout.LayoutParams
            // Hidden tiles shrink to 1x1 at the corner.
            val left = if (t.visible) (t.rect.left * sx).toInt() else 0
            val top = if (t.visible) (t.rect.top * sy).toInt() else 0
            // The width is right edge minus left edge, both scaled and truncated, rather than a
            // scaled width. Neighbouring tiles therefore meet on the same pixel with no rounding
            // gap.
            val width = if (t.visible) ((t.rect.right * sx).toInt() - left) else 1
            val height = if (t.visible) ((t.rect.bottom * sy).toInt() - top) else 1
            // Only set when something changed, to avoid needless layout passes.
            if (lp.leftMargin == left && lp.topMargin == top &&
                lp.width == width && lp.height == height
            ) continue
            lp.leftMargin = left
            lp.topMargin = top
            lp.width = width
            lp.height = height
            tile.layoutParams = lp
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Language.wrap(base))
    }

    override fun onDestroy() {
        equipos?.dismiss()
        // Stops each tile's polling and stream collectors before the activity goes.
        tiles.values.forEach { it.release() }
        super.onDestroy()
    }

    /** Menu of the receiver, the same on the split screen. */
    private fun menuButton(onClick: () -> Unit): ImageView = ImageView(this).apply {
        setImageResource(R.drawable.ic_menu)
        setBackgroundResource(R.drawable.bg_button)
        alpha = 0.6f
        val pad = (13 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        contentDescription = getString(R.string.menu)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /** A phone on the grid: its own Surface, picture of a turned off screen and name. */
    inner class TileView(val tileId: Long) : FrameLayout(this@MosaicActivity) {
        val surface: SurfaceView
        val picture: ImageView
        val notice: TextView
        val label: TextView
        val grid: ImageView
        var bound: EmisorSession? = null
        val jobs = ArrayList<Job>()
        /** Dimensions of the video received, to keep its proportion inside the tile. */
        var videoW = 0
        var videoH = 0
        /** Whether a tap enlarges this tile. */
        var tapEnlarges = false
        /** Tap recognition: when and where the touch went down. */
        private var downAt = 0L
        private var downX = 0f
        private var downY = 0f
        private var tapping = false
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        /** True once polling for this phone's session has started. */
        private var waiting = false

        init {
            surface = SurfaceView(context)
            picture = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                visibility = View.GONE
            }
            notice = TextView(context).apply {
                setText(R.string.phone_screen_off)
                setTextColor(Color.WHITE)
                textSize = 22f
                // 0x99000000 exceeds Int.MAX_VALUE and so is a Long literal, hence toInt().
                // 0x66000000 below is already an Int.
                setBackgroundColor(0x99000000.toInt())
                setPadding(24, 24, 24, 24)
                gravity = Gravity.CENTER
                visibility = View.GONE
            }
            label = TextView(context).apply {
                setTextColor(Color.WHITE)
                textSize = 14f
                setBackgroundColor(0x66000000)
                setPadding(12, 4, 12, 4)
            }

            grid = button(R.drawable.ic_grid, R.string.mosaic_grid) { CastReceiverService.emisor?.focus(null) }

            setBackgroundColor(Color.BLACK)
            addView(surface, LayoutParams(1, 1, Gravity.CENTER))
            addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(notice, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
            // Back-to-grid button at the top end corner.
            addView(grid, LayoutParams(
                grid.layoutParams.width,
                grid.layoutParams.height,
                Gravity.TOP or Gravity.END,
            ).apply {
                val m = (8 * resources.displayMetrics.density).toInt()
                setMargins(m, m, m, m)
            })

            surface.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Registered under this tile's phone.
                    TileSurfaces.put(tileId, holder.surface)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // Registered again on each change so that the registry holds the holder's
                    // current surface.
                    TileSurfaces.put(tileId, holder.surface)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Clearing the entry stops the registry from holding a surface that no longer
                    // exists.
                    TileSurfaces.put(tileId, null)
                }
            })

            // Touches go to the phone; when it does not take them, a short tap may enlarge the tile.
            surface.setOnTouchListener { v, event ->
                val emisor = CastReceiverService.emisor ?: return@setOnTouchListener false
                // While a still picture is shown, touches are not forwarded.
                if ((picture.visibility != View.VISIBLE) && emisor.onTouch(tileId, v, event)) {
                    return@setOnTouchListener true
                }
                // A short tap that does not move enlarges the tile.
                if (!tapEnlarges) return@setOnTouchListener false
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downAt = event.eventTime
                        downX = event.x
                        downY = event.y
                        tapping = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) tapping = false
                    }
                    // A second finger turns the gesture into a multi-touch, which no longer counts
                    // as a tap.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> tapping = false
                    MotionEvent.ACTION_UP -> {
                        // A tap counts only if it was lifted within 600 ms and never moved past
                        // the touch slop. A cancel or a second finger also rules it out.
                        if (tapping && event.eventTime - downAt < 600) emisor.focus(tileId)
                    }
                }
                // Consuming ACTION_DOWN is what makes the surface receive the MOVE and UP events
                // that complete the tap.
                true
            }
        }

        /** On changing size, the video must be placed again. */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Deferred with post so that fit() changes the surface's layout params after the
            // current layout pass, not during it.
            post { fit() }
        }

        private fun button(icon: Int, label: Int, onClick: () -> Unit): ImageView = ImageView(context).apply {
            setImageResource(icon)
            setBackgroundResource(R.drawable.bg_button)
            alpha = 0.8f
            val density = resources.displayMetrics.density
            val pad = (12 * density).toInt()
            setPadding(pad, pad, pad, pad)
            val size = (48 * density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size)
            contentDescription = this@MosaicActivity.getString(label)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

        fun show(many: Boolean, enlarged: Boolean, sounding: Boolean, backToGrid: Boolean, visible: Boolean) {
            // The back-to-grid button shows only on the enlarged tile, and only in the AUTO
            // layout.
            grid.visibility = if (enlarged && backToGrid) View.VISIBLE else View.GONE
            val density = resources.displayMetrics.density
            val loudspeaker = if (sounding) {
                context.getDrawable(R.drawable.ic_volume_on)?.also {
                    val s = (16 * density).toInt()
                    it.setBounds(0, 0, s, s)
                }
            } else {
                null
            }
            label.setCompoundDrawablesRelative(loudspeaker, null, null, null)
            label.compoundDrawablePadding = (6 * density).toInt()

            // An enlarged tile is not enlarged again by a tap.
            tapEnlarges = many && !enlarged && visible
        }

        /** The video settled in the centre of the tile, keeping its proportion. */
        fun fit() {
            if (width <= 0 || height <= 0) return
            val (w, h) = if (videoW > 0 && videoH > 0) {
                val ratio = videoW.toFloat() / videoH
                // For a 1000x500 tile and a 1920x1080 video, the ratio 1.78 is below 2, so the
                // height binds: 888x500. A 1920x1080 video in an 800x800 tile is width bound:
                // 800x450.
                if (ratio > width.toFloat() / height) width to (width / ratio).toInt()
                else (height * ratio).toInt() to height
            } else {
                width to height
            }
            val lp = surface.layoutParams as LayoutParams
            if (lp.width != w || lp.height != h) {
                // Never set below 1x1, the size the surface starts at, even when rounding gives 0.
                lp.width = w.coerceAtLeast(1)
                lp.height = h.coerceAtLeast(1)
                surface.layoutParams = lp
            }
            // The name follows the visible image.
            val left = ((width - w).coerceAtLeast(0)) / 2
            val top = ((height - h).coerceAtLeast(0)) / 2
            val labelParams = label.layoutParams as LayoutParams
            if (labelParams.marginStart != left || labelParams.bottomMargin != top) {
                labelParams.marginStart = left
                labelParams.bottomMargin = top
                label.layoutParams = labelParams
            }
        }

        /** Joins this tile to its stream, or starts over if it was already joined to another. */
        fun bind(session: EmisorSession) {
            // When reached from the polling loop in awaitSession, the loop's own job is among
            // those cancelled here. Nothing suspends after that, so the new collectors are still
            // launched and the loop still returns.
            if (bound === session) return
            bound = session
            jobs.forEach { it.cancel() }
            jobs.clear()
            jobs += lifecycleScope.launch {
                session.videoSize.collectLatest { (w, h) ->
                    videoW = w
                    videoH = h
                    fit()
                }
            }
            jobs += lifecycleScope.launch {
                session.screenOff.collectLatest { off -> notice.visibility = if (off) View.VISIBLE else View.GONE }
            }
            jobs += lifecycleScope.launch {
                session.picture.collectLatest { bytes ->
                    // Decoded off the main thread.
                    val bitmap = bytes?.let {
                        withContext(Dispatchers.IO) {
                            // Bytes that cannot be decoded give a null bitmap instead of an
                            // exception. The picture is then hidden and touches reach the phone
                            // again.
                            runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
                        }
                    }
                    // Null bytes mean no picture. Only bytes that failed to decode are logged.
                    if (bytes != null && bitmap == null) Timber.w("Emisor: a picture from a phone could not be read")
                    picture.setImageBitmap(bitmap)
                    picture.visibility = if (bitmap != null) View.VISIBLE else View.GONE
                }
            }
        }

        /** The session of this phone may not exist yet; polls until it does. */
        fun awaitSession(server: EmisorServer) {
            // A tile polls at most once. Later calls from apply() on every mosaic update do
            // nothing once polling has begun or a session is bound.
            if (bound != null || waiting) return
            waiting = true
            jobs += lifecycleScope.launch {
                while (true) {
                    server.session(tileId)?.let {
                        bind(it)
                        return@launch
                    }
                    // Polls every 100 ms with no limit, until the session appears or release()
                    // cancels the job.
                    delay(100)
                }
            }
        }

        fun release() {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }
}
