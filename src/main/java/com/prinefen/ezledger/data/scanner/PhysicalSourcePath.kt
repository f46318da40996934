/*
 * Builds path keys: key("/a\b/", "x.jpg", "IMAGE") gives "IMAGE:a/b/x.jpg".
 */
package com.prinefen.ezledger.data.scanner

object PhysicalSourcePath {
    fun key(relativePath: String, displayName: String, kind: String): String =
        "$kind:${relativePath.replace('\\', '/').trim('/')}/$displayName"
}
