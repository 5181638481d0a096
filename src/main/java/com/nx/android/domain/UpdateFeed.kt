package com.nx.android.domain

/** Reads the update check's `releases.atom` feed with plain regular expressions. */
object UpdateFeed {
    /** One release in the feed: its tag and its notes. */
    data class Entry(val tag: String, val notes: String)

    /**
     * The match is non-greedy, so each entry is matched on its own. DOT_MATCHES_ALL lets a body
     * span lines.
     */
    private val ENTRY = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
    /**
     * The tag is the path segment after /releases/tag/. It stops at a quote, an angle bracket or a
     * slash.
     */
    private val TAG = Regex("/releases/tag/([^\"<>/]+)")
    private val CONTENT = Regex("<content[^>]*>(.*?)</content>", RegexOption.DOT_MATCHES_ALL)
    private val CDATA = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL)

    /** Every release entry in the feed, in document order. */
    fun parse(feed: String): List<Entry> {
        if (feed.isEmpty()) return emptyList()
        return ENTRY.findAll(feed).mapNotNull { match ->
            val body = match.groupValues[1]
            // An entry with no tag link is dropped rather than failing the whole parse.
            val tag = TAG.find(body)?.groupValues?.get(1) ?: return@mapNotNull null
            val notesRaw = CONTENT.find(body)?.groupValues?.get(1)
            // Content wrapped in CDATA is taken as is; otherwise its HTML entities are decoded.
            val notes = notesRaw?.let {
                // Only the first CDATA section is kept. An entry with no content gets empty notes.
                CDATA.find(it)?.groupValues?.get(1)?.trim() ?: unescape(it.trim())
            }.orEmpty()
            Entry(tag, notes)
        }.toList()
    }

    /** Release notes for [tag] — with or without its `v` — or null when the feed has no such entry. */
    fun notes(feed: String, tag: String): String? {
        val want = bare(tag)
        return parse(feed).firstOrNull { bare(it.tag) == want }?.notes
    }

    /**
     * Strips one leading v, so "v1.2.0" and "1.2.0" match.
     */
    private fun bare(tag: String) = tag.removePrefix("v")

    /**
     * Hex, decimal or named. Unknown names, and digits that don't parse or name no code point, stay
     * as written.
     */
    private val ENTITY = Regex("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);")
    private val NAMED = mapOf(
        "lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "hellip" to "…", "mdash" to "—", "ndash" to "–",
    )

    /** The character of [cp], a surrogate pair above the basic plane; `null` past the last code point. */
    private fun codePoint(cp: Int): String? = if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else null

    /** Decode the HTML entities present in Atom `<content>` — `&lt;` back to `<`, and so on. */
    fun unescape(text: String): String {
        // With no ampersand there is nothing to decode.
        if ('&' !in text) return text
        return ENTITY.replace(text) { match ->
            val body = match.groupValues[1]
            when {
                body.startsWith("#x") || body.startsWith("#X") ->
                    body.drop(2).toIntOrNull(16)?.let(::codePoint) ?: match.value
                body.startsWith("#") ->
                    body.drop(1).toIntOrNull()?.let(::codePoint) ?: match.value
                else -> NAMED[body.lowercase()] ?: match.value
            }
        }
    }
}
