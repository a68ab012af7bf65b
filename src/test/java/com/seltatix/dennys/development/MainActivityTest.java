/*
 * Starts the app's launcher activity under Robolectric and checks that it shows a WebView, with
 * JavaScript on, that has loaded the page bundled under assets/public. It resolves the launch
 * intent through the PackageManager, which checks the manifest's launcher entry. It then builds
 * the activity through setup and reads the WebView as the first child of the content frame.
 * Finally it confirms the bundled asset exists and contains a body tag.
 */
package com.seltatix.dennys.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherActivityShowsTheBundledPage() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast expects the WebView to be the content frame's first child; any other layout
        // fails here with ClassCastException.
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        // What the screen shows, for README's start command.
        System.out.println("Started " + activity.getLocalClassName() + ", WebView loaded "
                + Shadows.shadowOf(webView).getLastLoadedUrl());
        // InputStream.readAllBytes needs Java 9 or later, and the bytes are decoded with the
        // platform charset.
        assertTrue(new String(context.getAssets().open("public/index.html").readAllBytes()).contains("<body>"));
    }
}
