/*
 * Walks the user through three calibration steps, one per orbit ring (hub, middle, outer), and
 * turns their thumb touches into a saved calibration profile. Apps and usage scores are loaded on
 * a worker thread, assigned to rings and bound to the overlay view. The view reports each touch
 * back through recordSample. Each touch is stored per ring in dp and also counted in a 10-degree
 * angle bucket. The Next button unlocks only once both the sample count and the angular coverage
 * are high enough. After the third step the solver merges all samples with the previous profile,
 * writes the result to prefs and closes the activity.
 */
package com.lantazo.androidorbit

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.lantazo.androidorbit.data.AppRepository
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.UsageRepository
import com.lantazo.androidorbit.orbit.CalibrationProfile
import com.lantazo.androidorbit.orbit.CalibrationSolver
import com.lantazo.androidorbit.orbit.OrbitItem
import com.lantazo.androidorbit.orbit.RingAssigner
import com.lantazo.androidorbit.orbit.ThumbSample
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/** 3-step thumb arc calibration — learns orbit radii and arc span from real holds. */
class CalibrationActivity : Activity() {

    private lateinit var prefs: OrbitPrefs
    private lateinit var repository: AppRepository
    private lateinit var orbitView: OrbitOverlayView
    private lateinit var tvStep: TextView
    private lateinit var tvProgress: TextView
    private lateinit var btnNext: Button

    /**
     * A single worker thread loads apps and usage. onDestroy stops it with shutdownNow, which
     * interrupts a load still in progress.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var rings = listOf<List<OrbitItem>>()
    private var step = 0
    /**
     * Holds one sample list per ring index 0..2, and step selects which list drives the progress
     * text and the button.
     */
    private val samples = List(3) { mutableListOf<ThumbSample>() }
    /**
     * Sets remove duplicates, so repeated touches at the same angle add coverage only once.
     */
    private val angleBuckets = Array(3) { mutableSetOf<Int>() } // degrees/10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration)
        prefs = OrbitPrefs(this)
        repository = AppRepository(this)

        orbitView = findViewById(R.id.calibrationOrbit)
        tvStep = findViewById(R.id.tvCalibrationStep)
        tvProgress = findViewById(R.id.tvCalibrationProgress)
        btnNext = findViewById(R.id.btnCalibrationNext)

        findViewById<Button>(R.id.btnCalibrationSkip).setOnClickListener { finish() }
        btnNext.setOnClickListener { advance() }

        // loadContent returns before the rings exist, so applyStep sets up the text and button
        // now, and the focus ring is set again once loading has bound the view.
        loadContent()
        applyStep()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        repository.close()
        super.onDestroy()
    }

    private fun loadContent() {
        val usageRepo = UsageRepository(this, prefs)
        executor.execute {
            val apps = repository.loadApps()
            val usage = usageRepo.scores()
            val built = RingAssigner.assign(
                apps, usage,
                prefs.hubCapacity, prefs.middleCapacity,
                outerAllApps = prefs.outerAllApps,
                folders = prefs.folders
            )
            // Converts the dp icon size to pixels for preloading, e.g. 48 dp at density 2.75 gives
            // 132 px.
            val iconPx = (prefs.iconSizeDp * resources.displayMetrics.density).roundToInt()
            // The same entry can sit in more than one ring, so deduplicating by key loads each
            // icon only once.
            val allApps = built.flatten().flatMap { it.entries }.distinctBy { it.key }
            mainHandler.post {
                // The post can run after the user has skipped or left, and binding views then
                // would touch a dead activity.
                if (isFinishing || isDestroyed) return@post
                rings = built
                orbitView.bind(prefs, rings, emptyMap(), prefs.iconSizeDp)
                orbitView.setFocusRingIndex(0)
                orbitView.setTouchSampleListener(::recordSample)
                orbitView.open()
                repository.preloadIcons(allApps, iconPx) { entry, bmp ->
                    if (!isFinishing) orbitView.submitIcon(entry, bmp)
                }
            }
        }
    }

    /**
     * Touches on any ring are recorded, not only the one in focus. Indexes outside 0..2 are
     * ignored.
     */
    private fun recordSample(ringIndex: Int, radiusPx: Float, angleRad: Float) {
        if (ringIndex !in 0..2) return
        val density = resources.displayMetrics.density
        // Stores the radius in dp so the solved radii do not depend on screen density.
        samples[ringIndex].add(ThumbSample(radiusPx / density, angleRad))
        val angleDeg = angleRad.angleDeg()
        // Integer division maps an angle to its bucket, e.g. 137° goes into bucket 13.
        angleBuckets[ringIndex].add(angleDeg / BUCKET_DEGREES)
        updateProgress()
    }

    private fun updateProgress() {
        val coverage = coverageDegrees(step)
        val count = samples[step].size
        tvProgress.text = getString(R.string.calibration_progress, coverage, count)
        btnNext.isEnabled = hasEnoughFor(step)
    }

    private fun advance() {
        if (!hasEnoughFor(step)) {
            Toast.makeText(this, R.string.calibration_need_more, Toast.LENGTH_SHORT).show()
            return
        }
        if (step < 2) {
            step++
            applyStep()
        } else {
            saveCalibration()
        }
    }

    private fun applyStep() {
        orbitView.setFocusRingIndex(step)
        tvStep.text = when (step) {
            0 -> getString(R.string.calibration_step_hub)
            1 -> getString(R.string.calibration_step_middle)
            else -> getString(R.string.calibration_step_outer)
        }
        btnNext.setText(if (step == 2) R.string.calibration_save else R.string.calibration_next)
        btnNext.isEnabled = hasEnoughFor(step)
        updateProgress()
    }

    private fun saveCalibration() {
        val previous = prefs.calibration ?: CalibrationProfile.DEFAULT
        // The previous profile, or the default if none is saved, is passed along with the allowed
        // icon size limits.
        val solved = CalibrationSolver.solve(samples, previous, OrbitPrefs.MIN_ICON_SIZE, OrbitPrefs.MAX_ICON_SIZE)
        prefs.calibration = solved
        prefs.iconSizeDp = solved.iconSizeDp
        orbitView.reloadGeometry()
        val summary = String.format(
            Locale.getDefault(),
            "%.0f / %.0f / %.0f dp · %d° · %ddp",
            solved.hubRadiusDp, solved.middleRadiusDp, solved.outerRadiusDp,
            solved.arcSpanDeg.toInt(), solved.iconSizeDp
        )
        Toast.makeText(this, getString(R.string.calibration_done, summary), Toast.LENGTH_LONG).show()
        finish()
    }

    private fun hasEnoughFor(index: Int): Boolean =
        samples[index].size >= MIN_SAMPLES && coverageDegrees(index) >= MIN_COVERAGE_DEGREES

    /**
     * Counts distinct buckets rather than a continuous span, so five scattered buckets already
     * give 50° and meet the minimum.
     */
    private fun coverageDegrees(index: Int): Int = angleBuckets[index].size * BUCKET_DEGREES

    /**
     * Truncates toward zero, then moves negative angles into 0..359, e.g. -0.5 rad gives -28°,
     * which becomes 332° (bucket 33).
     */
    private fun Float.angleDeg(): Int {
        var degrees = Math.toDegrees(toDouble()).toInt()
        if (degrees < 0) degrees += 360
        return degrees
    }

    /**
     * A step passes with at least 8 samples spread over at least 5 distinct buckets.
     */
    private companion object {
        const val BUCKET_DEGREES = 10
        const val MIN_SAMPLES = 8
        const val MIN_COVERAGE_DEGREES = 50
    }
}
