/*
 * Gives every callback an empty default, so a screen overrides only what it needs. HiveUiActivity
 * sets calledFinish in finish and recreated before onDestroy, and acts on onBackPressed's answer.
 */
package com.galvivo.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The lifecycle of a {@link HiveUiActivity}, handed to the screen that launched it.
 */
public abstract class OnActivityLifecycle {
    /**
     * Nothing here resets it once it is true.
     */
    private boolean calledFinish;
    private boolean recreated;

    /** True once the screen has finished its activity itself. */
    public boolean isCalledFinish() {
        return calledFinish;
    }

    public void setCalledFinish(boolean calledFinish) {
        this.calledFinish = calledFinish;
    }

    /** True when the activity is destroyed only to be created again (a configuration it doesn't handle). */
    public boolean isRecreated() {
        return recreated;
    }

    public void setRecreated(boolean recreated) {
        this.recreated = recreated;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    /** True when the screen took the back press. */
    public boolean onBackPressed() {
        // false lets the activity's default back handling run, which finishes the activity.
        return false;
    }

    public void onDestroy(Activity activity) {
    }
}
