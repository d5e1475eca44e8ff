/*
 * Hands screens to this activity through a static map: launch stores the lifecycle under a fresh
 * id that the intent carries, onCreate takes it back out, and back and destroy are forwarded to
 * it.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The activity the SDK's screens run in: it hands its lifecycle to the [OnActivityLifecycle] given
 * at [launch].
 */
class HiveUiActivity : Activity() {
    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // remove drops the map's reference; a missing extra reads as -1 and, like any unknown id,
        // gives null.
        lifecycle = pending.remove(intent.getIntExtra(KEY_ID, -1))
        // Without a lifecycle there is nothing to show, so the activity finishes.
        lifecycle?.onCreate(this, savedInstanceState) ?: finish()
    }

    override fun finish() {
        lifecycle?.isCalledFinish = true
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (lifecycle?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Set before onDestroy so the screen can tell a configuration change from a real close.
        lifecycle?.isRecreated = isChangingConfigurations
        lifecycle?.onDestroy(this)
        super.onDestroy()
    }

    companion object {
        private const val KEY_ID = "hive_ui_lifecycle"
        private val pending = mutableMapOf<Int, OnActivityLifecycle>()
        private var nextId = 0

        @JvmStatic
        fun launch(context: Context, lifecycle: OnActivityLifecycle) = launch(context, Intent(), lifecycle)

        @JvmStatic
        fun launch(context: Context, intent: Intent, lifecycle: OnActivityLifecycle) {
            val id = synchronized(pending) { (nextId++).also { pending[it] = lifecycle } }
            intent.setClass(context, HiveUiActivity::class.java).putExtra(KEY_ID, id)
            // Starting an activity from a context that is not an Activity needs a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
