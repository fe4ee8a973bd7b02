/*
 * Shows the orbit overlay in preview mode inside a normal screen and wires its callbacks for
 * launching, settings, moving icons and opening folders. Apps and usage scores are loaded on one
 * background thread and assigned to rings, and the result is posted to the main thread to bind the
 * view and preload icons. Moving an icon saves a ring override first and then recomputes the rings
 * the same way. snapshotApps and snapshotRings are written only on the main thread, so expanding
 * and collapsing a folder can swap rings without reloading.
 */
package com.lantazo.androidorbit.preview

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.AppRepository
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.UsageRepository
import com.lantazo.androidorbit.launch.AppLauncher
import com.lantazo.androidorbit.orbit.OrbitItem
import com.lantazo.androidorbit.orbit.RingAssigner
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import com.lantazo.androidorbit.overlay.OrbitSettingsPanel
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Hosts the orbit overlay view in preview mode inside an ordinary Activity,
 * together with its settings panel.
 */
class PreviewActivity : Activity() {
    /**
     * Tasks run one at a time in the order they are submitted, so a recompute after an icon move
     * never overlaps another load.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * All view updates and snapshot writes are posted through this handler, because the views
     * belong to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var repository: AppRepository

    // What the view was last bound with; used to rebuild the rings when a
    // folder is expanded or collapsed.
    private var snapshotApps: List<AppEntry> = emptyList()
    /**
     * Index 0 is the inner ring and 1 the middle one. Expanding a folder leaves this list
     * unchanged, so collapsing can restore it.
     */
    private var snapshotRings: List<List<OrbitItem>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        val prefs = OrbitPrefs(this)
        repository = AppRepository(this)
        val usageRepository = UsageRepository(this, prefs)

        val orbitView = findViewById<OrbitOverlayView>(R.id.orbitView)
        val panel = OrbitSettingsPanel(
            findViewById(R.id.orbitSettingsPanel),
            prefs,
            { orbitView.reloadGeometry() },
            { orbitView.setAdjustmentMode(false) },
        )

        orbitView.setPreview(true)
        orbitView.setOnCloseRequested { finish() }
        // The launch is recorded only when it succeeds. The preview closes either way.
        orbitView.setOnLaunchRequested { entry ->
            if (AppLauncher.launch(this, entry)) {
                prefs.recordLaunch(entry.packageName)
            } else {
                Toast.makeText(this, R.string.toast_launch_failed, Toast.LENGTH_SHORT).show()
            }
            finish()
        }
        orbitView.setOnSettingsRequested { panel.show() }
        orbitView.setOnLayoutAdjusted { panel.refresh() }
        orbitView.setOnIconMoved { item, targetRing ->
            prefs.setRingOverride(item.entry.key, targetRing)
            executor.execute {
                val apps = repository.loadApps()
                val scores = usageRepository.scores()
                val rings = RingAssigner.assign(
                    apps,
                    scores,
                    prefs.hubCapacity,
                    prefs.middleCapacity,
                    outerAllApps = prefs.outerAllApps,
                    folders = prefs.folders,
                    overrides = prefs.ringOverrides,
                )
                mainHandler.post {
                    // The activity may have finished while the background work ran. In that case
                    // the result is dropped and the view is not touched.
                    if (!isFinishing && !isDestroyed) {
                        snapshotRings = rings
                        orbitView.updateSnapshot(rings)
                        orbitView.reloadGeometry()
                    }
                }
            }
        }
        // Folder keys are matched by packageName against the last loaded apps, and keys with no
        // match are dropped. For example, 3 keys with 1 missing app give 2 outer items. If nothing
        // matches, the view stays as it is.
        orbitView.setOnFolderRequested { folder ->
            val members = folder.packages.mapNotNull { key ->
                snapshotApps.firstOrNull { it.packageName == key }
            }
            if (members.isNotEmpty()) {
                // Keep the inner rings and show the folder members on the outer ring.
                val inner = snapshotRings.getOrElse(0) { emptyList() }
                val middle = snapshotRings.getOrElse(1) { emptyList() }
                val outer = members.map { OrbitItem.App(it) }
                orbitView.updateSnapshot(listOf(inner, middle, outer))
                orbitView.setFolderExpanded(true)
            }
        }
        orbitView.setOnCollapseFolder {
            // Restores the rings saved at the last bind or recompute, which replaces the folder
            // members.
            orbitView.updateSnapshot(snapshotRings)
            orbitView.setFolderExpanded(false)
        }
        findViewById<Button>(R.id.btnClosePreview).setOnClickListener { finish() }

        executor.execute {
            val apps = repository.loadApps()
            val scores = usageRepository.scores()
            val rings = RingAssigner.assign(
                apps,
                scores,
                prefs.hubCapacity,
                prefs.middleCapacity,
                outerAllApps = prefs.outerAllApps,
                folders = prefs.folders,
                overrides = prefs.ringOverrides,
            )
            // Converts dp to pixels. For example, 48 dp at density 2.625 gives 126 px.
            val iconPx = (prefs.iconSizeDp * resources.displayMetrics.density).roundToInt()
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                // With no apps there is nothing to show, so the preview closes before it binds.
                if (apps.isEmpty()) {
                    Toast.makeText(this, R.string.toast_no_apps, Toast.LENGTH_LONG).show()
                    finish()
                    return@post
                }
                snapshotApps = apps
                snapshotRings = rings
                orbitView.bind(prefs, rings, emptyMap(), prefs.iconSizeDp)
                orbitView.open()

                // Each entry is loaded only once, even if several ring items carry it.
                val seen = rings.flatten().flatMap { it.entries }.distinctBy { it.key }
                repository.preloadIcons(seen, iconPx) { entry, bitmap ->
                    if (!isFinishing) orbitView.submitIcon(entry, bitmap)
                }
            }
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running load and drops queued ones. Results that were already
        // posted are still skipped by the isFinishing/isDestroyed checks.
        executor.shutdownNow()
        repository.close()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        finish()
    }
}
