package com.lantazo.androidorbit.orbit

import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.OrbitFolder
import java.text.Collator
import java.util.Locale

/**
 * Assigns sorted apps into the hub, the middle ring, and the outer ring.
 *
 * Ranking uses the score (descending) with a collator fallback so all scores
 * zero remains deterministic. The hub always takes the top slots. With
 * [outerAllApps] the outer ring lists every app in collator order; otherwise
 * it holds the ranked apps past those in the hub and the middle ring.
 *
 * The middle ring holds the OrbitFolder items ([folders]) when there are any.
 * When no folders exist it falls back to the next slice of the ranking after
 * the hub. [overrides] (app key -> 0 hub, 1 middle, 2 outer) forces a
 * specific placement for that app after the default assignment.
 */
object RingAssigner {

    fun assign(
        apps: List<AppEntry>,
        scores: Map<String, Long>,
        hubCapacity: Int,
        middleCapacity: Int,
        collator: Collator = Collator.getInstance(Locale.getDefault()),
        outerAllApps: Boolean = true,
        folders: List<OrbitFolder> = emptyList(),
        overrides: Map<String, Int> = emptyMap()
    ): List<List<OrbitItem>> {
        // b's score is compared first on purpose, so higher scores sort first. Apps with no score
        // count as 0.
        val ranked = apps.sortedWith { a, b ->
            val scoreA = scores[a.packageName] ?: 0L
            val scoreB = scores[b.packageName] ?: 0L

            val scoreComparison = scoreB.compareTo(scoreA)

            if (scoreComparison != 0) {
                scoreComparison
            } else {
                // With equal scores, order by label and then key, so all-zero scores still give
                // the same order every time.
                compareLabels(a, b, collator)
            }
        }

        // take() throws on a negative count, so a negative capacity yields an empty hub instead.
        val hubApps = ranked.take(hubCapacity.coerceAtLeast(0))

        // Middle ring: when folders exist they supply the entire middle ring.
        // With no folders, fall back to the ranked apps that follow the hub.
        val folderItems = OrbitFolder.toItems(folders, apps)
            .sortedWith { a, b -> compareLabels(a.label, b.label, collator) }
        // Folders replace the app slice entirely, so middleCapacity only applies when there are no
        // folders.
        val middleItems: List<OrbitItem> = if (folderItems.isNotEmpty()) {
            folderItems
        } else {
            ranked.drop(hubApps.size)
                .take(middleCapacity.coerceAtLeast(0))
                .map { OrbitItem.App(it) }
                .sortedWith { a, b -> compareLabels(a.label, b.label, collator) }
        }

        val outerApps = if (outerAllApps) {
            // The outer list may repeat hub and middle apps, because it shows every app.
            apps.sortedWith { a, b -> compareLabels(a, b, collator) }.map { OrbitItem.App(it) }
        } else {
            // Folders in the middle ring take no ranked app's place, so only its apps are skipped.
            ranked.drop(hubApps.size + middleItems.count { it is OrbitItem.App }).map { OrbitItem.App(it) }
        }

        val hubItems = hubApps
            .map { OrbitItem.App(it) }
            .sortedWith { a, b -> compareLabels(a.label, b.label, collator) }

        // outerAllApps is passed along so overrides never remove an app from an outer ring that
        // lists everything.
        return applyOverrides(listOf(hubItems, middleItems, outerApps), overrides, outerAllApps, collator)
    }

    /**
     * Forces explicitly-overridden apps into their chosen ring (0 hub, 1 middle,
     * 2 outer) and removes them from the other rings; an outer ring that lists
     * every app keeps them.
     */
    fun applyOverrides(
        rings: List<List<OrbitItem>>,
        overrides: Map<String, Int>,
        outerAllApps: Boolean,
        collator: Collator
    ): List<List<OrbitItem>> {
        // The rings are already label-sorted here, so they can be returned as they are.
        if (overrides.isEmpty()) return rings
        val mutable = rings.map { it.toMutableList() }.toMutableList()
        for ((key, ringIndex) in overrides) {
            // Out-of-range values clamp: negative goes to hub, above 2 goes to outer.
            val target = ringIndex.coerceIn(0, 2)
            // The entry comes from the first ring holding it. Keys not found in any ring are
            // ignored.
            val existing = mutable.asSequence().flatten()
                .filterIsInstance<OrbitItem.App>()
                .firstOrNull { it.entry.key == key } ?: continue
            // Skip the add if the app is already in the target, so it never appears twice there.
            if (mutable[target].none { it is OrbitItem.App && it.entry.key == key }) {
                mutable[target].add(existing)
            }
            for (i in mutable.indices) {
                if (i == target) continue
                if (i == 2 && outerAllApps) continue
                mutable[i].removeAll { it is OrbitItem.App && it.entry.key == key }
            }
        }
        // Re-sort by label, because added items were appended at the end.
        return mutable.map { ring -> ring.sortedWith { a, b -> compareLabels(a.label, b.label, collator) } }
    }

    /**
     * Equal labels fall back to the key, so the order is total and stable.
     */
    fun compareLabels(first: AppEntry, second: AppEntry, collator: Collator): Int {
        return compareLabels(first.label, second.label, collator)
            .takeIf { it != 0 }
            ?: first.key.compareTo(second.key)
    }

    fun compareLabels(first: String, second: String, collator: Collator): Int {
        return collator.compare(first, second)
    }
}
