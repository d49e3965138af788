package ai.zalvara.tunnel

import android.content.Context
import org.json.JSONObject

/**
 * The route choices per profile (line): [profiles] maps a profile id to its routes, each keyed by
 * host or line id. Kept as JSON under "path.selection" in the "tunnel" prefs.
 */
data class PathSelection(val profiles: Map<String, Profile>) {
    data class Profile(val routes: Map<String, Route>)

    /** The [road] (transport) of one route, how it was [state]d and when ([at], epoch seconds). */
    data class Route(val road: String, val state: RouteSource, val at: Long)

    fun toJson(): String = JSONObject().apply {
        profiles.forEach { (id, profile) ->
            put(id, JSONObject().apply {
                profile.routes.forEach { (key, r) ->
                    put(key, JSONObject().put("road", r.road).put("state", r.state.label).put("at", r.at))
                }
            })
        }
    }.toString()

    companion object {
        @JvmField
        val EMPTY = PathSelection(emptyMap())

        /** An unreadable store reads as [EMPTY]; routes with an unknown state are dropped. */
        @JvmStatic
        fun fromJson(raw: String?): PathSelection = runCatching {
            val root = JSONObject(raw ?: return EMPTY)
            PathSelection(root.keys().asSequence().associateWith { id ->
                val routes = root.getJSONObject(id)
                Profile(routes.keys().asSequence().mapNotNull { key ->
                    val r = routes.getJSONObject(key)
                    val state = RouteSource.entries.firstOrNull { it.label == r.optString("state") } ?: return@mapNotNull null
                    key to Route(r.getString("road"), state, r.optLong("at"))
                }.toMap())
            })
        }.getOrDefault(EMPTY)
    }
}

object PathSelections {
    /** [selection] with [road] chosen for [key] (host or line id) of [profileId] at [at]. */
    @JvmStatic
    fun update(selection: PathSelection, profileId: String, key: String, road: String, at: Long): PathSelection {
        val profile = selection.profiles[profileId] ?: PathSelection.Profile(emptyMap())
        val routes = profile.routes + (key to PathSelection.Route(road, RouteSource.CHOSEN, at))
        return PathSelection(selection.profiles + (profileId to PathSelection.Profile(routes)))
    }
}

fun loadProfileSelections(context: Context): PathSelection =
    PathSelection.fromJson(context.lockedPrefs().getString("path.selection", null))

fun saveProfileSelections(context: Context, selection: PathSelection) {
    context.lockedPrefs().edit().putString("path.selection", selection.toJson()).apply()
}
