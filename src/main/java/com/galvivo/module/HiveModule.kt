/*
 * Lets the module manager key each module by the name that module reports.
 */
package com.galvivo.module

/**
 * An optional SDK module, found by [getHiveModuleName].
 */
interface HiveModule {
    fun getHiveModuleName(): String
}
