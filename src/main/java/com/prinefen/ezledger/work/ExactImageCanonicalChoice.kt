/*
 * Chooses one media id to stand for a group of image records, or returns null when the group is
 * left unresolved. After its rejection checks, preferredId ranks members that have a group key
 * with PREFERRED first; if no member has a key, screenshot paths come first. In both cases the
 * lowest id breaks ties.
 */
package com.prinefen.ezledger.work

internal object ExactImageCanonicalChoice {
    data class Member(
        val mediaId: Long,
        val relativePath: String,
        val imageGroupKey: String,
        val imageState: String,
        val groupHasPreferredMember: Boolean
    )

    fun preferredId(members: List<Member>): Long? {
        if (members.size < 2 || members.map { it.mediaId }.distinct().size != members.size) return null
        val groupKeys = members.map { it.imageGroupKey }.filter { it.isNotBlank() }.distinct()
        if (groupKeys.size > 1) return null
        if (members.any { it.imageState == "KEEP" }) return null
        if (members.any {
                it.imageGroupKey.isNotBlank() && it.imageState == "DISCARDED" && !it.groupHasPreferredMember
            }) return null
        /**
         * For example, keyed ids 9 PREFERRED and 4 unpreferred give 9. Members without a key are
         * never chosen while any member has one.
         */
        val anchors = members.filter { it.imageGroupKey.isNotBlank() }
        if (anchors.isNotEmpty()) {
            return anchors.sortedWith(
                compareBy<Member> { if (it.imageState == "PREFERRED") 0 else 1 }.thenBy { it.mediaId }
            ).first().mediaId
        }
        return members.sortedWith(
            compareBy<Member> { if (isScreenshotPath(it.relativePath)) 0 else 1 }.thenBy { it.mediaId }
        ).first().mediaId
    }

    /**
     * Only a whole path segment matches, so "DCIM\screenshots\a.png" counts but
     * "MyScreenshots/a.png" does not.
     */
    internal fun isScreenshotPath(path: String): Boolean =
        path.replace('\\', '/').split('/').any { it.equals("Screenshots", ignoreCase = true) }
}
