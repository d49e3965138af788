package ai.zalvara.tunnel

import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalogue of services, each with its domains and CIDRs and whether it is switched on.
 */
data class Catalogue(
    val version: String,
    val services: List<Service>,
) {
    data class Service(
        val slug: String,
        val name: String,
        val domains: List<String>,
        val cidrs: List<String>,
        val on: Boolean,
    )

    /** The enabled services' domains. */
    val domains: List<String> get() = services.filter { it.on }.flatMap { it.domains }

    /** The enabled services' CIDRs. */
    val cidrs: List<String> get() = services.filter { it.on }.flatMap { it.cidrs }

    /** The catalogue as JSON in the shape [parse] reads. */
    fun toJson(): String = JSONObject().apply {
        put("version", version)
        put("services", JSONArray().apply {
            services.forEach { s ->
                put(JSONObject().apply {
                    put("slug", s.slug)
                    put("name", s.name)
                    put("domains", JSONArray(s.domains))
                    put("cidrs", JSONArray(s.cidrs))
                    put("on", s.on)
                })
            }
        })
    }.toString()

    companion object {
        /** Re-read a catalogue stored with [toJson]. */
        fun fromJson(stored: String): Catalogue = parse(stored)

        // Throws JSONException on malformed JSON, a non-object entry or a missing slug, and
        // IllegalArgumentException when services is absent or no enabled domain remains.
        fun parse(payload: String): Catalogue {
            val root = JSONObject(payload)
            val arr = root.optJSONArray("services")
                ?: throw IllegalArgumentException("catalogue: no services")
            val out = ArrayList<Service>()
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                out.add(Service(
                    slug = s.getString("slug"),
                    name = s.optString("name"),
                    domains = strings(s.optJSONArray("domains")),
                    cidrs = strings(s.optJSONArray("cidrs")),
                    on = s.optBoolean("on", true),
                ))
            }
            // A missing version becomes the empty string. CIDRs are never checked, so a catalogue
            // with no CIDRs is accepted.
            val cat = Catalogue(root.optString("version", ""), out)
            // An empty routed set would mean no selection, i.e. a default route for the whole
            // device, so a catalogue without any enabled domain is refused.
            require(cat.domains.isNotEmpty()) {
                "catalogue: no routable domains — an empty routed set is read by openTun as " +
                    "no selection, which is a default route, which is the whole device"
            }
            return cat
        }

        private fun strings(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }
    }
}
