/*
 * A preference category header styled like the other rows. Its colours and bold or italic flags
 * are read from XML, or left at 0 and unset by the key-and-title constructor. Binding resets the
 * style, applies the colours, allows a divider above but not below, then recolours the title text.
 */
package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import prefs.AttributeIds
import prefs.AttributeReader
import prefs.ColorRes

class SlnkPreferenceCategory : PreferenceCategory {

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
     * Missing attributes leave colours at 0 and bold and italic off.
     */
    private fun readAttributes(attrs: AttributeSet) {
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
        applyColors(secondaryColor, primaryColor, holder.itemView)
        holder.setDividerAllowedAbove(true)
        holder.setDividerAllowedBelow(false)
        // The cast throws if the bound layout has no view with android.R.id.title, so a custom
        // layout must keep one.
        val title = holder.findViewById(android.R.id.title) as TextView
        // Set last, so this colour wins over any colour the earlier calls put on the title view.
        title.setTextColor(context.getColor(ColorRes.CATEGORY_TITLE))
    }
}
