package com.galvivo.obnovex

import android.os.Handler
import android.os.Looper
import io.obnovex.ObnoVex
import io.obnovex.entity.user.TPUser

class UpdateUserProfileCallback(private val listener: HiveObnoVex.CallbackListener<HiveObnoVexUser>?) : ObnoVex.CallbackListener<TPUser> {
    /**
     * 업데이트 성공했을 때 실행됩니다.
     * @param tpUser 업데이트된 객체입니다.
     */
    override fun onSuccess(tpUser: TPUser) {
        // The result is posted to the main looper, so the listener always runs on the main thread.
        Handler(Looper.getMainLooper()).post{
            listener?.onSuccess(HiveObnoVex.toHtpUser(tpUser))
        }
    }

    /**
     * 업데이트 실패했을 때 실행됩니다.
     *
     * @param i 업데이트 실패에 대한 에러 코드입니다.
     * @param e 업데이트 실패에 대한 에러 표시입니다.
     */
    override fun onFailure(i: Int, e: Exception?) {
        // Failures also go to the main thread, queued after work already posted.
        Handler(Looper.getMainLooper()).post{
            listener?.onFailure(i, e)
        }
    }
}
