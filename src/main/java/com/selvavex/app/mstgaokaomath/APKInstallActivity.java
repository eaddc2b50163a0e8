/*
 * Subclasses the shared APK install activity and returns MainActivity from its mainActivity hook.
 */
package com.selvavex.app.mstgaokaomath;

public class APKInstallActivity extends com.selvavex.app.act.activity.APKInstallActivity {

    @Override
    public Class<?> mainActivity() {
        return MainActivity.class;
    }
}
