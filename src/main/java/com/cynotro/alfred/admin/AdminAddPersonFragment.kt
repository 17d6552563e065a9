package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentAdminAddPersonBinding
import com.cynotro.alfred.net.alfredJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine

/**
 * The "Add new caller" screen: a name, a relationship preset and an optional
 * note. It can be opened with a call's details (see [argsFor]) or without them.
 *
 * The relationship choice is a radio group ([AdminUi.choiceRadio]) whose options
 * come from the server's tools catalogue. Save is a mutation, so it is enabled
 * only while the gate allows mutations; a successful Save hands off to the web
 * portal for the new person.
 */
class AdminAddPersonFragment : AdminFragment(R.layout.fragment_admin_add_person) {

    private var _binding: FragmentAdminAddPersonBinding? = null
    private val binding get() = _binding!!
    private lateinit var stateViews: AdminStateViews

    /** The working buffer — persisted so a rotation keeps what was typed. */
    private var draft: NewPersonDraft = NewPersonDraft()
    private var presetIds: Map<Int, String> = emptyMap()   // radio id → preset key

    /** Called-from framing (set when opened from a call). */
    private var fromCallDisplay: String? = null
    private var fromCallAt: String? = null

    private var saving = false

    internal val currentDraft: NewPersonDraft
        get() = draft

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Bundle.getInt yields 0 when the key is absent, so a fromCallId of 0 means the screen was
        // not opened from a call.
        draft = draft.copy(fromCallId = args?.getInt(ARG_FROM_CALL_ID) ?: 0)
        fromCallDisplay = args?.getString(ARG_FROM_CALL_DISPLAY)
        fromCallAt = args?.getString(ARG_FROM_CALL_AT)
        // A saved draft replaces the whole buffer, fromCallId included, so typed text and the
        // chosen preset survive recreation.
        savedInstanceState?.getString(STATE_DRAFT)?.let {
            draft = alfredJson.decodeFromString(NewPersonDraft.serializer(), it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DRAFT, alfredJson.encodeToString(NewPersonDraft.serializer(), draft))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminAddPersonBinding.bind(view)
        bindHeader(binding.header, R.string.admin_add_person)
        stateViews = AdminStateViews(binding.state) { refresh() }

        binding.addName.doAfterTextChanged {
            draft = draft.copy(name = it?.toString().orEmpty())
            binding.layoutAddName.error = null
        }
        binding.addNotes.doAfterTextChanged { draft = draft.copy(notes = it?.toString().orEmpty()) }
        binding.addPresets.setOnCheckedChangeListener { _, checkedId ->
            presetIds[checkedId]?.let { draft = draft.copy(preset = it) }
        }
        binding.addSave.setOnClickListener { save() }

        // Who dialled, and when.
        binding.addFromCallText.text = getString(
            R.string.admin_add_from_call,
            fromCallDisplay ?: getString(R.string.admin_unknown),
            AdminUi.ago(fromCallAt).ifEmpty { getString(R.string.admin_unknown) },
        )

        collect(combine(store.tools, store.gate) { tools, gate -> tools to gate }) { (tools, gate) ->
            stateViews.render(gate, tools)
            renderPresets(tools.value)
            // While a save is in flight the button stays off even if the gate allows mutations.
            binding.addSave.isEnabled = gate.canMutate && !saving
        }
        refresh()
    }

    override fun onDestroyView() {
        _binding = null
        // Clearing the ids makes the next view rebuild its radio group; otherwise the key
        // comparison in renderPresets would match and leave the new group empty.
        presetIds = emptyMap()
        super.onDestroyView()
    }

    private fun refresh(): Job = launch { store.loadTools() }

    /** Build the relationship radio group from the server's presets; rebuilt only when the keys change. */
    private fun renderPresets(catalogue: AdminToolsResponse?) {
        // The catalogue can emit with no view present; nothing is rendered then.
        val b = _binding ?: return
        catalogue ?: return
        // The server default fills in only when nothing is chosen, so a restored or user-picked
        // preset is kept.
        if (draft.preset == null) draft = draft.copy(preset = catalogue.defaultPreset)
        // Same keys in the same order means the group is current; rebuilding would drop the
        // checked button.
        if (presetIds.values.toList() == catalogue.presets.map { it.key }) return
        b.addPresets.removeAllViews()
        val ids = LinkedHashMap<Int, String>()
        catalogue.presets.forEach { p ->
            val rb = AdminUi.choiceRadio(b.addPresets.context, p.label, p.description)
            ids[rb.id] = p.key
            b.addPresets.addView(rb)
        }
        presetIds = ids
        // Re-checks the draft's preset; this fires the checked listener, which writes back the
        // same key.
        ids.entries.firstOrNull { it.value == draft.preset }?.let { b.addPresets.check(it.key) }
    }

    private fun save() {
        val b = _binding ?: return
        // A blank name never reaches the server; the error clears on the next edit.
        if (draft.name.isBlank()) {
            b.layoutAddName.error = getString(R.string.admin_add_name_required)
            return
        }
        saving = true
        b.addSave.isEnabled = false
        launch {
            val result = store.createPerson(draft.toBody())
            // The gate is read again here because the collector may not emit when the request
            // finishes.
            saving = false
            _binding?.addSave?.isEnabled = store.gate.value.canMutate
            when (result) {
                is AdminOutcome.Ok -> {
                    snack(result.summary)
                    // Hand off to the web portal for the new person.
                    navigate(
                        R.id.adminAddPersonFragment,
                        R.id.action_add_person_to_web,
                        AdminWebFragment.args(AdminWeb.person(result.value.id), result.value.displayName),
                    )
                }
                is AdminOutcome.Failed -> showError(result.error)
                is AdminOutcome.NeedsConfirm -> snack(result.detail)
            }
        }
    }

    /** A display_name error shows on the name field; others go to a snackbar unless the user isn't an admin. */
    private fun showError(error: AdminError) {
        val b = _binding ?: return
        // A display_name field error shows inline on the name field.
        if (error.fields.keys.any { it == "display_name" }) {
            b.layoutAddName.error = error.message
        } else if (error.kind != AdminError.Kind.NOT_ADMIN) {
            snack(error.message)
        }
    }

    companion object {
        private const val STATE_DRAFT = "draft"
        const val ARG_FROM_CALL_ID = "from_call_id"
        const val ARG_FROM_CALL_DISPLAY = "from_call_display"
        const val ARG_FROM_CALL_AT = "from_call_at"

        /** Args framing the caller of the given call. */
        fun argsFor(call: AdminCall): Bundle = bundleOf(
            ARG_FROM_CALL_ID to call.id,
            ARG_FROM_CALL_DISPLAY to call.aniDisplay,
            ARG_FROM_CALL_AT to call.startedAt,
        )
    }
}
