package ai.zalvara.tunnel

/**
 * The explanation the TV screen may show while connecting, stored by [key] in "narration.note".
 * No part of this program records one, so there are none.
 */
enum class Narration(val key: String)
