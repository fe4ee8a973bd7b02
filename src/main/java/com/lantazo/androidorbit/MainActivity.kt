/*
 * Runs the settings screen for the orbit. It shows whether overlay, usage access, notifications
 * and accessibility are granted, links sliders and switches to OrbitPrefs, starts or stops the
 * orbit in the chosen trigger mode, and checks for, downloads and installs updates. onCreate first
 * binds views and wires listeners. It then copies prefs into the widgets and applies debug extras
 * before the first status refresh. onResume rebuilds every status, because the user often returns
 * from system settings. Background work runs on two single-thread executors, and results come back
 * through mainHandler, where they are dropped if the activity is finishing or the result is stale.
 */
package com.lantazo.androidorbit

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.lantazo.androidorbit.accessibility.OrbitAccessibilityService
import com.lantazo.androidorbit.data.AppRepository
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.TriggerMode
import com.lantazo.androidorbit.data.UsageRepository
import com.lantazo.androidorbit.orbit.CalibrationProfile
import com.lantazo.androidorbit.orbit.RingAssigner
import com.lantazo.androidorbit.preview.PreviewActivity
import com.lantazo.androidorbit.service.OrbitService
import com.lantazo.androidorbit.update.RemoteRelease
import com.lantazo.androidorbit.update.UpdateClient

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : Activity() {

    private lateinit var prefs: OrbitPrefs
    private lateinit var usageRepository: UsageRepository
    private lateinit var repository: AppRepository

    private lateinit var tvOverlayStatus: TextView
    private lateinit var tvUsageStatus: TextView
    private lateinit var tvNotifyStatus: TextView
    private lateinit var tvAccessibilityStatus: TextView
    private lateinit var tvServiceStatus: TextView
    private lateinit var tvIconSize: TextView
    private lateinit var tvSensitivity: TextView
    private lateinit var tvSummary: TextView
    private lateinit var tvTop: TextView
    private lateinit var tvCalibrationStatus: TextView
    private lateinit var rowAccessibility: View
    private lateinit var overlayHelp: View
    private lateinit var tvDiagnostics: TextView

    private lateinit var rgMode: RadioGroup
    private lateinit var seekIconSize: SeekBar
    private lateinit var seekSensitivity: SeekBar
    private lateinit var tvRingGap: TextView
    private lateinit var seekRingGap: SeekBar
    private lateinit var swHandle: Switch
    private lateinit var swOuterAll: Switch
    private lateinit var btnToggleService: Button

    /**
     * Raised while applyPrefsToUi writes prefs into widgets. The change listeners also fire on
     * changes made in code, so they return early instead of writing the same values back or, for
     * rgMode, stopping the orbit.
     */
    private var bindingUi = false
    /**
     * Runs refreshSummary's loading and ring assignment off the main thread, one job at a time and
     * in order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A separate single thread for update checks and APK downloads, so these never overlap each
     * other and never wait behind summary work.
     */
    private val updateExecutor = Executors.newSingleThreadExecutor()
    private lateinit var tvUpdateVersion: TextView
    private lateinit var tvUpdateStatus: TextView
    private lateinit var btnCheckUpdate: Button
    /**
     * Holds the newer release found by the last check. While it is set, btnCheckUpdate installs
     * instead of checking again. A later check that finds nothing newer clears it.
     */
    private var pendingRelease: RemoteRelease? = null
    /**
     * Stops checkForUpdates from starting a second run while one is pending. It is only read and
     * written on the main thread.
     */
    private var updateCheckInFlight = false
    /**
     * Set when requestInstall sends the user to the unknown-sources screen, so that onResume can
     * continue the download once the permission is granted.
     */
    private var awaitingInstallPermission = false
    /**
     * Bumped by each refreshSummary call. A background result is shown only if its token still
     * equals this value, so a slow older load cannot overwrite a newer one.
     */
    private var summaryGeneration = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by openOverlaySettings and consumed by the next onResume.
     */
    private var awaitingOverlayResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = OrbitPrefs(this)
        usageRepository = UsageRepository(this, prefs)
        repository = AppRepository(this)

        // Order matters here. Views must be bound before listeners attach. Prefs reach the widgets
        // before debug extras can change the mode. updateUi runs after the debug intent, so the
        // status reflects any start or stop it caused.
        bindViews()
        setupListeners()
        applyPrefsToUi()
        handleDebugIntent(intent)
        updateUi()
        setupUpdateSection()
    }

    override fun onResume() {
        super.onResume()
        val granted = Settings.canDrawOverlays(this)
        // If we just came back from the overlay-permission settings screen and it is
        // still denied, offer the app info screen as the manual route.
        if (awaitingOverlayResult) {
            // Cleared before the check, so the dialog appears at most once per trip to the
            // settings screen.
            awaitingOverlayResult = false
            if (!granted) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.overlay_help_title)
                    .setMessage(R.string.overlay_still_denied)
                    .setPositiveButton(R.string.overlay_help_app_info) { _, _ -> openAppInfo() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
        // Permissions may have changed while the user was away, so the statuses, the calibration
        // line and the summary are all rebuilt on each return.
        updateUi()
        updateCalibrationStatus()
        refreshSummary()
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false
            // If the permission is still missing, nothing happens here. pendingRelease stays set,
            // and the button still offers to install.
            pendingRelease?.let { release ->
                if (packageManager.canRequestPackageInstalls()) downloadAndInstall(release)
            }
        }
    }

    /** Shows whether a calibration profile is saved, with its radii and arc span. */
    private fun updateCalibrationStatus() {
        val cal = prefs.calibration
        // A null profile means nothing is saved, for example after a reset. Otherwise radii of 40,
        // 90 and 140 dp with a 180° span produce "40/90/140 dp · 180°", with no decimals.
        tvCalibrationStatus.text = if (cal == null) {
            getString(R.string.calibration_status_off)
        } else {
            val details = String.format(
                Locale.getDefault(), "%.0f/%.0f/%.0f dp · %.0f°",
                cal.hubRadiusDp, cal.middleRadiusDp, cal.outerRadiusDp, cal.arcSpanDeg
            )
            getString(R.string.calibration_status_on, details)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // setIntent makes later reads of intent see the new extras. A null intent is ignored
        // entirely.
        setIntent(intent)
        handleDebugIntent(intent)
        updateUi()
    }

    override fun onDestroy() {
        // shutdownNow interrupts running and queued jobs. Any callbacks they already posted check
        // isFinishing before touching views.
        executor.shutdownNow()
        updateExecutor.shutdownNow()
        repository.close()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant result is not read, because updateUi queries areNotificationsEnabled directly.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            updateUi()
        }
    }

    private fun bindViews() {
        // Every lateinit view must be assigned here before setupListeners, applyPrefsToUi or
        // updateUi touch it.
        tvOverlayStatus = findViewById(R.id.tvOverlayStatus)
        tvUsageStatus = findViewById(R.id.tvUsageStatus)
        tvNotifyStatus = findViewById(R.id.tvNotifyStatus)
        tvAccessibilityStatus = findViewById(R.id.tvAccessibilityStatus)
        tvServiceStatus = findViewById(R.id.tvServiceStatus)
        tvIconSize = findViewById(R.id.tvIconSize)
        tvSensitivity = findViewById(R.id.tvSensitivity)
        tvSummary = findViewById(R.id.tvSummary)
        tvTop = findViewById(R.id.tvTop)
        tvCalibrationStatus = findViewById(R.id.tvCalibrationStatus)
        rowAccessibility = findViewById(R.id.rowAccessibility)
        overlayHelp = findViewById(R.id.overlayHelp)
        tvDiagnostics = findViewById(R.id.tvDiagnostics)
        rgMode = findViewById(R.id.rgMode)
        seekIconSize = findViewById(R.id.seekIconSize)
        seekSensitivity = findViewById(R.id.seekSensitivity)
        tvRingGap = findViewById(R.id.tvRingGap)
        seekRingGap = findViewById(R.id.seekRingGap)
        swHandle = findViewById(R.id.swHandle)
        swOuterAll = findViewById(R.id.swOuterAll)
        btnToggleService = findViewById(R.id.btnToggleService)
        tvUpdateVersion = findViewById(R.id.tvUpdateVersion)
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)

        findViewById<Button>(R.id.btnPreview).setOnClickListener {
            startActivity(Intent(this, PreviewActivity::class.java))
        }
        findViewById<Button>(R.id.btnCalibration).setOnClickListener {
            startActivity(Intent(this, CalibrationActivity::class.java))
        }
        findViewById<Button>(R.id.btnFolders).setOnClickListener {
            startActivity(Intent(this, FoldersActivity::class.java))
        }
        findViewById<Button>(R.id.btnResetCalibration).setOnClickListener {
            // Drops the saved calibration and restores the default profile's icon size.
            // applyPrefsToUi then moves the icon slider to match without its listener writing
            // back.
            prefs.calibration = null
            prefs.iconSizeDp = CalibrationProfile.DEFAULT.iconSizeDp
            applyPrefsToUi()
            Toast.makeText(this, R.string.calibration_reset_done, Toast.LENGTH_SHORT).show()
            updateCalibrationStatus()
        }
        findViewById<Button>(R.id.btnOverlayPermission).setOnClickListener { openOverlaySettings() }
        findViewById<Button>(R.id.btnAppInfo).setOnClickListener { openAppInfo() }
        findViewById<Button>(R.id.btnAdvancedProtection).setOnClickListener { openAdvancedProtectionSettings() }
        findViewById<Button>(R.id.btnCopyAdb).setOnClickListener {
            // Puts an adb command that sets the SYSTEM_ALERT_WINDOW app-op to allow for this
            // package on the clipboard. If the clipboard service is null, the copy is skipped but
            // the toast still shows.
            val cmd = "adb shell appops set $packageName SYSTEM_ALERT_WINDOW allow"
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("adb", cmd))
            Toast.makeText(this, getString(R.string.overlay_help_adb_copied, packageName), Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnUsagePermission).setOnClickListener {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        findViewById<Button>(R.id.btnNotifications).setOnClickListener { requestNotificationPermission() }
        findViewById<Button>(R.id.btnAccessibilitySettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.btnResetStats).setOnClickListener {
            // After the counts are cleared, refreshSummary reloads so the top-apps line reflects
            // the reset.
            prefs.resetLaunchCounts()
            Toast.makeText(this, R.string.setting_reset_done, Toast.LENGTH_SHORT).show()
            refreshSummary()
        }
    }

    private fun setupListeners() {
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            if (bindingUi) return@setOnCheckedChangeListener
            // Any checked id other than rbAccessibility means overlay mode. Switching mode always
            // disables the orbit and stops OrbitService, so the user must start it again in the
            // new mode.
            val mode = if (checkedId == R.id.rbAccessibility) TriggerMode.ACCESSIBILITY else TriggerMode.OVERLAY
            prefs.triggerMode = mode
            prefs.enabled = false
            OrbitService.stop(this)
            updateUi()
        }

        btnToggleService.setOnClickListener {
            if (isServiceActive()) stopOrbit() else startOrbit()
        }

        // Icon size is MIN_ICON_SIZE plus progress 0..32; for example, progress 8 stores
        // MIN_ICON_SIZE + 8. applyPrefsToUi does the reverse subtraction.
        seekIconSize.max = 32
        seekIconSize.setOnSeekBarChangeListener(object : SimpleSeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (bindingUi) return
                prefs.iconSizeDp = OrbitPrefs.MIN_ICON_SIZE + progress
                tvIconSize.text = getString(R.string.setting_icon_size, prefs.iconSizeDp)
            }
        })

        // Sensitivity moves in steps of 0.1. Progress 0..14 covers MIN_SENSITIVITY to
        // MIN_SENSITIVITY + 1.4, so progress 5 stores MIN_SENSITIVITY + 0.5.
        seekSensitivity.max = 14
        seekSensitivity.setOnSeekBarChangeListener(object : SimpleSeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (bindingUi) return
                prefs.sensitivity = (OrbitPrefs.MIN_SENSITIVITY + progress * 0.1f)
                tvSensitivity.text = getString(
                    R.string.setting_sensitivity,
                    String.format(Locale.getDefault(), "%.1f×", prefs.sensitivity)
                )
            }
        })

        // Ring gap in dp: progress 0..40 maps to 44..84 dp.
        seekRingGap.max = 40
        seekRingGap.setOnSeekBarChangeListener(object : SimpleSeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (bindingUi) return
                prefs.ringGapDp = OrbitPrefs.MIN_RING_GAP + progress
                // The label reads the value back from prefs, so it shows what prefs returns rather
                // than the raw progress.
                tvRingGap.text = getString(R.string.setting_ring_gap, prefs.ringGapDp)
            }
        })

        // The handle flag is only stored. Nothing on this screen depends on it.
        swHandle.setOnCheckedChangeListener { _, checked ->
            if (!bindingUi) prefs.showHandle = checked
        }
        swOuterAll.setOnCheckedChangeListener { _, checked ->
            if (!bindingUi) {
                // Putting all apps in the outer ring changes the ring assignment, so the summary
                // is recomputed.
                prefs.outerAllApps = checked
                refreshSummary()
            }
        }
    }

    private fun applyPrefsToUi() {
        // Listeners fire when widgets are set in code. bindingUi stays raised for the whole block;
        // without it, each line would write back to prefs and rgMode.check would stop the orbit.
        bindingUi = true
        rgMode.check(if (prefs.triggerMode == TriggerMode.ACCESSIBILITY) R.id.rbAccessibility else R.id.rbOverlay)
        seekIconSize.progress = prefs.iconSizeDp - OrbitPrefs.MIN_ICON_SIZE
        // This is the reverse of the sensitivity listener, truncated and clamped to the slider
        // range. A stored MIN_SENSITIVITY + 0.55 gives 5.5, which becomes 5. Values outside the
        // range land on 0 or 14.
        seekSensitivity.progress = ((prefs.sensitivity - OrbitPrefs.MIN_SENSITIVITY) / 0.1f).toInt().coerceIn(0, 14)
        seekRingGap.progress = prefs.ringGapDp - OrbitPrefs.MIN_RING_GAP
        tvRingGap.text = getString(R.string.setting_ring_gap, prefs.ringGapDp)
        swHandle.isChecked = prefs.showHandle
        swOuterAll.isChecked = prefs.outerAllApps
        tvIconSize.text = getString(R.string.setting_icon_size, prefs.iconSizeDp)
        tvSensitivity.text = getString(R.string.setting_sensitivity, String.format(Locale.getDefault(), "%.1f×", prefs.sensitivity))
        bindingUi = false
    }

    private fun updateUi() {
        // Every status comes from live system queries, not cached flags, so this is safe to call
        // after any state change.
        val overlayOk = Settings.canDrawOverlays(this)
        val usageOk = usageRepository.hasUsageAccess()
        val notifyOk = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val accessibilityOk = isAccessibilityServiceEnabled()

        tvOverlayStatus.setText(if (overlayOk) R.string.status_granted else R.string.status_denied)
        tvOverlayStatus.setTextColor(getColor(if (overlayOk) R.color.orbit_good else R.color.orbit_warn))

        // Without the overlay permission, show the manual help section.
        overlayHelp.visibility = if (overlayOk) View.GONE else View.VISIBLE
        // Diagnostyka (appop stan itp.) zbieramy tylko gdy jest ci potrzebna (brak uprawnienia).
        if (!overlayOk) tvDiagnostics.text = buildDiagnostics()

        tvUsageStatus.setText(if (usageOk) R.string.status_granted else R.string.status_denied)
        tvUsageStatus.setTextColor(getColor(if (usageOk) R.color.orbit_good else R.color.orbit_muted))

        tvNotifyStatus.setText(if (notifyOk) R.string.status_granted else R.string.status_denied)
        tvNotifyStatus.setTextColor(getColor(if (notifyOk) R.color.orbit_good else R.color.orbit_warn))

        val accessibilityMode = prefs.triggerMode == TriggerMode.ACCESSIBILITY
        rowAccessibility.visibility = if (accessibilityMode) View.VISIBLE else View.GONE
        tvAccessibilityStatus.setText(if (accessibilityOk) R.string.status_granted else R.string.status_denied)
        tvAccessibilityStatus.setTextColor(
            getColor(if (accessibilityOk) R.color.orbit_good else R.color.orbit_warn)
        )

        // The button label follows isServiceActive. In accessibility mode it reads stop only when
        // both the pref and the system service are on.
        val active = isServiceActive()
        btnToggleService.setText(if (active) R.string.service_stop else R.string.service_start)

        // The first match wins. A running orbit beats any missing permission, and the missing
        // permission reported is the one the current mode needs.
        tvServiceStatus.text = when {
            active -> getString(R.string.service_running)
            accessibilityMode && !accessibilityOk -> getString(R.string.service_needs_accessibility)
            !overlayOk && !accessibilityMode -> getString(R.string.service_needs_overlay)
            else -> getString(R.string.service_stopped)
        }
    }

    private fun isServiceActive(): Boolean {
        // Overlay mode asks OrbitService directly. Accessibility mode needs both the user's
        // enabled flag and the system-level accessibility setting.
        return if (prefs.triggerMode == TriggerMode.OVERLAY) {
            OrbitService.isRunning()
        } else {
            prefs.enabled && isAccessibilityServiceEnabled()
        }
    }

    private fun startOrbit(openOrbit: Boolean = false) {
        if (prefs.triggerMode == TriggerMode.ACCESSIBILITY) {
            // The flag is stored even while the accessibility service is off. The orbit then
            // counts as active as soon as the user enables the service and returns.
            prefs.enabled = true
            if (!isAccessibilityServiceEnabled()) {
                Toast.makeText(this, R.string.service_needs_accessibility, Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            updateUi()
            return
        }
        // In overlay mode nothing is stored when the permission is missing. The user is sent to
        // settings and must press start again afterwards.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.service_needs_overlay, Toast.LENGTH_LONG).show()
            openOverlaySettings()
            return
        }
        prefs.enabled = true
        // openOrbit is passed straight to OrbitService.start. Only the debug intent sets it to
        // true.
        OrbitService.start(this, openOrbit)
        updateUi()
    }

    private fun stopOrbit() {
        prefs.enabled = false
        OrbitService.stop(this)
        updateUi()
    }

    private fun openOverlaySettings() {
        // Set before leaving, so that onResume knows the return came from this screen.
        awaitingOverlayResult = true
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        )
    }

    private fun openAppInfo() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )
    }

    // Zrzut diagnostyczny: wersja Androida, stan appop i instalator.
    private fun buildDiagnostics(): String {
        val ops = getSystemService(android.app.AppOpsManager::class.java)
        // The app-op mode is read directly. Any exception, or a null AppOpsManager, leaves mode
        // null, and the label then becomes mode=null.
        val mode = runCatching {
            ops?.unsafeCheckOpNoThrow(
                android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(),
                packageName
            )
        }.getOrNull()
        val modeLabel = when (mode) {
            android.app.AppOpsManager.MODE_ALLOWED -> "ALLOWED"
            android.app.AppOpsManager.MODE_IGNORED -> "IGNORED"
            android.app.AppOpsManager.MODE_ERRORED -> "ERRORED"
            android.app.AppOpsManager.MODE_DEFAULT -> "DEFAULT"
            else -> "mode=$mode"
        }
        val installer = runCatching {
            // API 30 and later use getInstallSourceInfo; older versions use the deprecated call. A
            // null result or any exception falls back to the fixed label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull() ?: "nieznany (APK z pliku)"

        return buildString {
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Aplikacja ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // This value is written as a literal false because updateUi builds this text only when
            // the permission is denied.
            appendLine("canDrawOverlays: false")
            appendLine("appop: $modeLabel")
            appendLine("instalator: $installer")
            append(getString(R.string.overlay_help_howto))
        }
    }

    // Otwiera ekran Advanced Protection, z fallbackiem na ustawienia bezpieczeństwa.
    private fun openAdvancedProtectionSettings() {
        val intent = Intent("android.settings.ADVANCED_PROTECTION_SETTINGS")
        // The action is a raw string. resolveActivity returns null when no activity handles it,
        // and a failing startActivity is caught as a second fallback.
        val canResolve = packageManager.resolveActivity(intent, 0) != null
        if (!canResolve) {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            return
        }
        runCatching { startActivity(intent) }
            .onFailure { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
    }

    private fun requestNotificationPermission() {
        // A runtime request is made only on API 33 and later, and only when the permission is not
        // yet granted. Older versions, or an already granted permission, open the app's
        // notification settings page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        } else {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    private fun isAccessibilityServiceEnabled(): Boolean {
        val manager = getSystemService(AccessibilityManager::class.java)
        // Szukamy serwisu po pakiecie i nazwie klasy (pełnej lub skróconej); awaryjnie
        // sprawdzamy ustawienie enabled_accessibility_services.
        val targetFull = "$packageName/${OrbitAccessibilityService::class.java.name}"
        val targetShort = "$packageName/.accessibility.OrbitAccessibilityService"
        manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.firstOrNull { info ->
                val si = info.resolveInfo?.serviceInfo ?: return@firstOrNull false
                si.packageName == packageName &&
                    (si.name == OrbitAccessibilityService::class.java.name ||
                        si.name == ".accessibility.OrbitAccessibilityService")
            }
            ?.let { return true }
        // The setting holds enabled component names joined by colons, and a substring check
        // accepts either name form. A null value becomes empty and reads as disabled, and any
        // exception also gives false.
        return runCatching {
            val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            enabled.contains(targetFull) || enabled.contains(targetShort)
        }.getOrDefault(false)
    }

    private fun refreshSummary() {
        // This is a prefix increment, so the token is the new generation; for example, 3 after two
        // earlier calls.
        val token = ++summaryGeneration
        tvSummary.setText(R.string.summary_loading)
        executor.execute {
            // Loading, scoring and ring assignment all run on the executor thread, and the prefs
            // passed to RingAssigner are read there too.
            val apps = repository.loadApps()
            val scores = usageRepository.scores()
            val rings = RingAssigner.assign(
                apps, scores, prefs.hubCapacity, prefs.middleCapacity,
                outerAllApps = prefs.outerAllApps,
                folders = prefs.folders, overrides = prefs.ringOverrides
            )
            mainHandler.post {
                // Drops results from a replaced call or a closing activity. If calls with tokens 4
                // and 5 both finish, only token 5 still matches and is shown.
                if (token != summaryGeneration || isFinishing) return@post
                val modeLabel = getString(
                    if (prefs.triggerMode == TriggerMode.OVERLAY) R.string.mode_overlay else R.string.mode_accessibility
                )
                tvSummary.text = getString(R.string.summary_apps, apps.size, modeLabel)
                // Top apps are listed from rings[0] only when some score is positive and that ring
                // is not empty. All-zero or empty scores show the no-usage text.
                val hasUsage = scores.values.any { it > 0 }
                if (hasUsage && rings[0].isNotEmpty()) {
                    tvTop.text = getString(R.string.summary_top, rings[0].joinToString(", ") { it.label })
                } else {
                    tvTop.setText(R.string.summary_no_usage)
                }
            }
        }
    }

    // ==================== Update section ====================

    private fun setupUpdateSection() {
        tvUpdateVersion.text = getString(
            R.string.update_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE
        )
        tvUpdateStatus.setText(R.string.update_note)

        // The same button either checks for updates or, once a newer release is pending, installs
        // it. checkForUpdates switches the button's label to match.
        btnCheckUpdate.setOnClickListener {
            val release = pendingRelease
            if (release != null) {
                requestInstall(release)
            } else {
                checkForUpdates(userInitiated = true)
            }
        }

        // Quiet background check on launch; a newer release goes straight to requestInstall.
        checkForUpdates(userInitiated = false)
    }

    private fun checkForUpdates(userInitiated: Boolean) {
        // A silent check, where userInitiated is false, leaves the button and status alone and
        // ignores failures. A check started by the user disables the button and reports errors.
        if (updateCheckInFlight) return
        updateCheckInFlight = true
        if (userInitiated) {
            btnCheckUpdate.isEnabled = false
            tvUpdateStatus.setText(R.string.update_checking)
        }
        updateExecutor.execute {
            val result = runCatching { UpdateClient.fetchRelease() }
            mainHandler.post {
                // The flag and the button are reset before the isFinishing check, so they recover
                // even when the result is discarded.
                updateCheckInFlight = false
                btnCheckUpdate.isEnabled = true
                if (isFinishing) return@post
                result.onSuccess { release ->
                    if (release.versionCode > BuildConfig.VERSION_CODE) {
                        pendingRelease = release
                        tvUpdateStatus.text = getString(R.string.update_available_manual, release.versionName)
                        btnCheckUpdate.setText(R.string.update_install_now)
                        if (!userInitiated) requestInstall(release)
                    } else {
                        pendingRelease = null
                        tvUpdateStatus.setText(R.string.update_up_to_date)
                        btnCheckUpdate.setText(R.string.update_button)
                    }
                }.onFailure { error ->
                    if (userInitiated) {
                        tvUpdateStatus.text = getString(
                            R.string.update_error, error.message ?: error.javaClass.simpleName
                        )
                    }
                }
            }
        }
    }

    private fun requestInstall(release: RemoteRelease) {
        // Without permission to install packages, a dialog offers the unknown-sources screen, and
        // the flag lets onResume continue later. Cancel clears the flag.
        if (!packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = true
            AlertDialog.Builder(this)
                .setTitle(R.string.update_install_permission_title)
                .setMessage(R.string.update_install_permission_body)
                .setPositiveButton(R.string.update_install_permission_open) { _, _ ->
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> awaitingInstallPermission = false }
                .show()
            return
        }
        downloadAndInstall(release)
    }

    private fun downloadAndInstall(release: RemoteRelease) {
        // The button stays disabled through the download and is enabled again in the posted
        // result.
        btnCheckUpdate.isEnabled = false
        tvUpdateStatus.text = getString(R.string.update_available_downloading, release.versionName)
        updateExecutor.execute {
            val updatesDir = File(cacheDir, "updates")
            val target = File(updatesDir, release.fileName)
            val result = runCatching {
                // The canonical target must lie inside cacheDir/updates. A fileName such as
                // ../x.apk resolves outside, so require throws before any download, runCatching
                // records the failure, and the error text is shown.
                require(target.canonicalPath.startsWith(updatesDir.canonicalPath + File.separator)) {
                    "Invalid update file name: ${release.fileName}"
                }
                UpdateClient.download(release, target) { fraction ->
                    mainHandler.post {
                        if (!isFinishing) {
                            tvUpdateStatus.text = getString(
                                R.string.update_progress, release.versionName, (fraction * 100).toInt()
                            )
                        }
                    }
                }
                target
            }
            mainHandler.post {
                btnCheckUpdate.isEnabled = true
                if (isFinishing) return@post
                result.onSuccess { apk ->
                    tvUpdateStatus.text = getString(R.string.update_ready, release.versionName)
                    launchInstaller(apk)
                }.onFailure { error ->
                    tvUpdateStatus.text = getString(
                        R.string.update_error, error.message ?: error.javaClass.simpleName
                    )
                    // After a failure the button offers to install again. pendingRelease is still
                    // set, so pressing it calls requestInstall.
                    btnCheckUpdate.setText(R.string.update_install_now)
                }
            }
        }
    }

    private fun launchInstaller(apk: File) {
        // FileProvider turns the cached APK into a content URI under the authority
        // packageName.updates. The read grant lets the installer open that URI, and NEW_TASK
        // starts the installer in its own task.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no activity can handle the install intent, a toast is shown and the exception is
        // swallowed.
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(this, R.string.toast_launch_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun handleDebugIntent(intent: Intent) {
        // A known mode name is picked as on the screen, so rgMode's listener runs; an unknown one is ignored.
        TriggerMode.entries.find { it.name == intent.getStringExtra(EXTRA_DEBUG_TRIGGER_MODE) }?.let {
            // RadioGroup.check does nothing when the id is already checked, so naming the current
            // mode neither stops the orbit nor changes prefs. The mode is handled before start, so
            // that a later start is not undone by the mode listener.
            rgMode.check(if (it == TriggerMode.ACCESSIBILITY) R.id.rbAccessibility else R.id.rbOverlay)
        }
        // Start takes precedence over stop when both extras are present.
        if (intent.getBooleanExtra(EXTRA_DEBUG_START_OVERLAY, false)) {
            startOrbit(intent.getBooleanExtra(EXTRA_DEBUG_OPEN_ORBIT, false))
        } else if (intent.getBooleanExtra(EXTRA_DEBUG_STOP, false)) {
            stopOrbit()
        }
    }

    /**
     * Gives empty start and stop callbacks, so each slider listener only has to override
     * onProgressChanged.
     */
    private abstract class SimpleSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    }

    private companion object {
        /**
         * Intent extra keys that handleDebugIntent reads. REQUEST_NOTIFICATIONS is matched in
         * onRequestPermissionsResult.
         */
        const val EXTRA_DEBUG_START_OVERLAY = "start_overlay"
        const val EXTRA_DEBUG_STOP = "stop_overlay"
        const val EXTRA_DEBUG_OPEN_ORBIT = "open_orbit"
        const val EXTRA_DEBUG_TRIGGER_MODE = "trigger_mode"
        const val REQUEST_NOTIFICATIONS = 100
    }
}
