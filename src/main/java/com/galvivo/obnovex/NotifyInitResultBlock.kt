package com.galvivo.obnovex

import kotlin.jvm.internal.Ref

internal class NotifyInitResultBlock(
    private val listener: (isInit: Boolean, message: String) -> Unit,
    private val message: Ref.ObjectRef<String>
) {
    /**
     * Reads shared state, so it must run after InitObnoVexBlock.run.
     */
    fun run(){
        listener(HiveObnoVex.isInit, message.element)
    }
}
