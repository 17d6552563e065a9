package com.cynotro.alfred.home

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.BriefingPoller
import com.cynotro.alfred.briefings.BriefingStore
import com.cynotro.alfred.briefings.BriefingsSheet
import com.cynotro.alfred.call.CallLauncher
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.PairLink
import com.cynotro.alfred.databinding.FragmentHomeBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.notify.Notifier
import com.cynotro.alfred.push.Push
import com.cynotro.alfred.settings.SettingsFragment
import com.cynotro.alfred.todo.NewTodoFragment
import com.cynotro.alfred.todo.TodoStore
import com.cynotro.alfred.update.UpdateChecker
import com.cynotro.alfred.work.AlfredWork
import com.cynotro.alfred.work.BriefingWorker
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Home screen: status line, the five action tiles, the inbox chip and,
 * while unpaired, a banner with the pairing entry points.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    private companion object {
        const val TAG = "HomeFragment"
    }

    private var _binding: FragmentHomeBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView. Code that can run after a suspension or
     * from a callback reads _binding and bails out on null.
     */
    private val binding get() = _binding!!

    /** POST_NOTIFICATIONS prompt; creates the notification channel once granted. */
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) Notifier.ensureChannel(requireContext())
        }

    /** CALL_PHONE prompt; tells the user on denial and places the call either way. */
    private val requestCallPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) toast(getString(R.string.call_permission_denied))
            // The call is attempted whether or not the permission was granted. A denial only adds
            // the toast first.
            placeCall()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentHomeBinding.bind(view)
        HomeTiles.arrange(
            binding.homeTiles,
            listOf(
                binding.btnVoiceNote,
                binding.btnCall,
                binding.btnTodo,
                binding.btnNotes,
                binding.btnT3,
            ),
            binding.btnTodo,
            resources.getDimensionPixelSize(R.dimen.home_tile_margin),
        )
        listOf(
            binding.subVoiceNote,
            binding.subCall,
            binding.subNotes,
            binding.subT3,
        ).forEach(HomeTiles::fitSubtitle)

        binding.btnVoiceNote.setOnClickListener { navigate(R.id.action_home_to_voice_note) }
        binding.btnCall.setOnClickListener { onCallTapped() }
        binding.btnTodo.setOnClickListener { navigate(R.id.action_home_to_todo_list) }
        binding.btnTodo.setOnSwipeUp { navigate(R.id.action_home_to_new_todo, bundleOf(NewTodoFragment.ARG_STAY to true)) }
        binding.btnNotes.setOnClickListener { navigate(R.id.action_home_to_notes) }
        binding.btnT3.setOnClickListener { navigate(R.id.action_home_to_t3) }
        binding.btnSettings.setOnClickListener { navigate(R.id.action_home_to_settings) }
        binding.btnAdmin.setOnClickListener { navigate(R.id.action_home_to_admin) }
        binding.homePasteLink.setOnClickListener { pastePairLink() }
        binding.homeEnterCode.setOnClickListener { navigate(R.id.action_home_to_settings, SettingsFragment.enterCodeArgs()) }
        binding.homePairingDocs.setOnClickListener { openPairingDocs() }
        binding.repliesChip.setOnClickListener {
            // Opening the inbox is its own opt-in moment: the user has just
            // chosen to read replies, which is exactly the context where a
            // notification permission prompt makes sense.
            askForNotificationsOnce(force = true)
            // The prompt is forced here, so it skips the wait for a first briefing sync.
            BriefingsSheet.show(parentFragmentManager)
        }

        // Attention badges — derived live from the local briefing and todo stores.
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops while the view is below STARTED and restarts on return, so badges
            // are recomputed on each start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    BriefingStore.get(ctx).state,
                    TodoStore.get(ctx).state,
                ) { briefings, todos ->
                    Badges.from(todos.todos, briefings.briefings, TodoStore.get(ctx).now())
                }.collect {
                    // This can run on every emission. The notificationsAsked flag keeps the prompt
                    // to one.
                    renderBadges(it)
                    // Offer the notification prompt once it is relevant.
                    askForNotificationsOnce()
                }
            }
        }
        // Poll briefings for as long as the view lifecycle is active.
        BriefingPoller.attach(viewLifecycleOwner, ctx)

        // Admin button — shown only while the admin visibility store reports an
        // admin. Reactive, so the button appears without a restart.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Visibility follows each emission. GONE also removes the button from the layout.
                Alfred.admin(ctx).visibility.collect { v ->
                    _binding?.btnAdmin?.visibility = if (v.isAdmin) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Navigate only when HomeFragment is actually the current destination, so a
     * tap that lands during a transition cannot fire the action from another screen.
     */
    private fun navigate(actionId: Int, args: Bundle? = null) {
        val nav = findNavController()
        // Actions are defined on the home destination, so firing one from elsewhere would fail.
        if (nav.currentDestination?.id != R.id.homeFragment) return
        nav.navigate(actionId, args)
    }

    override fun onResume() {
        super.onResume()
        // Pairing, phone number and config can change in Settings, so all of these re-run each
        // time Home resumes.
        renderUnpaired()
        renderCallSubtitle()
        refreshStatus()
        scheduleBackgroundPoll()
        refreshAdmin()
        refreshConfig()
        checkForUpdates()
    }

    /** Refresh the cached admin status (no-op when unpaired). */
    private fun refreshAdmin() {
        val app = requireContext().applicationContext
        if (!Alfred.settings(app).isPaired) return
        // Runs in the view's scope, so it is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch { Alfred.admin(app).refreshMe() }
    }

    /** Refresh the server-provided config. No-op when unpaired. */
    private fun refreshConfig() {
        val app = requireContext().applicationContext
        if (!Alfred.settings(app).isPaired) return
        viewLifecycleOwner.lifecycleScope.launch {
            Alfred.refreshConfig(app)
        }
    }

    /** Check for an app update on resume. No-op when unpaired. */
    private fun checkForUpdates() {
        val app = requireContext().applicationContext
        if (!Alfred.settings(app).isPaired) return
        viewLifecycleOwner.lifecycleScope.launch {
            UpdateChecker.checkOnResume(app)
        }
    }

    override fun onDestroyView() {
        // Cleared so that later async callbacks see null instead of a detached view.
        _binding = null
        super.onDestroyView()
    }

    private fun onCallTapped() {
        val settings = Alfred.settings(requireContext())
        if (settings.phoneNumber.isBlank()) {
            toast(getString(R.string.call_no_number))
            return
        }
        // The permission is needed only for immediate calls. Otherwise the call goes ahead without
        // asking.
        if (settings.callImmediately && !CallLauncher.hasCallPermission(requireContext())) {
            requestCallPermission.launch(Manifest.permission.CALL_PHONE)
            return
        }
        placeCall()
    }

    private fun placeCall() {
        val settings = Alfred.settings(requireContext())
        val outcome = CallLauncher.launch(
            requireContext(),
            settings.phoneNumber,
            settings.callImmediately,
        )
        // A null outcome is treated as no app able to handle the call.
        if (outcome == null) {
            toast(getString(R.string.call_no_dialer))
        }
    }

    /** Show the unpaired banner only until the device is paired. */
    private fun renderUnpaired() {
        val b = _binding ?: return
        b.homeUnpaired.visibility =
            if (Alfred.settings(requireContext()).isPaired) View.GONE else View.VISIBLE
    }

    /** Paste a pairing/portal link from the clipboard and open it in Settings. */
    private fun pastePairLink() {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The itemCount check avoids getItemAt(0) on an empty clip. A missing clip yields null
        // text, and that goes down the bad-link path.
        val text = cm?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        val link = PairLink.parse(text)
        if (link == null) {
            Toast.makeText(requireContext(), R.string.settings_pair_link_bad, Toast.LENGTH_LONG).show()
            return
        }
        navigate(R.id.action_home_to_settings, SettingsFragment.argsFor(link))
    }

    private fun openPairingDocs() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_pairing_docs_url)))
        // This covers startActivity failing when nothing can open the link, such as having no
        // browser.
        runCatching { startActivity(intent) }
            .onFailure { toast(getString(R.string.t3_no_browser)) }
    }

    /** Set status dot/text from backend reachability, not local pairing. Paired
     *  fields alone can be true while the configured backend is down or has a
     *  degraded action path. */
    private fun refreshStatus() {
        val settings = Alfred.settings(requireContext())
        if (!settings.isPaired) {
            setStatus(R.string.status_not_paired, R.color.dot_unknown)
            return
        }

        // Until the health check returns, the status reads paired with a neutral dot.
        setStatus(R.string.status_paired, R.color.dot_unknown)
        viewLifecycleOwner.lifecycleScope.launch {
            val health = Alfred.api(requireContext()).actionsHealth()
            // The view may be gone by the time the request returns.
            if (_binding == null) return@launch
            when (health) {
                is ApiResult.Ok ->
                    if (health.value.ok) {
                        setStatus(R.string.status_paired, R.color.dot_ok)
                    } else {
                        setStatus(degradedLabel(health.value.failing), R.color.dot_warn)
                    }
                is ApiResult.Failure ->
                    if (health.error == AlfredApi.BAD_BASE_URL) {
                        setStatus(getString(R.string.status_bad_base_url), R.color.dot_bad)
                    } else {
                        setStatus(degradedLabel(emptyList()), R.color.dot_warn)
                    }
                else -> setStatus(R.string.status_offline, R.color.dot_bad)
            }
        }
    }

    private fun degradedLabel(failing: List<String>): String =
        if (failing.isEmpty()) {
            getString(R.string.status_degraded)
        } else {
            // For example, failing = ["a", "b"] yields the detail string with "a, b".
            getString(R.string.status_degraded_detail, failing.joinToString(", "))
        }

    /** Call tile subtitle for the configured number. Re-read from settings on
     *  resume so a settings change is reflected the next time Home is shown. */
    private fun renderCallSubtitle() {
        val b = _binding ?: return
        b.subCall.text = HomeCopy.callSubtitle(resources, Alfred.settings(requireContext()).phoneNumber)
    }

    /** Render tile counts and the inbox chip. */
    internal fun renderBadges(counts: BadgeCounts) {
        val b = _binding ?: return
        val ctx = requireContext()
        // Todo count: highlighted when something needs review.
        b.todoBadge.text = HomeCopy.todoSubtitle(resources, counts)
        b.todoBadge.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (counts.hasNeedsReview) R.color.todo_badge else R.color.alfred_on_surface,
            ),
        )

        // Inbox chip: shown when paired or when replies exist; accented while
        // replies are waiting.
        val paired = Alfred.settings(ctx).isPaired
        // A reply waiting on an unpaired device still shows the chip.
        b.repliesChip.isVisible = paired || counts.hasReplies
        b.repliesChip.text = HomeCopy.inboxChip(resources, counts.unreadReplies)
        b.repliesChip.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (counts.hasReplies) R.color.reply_accent else R.color.alfred_muted,
            ),
        )
    }

    /**
     * Ask for notification permission at most once per install, and only for a
     * paired device. Unless [force] is set, waits until briefings have synced
     * at least once. If the permission is already held, only the channel is set up.
     */
    private fun askForNotificationsOnce(force: Boolean = false) {
        val ctx = requireContext()
        val settings = Alfred.settings(ctx)
        // Once notificationsAsked is set, the prompt is never shown again, even after a denial.
        if (!settings.isPaired || settings.notificationsAsked) return
        // Without force, the prompt is held back until briefings have synced at least once.
        if (!force && BriefingStore.get(ctx).state.value.syncedAt == null) return
        if (Notifier.hasPermission(ctx)) {
            Notifier.ensureChannel(ctx)
            // The flag is set here too, so later calls return early instead of re-running the
            // check.
            settings.notificationsAsked = true
            return
        }
        // The flag is set before launching, so an emission arriving while the dialog is open
        // cannot start a second request.
        settings.notificationsAsked = true
        requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Keep the periodic background briefing poll in step with pairing state.
     *
     * Paired  → enqueue [BriefingWorker] and sync the push token.
     * Unpaired → cancel the poll.
     *
     * KEEP preserves the cadence across app opens. Guarded so an unavailable
     * WorkManager can never crash the Home screen.
     */
    private fun scheduleBackgroundPoll() {
        val ctx = requireContext().applicationContext
        val paired = Alfred.settings(ctx).isPaired
        // Any exception from scheduling or cancelling is caught and logged. It never reaches the
        // screen.
        runCatching {
            if (paired) {
                // KEEP leaves an already-enqueued poll and its schedule untouched.
                AlfredWork.manager(ctx).enqueueUniquePeriodicWork(
                    AlfredWork.BRIEFING_POLL,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(
                        BriefingWorker::class.java,
                        AlfredWork.MIN_PERIOD_MINUTES,
                        TimeUnit.MINUTES,
                    )
                        .setConstraints(AlfredWork.connected)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, AlfredWork.backoffSeconds(), TimeUnit.SECONDS)
                        .build(),
                )
                // Keep the push token registered with the backend.
                Push.syncToken(ctx)
            } else {
                // Unpairing stops the periodic poll under the same unique name.
                AlfredWork.cancel(ctx, AlfredWork.BRIEFING_POLL)
            }
        }.onFailure { Log.w(TAG, "WorkManager unavailable (${it::class.java.simpleName})") }
    }

    private fun setStatus(textRes: Int, dotColorRes: Int) =
        setStatus(getString(textRes), dotColorRes)

    private fun setStatus(text: String, dotColorRes: Int) {
        val b = _binding ?: return
        b.statusText.text = text
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // uses of bg_status_dot.
        val dot = ContextCompat.getDrawable(requireContext(), R.drawable.bg_status_dot)?.mutate()
        if (dot != null) {
            DrawableCompat.setTint(dot, ContextCompat.getColor(requireContext(), dotColorRes))
            b.statusDot.background = dot
        }
    }

    private fun toast(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }
}
