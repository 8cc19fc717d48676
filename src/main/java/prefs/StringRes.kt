package prefs

import com.cisco.webapi.R

/**
 * String resources of the Slnk preferences.
 */
object StringRes {
    // default summaries of a switch that is on or off
    @JvmField val SUMMARY_ON: Int = R.string.slnk_summary_on
    @JvmField val SUMMARY_OFF: Int = R.string.slnk_summary_off
}
