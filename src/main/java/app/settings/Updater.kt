package app.settings

import android.os.Handler

/**
 * Class responsible for updating and notifying about changes in its target.
 */
interface Updater {
    /**
     * Register to start updating on the given handler.
     *
     * @param handler The handler on which change notifications are delivered.
     */
    fun register(handler: Handler)

    /**
     * Unregister or end the updating on the handler.
     */
    fun unregister()

    /**
     * Type of the delivered State (string, boolean, etc).
     *
     * @return The data type as a string.
     */
    fun getType(): String

    /**
     * Notify about the current state.
     */
    fun notifyChanged()

    /**
     * Every call on EMPTY does nothing, and getType() always returns an empty string.
     */
    companion object {
        /**
         * Empty updater, does nothing and contains nothing.
         */
        @JvmField
        val EMPTY = object: Updater {
            override fun register(handler: Handler) {}

            override fun unregister() {}

            override fun getType(): String = type

            override fun notifyChanged() {}

            private val type: String = ""
            private val key: String = ""
        }
    }
}
