/*
 * The gate is true only for an exact, case-sensitive match on one package name.
 */
package com.prinefen.ezledger.work

internal object LocalOcrOnlyGate {
    fun localOcrOnly(packageName: String): Boolean = packageName == "com.prinefen.ezledger.v2qa"
}
