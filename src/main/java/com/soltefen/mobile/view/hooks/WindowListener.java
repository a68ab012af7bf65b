package com.soltefen.mobile.view.hooks;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.events.EventArgs;

/**
 * Follows the current activity and fragment and watches views for their window being overwritten.
 */
public interface WindowListener {

    void setActivity(Activity activity);

    void setFragment(String fragmentName, EventArgs eventArgs);

    void stopMonitoring();

    void monitor(View view, String screenName);
}
