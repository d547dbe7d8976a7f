package com.elvania.miracastreceiver.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elvania.miracastreceiver.R

/**
 * Shows the lines of a poem with its languages in columns side by side,
 * a language header on top and a thin rule between columns.
 *
 * Column widths come from the measured width of each column's longest line.
 * All verses are shrunk together to one size, the largest at which the block
 * fits the box's height and no line overflows its column (down to
 * [MIN_UNBROKEN_SP], below which overflowing lines are accepted).
 */
object PoemLayout {

    /** Below this size a line wider than its column no longer blocks the choice. */
    private const val MIN_UNBROKEN_SP = 18

    fun render(box: LinearLayout, columns: List<PoemColumn>) {
        // Drops rows from any earlier call, so calling render again replaces the poem; with no
        // columns the box is left empty.
        box.removeAllViews()
        if (columns.isEmpty()) return

        val ctx = box.context
        val dp = ctx.resources.displayMetrics.density
        // Safe only after the empty check above, because maxOf throws on an empty list.
        val rows = columns.maxOf { it.lines.size }
        val gap = (33 * dp).toInt()

        // Each column gets a share of the width from its measured text.
        val weights = columnWeights(columns)
        // Each call builds one row, adds it to the box at once, and calls body once per column.
        fun row(body: (Int) -> TextView) = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            columns.forEachIndexed { k, _ ->
                if (k > 0) {
                    // Thin vertical rule between columns, centred in the gap
                    addView(View(ctx).apply { setBackgroundColor(0x668AABB5) }, LinearLayout.LayoutParams(
                        dp.toInt().coerceAtLeast(1), LinearLayout.LayoutParams.MATCH_PARENT
                    ).apply { marginStart = gap / 2; marginEnd = gap / 2 })
                }
                // Zero width plus weight makes column widths follow the weights, not the text.
                addView(body(k), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weights[k]))
            }
            box.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        val verses = ArrayList<TextView>()

        row { k ->
            TextView(ctx).apply {
                text = columns[k].language
                setTextColor(ContextCompat.getColor(ctx, R.color.accent))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 0, 0, (14 * dp).toInt())
            }
        }
        // One row per line; columns with fewer lines get empty cells.
        repeat(rows) { i ->
            row { k ->
                TextView(ctx).apply {
                    // A column with fewer lines gets an empty cell here, so rows stay aligned
                    // across columns.
                    val source = columns[k].lines.getOrNull(i) ?: ""
                    // Hanging indent: wrapped continuations are indented, the first line is not.
                    val spaced = SpannableString(source)
                    spaced.setSpan(
                        LeadingMarginSpan.Standard(0, (18 * dp).toInt()),
                        0, spaced.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    text = spaced
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    typeface = Typeface.SERIF
                    includeFontPadding = false
                    setPadding(0, 0, 0, (7 * dp).toInt())
                    // Shadow keeps the text readable over the picture
                    setShadowLayer(6f, 0f, 0f, 0xCC000000.toInt())
                    // Only verse cells are collected, so fit resizes them and leaves the 13 sp
                    // headers alone.
                    verses.add(this)
                }
            }
        }

        // Sizing needs the box's dimensions, so wait for layout if it has not happened yet.
        if (box.isLaidOut && !box.isLayoutRequested) {
            // The box already has its final size, so sizing can run now.
            fit(box, columns, weights, verses, gap)
        } else {
            box.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removed first, so sizing runs only once, on the first layout after render.
                    v.removeOnLayoutChangeListener(this)
                    fit(box, columns, weights, verses, gap)
                }
            })
        }
    }

    /**
     * Layout weights of each column: for two columns, shares of the widest lines
     * (summing 1, clamped to 0.42..0.58); otherwise equal weights.
     */
    private fun columnWeights(columns: List<PoemColumn>): FloatArray {
        if (columns.size != 2) return FloatArray(columns.size) { 1f }
        // Width of each column's longest line at a reference size.
        val paint = Paint().apply { typeface = Typeface.SERIF; textSize = 100f }
        val widths = columns.map { c ->
            c.lines.maxOfOrNull { paint.measureText(it) } ?: 1f
        }
        // If every line is empty, both widths are 0; the floor of 1 avoids dividing by zero.
        val total = widths.sum().coerceAtLeast(1f)
        // Widths 300 and 700 give 0.3, clamped to 0.42, so the weights are 0.42 and 0.58.
        val share = (widths[0] / total).coerceIn(0.42f, 0.58f)
        return floatArrayOf(share, 1f - share)
    }

    /**
     * Picks the largest size, from 26 sp down to 13 sp, at which the block fits
     * the box's height and every line fits its column's width on one line; at
     * [MIN_UNBROKEN_SP] and below, lines wider than their column are accepted.
     * If nothing fits, the smallest size stays.
     */
    private fun fit(
        box: LinearLayout, columns: List<PoemColumn>, weights: FloatArray,
        verses: List<TextView>, gap: Int
    ) {
        val dm = box.resources.displayMetrics
        val usable = box.width - gap * (columns.size - 1)
        val paint = Paint().apply { typeface = Typeface.SERIF }

        val fullSpec = View.MeasureSpec.makeMeasureSpec(box.width, View.MeasureSpec.EXACTLY)
        // The height is unspecified, so measuredHeight is the block's natural height at this size.
        val freeSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // Sizes are tried from largest to smallest and the first that passes wins; without a break
        // the loop ends at 13 sp.
        for (sp in 26 downTo 13) {
            verses.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat()) }
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), dm)

            var broken = false   // does some line need to wrap in its column?
            // With usable 1000 and weights 0.42/0.58, the limits are 420 and 580 px.
            columns.forEachIndexed { k, c ->
                val limit = usable * weights[k] / weights.sum()
                if (c.lines.any { paint.measureText(it) > limit }) broken = true
            }
            // Measure the real height at this size before comparing with the box.
            box.measure(fullSpec, freeSpec)
            if (box.measuredHeight <= box.height && (!broken || sp <= MIN_UNBROKEN_SP)) break
        }
        // measure alone does not relayout, so this applies the chosen size.
        box.requestLayout()
    }
}
