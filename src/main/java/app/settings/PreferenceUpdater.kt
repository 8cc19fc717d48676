/*
 * Ties a string setting's change notice to one preference: every notifyChanged call is routed to
 * the subclass's update.
 */
package app.settings

/**
 * String updater that brings one preference of a settings screen up to date whenever the value
 * stored under its key changes.
 */
abstract class PreferenceUpdater(
    resId: Int
): StringUpdater(resId) {
    /**
     * Copies the stored value into the preference.
     */
    abstract fun update()

    // the preference's key, which is also its key at the settings provider
    fun getPreferenceKey(): String = getKey()

    /**
     * Final, so subclasses hook in only through update.
     */
    final override fun notifyChanged() = update()
}
