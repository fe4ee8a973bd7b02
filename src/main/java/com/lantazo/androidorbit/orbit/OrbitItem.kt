/*
 * Models one orbit entry as either a single app or a folder of apps. It exposes a common key,
 * label and app list so callers need not branch on the kind.
 */
package com.lantazo.androidorbit.orbit

import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.OrbitFolder

sealed class OrbitItem {
    val key: String
        get() = when (this) {
            is App -> entry.key
            is Folder -> "folder:${folder.id}"
        }

    val label: String
        get() = when (this) {
            is App -> entry.label
            is Folder -> folder.name
        }

    /** The apps this item shows: an app's own entry, or a folder's installed members. */
    val entries: List<AppEntry>
        get() = when (this) {
            is App -> listOf(entry)
            is Folder -> members
        }

    data class App(val entry: AppEntry) : OrbitItem()

    /**
     * Members are supplied by the caller, and entries returns that list as given.
     */
    data class Folder(val folder: OrbitFolder, val members: List<AppEntry>) : OrbitItem()
}
