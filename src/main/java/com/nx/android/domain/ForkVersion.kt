/*
 * Orders fork versions by major, minor and patch, then by stage rank, then by stage number, and
 * prints them as MAJOR.MINOR.PATCH with a tag for any stage other than FINAL.
 */
package com.nx.android.domain

/**
 * Fork version: `MAJOR.MINOR.PATCH` plus a prerelease stage — see [Stage].
 */
data class ForkVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val stage: Stage = Stage.FINAL,
    val stageNumber: Int = 0,
) : Comparable<ForkVersion> {

    override fun compareTo(other: ForkVersion): Int {
        compareValuesBy(this, other, ForkVersion::major, ForkVersion::minor, ForkVersion::patch)
            .let { if (it != 0) return it }
        (stage.rank - other.stage.rank).let { if (it != 0) return it }
        return stageNumber - other.stageNumber
    }

    override fun toString(): String {
        // The stage number is padded to two digits, so number 3 prints as 03 after the lowercase
        // stage name.
        val tag = if (stage == Stage.FINAL) "" else "-${stage.name.lowercase()}${stageNumber.toString().padStart(2, '0')}"
        return "$major.$minor.$patch$tag"
    }
}
