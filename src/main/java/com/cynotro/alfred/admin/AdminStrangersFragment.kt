/*
 * Shows the unknown-caller settings screen: a choice between taking a message and rejecting, a
 * notify switch, and up to five recent calls not marked known. The store's switches, unknownCalls
 * and gate flows are combined and drawn by render, which onResume refreshes through refresh. User
 * actions go through choose, set and fix, which call the store and pass each outcome to settle.
 * The gate's canMutate enables or disables every control.
 */
package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentAdminStrangersBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.JsonPrimitive

class AdminStrangersFragment : AdminFragment(R.layout.fragment_admin_strangers) {
    private var _binding: FragmentAdminStrangersBinding? = null
    /**
     * Throws once the view is destroyed, so render reads _binding directly instead.
     */
    private val binding get() = checkNotNull(_binding)
    private lateinit var stateViews: AdminStateViews
    // Set while render() updates the switch so its listener does not save the value back.
    private var bindingSwitch = false
    /**
     * The adapter is a field that outlives each view; onFix starts fix with the hint's callerId
     * and no confirmation phrase.
     */
    private val calls: AdminCallAdapter = AdminCallAdapter(
        onAdd = { call ->
            navigate(
                R.id.adminStrangersFragment,
                R.id.action_strangers_to_add_person,
                AdminAddPersonFragment.argsFor(call),
            )
        },
        onFix = { call, hint -> fix(call, hint.callerId, null) },
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminStrangersBinding.bind(view)
        bindHeader(binding.header, R.string.admin_card_strangers)
        stateViews = AdminStateViews(binding.state) { refresh() }
        binding.strangersCalls.layoutManager = LinearLayoutManager(requireContext())
        AdminUi.calm(binding.strangersCalls)
        binding.strangersCalls.adapter = calls
        binding.policyTakeMessage.setOnClickListener { choose(AdminSettingKeys.POLICY_TAKE_MESSAGE) }
        binding.policyReject.setOnClickListener { choose(AdminSettingKeys.POLICY_REJECT) }
        binding.strangersNotify.setOnCheckedChangeListener { _, checked ->
            if (!bindingSwitch) set(AdminSettingKeys.KEY_NOTIFY, JsonPrimitive(checked))
        }
        // combine emits whenever any of the three flows changes, so a new gate alone also redraws
        // the screen.
        collect(combine(store.switches, store.unknownCalls, store.gate) { s, c, g -> Triple(s, c, g) }) { (settings, unknown, gate) ->
            render(settings, unknown, gate)
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() = launch {
        store.loadSwitches()
        store.loadUnknownCalls()
    }

    private fun render(
        settings: Loadable<AdminSettingsResponse>,
        unknown: Loadable<CallsPage>,
        gate: AdminGate,
    ) {
        // A late emission or the set coroutine can reach render after onDestroyView, so it quietly
        // does nothing then.
        val b = _binding ?: return
        stateViews.render(gate, settings)
        val values = settings.value?.settings
        b.strangersContent.isVisible = values != null
        // Until settings load, the content stays hidden and only the state views show loading or
        // error.
        values ?: return

        // Any policy other than POLICY_REJECT, including an unrecognised one, shows the
        // take-message option as selected.
        val unanswered = values.unknownCallerPolicy == AdminSettingKeys.POLICY_REJECT
        val stroke = resources.getDimensionPixelSize(R.dimen.admin_selected_stroke)
        b.policyTakeMessageRadio.isChecked = !unanswered
        b.policyRejectRadio.isChecked = unanswered
        // Skips the radio animation so repeated renders don't replay it.
        b.policyTakeMessageRadio.jumpDrawablesToCurrentState()
        b.policyRejectRadio.jumpDrawablesToCurrentState()
        b.policyTakeMessage.strokeWidth = if (!unanswered) stroke else 0
        b.policyReject.strokeWidth = if (unanswered) stroke else 0
        b.policyReject.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.admin_pending))
        b.policyTakeMessage.isEnabled = gate.canMutate
        b.policyReject.isEnabled = gate.canMutate

        // Setting isChecked fires the listener, and the flag stops it from writing the stored
        // value straight back.
        bindingSwitch = true
        b.strangersNotify.isChecked = values.notifyUnknownCall
        bindingSwitch = false
        b.strangersNotify.isEnabled = gate.canMutate

        // For example, a page of 8 calls with 3 known shows 5 rows; the empty label appears only
        // once a page has loaded and no rows remain.
        val rows = unknown.value?.calls.orEmpty().filterNot { it.known }.take(5)
        calls.enabled = gate.canMutate
        calls.submitList(rows)
        b.strangersCallsEmpty.isVisible = unknown.value != null && rows.isEmpty()
    }

    private fun choose(policy: String) {
        // Does nothing until settings load or when the policy is unchanged; rejecting first needs
        // a confirmation dialog.
        val current = store.switches.value.value?.settings?.unknownCallerPolicy ?: return
        if (policy == current) return
        if (policy == AdminSettingKeys.POLICY_REJECT) {
            AdminUi.confirm(requireContext(), AdminText.dontAnswer()) {
                set(AdminSettingKeys.KEY_POLICY, JsonPrimitive(policy))
            }
        } else {
            set(AdminSettingKeys.KEY_POLICY, JsonPrimitive(policy))
        }
    }

    private fun fix(call: AdminCall, callerId: Int, confirm: String?): Job = launch {
        val outcome = store.fixNumber(callerId, call.id, confirm)
        // The lambda reruns fix with whatever phrase it receives, keeping the same call and
        // callerId.
        settle(outcome, { phrase -> fix(call, callerId, phrase) })
    }

    private fun set(key: String, value: JsonPrimitive) = launch {
        val outcome = store.setSwitch(key, value)
        // Renders from the store's current values right after saving; if the value was not stored,
        // the switch moves back.
        settle(outcome) { snack(getString(R.string.admin_strangers_saved)) }
        render(
            store.switches.value,
            store.unknownCalls.value,
            store.gate.value,
        )
    }

    override fun onDestroyView() {
        // Detaching the adapter first stops the RecyclerView in the dead view from keeping it.
        binding.strangersCalls.adapter = null
        _binding = null
        super.onDestroyView()
    }
}
