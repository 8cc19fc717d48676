/*
 * A multi-select list preference whose defaults, colours and bold or italic style come from XML
 * attributes. The constructor reads attributes before setupPreference, so defaultValues is filled
 * when the summary provider and data store are installed. The summary maps the chosen values to
 * their entry labels, and binding restyles each row.
 */
package com.welviro.preferenceui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import prefs.AttributeIds
import prefs.AttributeReader
import prefs.TypedDataStore

open class SlnkMultiSelectListPreference : MultiSelectListPreference {
    private var defaultValues: Set<String> = setOf()
    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0
    private var useDefault = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
        setupPreference()
    }

    private fun setupPreference() {
        setIconSpaceReserved(false)
        setPreferenceDataStore(TypedDataStore(context, useDefault))
        setSummaryProvider(::buildSummary)
    }

    /**
     * Builds the summary by finding each key's position in the entry values and taking the label
     * at that position. For values {a, c}, entry values [a, b, c] and entries [Alpha, Beta,
     * Gamma], it returns "Alpha, Gamma".
     */
    private fun buildSummary(preference: Preference): CharSequence? {

        val list = mutableListOf<String>()
        // While getValues() returns null, the summary is built from the attribute defaults instead.
        val keys = if (getValues() == null) defaultValues else getValues()
        keys?.forEach { key ->
            val id = findIndexOfValue(key)
            // Keys that give a negative index from findIndexOfValue are skipped, so they add
            // nothing to the summary.
            if (id >= 0) {
                list.add(getEntries()[id].toString())
            }
        }

        // Returning null rather than an empty string leaves no summary text when no key matched.
        val summary = when (list.size > 0) {
            true -> list.joinToString(", ")
            else -> null
        }
        return summary
    }

    private fun readAttributes(attrs: AttributeSet) {
        prepare()

        val reader = AttributeReader(
            context,
            attrs
        )

        // An empty set when the attribute is absent.
        defaultValues = reader.getString(
            AttributeIds.defaultValue,
            AttributeIds.defaultValueFallback,
            setOf()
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
        holder.setDividerAllowedBelow(true)
    }

    /**
     * Answers from the set read from the attributes, not from the TypedArray passed in.
     */
    override fun onGetDefaultValue(array: TypedArray, index: Int): Any = defaultValues

    /**
     * Passes the attribute defaults on, whatever value is given.
     */
    override fun onSetInitialValue(value: Any?) {
        super.onSetInitialValue(defaultValues)
    }
}
