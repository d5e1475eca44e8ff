/*
 * Initializes ObnoVex with the core init context and appId, storing the result in
 * HiveObnoVex.isInit and a status message in the shared reference.
 */
package com.galvivo.obnovex

import com.prilerex.hivecore.HiveCoreInitializer

import io.obnovex.ObnoVex

import kotlin.jvm.internal.Ref

internal class InitObnoVexBlock(
    private val appId: String,
    private val message: Ref.ObjectRef<String>
) {
    fun run() {
        HiveObnoVex.isInit = ObnoVex.init(HiveCoreInitializer.getInitContext(), appId)
        message.element = "ObnoVex init is ${HiveObnoVex.isInit}."
    }
}
