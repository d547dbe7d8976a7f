/*
 * Builds and refreshes the bottom panel for managing the phones on the wall. init builds the fixed
 * parts once: close, all off, one icon per layout and the connect line. render rebuilds the phone
 * rows from a Mosaic.View each time it is called. Each button calls EmisorServer, which changes
 * the Mosaic and publishes a new view. show renders before showing, so the panel never opens with
 * stale rows.
 */
package com.elvania.miracastreceiver.ui

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.databinding.PanelEquiposBinding
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.emisor.Mosaic

/**
 * The phones panel of the split screen: each phone on the wall with its state and actions, the
 * names waiting, the layouts, and how another phone joins.
 */
class EquiposPanel(private val activity: Activity, private val emisor: EmisorServer) {
    private val dialog = Panels.bottomPanel(activity, R.layout.panel_equipos)
    /**
     * The panel's own layout is the first child of the dialog's content view.
     */
    private val binding = PanelEquiposBinding.bind(
        dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    private val density = activity.resources.displayMetrics.density

    val showing: Boolean get() = dialog.isShowing

    init {
        binding.btnEquiposClose.setOnClickListener { dismiss() }
        binding.btnEquiposAllOff.setOnClickListener { emisor.cutAll() }
        // getValue throws for a layout missing from ICONS or LABELS, so both maps must cover every
        // Mosaic.Layout value.
        Mosaic.Layout.values().forEach { layout ->
            binding.equiposLayouts.addView(ImageView(activity).apply {
                setImageResource(ICONS.getValue(layout))
                setBackgroundResource(R.drawable.bg_button)
                // Sizes are given in dp and turned into pixels here, e.g. 10 dp at density 2.0 is
                // 20 px of padding.
                val pad = (10 * density).toInt()
                setPadding(pad, pad, pad, pad)
                contentDescription = activity.getString(LABELS.getValue(layout))
                isFocusable = true
                setOnClickListener { emisor.setLayout(layout) }
            }, LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
        }
        // With no link for the device name, a dash is shown in its place.
        val link = Panels.emisorLink(DeviceInfoProvider(activity).getDeviceName())
        binding.equiposConnect.addView(TextView(activity).apply {
            text = activity.getString(R.string.equipos_connect, link ?: "—")
        })
    }

    fun show(view: Mosaic.View) {
        render(view)
        dialog.show()
    }

    fun render(view: Mosaic.View) {
        // Shows how many tiles are filled out of the view's maximum.
        binding.tvEquiposCount.text = activity.getString(R.string.equipos_count, view.tiles.size, view.max)
        // Rows are cleared first, so repeated renders replace them instead of stacking.
        binding.equiposRows.removeAllViews()
        view.tiles.forEach { t ->
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            // Only the states that apply are kept: a tile named X that is heard and hidden reads
            // "X · heard · hidden", and a plain one reads just "X".
            val state = listOfNotNull(
                activity.getString(R.string.equipos_heard_now).takeIf { t.sounding },
                activity.getString(R.string.equipos_hidden).takeIf { !t.visible },
            )
            row.addView(TextView(activity).apply { text = (listOf(t.name) + state).joinToString(" · ") },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            row.addView(action(R.string.equipos_show) { emisor.focus(t.id) })
            // The label offers the opposite of the current state, and the click sends !t.able as
            // it was when this render ran.
            row.addView(action(if (t.able) R.string.equipos_off else R.string.equipos_on) { emisor.able(t.id, !t.able) })
            row.addView(action(R.string.equipos_disconnect) { emisor.cut(t.id) })
            binding.equiposRows.addView(row)
        }
        // The waiting line appears only when some names are waiting.
        if (view.waiting.isNotEmpty()) {
            binding.equiposRows.addView(TextView(activity).apply {
                text = activity.getString(R.string.equipos_waiting, view.waiting.joinToString(", "))
            })
        }
        // The current layout is taken from the view, not from the last icon clicked.
        binding.tvEquiposLayout.setText(LABELS.getValue(view.layout))
    }

    fun dismiss() = dialog.dismiss()

    /**
     * Shared builder for the row buttons: a focusable TextView with an 8 dp padding that runs
     * onClick.
     */
    private fun action(label: Int, onClick: () -> Unit) = TextView(activity).apply {
        setText(label)
        setBackgroundResource(R.drawable.bg_button)
        val pad = (8 * density).toInt()
        setPadding(pad, pad, pad, pad)
        isFocusable = true
        setOnClickListener { onClick() }
    }

    private companion object {
        val ICONS = mapOf(
            Mosaic.Layout.AUTO to R.drawable.ic_layout_auto,
            Mosaic.Layout.FULL to R.drawable.ic_layout_full,
            Mosaic.Layout.COLUMN to R.drawable.ic_layout_column,
            Mosaic.Layout.ROW to R.drawable.ic_layout_row,
            Mosaic.Layout.CAMERAS to R.drawable.ic_layout_cameras,
        )
        val LABELS = mapOf(
            Mosaic.Layout.AUTO to R.string.layout_auto,
            Mosaic.Layout.FULL to R.string.layout_full,
            Mosaic.Layout.COLUMN to R.string.layout_column,
            Mosaic.Layout.ROW to R.string.layout_row,
            Mosaic.Layout.CAMERAS to R.string.layout_cameras,
        )
    }
}
