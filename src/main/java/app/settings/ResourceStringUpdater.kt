package app.settings

/**
 * A string updater whose value is its string resource formatted with an integer argument.
 */
abstract class ResourceStringUpdater(
    resId: Int,
    private val defaultResId: Int
): ContentUpdater(resId) {
    private val type = "string"
    final override fun getType(): String = type
    /**
     * Not cached: resolved on each call. defaultResId is an Int format argument, so the number
     * itself is formatted.
     */
    final override fun getDefaultValue(): String {
        return getContext()?.getString(resId, defaultResId) ?: ""
    }
}
