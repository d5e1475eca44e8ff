package com.galvivo

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/** The SDK's promotion screens. */
object Promotion {
    enum class PromotionViewResultType { OPENED, CLOSED, NEED_TO_EXIT }

    fun interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionViewResultType: PromotionViewResultType)
    }

    /** The exit page: NEED_TO_EXIT when the player confirms leaving the game, CLOSED when the page closes otherwise. */
    fun showExit(listener: PromotionViewListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            var answered = false

            fun answer(type: PromotionViewResultType) {
                if (!answered) {
                    answered = true
                    listener.onPromotionView(ResultAPI(), type)
                }
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                page.addView(TextView(activity).apply { text = "Exit the game?" })
                listOf("exit" to "Exit", "cancel" to "Cancel").forEach { (tag, label) ->
                    page.addView(Button(activity).apply {
                        this.tag = tag
                        text = label
                        setOnClickListener {
                            answer(if (tag == "exit") PromotionViewResultType.NEED_TO_EXIT else PromotionViewResultType.CLOSED)
                            activity.finish()
                        }
                    })
                }
                listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
                activity.setContentView(page)
            }

            override fun onDestroy(activity: Activity) = answer(PromotionViewResultType.CLOSED)
        })
    }
}
