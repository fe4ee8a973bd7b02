/*
 * Binds two seek bars and their labels to the icon size and ring gap stored in prefs, writing user
 * drags back and notifying the host through onChanged. Each drag and the reset button follow the
 * same order: write prefs first, then call render to resync the bars and labels from prefs, then
 * call onChanged. render raises the binding flag while it sets progress, so the listeners ignore
 * those programmatic updates. The root view's visibility is the only shown or hidden state, and
 * hide also calls onDismiss.
 */
package com.lantazo.androidorbit.overlay

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.OrbitPrefs

/**
 * Overlay controls for tuning icon size and ring gap, with a reset to defaults.
 */
class OrbitSettingsPanel(
    private val root: View,
    private val prefs: OrbitPrefs,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit = {}
) {
    private val iconLabel = root.findViewById<TextView>(R.id.tvSettingsIconSize)
    private val gapLabel = root.findViewById<TextView>(R.id.tvSettingsRingGap)
    private val iconSeek = root.findViewById<SeekBar>(R.id.seekSettingsIconSize)
    private val gapSeek = root.findViewById<SeekBar>(R.id.seekSettingsRingGap)
    // True only while render pushes pref values into the seek bars, so their listeners skip
    // writing prefs back.
    private var binding = false

    init {
        iconSeek.max = 32 // 32..64 dp
        gapSeek.max = 40 // 44..84 dp

        iconSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (binding || !fromUser) return
                // Progress is an offset from the minimum, so a progress of 10 stores MIN_ICON_SIZE
                // + 10.
                prefs.iconSizeDp = progress + OrbitPrefs.MIN_ICON_SIZE
                render()
                onChanged()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        gapSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (binding || !fromUser) return
                prefs.ringGapDp = progress + OrbitPrefs.MIN_RING_GAP
                render()
                onChanged()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        root.findViewById<View>(R.id.btnSettingsClose).setOnClickListener { hide() }
        root.findViewById<View>(R.id.btnSettingsReset).setOnClickListener {
            // Reset also clears ring overrides and anchor shifts, not just the two values the bars
            // control.
            prefs.clearRingOverrides()
            prefs.anchorShiftXDp = 0f
            prefs.anchorShiftYDp = 0f
            prefs.iconSizeDp = OrbitPrefs.DEFAULT_ICON_SIZE
            prefs.ringGapDp = OrbitPrefs.DEFAULT_RING_GAP
            render()
            onChanged()
        }

        render()
    }

    fun show() {
        render()
        root.visibility = View.VISIBLE
    }

    // Resyncs the bars and labels from prefs without changing visibility.
    fun refresh() = render()

    fun hide() {
        root.visibility = View.GONE
        onDismiss()
    }

    fun isVisible(): Boolean = root.visibility == View.VISIBLE

    private fun render() {
        binding = true
        // This is the inverse of the listener mapping, so bar position and stored dp stay in step.
        iconSeek.progress = prefs.iconSizeDp - OrbitPrefs.MIN_ICON_SIZE
        gapSeek.progress = prefs.ringGapDp - OrbitPrefs.MIN_RING_GAP
        iconLabel.text = root.context.getString(R.string.setting_icon_size, prefs.iconSizeDp)
        gapLabel.text = root.context.getString(R.string.setting_ring_gap, prefs.ringGapDp)
        binding = false
    }
}
