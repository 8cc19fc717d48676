package prefs

import com.cisco.webapi.R

/**
 * The attributes that the Slnk preferences read with AttributeReader.
 */
object AttributeIds {
    // text colors: the title takes the primary color, the summary the secondary one
    @JvmField val colors: IntArray = R.styleable.SlnkColors
    @JvmField val primaryColor: Int = R.styleable.SlnkColors_slnkPrimaryColor
    @JvmField val secondaryColor: Int = R.styleable.SlnkColors_slnkSecondaryColor

    // title style
    @JvmField val styles: IntArray = R.styleable.SlnkStyles
    @JvmField val bold: Int = R.styleable.SlnkStyles_slnkBold
    @JvmField val italic: Int = R.styleable.SlnkStyles_slnkItalic

    // the preference's default value, app:defaultValue or else android:defaultValue
    @JvmField val defaultValue: Int = R.attr.defaultValue
    @JvmField val defaultValueFallback: Int = android.R.attr.defaultValue

    // show the default value while the store holds none
    @JvmField val alwaysShow: Int = R.attr.alwaysShow
    @JvmField val alwaysShowFallback: Int = R.attr.slnkAlwaysShow

    // keep the summary texts of the XML instead of the default ones
    @JvmField val hasCustomText: Int = R.attr.hasCustomText
    @JvmField val hasCustomTextFallback: Int = R.attr.slnkHasCustomText
}
