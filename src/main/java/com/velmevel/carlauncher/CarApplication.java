/*
 * Initialises ACRA crash reporting in attachBaseContext, before other app code runs, so later
 * startup crashes are reported; the annotations send reports by mail in the message body.
 */
package com.velmevel.carlauncher;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;

@AcraCore(buildConfigClass = BuildConfig.class)
@AcraMailSender(mailTo = "crash-reports@carlauncher.example", reportAsFile = false)
public class CarApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
