package com.soltefen.mobile.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.soltefen.mobile.GlassboxFullscreenFlutterView;
import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.utils.FlutterViewMarker;
import com.soltefen.mobile.util.ReflectionHelper;
import com.soltefen.mobile.utils.ScreenNames;

/**
 * Fragment Lifecycle Tracker.
 */
public class FragmentLifecycleTracker extends FragmentManager.FragmentLifecycleCallbacks {


    private ListenerNotifier listener;
    /**
     * Fragments of this class are never reported; null means nothing is excluded.
     */
    private Class excludedFragmentClass;


    public FragmentLifecycleTracker(ListenerNotifier listener, Class excludedFragmentClass) {
        this.listener = listener;
        this.excludedFragmentClass = excludedFragmentClass;
    }

    /**
     * When Flutter is excluded, its class is resolved by reflection. Any failure leaves no
     * exclusion, so all fragments are reported.
     */
    public FragmentLifecycleTracker(ListenerNotifier listener, boolean excludeFlutter) {
        this.listener = listener;
        try {
            excludedFragmentClass = excludeFlutter ? (Class) ReflectionHelper.resolve(FlutterViewMarker.class) : null;
        } catch (Throwable t) {
            excludedFragmentClass = null;
        }
    }

    /**
     * Tolerates a null fragment, giving null fields and id -1. The flutter id is kept only when
     * positive, otherwise it is -1.
     */
    public static EventArgs toEventArgs(final Fragment fragment) {
        final Activity activity = fragment != null && fragment.getActivity() != null ? fragment.getActivity()  : null ;
        final Class<?> activityClass = activity != null ? activity.getClass() : null ;
        final View fragmentView = fragment != null ? fragment.getView(): null ;
        final View decorView = (fragment != null && fragment.getActivity() != null && fragment.getActivity().getWindow() != null)
                ? fragment.getActivity().getWindow().getDecorView() : null;
        final int flutterViewId = ((fragment instanceof GlassboxFullscreenFlutterView) && ((GlassboxFullscreenFlutterView) fragment).flutterViewId() > 0)  ? ((GlassboxFullscreenFlutterView)fragment).flutterViewId() : -1;
        EventArgs eventArgs = new EventArgs(activityClass ,ScreenNames.getFragmentName(fragment), ScreenNames.getActivityName(activity) ,decorView ,fragmentView);
        eventArgs.put("flutterViewId",flutterViewId);
        return eventArgs;
    }

    /**
     * Any Throwable from the check counts the fragment as not excluded.
     */
    private boolean isExcluded(Fragment fragment) {
        try {
            return (null != excludedFragmentClass && excludedFragmentClass.isInstance(fragment));
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        if (fragment != null && !isExcluded(fragment)) {
            listener.notifyPaused(ScreenNames.getFragmentName(fragment), toEventArgs(fragment));
        }
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment fragment, Bundle savedInstanceState) {
        // Created and started events carry only the name, while paused and resumed carry full
        // event args.
        if (fragment != null && !isExcluded(fragment)) {
            listener.notifyCreated(ScreenNames.getFragmentName(fragment));
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        if (fragment != null && !isExcluded(fragment)) {
            listener.notifyResumed(toEventArgs(fragment));
        }
    }


    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
        if (fragment != null && !isExcluded(fragment)) {
            listener.notifyStarted(ScreenNames.getFragmentName(fragment));
        }
    }

    @Override
    public String toString() {
        return "Glassbox Plain Fragment Lifecycle Callbacks";
    }
}
