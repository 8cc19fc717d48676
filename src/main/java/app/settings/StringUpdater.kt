/*
 * Fixes the type to "string"; the key is read once at construction and then reused.
 */
package app.settings

/**
 * String based state updater.
 */
abstract class StringUpdater(
    resId: Int
): ContentUpdater(resId) {
    private val type = "string"
    private val key = super.getKey()
    final override fun getType(): String = type
    final override fun getKey(): String = key
}
