/*
 * Ties a boolean setting's change notice to one switch preference: every notifyChanged call is
 * routed to the subclass's update.
 */
package app.settings

/**
 * Boolean updater that brings one switch preference of a settings screen up to date whenever the
 * value stored under its key changes.
 */
abstract class SwitchPreferenceUpdater(
    resId: Int
): BooleanUpdater(resId) {
    /**
     * Copies the stored state into the switch.
     */
    abstract fun update()

    // the preference's key, which is also its key at the settings provider
    fun getPreferenceKey(): String = getKey()

    /**
     * Final, so subclasses hook in only through update.
     */
    final override fun notifyChanged() = update()
}
