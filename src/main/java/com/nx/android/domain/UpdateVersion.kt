package com.nx.android.domain

/**
 * Compares this fork's release versions.
 *
 * Releases come off a tag alone: `v<major>.<minor>.<patch>[-<stage><n>]`. Earlier releases read
 * the legacy `v<major>.<minor>-android[.<m>]` form; its `.<m>` is simply dropped.
 */
object UpdateVersion {
    /**
     * Example: "v1.4.2-beta3" gives 1, 4, 2, BETA, 3. "1.4.2" gives FINAL and 0.
     */
    private val TAG = Regex(
        """^v?(\d+)\.(\d+)\.(\d+)(?:-([a-z]+)(\d+))?$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Example: "v0.9-android.2" gives 0.9 with patch 0. The ".2" is discarded.
     */
    private val LEGACY = Regex(
        """^v?(\d+)\.(\d+)-android(?:\.\d+)?$""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(text: String): ForkVersion? {
        // Surrounding whitespace is ignored.
        val raw = text.trim()

        TAG.matchEntire(raw)?.let { match ->
            val stage = Stage.of(match.groupValues[4]) ?: return null
            return ForkVersion(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
                stage,
                match.groupValues[5].takeIf { it.isNotEmpty() }?.toInt() ?: 0,
            )
        }

        LEGACY.matchEntire(raw)?.let { match ->
            // A legacy tag compares as alpha 1 of its version with patch 0.
            return ForkVersion(match.groupValues[1].toInt(), match.groupValues[2].toInt(), 0, Stage.ALPHA, 1)
        }

        return null
    }

    /** Parses this fork's own version name for comparison. */
    fun parseOwn(text: String): ForkVersion? =
        parse(text)

    /**
     * The release tag named by a `releases/tag/<tag>` URL — the last path segment, with the `v`
     * prefix stripped — if that's a version this app can compare at all. `/releases/latest` is
     * rejected, since `latest` doesn't parse as a version.
     */
    fun tagFromUrl(url: String): String? {
        // Example: ".../releases/tag/v1.2.0/" gives "v1.2.0", then "1.2.0".
        val last = url.trim().trimEnd('/').substringAfterLast('/')
        if (last.isEmpty()) return null
        // A v is stripped only when a digit follows, so a lone "v" stays and fails to parse.
        val tag = if (last.length > 1 && last[0] == 'v' && last[1].isDigit()) last.substring(1) else last
        return tag.takeIf { parse(it) != null }
    }

    /** Whether [release] is strictly newer than [mine]. Unparseable input is never newer. */
    fun isNewer(release: String, mine: String): Boolean {
        // If either side fails to parse, no update is reported.
        val theirs = parse(release) ?: return false
        val ours = parseOwn(mine) ?: return false
        return theirs > ours
    }

    const val RELEASES_LATEST_URL = "https://github.com/example-owner/nx2androidX/releases/latest"

    /** The repo's releases feed — an Atom document listing every tag. */
    const val RELEASES_FEED_URL = "https://github.com/example-owner/nx2androidX/releases.atom"

    /** The GitHub repo this app's releases check against. */
    const val REPO_URL = "https://github.com/example-owner/nx2androidX"
}
