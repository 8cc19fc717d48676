/*
 * A switch preference whose default, summaries, colours and style come from XML attributes or from
 * constructor arguments. Both constructors fill the fields first and then call setup. Setup hands
 * alwaysShow to the data store, installs a summary provider that shows the on or off text for the
 * current state, and fills in stock summary texts. Binding resets the row style and applies the
 * colours.
 */
package com.welviro.preferenceui

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import prefs.AttributeIds
import prefs.AttributeReader
import prefs.StringRes
import prefs.TypedDataStore

open class SlnkSwitchPreference : SwitchPreference {

    private var hasCustomText: Boolean = false
    private var defaultChecked: Boolean = false
    private var alwaysShow: Boolean = false
    private var primaryColor: Int  = 0
    private var secondaryColor: Int  = 0


     /**
      * Attributes are read before setup, so alwaysShow and hasCustomText hold their XML values
      * when setup uses them.
      */
     constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
        setup()
    }

    constructor(
        context: Context,
        key: String,
        title: String,
        defaultChecked: Boolean = false,
        alwaysShow: Boolean = false,
        primaryColor: Int = 0,
        secondaryColor: Int = 0
    ) : super(context) {
        setKey(key)
        setTitle(title)
        // Kept in the field as well, because onGetDefaultValue answers from it.
        this.defaultChecked = defaultChecked
        setDefaultValue(defaultChecked)
        this.alwaysShow = alwaysShow
        this.primaryColor = primaryColor
        this.secondaryColor= secondaryColor
        // hasCustomText is never set on this path, so setup always fills in any stock summaries
        // that are empty.
        setup()
    }

    private fun setup() {
        setIconSpaceReserved(false)
        setPreferenceDataStore(TypedDataStore(context, alwaysShow))
        setSummaryProvider(::buildSummary)
        applyDefaultText()
    }

    /**
     * The result can be null or empty if that summary was never set and custom text is enabled.
     */
    private fun buildSummary(preference: Preference): CharSequence? {
        return if(isChecked()) getSummaryOn() else getSummaryOff()
    }

    private fun readAttributes(attrs: AttributeSet) {

        prepare()

        val reader = AttributeReader(
            context,
            attrs
        )

        defaultChecked = reader.getBoolean(
            AttributeIds.defaultValue,
            AttributeIds.defaultValueFallback,
            false
        )

        // Set right after reading, so the preference's default matches the field used by
        // onGetDefaultValue.
        setDefaultValue(defaultChecked)
        alwaysShow = reader.getBoolean(
            AttributeIds.alwaysShow,
            AttributeIds.alwaysShowFallback,
            false
        )

        hasCustomText = reader.getBoolean(
            AttributeIds.hasCustomText,
            AttributeIds.hasCustomTextFallback,
            false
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

    /*
    Add default summary text unless custom text is enabled.
     */
    private fun applyDefaultText() {
        // Only empty summaries are replaced, so texts already set, such as from XML, are kept.
        if (!hasCustomText) {
            if (TextUtils.isEmpty(getSummaryOff())) {
                setSummaryOff(StringRes.SUMMARY_OFF)
            }
            if (TextUtils.isEmpty(getSummaryOn())) {
                setSummaryOn(StringRes.SUMMARY_ON)
            }
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {

        super.onBindViewHolder(holder)
        clearStyle(holder.itemView)
        applyColors(secondaryColor, primaryColor, holder.itemView)
        holder.setDividerAllowedAbove(true)
        holder.setDividerAllowedBelow(true)
    }

    /**
     * Answers from the attribute or constructor value, not from the TypedArray.
     */
    override fun onGetDefaultValue(array: TypedArray, index: Int): Any {
        return defaultChecked
    }
}
