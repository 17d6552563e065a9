package com.cynotro.alfred.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Finds links in plain text, renders them as tappable spans with shortened labels, and opens
 * them. Links are recognised with or without a scheme ("www." alone is enough).
 */
object Links {

    /** Rendered link text is cut to this many characters, ellipsised. */
    const val MAX_LINK_TEXT = 40

    /** Characters treated as sentence punctuation at the end of a URL, not part of it. */
    private const val SENTENCE_END = ".,;:!?'\""

    /** An http(s) scheme or a leading "www.", then anything up to whitespace, angle brackets or quotes. */
    private val URL = Regex("""\b(?:https?://|www\.)[^\s<>"']+""", RegexOption.IGNORE_CASE)

    /** The scheme or "www." prefix on its own. */
    private val SCHEME = Regex("""^(?:https?://|www\.)""", RegexOption.IGNORE_CASE)

    /** Close brackets mapped to their open bracket. */
    private val PAIRS = mapOf(')' to '(', ']' to '[', '}' to '{')

    /** Drop the punctuation that ends a sentence rather than a URL, and any close bracket that has
     *  no open bracket left inside the URL. */
    private fun trimTrailing(raw: String): String {
        // Walks back one character at a time, so several strays stack: in "x.com/a_(b))." the dot
        // and the last ")" are dropped, and the inner ")" is kept because "(" still matches it.
        var end = raw.length
        while (end > 0) {
            val ch = raw[end - 1]
            val open = PAIRS[ch]
            val head = raw.substring(0, end)
            val stray = when {
                ch in SENTENCE_END -> true
                // A close bracket with nothing unmatched to close: it belongs to surrounding text.
                open != null -> head.count { it == ch } > head.count { it == open }
                else -> false
            }
            if (!stray) break
            end -= 1
        }
        return raw.substring(0, end)
    }

    /**
     * Drops an http(s) scheme, a leading "www." and a trailing slash, and cuts the rest to [max]
     * characters with an ellipsis.
     */
    fun shorten(url: String, max: Int = MAX_LINK_TEXT): String {
        val bare = url.replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^www\\.", RegexOption.IGNORE_CASE), "")
            .removeSuffix("/")
        // Keeps max - 1 characters plus the ellipsis, so the label is exactly max long. For
        // example, 45 characters at 40 become 39 and "…". max must be at least 1.
        return if (bare.length <= max) bare else bare.substring(0, max - 1) + "…"
    }

    /** A span of the source text, either plain, or a link. */
    sealed interface Part {
        data class Text(val text: String) : Part
        /**
         * [url] is the text as found; [href] is what is opened. They differ for "www.x.com",
         * which is opened with "https://" prepended.
         */
        data class Link(val url: String, val href: String) : Part
    }

    /** Splits [text] into its links and the plain text between them. */
    fun split(text: String): List<Part> {
        val out = mutableListOf<Part>()
        var last = 0
        for (m in URL.findAll(text)) {
            val url = trimTrailing(m.value)
            // Require a host after the scheme, so "https://" alone is not a link.
            if (url.replace(SCHEME, "").isEmpty()) continue
            // When a match is skipped, last does not move, so its text joins the plain text before
            // the next link.
            if (m.range.first > last) {
                out.add(Part.Text(text.substring(last, m.range.first)))
            }
            val href = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
            out.add(Part.Link(url, href))
            // Counts only the trimmed url, so the dropped trailing characters go back into the
            // following plain text.
            last = m.range.first + url.length
        }
        if (last < text.length) out.add(Part.Text(text.substring(last)))
        return out
    }

    private class LinkSpan(
        private val href: String,
        private val color: Int,
        private val open: (String) -> Unit,
    ) : ClickableSpan() {
        override fun onClick(widget: View) = open(href)

        // Underlined and tinted with the given colour.
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = true
        }
    }

    /**
     * Renders links as taps but shortens the drawn text. The span keeps the full href, so a tap
     * still opens the whole link. Text without links is returned as it is.
     */
    fun spannable(
        text: String,
        color: Int,
        open: (String) -> Unit,
    ): CharSequence {
        val parts = split(text)
        // The plain String comes back unchanged, with no span object built.
        if (parts.none { it is Part.Link }) return text
        return SpannableStringBuilder().apply {
            for (p in parts) when (p) {
                is Part.Text -> append(p.text)
                is Part.Link -> {
                    // The start is taken before appending, so the span covers only the shortened
                    // label.
                    val start = length
                    append(shorten(p.url))
                    // The end is exclusive, so plain text appended after this link is not pulled
                    // into its span.
                    setSpan(
                        LinkSpan(p.href, color, open), start, length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
    }

    /** Opens [href] in whatever app handles it. */
    fun openInBrowser(view: View, href: String) {
        try {
            // NEW_TASK lets the start succeed even when the view's context is not an Activity.
            view.context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(href)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
            // Nothing can open it; the tap is ignored.
        }
    }

    /** Give a TextView working links. A touch that lands on no link is left to the framework. */
    fun enableLinkTaps(view: TextView) {
        view.setOnTouchListener { v, e ->
            val tv = v as TextView
            val spanned = tv.text as? Spanned ?: return@setOnTouchListener false
            val layout = tv.layout ?: return@setOnTouchListener false
            // DOWN must be claimed on a link, or the matching UP is not delivered to this
            // listener.
            if (e.action != MotionEvent.ACTION_UP && e.action != MotionEvent.ACTION_DOWN) {
                return@setOnTouchListener false
            }
            // Moves the touch into layout coordinates: padding removed, scroll added.
            val x = e.x.toInt() - tv.totalPaddingLeft + tv.scrollX
            val y = e.y.toInt() - tv.totalPaddingTop + tv.scrollY
            if (y !in 0..layout.height) return@setOnTouchListener false
            val line = layout.getLineForVertical(y)
            // Blank space past the end of the line is no tap on the link that ends it.
            if (x > layout.getLineRight(line)) return@setOnTouchListener false
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val spans = spanned.getSpans(offset, offset, ClickableSpan::class.java)
            val span = spans.firstOrNull() ?: return@setOnTouchListener false
            // Opens only on UP. DOWN is claimed without acting, so a press alone opens nothing.
            if (e.action == MotionEvent.ACTION_UP) span.onClick(tv)
            true // claim the touch on a link
        }
    }
}
