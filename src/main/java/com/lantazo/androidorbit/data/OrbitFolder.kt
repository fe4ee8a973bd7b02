package com.lantazo.androidorbit.data

import com.lantazo.androidorbit.orbit.OrbitItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * A user-defined folder: holds app *package* ids, which are resolved against
 * the known app list at render time.
 */
data class OrbitFolder(
    val id: String,
    val name: String,
    val packages: List<String>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("packages", JSONArray(packages))
    }

    companion object {
        fun fromJson(json: JSONObject): OrbitFolder {
            val pkgs = json.optJSONArray("packages")
            val list = buildList {
                if (pkgs != null) for (i in 0 until pkgs.length()) add(pkgs.optString(i))
            }
            // Missing id or name becomes an empty string rather than failing.
            return OrbitFolder(id = json.optString("id"), name = json.optString("name"), packages = list)
        }

        fun decode(raw: String?): List<OrbitFolder> {
            // Null or blank stored text means no folders.
            if (raw.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                buildList { for (i in 0 until arr.length()) add(fromJson(arr.getJSONObject(i))) }
            } catch (_: Throwable) {
                emptyList()
            }
        }

        fun encode(folders: List<OrbitFolder>): String {
            val arr = JSONArray()
            for (f in folders) arr.put(f.toJson())
            return arr.toString()
        }

        /** Resolve folders to renderable items against the known app list. */
        fun toItems(folders: List<OrbitFolder>, apps: List<AppEntry>): List<OrbitItem.Folder> {
            // One representative activity per package; the last one listed wins.
            val byPackage = HashMap<String, AppEntry>().apply {
                for (a in apps) put(a.packageName, a)
            }
            return folders.mapNotNull { folder ->
                val members = folder.packages.mapNotNull { byPackage[it] }
                // Packages not in the app list are skipped, and a folder left with no members is
                // dropped entirely.
                if (members.isEmpty()) null else OrbitItem.Folder(folder, members)
            }
        }
    }
}
