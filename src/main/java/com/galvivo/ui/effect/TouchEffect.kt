/*
 * Pairs a touch listener for the pressed look with a click listener for the action.
 */
package com.galvivo.ui.effect

import android.view.MotionEvent
import android.view.View

/** Dims the view while it is pressed and runs [onClick] when it is clicked. */
fun View.setTouchEffect(onClick: () -> Unit) {
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
        }
        // Returning false leaves the event to the view, so clicks still fire.
        false
    }
    setOnClickListener { onClick() }
}
