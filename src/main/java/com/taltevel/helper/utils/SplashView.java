/*
 * View that the launcher shows the splash image on, as its background.
 */
package com.taltevel.helper.utils;

import android.content.Context;
import android.view.View;

public class SplashView extends View {
    public SplashView(Context context) {
        super(context);
    }
}
