package prefs

import com.cisco.webapi.R

/**
 * Color resources of the Slnk preferences.
 */
object ColorRes {
    @JvmField val CATEGORY_TITLE: Int = R.color.slnk_category_title
}
