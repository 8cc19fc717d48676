package com.welviro.preferenceui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/**
 * The toolbar of the settings screens; the screen makes it its action bar.
 */
class SlnkToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
