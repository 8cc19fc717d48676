package prefs

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.welviro.preferenceui.SettingsProvider
import org.json.JSONArray
import org.json.JSONException

/**
 * Stores preference values in the app's typed settings provider, so the rest of the app (and the
 * observers of the provider's URIs) sees them. A string set is stored as the text of a JSON array.
 *
 * @param useDefault when true, a key that the provider does not hold reads as the preference's
 * own default; when false, it reads as the provider's value for a missing key.
 */
open class TypedDataStore(
    context: Context,
    private val useDefault: Boolean
) : PreferenceDataStore() {

    private val provider = SettingsProvider.getInstance(context)

    private fun isStored(key: String?): Boolean =
        key != null && (!useDefault || provider.contains(key))

    override fun putString(key: String?, value: String?) {
        if (key != null) {
            provider.putString(key, value)
        }
    }

    override fun getString(key: String?, defValue: String?): String? =
        if (isStored(key)) provider.getString(key!!) ?: defValue else defValue

    override fun putStringSet(key: String?, values: Set<String>?) {
        if (key != null) {
            provider.putString(key, values?.let { JSONArray(it).toString() })
        }
    }

    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? {
        if (!isStored(key)) {
            return defValues
        }
        val text = provider.getString(key!!)
        if (text.isNullOrEmpty()) {
            return emptySet()
        }
        return try {
            val array = JSONArray(text)
            (0 until array.length()).map { array.getString(it) }.toSet()
        } catch (e: JSONException) {
            defValues
        }
    }

    override fun putInt(key: String?, value: Int) {
        if (key != null) {
            provider.putInt(key, value)
        }
    }

    override fun getInt(key: String?, defValue: Int): Int =
        if (isStored(key)) provider.getInt(key!!) else defValue

    override fun putBoolean(key: String?, value: Boolean) {
        if (key != null) {
            provider.putBoolean(key, value)
        }
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
        if (isStored(key)) provider.getBoolean(key!!) else defValue
}
