/*
 * Application base class of the SDK helper; OKApplication extends it and calls its onCreate.
 */
package com.taltevel.helper;

import android.app.Application;

public class BaseApplication extends Application {
}
