package com.soltefen.mobile.masking;

import android.view.View;

/**
 * Gives the masking decoration of a view.
 */
public interface ViewMasker {

    Decoration getDecoration(View view);

    /**
     * How a view is masked.
     */
    interface Decoration {

        boolean isSensitive();
    }
}
