package com.cynotro.alfred.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ViewOfflineStripBinding
import com.cynotro.alfred.databinding.ViewStateBinding
import java.text.DateFormat
import java.util.Date

/** The empty/error state view and the offline strip of a list screen. */
object StateViews {

    fun show(
        b: ViewStateBinding,
        @DrawableRes icon: Int,
        title: CharSequence,
        body: CharSequence?,
        action: CharSequence? = null,
        onAction: (() -> Unit)? = null,
    ) {
        b.root.visibility = View.VISIBLE
        b.stateIcon.setImageResource(icon)
        b.stateTitle.text = title
        b.stateBody.text = body
        b.stateBody.visibility = if (body.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A non-null action with a null onAction shows a button that does nothing.
        b.stateAction.visibility = if (action == null) View.GONE else View.VISIBLE
        b.stateAction.text = action
        // Set on every call, so a callback from an earlier show is replaced rather than kept.
        b.stateAction.setOnClickListener { onAction?.invoke() }
    }

    fun hide(b: ViewStateBinding) {
        b.root.visibility = View.GONE
    }

    /**
     * The offline strip: a bold headline, the optional detail after it, and a retry button.
     */
    fun showOffline(
        b: ViewOfflineStripBinding,
        headline: CharSequence,
        detail: CharSequence?,
        onRetry: () -> Unit,
    ) {
        b.root.visibility = View.VISIBLE
        b.offlineText.text = SpannableStringBuilder().apply {
            // Only the headline carries the bold span. The detail appended afterwards stays
            // regular.
            append(headline, StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The separating space is added only when there is a detail.
            if (!detail.isNullOrEmpty()) append(' ').append(detail)
        }
        b.offlineRetry.setOnClickListener { onRetry() }
    }

    fun hideOffline(b: ViewOfflineStripBinding) {
        b.root.visibility = View.GONE
    }

    /** The last sync time as a short clock time in [template], or a fallback text when never synced. */
    fun asOf(context: Context, syncedAt: Long?, @StringRes template: Int = R.string.state_offline_strip): String = if (syncedAt == null) {
        context.getString(R.string.state_offline_strip_no_time)
    } else {
        // syncedAt is epoch milliseconds. It is shown in the default locale's short time style,
        // such as "2:05 PM", with no date.
        context.getString(template, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(syncedAt)))
    }

    /** The empty state's invitation, with its one example italicised. */
    fun tryOne(context: Context, example: String): CharSequence {
        val full = context.getString(R.string.todo_empty_try, example)
        // If the translated string does not contain the example verbatim, the text is returned
        // without italics.
        val at = full.indexOf(example)
        if (at < 0) return full
        return SpannableStringBuilder(full).apply {
            setSpan(StyleSpan(Typeface.ITALIC), at, at + example.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

}
