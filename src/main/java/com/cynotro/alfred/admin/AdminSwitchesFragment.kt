/*
 * Shows three on/off runtime switches and a numeric cache-token threshold, and sends each change
 * to the store. onViewCreated wires the listeners and subscribes to the combined switches and gate
 * flows. Every emission goes to render, which copies the server values into the widgets, enables
 * them according to the gate's canMutate, and fills in the last-change lines. User edits go
 * through wire or saveTokens; each awaits store.setSwitch and then re-renders from the store's
 * current values. The bindingSwitches flag is raised only inside render, so that programmatic
 * updates are not taken for user input.
 */
package com.cynotro.alfred.admin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentAdminSwitchesBinding
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runtime switches.
 */
class AdminSwitchesFragment : AdminFragment(R.layout.fragment_admin_switches) {

    /**
     * Nulled in onDestroyView. The helpers read this field and return early when it is null,
     * because coroutines launched from listeners can finish after the view is gone.
     */
    private var _binding: FragmentAdminSwitchesBinding? = null
    /**
     * Throws if read outside the onViewCreated–onDestroyView window, so only synchronous setup
     * code uses it.
     */
    private val binding get() = _binding!!

    private lateinit var stateViews: AdminStateViews

    /** Set while rendering so a programmatic update can't bounce back up as a user action. */
    private var bindingSwitches = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminSwitchesBinding.bind(view)
        bindHeader(binding.header, R.string.admin_card_switches)
        stateViews = AdminStateViews(binding.state, onRetry = ::refresh)

        wire(binding.switchVoiceTools, AdminSettingKeys.KEY_VOICE_TOOLS, R.string.admin_switch_voice_tools)
        wire(binding.switchGuests, AdminSettingKeys.KEY_GUESTS, R.string.admin_switch_guests)
        wire(binding.switchCache, AdminSettingKeys.KEY_CACHE_ALERTS, R.string.admin_switch_cache)

        binding.cacheTokens.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Skips edits made by render's setText; render calls updateTokens itself once the
                // flag is cleared.
                if (!bindingSwitches) updateTokens()
            }
        })
        binding.cacheTokens.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) saveTokens()
            // Returns true for every action, so the field consumes all IME actions, not only Done.
            true
        }
        binding.cacheTokensSave.setOnClickListener { saveTokens() }

        collect(combine(store.switches, store.gate) { a, b -> a to b }) { (loadable, gate) ->
            render(loadable, gate)
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroyView() {
        // Cleared before super so that late callbacks see null and bail out.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Passed as the retry action to AdminStateViews and also run on every resume.
     */
    private fun refresh(): Job = launch { store.loadSwitches() }

    /**
     * Sends the new value as soon as the switch is toggled, unless the change came from rendering.
     */
    private fun wire(sw: MaterialSwitch, key: String, @StringRes label: Int) {
        sw.setOnCheckedChangeListener { _, on ->
            if (bindingSwitches) return@setOnCheckedChangeListener
            // If the store's value is unchanged afterwards, for example because the call failed,
            // the following render flips the switch back to the stored state. That render runs
            // whether or not settle shows the toast.
            launch {
                settle(store.setSwitch(key, JsonPrimitive(on))) {
                    snack(getString(if (on) R.string.admin_switch_on_toast else R.string.admin_switch_off_toast, getString(label)))
                }
                // Re-render from the store's current state.
                render(store.switches.value, store.gate.value)
            }
        }
    }

    /**
     * Null when nothing is loaded yet or the response has no limits; both token helpers then stop
     * early.
     */
    private val limits get() = store.switches.value.value?.limits?.cacheAlertMinTokens

    private fun updateTokens() {
        val b = _binding ?: return
        val server = store.switches.value.value ?: return
        val range = limits ?: return
        // A null from parse means the text is rejected, and it drives both the error message and
        // the disabled Save button.
        val typed = range.parse(b.cacheTokens.text?.toString().orEmpty())

        b.layoutCacheTokens.error = if (typed == null) {
            // The bounds are formatted with digit grouping, e.g. min 1000 and max 100000 show as
            // "1,000" and "100,000" in an English locale.
            getString(R.string.admin_switch_cache_tokens_bad, "%,d".format(range.min), "%,d".format(range.max))
        } else {
            null
        }
        // Example: with a server value of 5000, typing "5000" leaves Save disabled, since saving
        // would change nothing.
        b.cacheTokensSave.isEnabled =
            store.gate.value.canMutate && typed != null && typed != server.settings.cacheAlertMinTokens
    }

    private fun saveTokens() {
        val b = _binding ?: return
        val range = limits
        val typed = if (range == null) null else range.parse(b.cacheTokens.text?.toString().orEmpty())
        // Invalid text, or missing limits, never reaches the store; updateTokens only refreshes
        // the error and the button state.
        if (typed == null) {
            updateTokens()
            return
        }
        launch {
            settle(store.setSwitch(AdminSettingKeys.KEY_CACHE_TOKENS, JsonPrimitive(typed)))
            render(store.switches.value, store.gate.value)
        }
    }

    private fun render(settings: Loadable<AdminSettingsResponse>, gate: AdminGate) {
        val b = _binding ?: return
        stateViews.render(gate, settings)

        val server = settings.value
        b.switchesContent.isVisible = server != null
        if (server == null) return

        // Raised only around the widget writes, so the checked-change and text listeners ignore
        // these updates.
        bindingSwitches = true
        b.switchVoiceTools.isChecked = server.settings.voiceToolsEnabled
        b.switchGuests.isChecked = server.settings.guestsEnabled
        b.switchCache.isChecked = server.settings.cacheAlertsEnabled
        // Don't yank the number out from under someone mid-edit.
        if (!b.cacheTokens.hasFocus() ||
            b.cacheTokens.text.isNullOrEmpty()
        ) {
            b.cacheTokens.setText(server.settings.cacheAlertMinTokens.toString())
        }
        bindingSwitches = false

        val mutable = gate.canMutate
        b.switchVoiceTools.isEnabled = mutable
        b.switchGuests.isEnabled = mutable
        b.switchCache.isEnabled = mutable
        b.cacheTokens.isEnabled = mutable
        // Run after the enable flags are set, so Save follows the fresh gate and server value.
        updateTokens()

        // Who last changed each setting, and when.
        b.switchVoiceToolsMeta.text = changed(server.meta[AdminSettingKeys.KEY_VOICE_TOOLS])
        b.switchGuestsMeta.text = changed(server.meta[AdminSettingKeys.KEY_GUESTS])
        b.switchCacheMeta.text = changed(server.meta[AdminSettingKeys.KEY_CACHE_ALERTS])
        b.cacheTokensMeta.text = changed(server.meta[AdminSettingKeys.KEY_CACHE_TOKENS])
    }

    /**
     * A setting with no meta entry reads as never changed. A null updatedBy falls back to the
     * unknown label.
     */
    private fun changed(meta: AdminSettingMeta?): String =
        if (meta == null) {
            getString(R.string.admin_switch_never_changed)
        } else {
            getString(
                R.string.admin_switch_changed,
                AdminUi.ago(meta.updatedAt),
                meta.updatedBy ?: getString(R.string.admin_unknown),
            )
        }
}
