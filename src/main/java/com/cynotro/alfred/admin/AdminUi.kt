/*
 * Helpers that admin screens use to format text, style list rows and open confirmation dialogs.
 * The only shared state is `clock`, which `ago` reads on every call. `styled` turns light markup
 * into spans and also formats the body of `confirm`. `choice` builds the two-line label that
 * `choiceRadio` puts on a radio button.
 */
package com.cynotro.alfred.admin

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.RelativeTime
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.radiobutton.MaterialRadioButton

/** Shared admin presentation helpers. */
object AdminUi {
    /**
     * Source of "now" in epoch milliseconds, read on each `ago` call. Code in the same module can
     * reassign it, and every later relative time is then measured against the new source.
     */
    internal var clock: () -> Long = System::currentTimeMillis

    fun ago(iso: String?): String = RelativeTime.format(iso, clock())

    /** Disable change (cross-fade) item animations so in-place updates stay calm. */
    fun calm(list: RecyclerView) {
        (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    fun tintDot(view: View, @ColorRes colorRes: Int) {
        // `mutate` gives this view its own drawable state, so the tint does not reach other users
        // of the same resource. If the drawable cannot be loaded, the view is left unchanged.
        val dot = ContextCompat.getDrawable(view.context, R.drawable.bg_status_dot)
            ?.mutate() ?: return
        DrawableCompat.setTint(dot, ContextCompat.getColor(view.context, colorRes))
        view.background = dot
    }

    /** Admin text is data, not HTML. Only a small subset is supported:
     * **bold** spans and `code` spans. */
    fun styled(text: String): CharSequence {
        // Text with no markers is returned as the same string, with no spans.
        if (!text.contains("**") && !text.contains('`')) return text

        val out = SpannableStringBuilder()
        // Pieces at odd indexes lie between `**` markers and the markers themselves are dropped.
        // For example, "a **b** c" becomes ["a ","b"," c"] and only "b" is bold. An unmatched
        // marker bolds everything after it up to the end.
        text.split("**").forEachIndexed { bold, boldPart ->
            val boldStart = out.length
            // Backticks are split inside each bold piece, so code can sit inside bold. Odd/even
            // counting starts again in each piece, so a code span that crosses a `**` loses its
            // monospace after the marker.
            boldPart.split('`').forEachIndexed { code, codePart ->
                val codeStart = out.length
                out.append(codePart)
                if (code % 2 == 1) {
                    out.setSpan(
                        TypefaceSpan("monospace"),
                        codeStart,
                        out.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
            if (bold % 2 == 1) {
                out.setSpan(
                    StyleSpan(Typeface.BOLD),
                    boldStart,
                    out.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        return out
    }

    /** Bold control label with an optional description below it in a smaller, muted style. */
    fun choice(context: Context, label: String, description: String): CharSequence {
        val out = SpannableStringBuilder(label)
        out.setSpan(StyleSpan(Typeface.BOLD), 0, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A blank description adds no newline, leaving only the bold label.
        if (description.isNotBlank()) {
            out.append("\n")
            val start = out.length
            out.append(description)
            out.setSpan(RelativeSizeSpan(0.82f), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.alfred_muted)),
                start,
                out.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return out
    }

    fun choiceRadio(context: Context, label: String, description: String): MaterialRadioButton =
        MaterialRadioButton(context).apply {
            id = View.generateViewId()
            text = choice(context, label, description)
            val density = resources.displayMetrics.density
            // Converts dp to pixels, so at density 2.0 the minimum height is 112 px.
            minHeight = (56 * density).toInt()
            setPadding((6 * density).toInt(), (8 * density).toInt(), 0, (8 * density).toInt())
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

    fun confirm(
        context: Context,
        confirm: AdminConfirm,
        onCancel: () -> Unit = {},
        onConfirm: () -> Unit,
    ): AlertDialog {
        // The dialog is built inside the admin theme overlay, and its body goes through `styled`.
        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(context, R.style.ThemeOverlay_Alfred_Admin)
        )
            .setTitle(confirm.title)
            .setMessage(styled(confirm.body))
            .setNegativeButton(R.string.admin_cancel) { _, _ -> onCancel() }
            .setPositiveButton(confirm.positive) { _, _ -> onConfirm() }
            .setOnCancelListener { onCancel() }
            .create()
        // Dialog buttons exist only once the dialog is shown, so the red destructive colour and
        // the focus on Cancel are applied here.
        dialog.setOnShowListener {
            if (confirm.destructive) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(context, R.color.admin_danger)
                )
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
        }
        dialog.show()
        // The dialog is already showing when returned, so the caller can dismiss it later.
        return dialog
    }
}
