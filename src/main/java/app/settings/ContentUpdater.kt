package app.settings

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import com.welviro.preferenceui.SettingsProvider
import com.welviro.slnkwebapi.webapi.WebAPI

/**
 * An updater that observes its uri at the settings provider and notifies on changes.
 */
abstract class ContentUpdater(protected val resId: Int): Updater {


    // the observer to keep contact with the updater
    private var observer: ContentObserver? = null

    override fun register(handler: Handler) {
        // use field or create if missing
        val contentObserver = observer ?: UpdaterObserver( this, handler)
        observer = contentObserver

        // Without a context nothing is registered, but the observer is still kept for later calls.
        getResolver()?.let {
            // this automatically notifies the parent in changes
            it.registerContentObserver(getUri(), true, contentObserver)
        }
    }

    /**
     * The observer is cleared even when no resolver is available to unregister it.
     */
    override fun unregister() {
        // applies only if there is an existing observer
        observer?.let {
            getResolver()?.unregisterContentObserver(it)
        }
        // always remove the observer
        observer = null
    }

    // the uri at the settings provider, empty if it cannot be resolved
    fun getUri(): Uri {

        // An empty resource string gives Uri.EMPTY, and register passes that uri to the resolver
        // as is.
        return when(getKey().isNotEmpty()) {
            true -> getContext()?.let {  SettingsProvider.getInstance(it).buildUri(getType(), getKey()) } ?: Uri.EMPTY
            else -> Uri.EMPTY
        }
    }

    // the resolver that provides the updates for the content provider
    private fun getResolver(): ContentResolver? = getContext()?.contentResolver

    // the context from where the data is gathered
    protected fun getContext(): Context? = WebAPI.getInstance().applicationContext

    // the string of the resource, empty without a context
    open fun getKey(): String = getContext()?.getString(resId) ?: ""
}
