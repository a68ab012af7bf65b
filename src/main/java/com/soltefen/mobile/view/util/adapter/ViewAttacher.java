/*
 * Single operation for attaching a view, with no result reported.
 */
package com.soltefen.mobile.view.util.adapter;

import android.view.View;

public interface ViewAttacher {

    void attach(View view);
}
