/*
 * A plain preference row styled from XML attributes. The XML constructor reads colours and bold or
 * italic flags, while the key-and-title constructor leaves both colours at 0 and sets no style. On
 * every bind the row's style is reset, the stored colours are applied to its view, and dividers
 * are allowed on both sides.
 */
package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import prefs.AttributeIds
import prefs.AttributeReader

open class SlnkPreference : Preference {

    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
       setIconSpaceReserved(false)
        readAttributes(attrs)
    }

    constructor(
        context: Context,
        key: String,
        title: String
    ) : super(context) {
       setIconSpaceReserved(false)
        setKey(key)
        setTitle(title)
    }

    /**
     * Colours default to 0, and bold and italic to false, when the attributes are missing.
     */
    private fun readAttributes(attrs: AttributeSet) {
        prepare()

        val reader = AttributeReader(
            context,
            attrs
        )

        primaryColor = reader.getInt(
            AttributeIds.colors,
            AttributeIds.primaryColor,
            0
        )

        secondaryColor = reader.getInt(
            AttributeIds.colors,
            AttributeIds.secondaryColor,
            0
        )

        setBold(reader.getBoolean(
            AttributeIds.styles,
            AttributeIds.bold,
            false
        ))

        setItalic(reader.getBoolean(
            AttributeIds.styles,
            AttributeIds.italic,
            false
        ))
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {

        super.onBindViewHolder(holder)
        clearStyle(holder.itemView)
        // The secondary colour is passed first and the primary second.
        applyColors(secondaryColor, primaryColor, holder.itemView)
        holder.setDividerAllowedAbove(true)
        holder.setDividerAllowedBelow(true)
    }
}
