/*
 * Builds a screen that lists the saved app folders and lets the user create, edit and delete them.
 * The installed apps load once on a background thread and are handed to the main thread, which
 * stores them and draws the list for the first time. Creating a folder asks for a name and then
 * opens the same multi-choice picker that editing uses. The picker and the delete dialog both
 * write the whole folder list back to prefs and then redraw it.
 */
package com.lantazo.androidorbit

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.AppRepository
import com.lantazo.androidorbit.data.OrbitFolder
import com.lantazo.androidorbit.data.OrbitPrefs
import java.util.concurrent.Executors

/**
 * Configurador de pastas.
 * Lista todas as pastas; permite criar (escolhendo apps), editar e excluir.
 */
class FoldersActivity : Activity() {

    private lateinit var prefs: OrbitPrefs
    private lateinit var repository: AppRepository
    private lateinit var container: LinearLayout
    private lateinit var emptyLabel: TextView
    /**
     * A single worker thread runs only the app load; onDestroy stops it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stays empty until the background load finishes, so createFolder refuses to run before then.
     * Each render counts folder contents against this list.
     */
    private var apps: List<AppEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = OrbitPrefs(this)
        repository = AppRepository(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
            setBackgroundColor(getColor(R.color.orbit_bg))
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.folders_title)
            textSize = 26f
            setTextColor(getColor(R.color.orbit_text))
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.setting_folders_desc)
            textSize = 14f
            setTextColor(getColor(R.color.orbit_muted))
            setPadding(0, dp(8), 0, dp(16))
        })
        root.addView(Button(this).apply {
            text = getString(R.string.folders_new)
            setOnClickListener { createFolder() }
        })

        emptyLabel = TextView(this).apply {
            text = getString(R.string.folders_empty)
            textSize = 14f
            setTextColor(getColor(R.color.orbit_muted))
            setPadding(0, dp(20), 0, 0)
        }
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(16), 0, 0)
        }
        val scroll = ScrollView(this).apply { addView(container) }
        root.addView(emptyLabel)
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        setContentView(root)

        // lista de apps (para o seletor) em background
        executor.execute {
            val loaded = repository.loadApps()
            // The list is assigned and redrawn on the main thread, the only thread that touches
            // views. Nothing is drawn before this point, so the empty label stays visible while
            // the apps load.
            handler.post { apps = loaded; render() }
        }
    }

    override fun onDestroy() {
        // The executor is stopped before the repository is closed.
        executor.shutdownNow()
        repository.close()
        super.onDestroy()
    }

    private fun render() {
        container.removeAllViews()
        val folders = prefs.folders
        emptyLabel.visibility = if (folders.isEmpty()) View.VISIBLE else View.GONE
        folders.forEach { folder ->
            val installed = folder.packages.count { pkg -> apps.any { it.packageName == pkg } }
            container.addView(Button(this).apply {
                text = "${folder.name}  ($installed)"
                isAllCaps = false
                setOnClickListener { editFolder(folder) }
                // Returning true consumes the long press, so a click does not also open the edit
                // dialog.
                setOnLongClickListener { confirmDelete(folder); true }
            })
        }
    }

    private fun createFolder() {
        if (apps.isEmpty()) {
            Toast.makeText(this, R.string.toast_no_apps, Toast.LENGTH_SHORT).show(); return
        }
        val nameInput = EditText(this).apply { hint = getString(R.string.folders_name_hint); inputType = InputType.TYPE_CLASS_TEXT }
        AlertDialog.Builder(this)
            .setTitle(R.string.folders_new)
            .setView(nameInput)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = nameInput.text.toString().trim()
                // A blank or whitespace-only name just closes the dialog. A new folder starts with
                // nothing preselected.
                if (name.isNotEmpty()) pickApps(name, emptyList())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun editFolder(folder: OrbitFolder) {
        AlertDialog.Builder(this)
            .setTitle(folder.name)
            .setItems(arrayOf(getString(R.string.folders_pick_apps), getString(R.string.folders_delete))) { _, which ->
                if (which == 0) pickApps(folder.name, folder.packages) else confirmDelete(folder)
            }
            .show()
    }

    /** Seletor multi-escolha de apps. */
    private fun pickApps(name: String, preselected: List<String>) {
        // Sorting is case-insensitive. The checked flags and the OK handler index into this same
        // sorted list, so their positions line up.
        val sorted = apps.sortedBy { it.label.lowercase() }
        val labels = sorted.map { it.label }.toTypedArray()
        // Preselected packages that are no longer installed have no row here, so they are dropped
        // when the folder is saved.
        val checked = BooleanArray(sorted.size) { i -> sorted[i].packageName in preselected }
        AlertDialog.Builder(this)
            .setTitle("${getString(R.string.folders_pick_apps)} — $name")
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosen = sorted.filterIndexed { i, _ -> checked[i] }.map { it.packageName }
                // An empty selection shows a toast and leaves the stored folders unchanged.
                if (chosen.isEmpty()) {
                    Toast.makeText(this, R.string.toast_no_apps, Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // Folders are matched by name. A new folder given an existing name reuses that
                // folder's id and replaces it.
                val existing = prefs.folders.firstOrNull { it.name == name }
                // A new id is "f" plus the current time in milliseconds. The saved list drops the
                // old entry and appends this one, so an edited folder moves to the end.
                val folder = OrbitFolder(existing?.id ?: ("f" + System.currentTimeMillis()), name, chosen)
                // substitui a pasta com o mesmo id (ou acrescenta uma nova)
                prefs.folders = prefs.folders.filter { it.id != folder.id } + folder
                Toast.makeText(this, R.string.folders_saved, Toast.LENGTH_SHORT).show()
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Removes the folder by id, so another folder with the same name is kept.
     */
    private fun confirmDelete(folder: OrbitFolder) {
        AlertDialog.Builder(this)
            .setTitle(folder.name)
            .setMessage(R.string.folders_delete)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.folders = prefs.folders.filter { it.id != folder.id }
                Toast.makeText(this, R.string.folders_deleted, Toast.LENGTH_SHORT).show()
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Scales by the screen density and truncates. For example, 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
