package prefs

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

/**
 * Reads the styled attributes of one XML element, theme and default style included. A value is
 * read either as an entry of an attribute group (a styleable and the index in it) or as an
 * attribute with a fallback attribute that is read when the first one is not set.
 */
class AttributeReader(
    private val context: Context,
    private val attrs: AttributeSet?
) {

    private fun <T> read(group: IntArray, block: (TypedArray) -> T): T {
        val array = context.obtainStyledAttributes(attrs, group)
        try {
            return block(array)
        } finally {
            array.recycle()
        }
    }

    // the array of whichever of the two attributes is set, or of the fallback when neither is
    private fun <T> readWithFallback(attr: Int, fallbackAttr: Int, block: (TypedArray) -> T): T {
        return read(intArrayOf(attr)) { array ->
            if (array.hasValue(0)) block(array) else read(intArrayOf(fallbackAttr), block)
        }
    }

    fun getInt(group: IntArray, index: Int, default: Int): Int =
        read(group) { it.getInt(index, default) }

    fun getBoolean(group: IntArray, index: Int, default: Boolean): Boolean =
        read(group) { it.getBoolean(index, default) }

    fun getBoolean(attr: Int, fallbackAttr: Int, default: Boolean): Boolean =
        readWithFallback(attr, fallbackAttr) { it.getBoolean(0, default) }

    /**
     * A string set given as an array resource, such as the default values of a multi-select list.
     */
    fun getString(attr: Int, fallbackAttr: Int, default: Set<String>): Set<String> =
        readWithFallback(attr, fallbackAttr) { array ->
            array.getTextArray(0)?.map { it.toString() }?.toSet() ?: default
        }
}
