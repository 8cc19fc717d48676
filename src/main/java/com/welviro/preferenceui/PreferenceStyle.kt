/*
 * Keeps a preference's bold and italic title style as flags in its extras Bundle, then reapplies
 * that style and optional colors to whatever item view the preference is bound to. Because item
 * views are recycled between preferences, each bind first restores the layout's own colors, which
 * are remembered in each TextView's tag, and only then lays the preference's style and colors on
 * top.
 */
package com.welviro.preferenceui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.preference.Preference

// The title style of a preference is kept in its extras.
private const val KEY_BOLD = "com.welviro.preferenceui.bold"
private const val KEY_ITALIC = "com.welviro.preferenceui.italic"

/**
 * Starts the preference from the plain title style, before its attributes are read.
 */
fun Preference.prepare() {
    extras.remove(KEY_BOLD)
    extras.remove(KEY_ITALIC)
}

fun Preference.setBold(bold: Boolean) {
    extras.putBoolean(KEY_BOLD, bold)
}

fun Preference.setItalic(italic: Boolean) {
    extras.putBoolean(KEY_ITALIC, italic)
}

/**
 * Clears what another preference left on a recycled item view: the title and summary get their
 * layout colors back, and the title gets this preference's bold/italic style.
 */
fun Preference.clearStyle(view: View) {
    val title = view.findViewById<TextView>(android.R.id.title)
    val summary = view.findViewById<TextView>(android.R.id.summary)
    title?.restoreTextColors()
    summary?.restoreTextColors()

    var style = Typeface.NORMAL
    // Flags combine by bit-or from NORMAL (0): bold alone gives BOLD (1), bold and italic give 0
    // or 1 or 2 = 3, which is BOLD_ITALIC; an absent key reads as false.
    if (extras.getBoolean(KEY_BOLD)) style = style or Typeface.BOLD
    if (extras.getBoolean(KEY_ITALIC)) style = style or Typeface.ITALIC
    // Derives the style from the view's current family, so a bold typeface left by another
    // preference becomes normal again when this one has no flags; a null typeface falls back to
    // the default family.
    title?.typeface = Typeface.create(title?.typeface, style)
}

/**
 * Colors the title with primary and the summary with secondary; 0 keeps the layout's color.
 */
fun Preference.applyColors(secondary: Int, primary: Int, view: View) {
    if (primary != 0) {
        view.findViewById<TextView>(android.R.id.title)?.setTextColor(primary)
    }
    if (secondary != 0) {
        view.findViewById<TextView>(android.R.id.summary)?.setTextColor(secondary)
    }
}

// The colors the layout gave are kept in the view's tag the first time.
private fun TextView.restoreTextColors() {
    // The first call stores the layout's ColorStateList in the tag and later calls reuse it, so
    // colors that applyColors set for another preference are undone; a tag holding anything else
    // is overwritten.
    val layoutColors = tag as? ColorStateList ?: textColors.also { tag = it }
    setTextColor(layoutColors)
}
