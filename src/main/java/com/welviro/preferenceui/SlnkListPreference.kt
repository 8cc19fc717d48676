/*
 * Reads optional color and style attributes once, at construction, and reapplies them at every
 * bind, so recycled item views never keep another preference's look. Construction calls prepare
 * before the style setters so flags left in the extras are cleared first; binding calls clearStyle
 * before applyColors so the explicit colors override the restored layout colors.
 */
package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import prefs.AttributeIds
import prefs.AttributeReader

/**
 * Styled ListPreference. Colors default to 0 (the layout's) and bold and italic to false when their
 * attributes are absent.
 */
open class SlnkListPreference : ListPreference {

    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Set before the attributes are read; no space is kept for an icon in front of the title.
        setIconSpaceReserved(false)
        readAttributes(attrs)
    }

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

        // Super fills title and summary first; the styling below then overrides whatever the
        // binding set, and dividers are always allowed on both sides.
        super.onBindViewHolder(holder)
        clearStyle(holder.itemView)
        applyColors(secondaryColor, primaryColor, holder.itemView)
        holder.setDividerAllowedAbove(true)
        holder.setDividerAllowedBelow(true)
    }
}
