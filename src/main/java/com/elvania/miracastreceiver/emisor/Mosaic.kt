package com.elvania.miracastreceiver.emisor

/**
 * The geometry of the wall: the shown streams composed into one canvas of [width]×[height].
 *
 * This type is pure Kotlin, with no Android inside. Its whole behaviour is deterministic: where a
 * tile is, at what size, at what frame rate, who is audible.
 *
 * ## Two notions of presence.
 *
 *  - **Being received** — bytes arriving. Every shown stream is received.
 *  - **Being shown** — pixels on the canvas.
 *
 * They are not the same thing. [View.tiles] therefore lists every shown stream, tagged
 * [Tile.visible]; a hidden one is still received, at the smallest size and frame rate.
 */
class Mosaic(
    val width: Int,
    val height: Int
) {
    /** How many streams the wall holds, reserved ones included. One of [OFFERED_MAX]. */
    var max: Int = 4
        /**
         * The getter locks so a read sees the value setMax last wrote.
         */
        @Synchronized get
        private set

    enum class Admission {
        ADMITTED,

        /** The id is already reserved or shown, or a foreign caster holds the canvas. */
        BUSY,

        /** The wall is full. */
        FULL
    }

    /** Streams admitted but not shown yet, with their names, in reservation order. */
    private val reserved = LinkedHashMap<Long, String>()

    /** A shown stream. */
    private class Window(
        val id: Long,
        val name: String,
        var sound: Boolean = false,
        /** Whether the stream is taller than wide, as reported through [shape]. false until reported. */
        var upright: Boolean = false
    )

    /** Shown streams, in admission order — which is also the order tiles are laid out. */
    private val shown = ArrayList<Window>()
    /**
     * The stream heard, at most one; settle keeps it on a shown stream that may sound, or null.
     */
    private var heardId: Long? = null
    /**
     * The zoomed stream; null is the open grid.
     */
    private var fullId: Long? = null

    /**
     * Which composition the viewer asked for.
     *
     * A preference: [settle] derives the zoomed stream from it, and it applies only while there is
     * a stream to apply it to.
     */
    private var layout = Layout.AUTO

    /**
     * Only ever grows; every change of the wall or of the foreign hold bumps it, so a View with a
     * higher revision is newer.
     */
    private var revision: Long = 0

    /**
     * The protocol of a caster that is not a camera and takes the whole canvas. While it is set,
     * no stream is admitted.
     */
    private var foreign: String? = null

    /** Whether this id is reserved and not shown yet. */
    @Synchronized
    fun waits(id: Long): Boolean = reserved.containsKey(id)

    @Synchronized
    fun reserve(id: Long, name: String): Admission {
        // An id already reserved or shown is refused rather than counted twice.
        if (known(id)) return Admission.BUSY
        // A foreign caster holds the canvas.
        if (foreign != null) return Admission.BUSY
        // Reserved streams count against max, so an admitted stream always has room when accepted.
        if (reserved.size + shown.size >= max) return Admission.FULL
        reserved[id] = name
        // No settle here: a reserved stream has no tile, only a name in View.waiting.
        revision++
        return Admission.ADMITTED
    }

    /**
     * Hand a shown stream's tile over to a new id, keeping its sound, its shape, the zoom and the
     * voice.
     *
     * If the old id is not shown, or the new one is already known, this is a plain [reserve].
     */
    @Synchronized
    fun replace(old: Long, new: Long, name: String): Admission {
        val w = shown.indexOfFirst { it.id == old }
        if (w < 0 || known(new)) return reserve(new, name)
        // The new window takes the old one's index, so it keeps its place in the layout; zoom and
        // voice are carried over below, so no settle is needed.
        shown[w] = Window(new, name, shown[w].sound, shown[w].upright)
        if (heardId == old) heardId = new
        if (fullId == old) fullId = new
        revision++
        return Admission.ADMITTED
    }

    @Synchronized
    fun accept(id: Long): View {
        // An id that was never reserved, or was already cut, changes nothing and keeps the
        // revision.
        val name = reserved.remove(id) ?: return view()
        shown += Window(id, name)
        return changed()
    }

    @Synchronized
    fun leave(id: Long): View {
        if (reserved.remove(id) != null) return changed()
        val w = window(id) ?: return view()
        drop(w)
        return changed()
    }

    /** Forget every reserved and shown stream, and return their ids. */
    @Synchronized
    fun leaveAll(): List<Long> {
        val gone = reserved.keys.toList() + shown.map { it.id }
        reserved.clear()
        shown.clear()
        fullId = null
        heardId = null
        // Clearing an already empty wall keeps the revision.
        if (gone.isNotEmpty()) revision++
        return gone
    }

    /**
     * Change the size of the wall and return the ids that no longer fit.
     *
     * A size that is not one of [OFFERED_MAX] changes nothing.
     */
    @Synchronized
    fun setMax(n: Int): List<Long> {
        if (n !in OFFERED_MAX) return emptyList()
        max = n

        val cut = ArrayList<Long>()
        // Afterwards reserved and shown together never exceed max; a larger max cuts nothing.
        while (reserved.size + shown.size > max) {
            // Reserved streams go first, the newest first; then the last shown.
            if (reserved.isNotEmpty()) {
                val id = reserved.keys.last()
                reserved.remove(id)
                cut += id
            } else {
                val w = shown.last()
                drop(w)
                cut += w.id
            }
        }
        // Bumps the revision for any offered size, even when nothing was cut, since View carries
        // max.
        changed()
        return cut
    }

    /** Mark whether a stream may be heard. */
    @Synchronized
    fun able(id: Long, sound: Boolean): View {
        val w = window(id) ?: return view()
        if (w.sound == sound) return view()
        w.sound = sound
        return changed()
    }

    /**
     * Zoom one stream, or with null return to the open composition.
     *
     * null is only taken in [Layout.AUTO]; an id that is not shown is ignored.
     */
    @Synchronized
    fun focus(id: Long?): View {
        // Outside AUTO settle would zoom a stream again at once, so clearing the zoom is refused
        // there.
        if (id == null && layout != Layout.AUTO) return view()
        if (id != null && window(id) == null) return view()
        if (fullId == id) return view()
        fullId = id
        return changed()
    }

    /**
     * Choose a composition. Going back to [Layout.AUTO] drops the zoom; which stream is zoomed and
     * which is heard is then reconciled by [settle] inside [changed].
     */
    @Synchronized
    fun setLayout(l: Layout): View {
        if (layout == l) return view()
        layout = l
        if (l == Layout.AUTO) fullId = null
        return changed()
    }

    /** Whether the viewer's touches go to this stream: the zoomed one, or the only one when nothing is zoomed. */
    @Synchronized
    fun takesTouch(id: Long): Boolean =
        window(id)?.let { fullId == id || (fullId == null && shown.size == 1) } == true

    /** Whether this stream is the one heard. */
    @Synchronized
    fun takesVolume(id: Long): Boolean = window(id)?.let { heardId == id } == true

    /**
     * A caster that is not a camera wants the whole canvas.
     *
     * Granted only while nothing is reserved or shown; the protocol that already holds it is
     * granted again.
     */
    @Synchronized
    fun foreignStart(protocol: String): Boolean {
        // Granting again to the holder changes nothing and keeps the revision.
        if (foreign == protocol) return true
        // Exclusive both ways: a foreign caster needs an empty wall, and reserve refuses while one
        // holds the canvas.
        if (foreign != null || reserved.isNotEmpty() || shown.isNotEmpty()) return false
        foreign = protocol
        revision++
        return true
    }

    /** Give the canvas back. Only the protocol that took it may. */
    @Synchronized
    fun foreignStop(protocol: String) {
        // A stop from another protocol is ignored.
        if (foreign != protocol) return
        foreign = null
        revision++
    }

    /**
     * The frame size a stream arrives at, as its renderer reports it.
     *
     * Only a change of orientation changes the view.
     */
    @Synchronized
    fun shape(id: Long, w: Int, h: Int): View {
        val window = window(id) ?: return view()
        // A square frame counts as wide; a non-positive size is ignored.
        if (w <= 0 || h <= 0 || window.upright == h > w) return view()
        window.upright = h > w
        return changed()
    }

    /** Re-anchor [fullId] and [heardId] on the streams that are shown and on the layout. */
    private fun settle() {
        if (layout != Layout.AUTO) {
            // Outside AUTO a stream is always zoomed while any is shown: the one heard if it may
            // still sound, else the first shown.
            if (fullId?.let { window(it) } == null) fullId = (heardId?.takeIf { window(it)?.sound == true } ?: shown.firstOrNull()?.id)
        }

        // A zoomed stream that may sound takes the voice from any other.
        fullId?.let { id ->
            if (window(id)?.sound == true) { heardId = id; return }   // the zoomed stream is the one heard
        }
        // In the full layout only the zoomed stream may be heard.
        if (layout == Layout.FULL) { heardId = null; return }
        // Otherwise the heard stream keeps the voice while it is shown and may sound; if not, the
        // voice passes to the first that may.
        if (heardId?.let { window(it) }?.sound == true) return
        heardId = shown.firstOrNull { it.sound }?.id
    }

    private fun window(id: Long): Window? = shown.firstOrNull { it.id == id }
    private fun known(id: Long): Boolean = id in reserved || window(id) != null

    /** Take a window down. The zoom goes with it, or when fewer than two streams remain. */
    private fun drop(w: Window) {
        shown.remove(w)
        // In AUTO a lone stream goes back to the grid; in other layouts settle picks a new zoom
        // right after.
        if (fullId == w.id || shown.size < 2) fullId = null
    }

    /**
     * Every change of the wall goes through the same acts, in this order:
     *
     *  1. Reconcile the view onto what kept existing ([settle]).
     *  2. Bump the revision.
     *  3. Build the view.
     */
    private fun changed(): View {
        // Runs before the view is built, so a stream that left is never reported zoomed or heard.
        settle()
        revision++
        return view()
    }

    private fun build(): View {
        val id = fullId

        val laid = when {
            // With nothing zoomed the grid is used whatever the layout; outside AUTO that happens
            // only when nothing is shown, since settle zooms otherwise.
            id == null -> grid()
            layout == Layout.FULL -> alone(id)
            layout == Layout.ROW -> row(id)
            layout == Layout.CAMERAS -> cameras(id)
            else -> column(id)
        }

        val tiles = shown.map { w ->
            val g = laid.getValue(w.id)
            val r = g.rect
            // a hidden stream is still received, at the smallest size and rate
            val longEdge = if (g.visible) maxOf(r.right - r.left, r.bottom - r.top).coerceAtMost(MAX_LONG) else HIDDEN_LONG
            val fps = if (g.visible) g.fps else HIDDEN_FPS
            Tile(w.id, w.name, r, heardId == w.id, longEdge, fps,
                able = w.sound, visible = g.visible)
        }
        return View(revision, tiles, max, reserved.values.toList(), fullId, layout)
    }

    /** The others, in the order they came. */
    private fun others(id: Long): List<Window> = shown.filter { it.id != id }

    /** The zoomed stream owns the canvas; the rest are received and not shown. */
    private fun alone(id: Long): Map<Long, Place> =
        shown.associate { w ->
            w.id to (if (w.id == id)
                Place(Rect(0, 0, width, height), FPS)
            else
                Place(Rect(0, 0, 1, 1), HIDDEN_FPS, visible = false))
        }

    /** The zoomed stream on the left; the others on the right, one above another. */
    private fun column(id: Long): Map<Long, Place> {
        val others = others(id)
        // Without thumbnails the zoomed stream takes the whole width; otherwise three quarters,
        // 1440 of 1920.
        val splitX = if (others.isEmpty()) width else (width * 3) / 4
        val placed = HashMap<Long, Place>()
        placed[id] = Place(Rect(0, 0, splitX, height), FPS)

        others.forEachIndexed { i, w ->
            val top = (i * height) / others.size
            val bottom = ((i + 1) * height) / others.size
            placed[w.id] = Place(Rect(splitX, top, width, bottom), THUMB_FPS)
        }
        return placed
    }

    /** The zoomed stream on top; the others below, one next to another. */
    private fun row(id: Long): Map<Long, Place> {
        val others = others(id)
        val splitY = if (others.isEmpty()) height else (height * 3) / 4
        val placed = HashMap<Long, Place>()
        placed[id] = Place(Rect(0, 0, width, splitY), FPS)

        others.forEachIndexed { i, w ->
            val left = (i * width) / others.size
            val right = ((i + 1) * width) / others.size
            placed[w.id] = Place(Rect(left, splitY, right, height), THUMB_FPS)
        }
        return placed
    }

    /**
     * The zoomed stream as a square in the top-left corner; the others in an L along its right and
     * bottom edges.
     */
    private fun cameras(id: Long): Map<Long, Place> {
        val others = others(id)
        // the L around a square of side n−1 holds 2n−1 cells
        var side = 3
        // Grows the grid until the L of 2·side−1 cells fits every other stream, with side at least
        // 3. With 8 others, side 3 gives 5 cells and side 4 gives 7, so side becomes 5.
        while (side * 2 - 1 < others.size) side++

        fun cell(col: Int, row: Int, span: Int = 1) =
            Rect(width * col / side, height * row / side,
                 width * (col + span) / side, height * (row + span) / side)

        // top-left is a square of `side - 1` cells, everything else one cell wide/tall
        val slots = buildList {
            for (r in 0 until side - 1) add(cell(side - 1, r))      // right strip, top to bottom
            for (c in 0 until side)     add(cell(c, side - 1))      // bottom strip, left to right
        }

        val placed = HashMap<Long, Place>()
        placed[id] = Place(cell(0, 0, side - 1), FPS)
        others.forEachIndexed { i, w -> placed[w.id] = Place(slots[i], THUMB_FPS) }
        return placed
    }

    /** The open composition: wide streams in a grid, upright ones in columns on the right. */
    private fun grid(): Map<Long, Place> {
        val uprights = shown.filter { it.upright }
        val wides = shown.filter { !it.upright }

        val placed = HashMap<Long, Place>()

        // Only upright streams: side by side, each the full height.
        if (wides.isEmpty()) {
            // The 9:16 cap does not apply here; uprights share the width equally.
            shown.forEachIndexed { i, w ->
                placed[w.id] = Place(
                    Rect(i * width / shown.size, 0, (i + 1) * width / shown.size, height),
                    FPS)
            }
            return placed
        }

        // Mixed orientations: each upright gets a 9:16 column on the right, together at most half
        // the width; the wide streams share the rest in a grid.
        val portraitWidth = if (uprights.isEmpty()) 0
            else minOf(height * 9 / 16, width / 2 / uprights.size)
        // the wide cells take whatever width is left
        val wideWidth = width - portraitWidth * uprights.size
        val (wideCols, wideRows) = grid(wides.size)
        wides.forEachIndexed { i, w ->
            val col = i % wideCols
            val row = i / wideCols
            // A partial last row spreads its tiles over the whole wide width: 3 wides lay out as
            // 2×2, and the third fills row 1 alone.
            val inRow = minOf(wideCols, wides.size - row * wideCols)
            placed[w.id] = Place(
                Rect(col * wideWidth / inRow, row * height / wideRows,
                     (col + 1) * wideWidth / inRow, (row + 1) * height / wideRows),
                FPS)
        }
        // uprights: one column each, starting where the wides' width ends
        uprights.forEachIndexed { i, w ->
            placed[w.id] = Place(
                Rect(wideWidth + i * portraitWidth, 0,
                     wideWidth + (i + 1) * portraitWidth, height),
                FPS)
        }
        return placed
    }

    @Synchronized
    fun view(): View = build()

    enum class Layout {
        /** The open composition; a zoomed stream is shown as in [COLUMN]. */
        AUTO,

        /** Only the zoomed stream; the others are hidden. */
        FULL,

        /** The zoomed stream on the left, the others in a column on the right. */
        COLUMN,

        /** The zoomed stream on top, the others in a row below. */
        ROW,

        /** The zoomed stream as a corner square, the others in an L around it. */
        CAMERAS
    }

    private data class Place(val rect: Rect, val fps: Int, val visible: Boolean = true)

    data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** One stream's tile: where it stands, and what it may be sent at. */
    data class Tile(
        val id: Long,
        val name: String,
        val rect: Rect,
        val sounding: Boolean,

        /**
         * The longest edge the stream may be sent at: the tile's longest edge up to [MAX_LONG], or
         * [HIDDEN_LONG] when it is hidden.
         */
        val capLong: Int,

        /** The frame rate the stream may be sent at: [FPS] or [THUMB_FPS] by place, [HIDDEN_FPS] when hidden. */
        val capFps: Int,

        /** Whether the stream may be heard. */
        val able: Boolean = false,

        /** Drawn on the canvas. false is a stream that is received but not shown. */
        val visible: Boolean = true
    )

    data class View(
        val revision: Long,
        /** Every shown stream, hidden ones included, in admission order. */
        val tiles: List<Tile>,
        val max: Int = 4,
        /** The names of the reserved streams. */
        val waiting: List<String> = emptyList(),
        /** The zoomed stream, if there is one. */
        val full: Long? = null,
        /** The composition the viewer asked for. */
        val layout: Layout = Layout.AUTO
    ) {
        /**
         * Reserved streams do not count: a wall with only waiting names is empty.
         */
        val empty: Boolean get() = tiles.isEmpty()
    }

    companion object {
        /** Frame rate of a stream that is not on the canvas. */
        const val HIDDEN_FPS = 10

        /** Frame rate of a thumbnail beside a zoomed stream. */
        const val THUMB_FPS = 15
        const val FPS = 30

        /** Longest edge asked of a stream that is not on the canvas. */
        const val HIDDEN_LONG = 640

        /** Longest edge any stream is asked for. */
        const val MAX_LONG = 1920

        /** The wall sizes a viewer can choose between. */
        val OFFERED_MAX = setOf(1, 4, 9)

        /** Columns and rows for `n` tiles. */
        fun grid(n: Int): Pair<Int, Int> = when {
            n <= 1 -> 1 to 1
            n == 2 -> 2 to 1
            n <= 4 -> 2 to 2
            n <= 6 -> 3 to 2
            else -> 3 to 3
        }
    }
}
