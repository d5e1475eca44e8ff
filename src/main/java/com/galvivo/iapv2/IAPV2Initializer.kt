package com.galvivo.iapv2

import android.content.Context
import androidx.startup.Initializer
import com.prilerex.hivecore.HiveCoreInitializer

/**
 * Initialize module [IAPV2Initializer]
 */
class IAPV2Initializer : Initializer<IAPV2Initializer> {
    /**
     * set module adapter
     * Auto create initializer
     */
    override fun create(context: Context): IAPV2Initializer {
        // AndroidX Startup runs this after HiveCoreInitializer, and the call registers the
        // singleton so adapter calls reach IAPV2Impl.
        IAPV2Adapter.setModuleAdapter(IAPV2ModuleAdapter)
        return this
    }

    /**
     * Returns a list of dependencies that are required to be
     * initialized before this [Initializer] gets
     * initialized. AndroidX Startup will ensure that all
     * dependencies are initialized before initializing
     * your component.
     *
     * @return A list of dependencies for this [Initializer]
     * or an empty [List] if it has no dependencies.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java)
}
