package com.galvivo.ui

import android.app.Activity

/** Sizes the SDK's screens to the activity's window; the web view screens fill it. */
class ViewResizer(val activity: Activity)
