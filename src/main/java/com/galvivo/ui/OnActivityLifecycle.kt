package com.galvivo.ui

import android.app.Activity
import android.os.Bundle

/**
 * The lifecycle of a [HiveUiActivity], handed to the screen that launched it.
 */
abstract class OnActivityLifecycle {
    /** True once the screen has finished its activity itself. */
    var isCalledFinish = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    /** True when the screen took the back press. */
    open fun onBackPressed(): Boolean = false

    open fun onDestroy(activity: Activity) {}
}
