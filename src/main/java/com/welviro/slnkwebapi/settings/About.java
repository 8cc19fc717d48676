/*
 * Supplies the logo drawable shown by the base about activity.
 */
package com.welviro.slnkwebapi.settings;

import com.cisco.webapi.R;

public class About extends ui.BaseAboutActivity {

    @Override
    protected int getLogoResId() {
        return R.drawable.webapi_logo;
    }
}
