/*
 * A plain Button whose click listener is a fun interface, so Java callers can pass a lambda;
 * setting it replaces any earlier listener.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** The SDK's button. */
class HiveAnimationButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    fun interface OnClickedListener { fun onClick() }

    fun setOnClickedListener(listener: OnClickedListener) = setOnClickListener { listener.onClick() }
}
