/*
 * A minimal activity whose layout, with id 1, holds two EditTexts for the focus tests and serves
 * as the fragment container. It counts every touch its window dispatches to it before passing the
 * touch on.
 */
package com.soltefen.mobile.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A tiny activity for the lifecycle tests: two EditTexts in a layout (id 1), counting the touches
 * its window hands it.
 */
public class TestActivity extends Activity {

    EditText first;
    EditText second;
    int touches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setId(1);
        first = new EditText(this);
        second = new EditText(this);
        layout.addView(first);
        layout.addView(second);
        setContentView(layout);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Counted before the superclass call, so every dispatched touch counts whether or not a
        // view handles it.
        touches++;
        return super.dispatchTouchEvent(event);
    }
}
