package com.cynotro.alfred.todo

import android.content.Context
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.PartialTodoFieldsBinding
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.net.TodosMeta
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.MaterialDatePicker
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The structured fields of a [Todo] (category, interested party, priority, due, estimate and tags)
 * on the `partial_todo_fields.xml` inputs. They are read out as a create body ([createFields]), a
 * diff-only patch body ([patchAgainst]) or an overlay onto a todo ([apply]).
 */
class TodoFields(
    private val binding: PartialTodoFieldsBinding,
    private val fragmentManager: FragmentManager,
    private val zone: ZoneId,
    private val clock: () -> Instant = Instant::now,
) {
    // The staged due: a day and an optional time of day.
    private var dueDate: LocalDate? = null
    private var dueAt: Instant? = null

    /** What [load] set, so re-picking the loaded day keeps its time (see [setDay]). */
    private var loadedDate: LocalDate? = null
    private var loadedAt: Instant? = null

    /**
     * This is recomputed from the clock on every read, so labels follow the current day in the
     * given zone.
     */
    private val today: LocalDate get() = LocalDate.ofInstant(clock(), zone)

    // The quick-pick chips, each bound to the QuickDue it applies.
    private val quickDueChips: List<Pair<Chip, BoardHelpers.QuickDue>>
        get() =
            listOf(
                binding.chipDueToday to BoardHelpers.QuickDue.TODAY,
                binding.chipDueTomorrow to BoardHelpers.QuickDue.TOMORROW,
                binding.chipDueShabbos to BoardHelpers.QuickDue.SHABBOS,
            )

    init {
        binding.fieldDue.setOnClickListener { pickDate() }
        binding.fieldDueClear.setOnClickListener { setDay(null) }
        quickDueChips.forEach { (chip, kind) -> chip.setOnClickListener { setQuickDue(kind) } }
        // This paints the empty-due text, the disabled Clear and the Shabbos chip label before any
        // load or prefill.
        renderDue()
    }

    // --- due --------------------------------------------------------------

    /** Jump to a quick-pick: stage its day and, for a timed option, carry its time. */
    fun setQuickDue(kind: BoardHelpers.QuickDue) {
        val due = BoardHelpers.quickDue(kind, clock(), zone)
        dueDate = due.date
        dueAt = due.at
        renderDue()
    }

    /** Set (or clear, with null) the staged day; clears the time unless landing exactly on the original day. */
    private fun setDay(day: LocalDate?) {
        dueDate = day
        // Only the loaded day gets its loaded time back. Any other day, or clearing, drops the
        // time, so a moved due is always date-only until a timed quick-pick sets one.
        dueAt = if (day != null && day == loadedDate) loadedAt else null
        renderDue()
    }

    // --- structured fields ------------------------------------------------

    /** The category facet, trimmed; null when blank. */
    fun category(): String? = text(binding.fieldCategory.text?.toString())

    /** Set the category field's visible text; null clears it. */
    fun setCategory(value: String?) {
        // With filter false, setting the text does not open the suggestions dropdown.
        binding.fieldCategory.setText(value.orEmpty(), /* filter = */ false)
    }

    /**
     * Offer the existing categories and interested parties as dropdown suggestions on the two facet
     * fields. Both inputs stay free-text; this never touches the fields' text.
     */
    fun attachSuggestions(meta: TodosMeta) {
        val ctx = binding.root.context
        binding.fieldCategory.setAdapter(suggestionsAdapter(ctx, meta.categories.map { it.label }))
        binding.fieldParty.setAdapter(suggestionsAdapter(ctx, meta.parties.map { it.label }))
    }

    /** Hydrate every field from a loaded todo (edit mode). A missing todo leaves the fields blank. */
    fun load(todo: Todo?) {
        binding.fieldCategory.setText(todo?.category.orEmpty(), false)
        binding.fieldParty.setText(todo?.interestedParty.orEmpty(), false)
        binding.fieldEst.setText(todo?.estMinutes?.toString().orEmpty())
        // The ", " join reads back through tags()' comma split and trim, so tags without commas
        // round-trip unchanged.
        binding.fieldTags.setText((todo?.tags ?: emptyList()).joinToString(", "))
        setPriority(todo?.priority)
        val at = Buckets.instant(todo?.dueAt)
        dueDate = at?.let { LocalDate.ofInstant(it, zone) }
        // An end-of-day instant is read as a date-only due, so its time is not staged or shown.
        // patchAgainst rebuilds the original due the same way, so an untouched due compares equal
        // and is left out.
        dueAt = at?.takeUnless { BoardHelpers.isEndOfDay(it, zone) }
        loadedDate = dueDate
        loadedAt = dueAt
        renderDue()
    }

    /**
     * Pre-fill fields from the key of the home card the user tapped: `category:<label>`,
     * `party:<label>` or `priority:<key>` (ignored when the value is `none`), or `due:today` /
     * `due:tomorrow`. A null key does nothing.
     */
    fun prefillFromCard(cardKey: String?) {
        val key = cardKey ?: return
        // Only the text after the first colon is taken, so a label that itself contains colons
        // stays whole.
        val value = key.substringAfter(':', "")
        when {
            key.startsWith("category:") && value != "none" -> binding.fieldCategory.setText(value, false)
            key.startsWith("party:") && value != "none" -> binding.fieldParty.setText(value, false)
            key.startsWith("priority:") && value != "none" -> setPriority(value)
            key == "due:today" -> {
                // Card prefills stage a day only, with no time.
                dueDate = today
                dueAt = null
            }
            key == "due:tomorrow" -> {
                dueDate = today.plusDays(1)
                dueAt = null
            }
        }
        // This runs for unmatched keys too, which only repaints the current state.
        renderDue()
    }

    /**
     * Whitespace-only input counts as unset.
     */
    private fun text(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private fun priority(): String? =
        when (binding.priorityChips.checkedChipId) {
            R.id.chip_priority_low -> "low"
            R.id.chip_priority_normal -> "normal"
            R.id.chip_priority_high -> "high"
            R.id.chip_priority_urgent -> "urgent"
            else -> null
        }

    private fun setPriority(value: String?) {
        val id = when (value) {
            "low" -> R.id.chip_priority_low
            "normal" -> R.id.chip_priority_normal
            "high" -> R.id.chip_priority_high
            "urgent" -> R.id.chip_priority_urgent
            else -> null
        }
        // Any other value, including null, leaves no priority chip checked. priority() then reads
        // null.
        if (id != null) binding.priorityChips.check(id) else binding.priorityChips.clearCheck()
    }

    /**
     * Non-integer text such as "1.5" or letters reads as null, the same as an empty field.
     */
    private fun estMinutes(): Int? = binding.fieldEst.text?.toString()?.trim()?.toIntOrNull()

    private fun tags(): List<String> =
        (binding.fieldTags.text?.toString() ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** A copy of [base] (or of a blank todo) with the structured fields overlaid. */
    fun apply(base: Todo?): Todo {
        // Every structured field is overwritten, including with null or empty, so a blank input
        // clears the base's value.
        val current = base ?: Todo(0)
        return current.copy(
            priority = priority(),
            interestedParty = text(binding.fieldParty.text?.toString()),
            category = text(binding.fieldCategory.text?.toString()),
            tags = tags(),
            dueAt = due()?.dueAt(zone),
            estMinutes = estMinutes(),
        )
    }

    /** The structured fields as a create body (create mode): only what was filled, `due_at` in its wire form. */
    fun createFields(): JsonObject =
        JsonObject(
            buildMap<String, JsonElement> {
                text(binding.fieldCategory.text?.toString())?.let { put("category", JsonPrimitive(it)) }
                text(binding.fieldParty.text?.toString())?.let { put("interested_party", JsonPrimitive(it)) }
                priority()?.let { put("priority", JsonPrimitive(it)) }
                due()?.let { put("due_at", JsonPrimitive(it.wire)) }
                estMinutes()?.let { put("est_minutes", JsonPrimitive(it)) }
                val tags = tags()
                // An empty tag list is omitted from a create body, unlike the patch body.
                if (tags.isNotEmpty()) {
                    put("tags", JsonArray(tags.map { JsonPrimitive(it) }))
                }
            },
        )

    /**
     * The structured fields as a *diff-only* patch body (edit mode): only the fields that differ
     * from [original] are included, and a cleared field is sent as an explicit null.
     */
    fun patchAgainst(original: Todo): JsonObject =
        JsonObject(
            buildMap<String, JsonElement> {
                putIfChanged("category", text(binding.fieldCategory.text?.toString()), original.category)
                putIfChanged(
                    "interested_party",
                    text(binding.fieldParty.text?.toString()),
                    original.interestedParty,
                )
                putIfChanged("priority", priority(), original.priority)
                val beforeAt = Buckets.instant(original.dueAt)
                // This must mirror load exactly. Otherwise an unedited due would differ from the
                // staged one and be re-sent.
                val before = beforeAt?.let { BoardHelpers.Due(LocalDate.ofInstant(it, zone), it.takeUnless { at -> BoardHelpers.isEndOfDay(at, zone) }) }
                val now = due()
                if (now != before) put("due_at", now?.let { JsonPrimitive(it.wire) } ?: JsonNull) // null clears the due
                val est = estMinutes()
                // Unparsable estimate text reads as null. Against an original estimate, that is
                // sent as an explicit null.
                if (est != original.estMinutes) put("est_minutes", est?.let { JsonPrimitive(it) } ?: JsonNull)
                val tags = tags()
                // The comparison is order-sensitive, so reordering tags emits them. Cleared tags
                // go out as an empty array, never as null.
                if (tags != original.tags) put("tags", JsonArray(tags.map { JsonPrimitive(it) }))
            },
        )

    /** The current due (date + optional time), or null when unset. */
    private fun due(): BoardHelpers.Due? = dueDate?.let { BoardHelpers.Due(it, dueAt) }

    // --- due rendering ----------------------------------------------------

    /** Paint the due field, the Clear affordance, and the quick-pick chips from [dueDate]. */
    private fun renderDue() {
        val day = dueDate
        binding.fieldDue.setText(
            when {
                day == null -> binding.root.context.getString(R.string.edit_field_due_none)
                dueAt != null -> "${dueLabel(day, today)}, ${BoardHelpers.clock(dueAt!!, zone)}"
                else -> dueLabel(day, today)
            },
        )
        binding.fieldDueClear.isEnabled = day != null

        // A quick-pick chip is checked when its due equals the staged one.
        val now = clock()
        quickDueChips.forEach { (chip, kind) ->
            chip.isChecked = day != null && due() == BoardHelpers.quickDue(kind, now, zone)
        }
        // The Shabbos chip is labelled with its own day.
        binding.chipDueShabbos.text =
            BoardHelpers.shabbosLabel(BoardHelpers.quickDue(BoardHelpers.QuickDue.SHABBOS, now, zone).at!!, zone)
    }

    // --- date picking -----------------------------------------------------

    /**
     * Open the Material day picker. It serializes a picked date as UTC-midnight milliseconds, so
     * the selection + result read back in UTC to stay timezone-safe.
     */
    private fun pickDate() {
        val seed = dueDate ?: today
        // The picker expects UTC-midnight millis. Converting the seed in the local zone would
        // preselect the neighbouring day for zones off UTC.
        val selection = seed.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val picker =
            MaterialDatePicker.Builder
                .datePicker()
                .setSelection(selection)
                .build()
        // Reading the millis in the local zone would shift the picked day back by one in zones
        // west of UTC.
        picker.addOnPositiveButtonClickListener { millis ->
            setDay(LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC))
        }
        picker.show(fragmentManager, "due-date")
    }

    companion object {
        /** Same-year due labels read as "May 14"; other-year dates carry their year ("May 14, 2026"). */
        private val SAME_YEAR = DateTimeFormatter.ofPattern("MMM d", Locale.US)
        private val OTHER_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

        /** A due date as a month-day, with the year when it differs from [today]'s. */
        fun dueLabel(date: LocalDate, today: LocalDate): String =
            (if (date.year == today.year) SAME_YEAR else OTHER_YEAR).format(date)

        /** An adapter for an AutoCompleteTextView's suggestions, one plain list row per value. */
        private fun suggestionsAdapter(ctx: Context, values: List<String>): ArrayAdapter<String> =
            ArrayAdapter(ctx, android.R.layout.simple_list_item_1, values)

        /** Emit [key] only when [now] differs from [before] (see [patchAgainst]); null is sent as JSON null. */
        private fun MutableMap<String, JsonElement>.putIfChanged(key: String, now: String?, before: String?) {
            // Null on both sides counts as unchanged, so nothing is sent.
            if (now != before) put(key, now?.let { JsonPrimitive(it) } ?: JsonNull)
        }
    }
}
