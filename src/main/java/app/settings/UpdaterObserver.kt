package app.settings

import android.database.ContentObserver
import android.os.Handler

/**
 * Observer connected to the updater
 *  @see ContentUpdater
 */
class UpdaterObserver(
        private val updater: Updater,
        handler: Handler
): ContentObserver(handler)   {
    /**
     * selfChange is ignored; runs on the handler given at construction.
     */
    override fun onChange(selfChange: Boolean) {
        updater.notifyChanged()
    }
}
