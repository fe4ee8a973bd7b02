package com.lantazo.androidorbit.service

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.AppRepository
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.UsageRepository
import com.lantazo.androidorbit.launch.AppLauncher
import com.lantazo.androidorbit.orbit.OrbitGeometry
import com.lantazo.androidorbit.orbit.OrbitItem
import com.lantazo.androidorbit.orbit.RingAssigner
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import com.lantazo.androidorbit.overlay.OrbitSettingsPanel
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Hosts Orbit over other apps in windows of [windowType] (an application or an accessibility
 * overlay): a small edge handle and, once it is touched, a full-screen orbit window that behaves as
 * PreviewActivity does. The windows go through [context]'s WindowManager, because an accessibility
 * overlay needs the service's own window token.
 */
class OverlayWindowController(private val context: Context, private val windowType: Int) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = OrbitPrefs(context)
    private val repository = AppRepository(context)
    private val usageRepository = UsageRepository(context, prefs)
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // The last load; the orbit is bound with it, and it is kept to collapse an expanded folder.
    private var apps: List<AppEntry> = emptyList()
    private var rings: List<List<OrbitItem>> = emptyList()
    private val icons = HashMap<String, Bitmap>()
    private var loaded = false
    private var openWhenLoaded = false
    private var handleWanted = false
    private var destroyed = false

    private var handle: View? = null
    private var orbitWindow: View? = null
    private var orbitView: OrbitOverlayView? = null

    /**
     * Folders and the outer-ring choice change the rings; size, gap and calibration only the
     * geometry. show_handle has no public key name, so the handle is checked on every change.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            OrbitPrefs.KEY_NAME_FOLDERS, OrbitPrefs.KEY_NAME_OUTER_ALL -> loadRings()
            OrbitPrefs.KEY_NAME_ICON_SIZE, OrbitPrefs.KEY_NAME_RING_GAP, OrbitPrefs.KEY_NAME_CALIBRATED ->
                orbitView?.reloadGeometry()
        }
        if (handleWanted) updateHandle()
    }

    /** Loads the apps, scores and rings and preloads their icons, so the orbit opens at once. */
    fun warmUp() {
        prefs.registerListener(prefListener)
        loadRings()
    }

    fun showHandle() {
        handleWanted = true
        updateHandle()
    }

    /** Opens the orbit; before the first load has finished, it opens once that load is in. */
    fun openOrbit() {
        if (destroyed || orbitWindow != null) return
        if (!loaded) {
            openWhenLoaded = true
            return
        }
        if (apps.isEmpty()) {
            Toast.makeText(context, R.string.toast_no_apps, Toast.LENGTH_LONG).show()
            return
        }
        val view = OrbitOverlayView(context)
        val root = FrameLayout(context)
        root.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        val panelView = LayoutInflater.from(context).inflate(R.layout.view_orbit_settings, root, false)
        panelView.visibility = View.GONE
        root.addView(panelView)
        val panel = OrbitSettingsPanel(panelView, prefs, { view.reloadGeometry() }, { view.setAdjustmentMode(false) })

        view.setOnCloseRequested { closeOrbit() }
        view.setOnLaunchRequested { entry ->
            if (AppLauncher.launch(context, entry)) {
                prefs.recordLaunch(entry.packageName)
            } else {
                Toast.makeText(context, R.string.toast_launch_failed, Toast.LENGTH_SHORT).show()
            }
            closeOrbit()
        }
        view.setOnSettingsRequested { panel.show() }
        view.setOnLayoutAdjusted { panel.refresh() }
        view.setOnIconMoved { item, targetRing ->
            // The override key has no public name, so the rings are reloaded here, not by the listener.
            prefs.setRingOverride(item.entry.key, targetRing)
            loadRings()
        }
        view.setOnFolderRequested { folder ->
            val members = folder.packages.mapNotNull { pkg -> apps.firstOrNull { it.packageName == pkg } }
            // The inner rings stay; the folder's installed members take the outer ring.
            if (members.isNotEmpty()) {
                view.updateSnapshot(listOf(ring(0), ring(1), members.map { OrbitItem.App(it) }))
                view.setFolderExpanded(true)
            }
        }
        view.setOnCollapseFolder {
            view.updateSnapshot(rings)
            view.setFolderExpanded(false)
        }
        view.bind(prefs, rings, icons, prefs.iconSizeDp)

        val params = WindowManager.LayoutParams(
            MATCH, MATCH, windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        windowManager.addView(root, params)
        orbitWindow = root
        orbitView = view
        view.open()
    }

    /** Lays the handle out for the new screen size and the orbit's geometry again. */
    fun onConfigurationChanged() {
        handle?.let { windowManager.updateViewLayout(it, handleParams()) }
        orbitView?.reloadGeometry()
    }

    /** Removes every window this controller added and stops its loads. */
    fun destroy() {
        destroyed = true
        prefs.unregisterListener(prefListener)
        executor.shutdownNow()
        repository.close()
        closeOrbit()
        handle?.let { windowManager.removeView(it) }
        handle = null
    }

    private fun ring(index: Int) = rings.getOrElse(index) { emptyList() }

    private fun closeOrbit() {
        orbitWindow?.let { windowManager.removeView(it) }
        orbitWindow = null
        orbitView = null
    }

    /** Adds or removes the handle window so that it follows prefs.showHandle. */
    private fun updateHandle() {
        val current = handle
        if (prefs.showHandle && current == null && !destroyed) {
            val view = View(context)
            view.setBackgroundColor(context.getColor(R.color.orbit_accent))
            view.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) openOrbit()
                true
            }
            windowManager.addView(view, handleParams())
            handle = view
        } else if (!prefs.showHandle && current != null) {
            windowManager.removeView(current)
            handle = null
        }
    }

    /** A thin strip on the right edge, centred at the height of the orbit's anchor. */
    private fun handleParams(): WindowManager.LayoutParams {
        val metrics = context.resources.displayMetrics
        val height = (HANDLE_HEIGHT_DP * metrics.density).roundToInt()
        return WindowManager.LayoutParams(
            (HANDLE_WIDTH_DP * metrics.density).roundToInt(), height, windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            y = (metrics.heightPixels * OrbitGeometry.ANCHOR_Y_FRACTION).roundToInt() - height / 2
        }
    }

    private fun loadRings() {
        executor.execute {
            val loadedApps = repository.loadApps()
            val assigned = RingAssigner.assign(
                loadedApps,
                usageRepository.scores(),
                prefs.hubCapacity,
                prefs.middleCapacity,
                outerAllApps = prefs.outerAllApps,
                folders = prefs.folders,
                overrides = prefs.ringOverrides,
            )
            val iconPx = (prefs.iconSizeDp * context.resources.displayMetrics.density).roundToInt()
            mainHandler.post {
                if (destroyed) return@post
                apps = loadedApps
                rings = assigned
                loaded = true
                orbitView?.let {
                    it.updateSnapshot(assigned)
                    it.setFolderExpanded(false)
                    it.reloadGeometry()
                }
                // Folder members are included so their icons are ready when a folder opens.
                val missing = assigned.flatten().flatMap { it.entries }.distinctBy { it.key }.filter { it.key !in icons }
                repository.preloadIcons(missing, iconPx) { entry, bitmap ->
                    if (!destroyed) {
                        icons[entry.key] = bitmap
                        orbitView?.submitIcon(entry, bitmap)
                    }
                }
                if (openWhenLoaded) {
                    openWhenLoaded = false
                    openOrbit()
                }
            }
        }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val HANDLE_WIDTH_DP = 12
        const val HANDLE_HEIGHT_DP = 96
    }
}
