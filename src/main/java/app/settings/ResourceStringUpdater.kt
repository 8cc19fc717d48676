package app.settings

/**
 * A string updater whose key is its string resource formatted with an integer argument.
 */
abstract class ResourceStringUpdater(
    resId: Int,
    private val index: Int
): ContentUpdater(resId) {
    private val type = "string"
    final override fun getType(): String = type
    /**
     * Not cached: resolved on each call. index is an Int format argument, so the number
     * itself is formatted.
     */
    final override fun getKey(): String {
        return getContext()?.getString(resId, index) ?: ""
    }
}
