/*
 * Keeps one module per name in a map that discover and get both lock; a later module with the same
 * name replaces the earlier one.
 */
package com.galvivo.module

/** The optional SDK modules that registered at startup, by name; the SDK finds a module here. */
object HiveModuleManager {
    private val modules = HashMap<String, HiveModule>()

    @JvmStatic
    fun discover(module: HiveModule) = synchronized(modules) { modules[module.getHiveModuleName()] = module }

    @JvmStatic
    fun get(name: String): HiveModule? = synchronized(modules) { modules[name] }
}
