/*
 * Text view whose only addition is an accessibility label built from its item position.
 */
package com.welviro.preferenceui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The label of a list item.
 */
class SlnkTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * Names the label after the (0-based) position of its item, counted from 1 as the screens
     * name their items for accessibility.
     */
    fun setItemPosition(position: Int) {
        // Position 0 gives "Shortcut 1 title" and position 4 gives "Shortcut 5 title"; the text is
        // fixed English.
        contentDescription = "Shortcut ${position + 1} title"
    }
}
