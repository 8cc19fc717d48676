/*
 * Image view whose only addition is an accessibility label built from its item position.
 */
package com.welviro.preferenceui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The icon of a list item.
 */
class SlnkImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * Names the icon after the (0-based) position of its item, counted from 1 as the screens name
     * their items for accessibility, since the icon has no text of its own.
     */
    fun setItemPosition(position: Int) {
        // Position 0 gives "Shortcut 1 icon" and position 4 gives "Shortcut 5 icon"; the text is
        // fixed English, not a resource.
        contentDescription = "Shortcut ${position + 1} icon"
    }
}
