/*
 * Application subclass whose sendAnalytics writes each path to the Android log, prefixed with the
 * configured property id.
 */
package com.lanvelor.myanmardatingsite;

import android.app.Application;
import android.util.Log;

/**
 * Stands in for the analytics service: no analytics library is served here,
 * so each hit is only logged under the property id.
 */
public class AnalyticsApplication extends Application {

    public void sendAnalytics(String path) {
        Log.i("Analytics", SimpleConstants.ANALYTICS_PROPERTY_ID + " " + path);
    }
}
