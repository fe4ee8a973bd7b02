/*
 * Exercises the folders screen end to end against three installed apps: the naming dialog, the app
 * picker, saving, editing and deleting. Each outcome is checked both in OrbitPrefs.folders and in
 * the on-screen list. The helpers reach the most recent AlertDialog through ShadowDialog. ok()
 * clicks its positive button and then idles the main looper, so that anything the click posts has
 * run before the next assertion or dialog lookup.
 */
package com.lantazo.androidorbit

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.lantazo.androidorbit.data.OrbitPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FoldersActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)

    /**
     * Returns whichever dialog was shown last. After ok() this is the next step's dialog, or the
     * same one if nothing new opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun name() = shadowOf(dialog()).view as EditText
    private fun ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `folders are created, edited and deleted, while a blank name or an empty pick saves nothing`() {
        installApps(app, "a.mail" to "Mail", "a.maps" to "Maps", "a.notes" to "Notes")
        val activity = Robolectric.buildActivity(FoldersActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Children of the content root are addressed by position: index 2 is the New folder button
        // and index 4 the ScrollView holding the folder list. Reordering the layout breaks these
        // casts.
        val newFolder = root.getChildAt(2) as Button
        // The app list loads in the background; until then New folder only shows the toast.
        waitFor { newFolder.performClick(); ShadowDialog.getLatestDialog() != null }
        val list = (root.getChildAt(4) as ScrollView).getChildAt(0) as LinearLayout

        // A blank name opens no picker.
        val nameDialog = dialog()
        name().setText("  ")
        ok()
        // The name dialog is still the latest one, which proves the blank name opened no picker.
        assertSame(nameDialog, dialog())

        newFolder.performClick()
        name().setText("Work")
        ok()
        // Apps are listed by label: Mail, Maps, Notes, Orbit. An empty pick only shows the toast.
        ok()
        assertEquals(app.getString(R.string.toast_no_apps), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.folders.isEmpty())
        newFolder.performClick()
        name().setText("Work")
        ok()
        // Indices follow the label order Mail, Maps, Notes, Orbit, so 0 and 2 pick Mail and Notes,
        // saved as a.mail then a.notes.
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(dialog()).clickOnItem(2)
        ok()
        val created = prefs.folders.single()
        assertEquals(listOf("a.mail", "a.notes"), created.packages)
        // The list button shows the folder name, two spaces and the app count in parentheses.
        assertEquals("Work  (2)", (list.getChildAt(0) as Button).text)

        // Edit: "Choose apps" keeps the id and the earlier choice.
        list.getChildAt(0).performClick()
        // The first entry of the dialog the folder opens is "Choose apps". In the picker it leads
        // to, Mail and Notes come back checked, so ticking index 1 adds Maps and gives all three.
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(dialog()).clickOnItem(1)
        ok()
        assertEquals(listOf(created.copy(packages = listOf("a.mail", "a.maps", "a.notes"))), prefs.folders)

        // A long press asks, then deletes.
        list.getChildAt(0).performLongClick()
        // Confirms the delete question; the folder leaves both the preferences and the list.
        ok()
        assertTrue(prefs.folders.isEmpty())
        assertEquals(0, list.childCount)
    }
}
