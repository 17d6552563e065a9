package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentAdminHomeBinding
import com.cynotro.alfred.databinding.ItemAdminBannerBinding
import com.cynotro.alfred.databinding.ItemAdminStripBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.JsonPrimitive

/**
 * The admin home: the system-status strip, the banner stack, and a tappable
 * card list.
 *
 * The fragment decides whether there is anything to show; [AdminHomeModel]
 * decides where each card and banner leads. The status strip opens its own
 * destination.
 */
class AdminHomeFragment : AdminFragment(R.layout.fragment_admin_home) {

    private var _binding: FragmentAdminHomeBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; coroutine and flow callbacks read
     * _binding instead, because they can finish after the view is gone.
     */
    private val binding get() = _binding!!

    private lateinit var stateViews: AdminStateViews

    /**
     * Whether the user started the current refresh by pulling, so the spinner
     * shows only for that pull. Cleared when the refresh finishes.
     */
    private var pullRequested = false

    private val cards = AdminCardAdapter { card -> open(card.key) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentAdminHomeBinding.bind(view).also { _binding = it }

        bindHeader(b.header, R.string.admin_title)
        stateViews = AdminStateViews(b.state) { refresh() }

        b.adminCards.layoutManager = LinearLayoutManager(requireContext())
        AdminUi.calm(b.adminCards)
        b.adminCards.adapter = cards
        b.adminStrip.setOnClickListener { open(AdminHomeModel.STRIP_SECTION) }
        b.adminRefresh.setOnRefreshListener {
            pullRequested = true
            refresh()
        }

        // Nothing renders until all three flows have emitted once; after that, a change in any of
        // them re-renders.
        collect(combine(store.visibility, store.gate, store.home) { v, g, h ->
            Triple(v, g, h)
        }) { (visibility, gate, home) -> render(visibility, gate, home) }
    }

    override fun onResume() {
        super.onResume()
        // Reload whenever the screen comes back into view.
        refresh()
    }

    override fun onDestroyView() {
        // The adapter must not outlive the view.
        binding.adminCards.adapter = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Re-reads the admin visibility, and — only when that says this device is
     * an admin — the admin home itself.
     */
    private fun refresh(): Job = launch {
        val visibility = store.refreshMe(true)
        if (visibility.isAdmin) store.loadHome()
        pullRequested = false
        // The refresh can outlive the view, so this is a no-op then. The spinner is stopped here
        // as well as in render, in case no new home state arrives.
        _binding?.adminRefresh?.isRefreshing = false
    }

    private fun render(visibility: AdminVisibility, gate: AdminGate, home: Loadable<HomeResponse>) {
        // A late emission after onDestroyView is dropped.
        _binding ?: return

        // Until visibility is confirmed there is no notice to show.
        val blocked = when {
            !visibility.confirmed -> null
            !visibility.deployed -> AdminText.NOT_DEPLOYED
            visibility.unauthorized -> visibility.detail ?: AdminText.REPAIR
            !visibility.isAdmin -> AdminText.notAdmin(visibility.clientId)
            else -> null
        }
        // Reloads from onResume or the retry button never show the spinner; only a pull that is
        // still loading does.
        binding.adminRefresh.isRefreshing = pullRequested && home.loading

        val data = home.value
        stateViews.render(gate, home, notice = blocked)

        val show = blocked == null && data != null
        binding.adminStrip.visibility = if (show && data.strip.isNotEmpty()) View.VISIBLE else View.GONE
        binding.adminBanners.visibility = if (show) View.VISIBLE else View.GONE
        binding.adminCards.visibility = if (show) View.VISIBLE else View.GONE
        // When nothing is shown, the old strip, banners and cards stay in their views, hidden,
        // until the next visible render.
        if (!show) return

        renderStrip(data.strip)
        renderBanners(data.banners, gate)
        cards.submitList(AdminHomeModel.routable(data.cards))
    }

    private fun renderStrip(items: List<HomeStripItem>) { with(_binding ?: return) {
        // Rows are reused when the count is unchanged and only rebound. For example, 3 items after
        // 3 rebinds the existing rows, while 4 after 3 rebuilds all 4 rows.
        if (adminStripItems.childCount != items.size) {
            adminStripItems.removeAllViews()
            repeat(items.size) { ItemAdminStripBinding.inflate(themed(adminStripItems), adminStripItems, true) }
        }
        items.forEachIndexed { i, item ->
            val row = ItemAdminStripBinding.bind(adminStripItems.getChildAt(i))
            row.stripLabel.text = item.label
            row.stripDot.contentDescription = "${item.label}: ${item.note}"
            AdminUi.tintDot(row.stripDot, AdminHomeModel.light(item.level).color())
        }
        adminStrip.contentDescription =
            getString(R.string.admin_strip_description) + " " +
                items.joinToString(". ") { "${it.label}: ${it.note}" }
    } }

    private fun renderBanners(banners: List<HomeBannerItem>, gate: AdminGate) { with(_binding ?: return) {
        // Banners are rebuilt on every render, so click listeners and the enabled state never
        // carry over from an earlier banner list.
        adminBanners.removeAllViews()
        banners.forEach { item ->
            val row = ItemAdminBannerBinding.inflate(themed(adminBanners), adminBanners, true)
            // The stroke colour follows the banner's severity.
            row.bannerCard.setStrokeColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (item.critical) R.color.admin_danger else R.color.admin_pending,
                ),
            )
            row.bannerText.text = item.text
            row.bannerAction.text = item.action.label
            when {
                item.action.go != null -> row.bannerAction.setOnClickListener { open(item.action.go) }
                item.action.enable != null -> {
                    // Gated like every other control: a banner that offers to
                    // switch something on is a write.
                    row.bannerAction.isEnabled = gate.canMutate
                    row.bannerAction.setOnClickListener { turnOn(item.action.enable) }
                }
                else -> row.bannerAction.visibility = View.GONE
            }
        }
    } }

    /** Turns a switch on from a banner and says so. */
    private fun turnOn(key: String): Job = launch {
        val outcome = store.setSwitch(key, JsonPrimitive(true))
        settle(outcome) {
            snack(
                getString(
                    R.string.admin_switch_on_toast,
                    getString(
                        if (key == AdminSettingKeys.KEY_GUESTS) R.string.admin_switch_guests
                        else R.string.admin_switch_voice_tools,
                    ),
                ),
            )
        }
        // Home is reloaded only after a successful write; a failed write leaves the current
        // banners as they are.
        if (outcome is AdminOutcome.Ok) store.loadHome()
    }

    private fun open(key: String) {
        when (val destination = AdminHomeModel.destination(key)) {
            // Keys that AdminHomeModel cannot route are ignored.
            null -> Unit
            is AdminDestination.Native -> navigate(R.id.adminHomeFragment, actionFor(destination.screen))
            is AdminDestination.Web -> navigate(
                R.id.adminHomeFragment,
                R.id.action_admin_to_web,
                AdminWebFragment.args(destination.route, titleFor(key)),
            )
        }
    }

    /** The navigation action for each native admin screen. */
    private fun actionFor(screen: NativeScreen): Int = when (screen) {
        NativeScreen.STRANGERS -> R.id.action_admin_to_strangers
        NativeScreen.DEVICES -> R.id.action_admin_to_devices
        NativeScreen.SWITCHES -> R.id.action_admin_to_switches
    }

    /**
     * Null when home hasn't loaded or no card has this key, for example "system" from the strip.
     */
    private fun titleFor(key: String): String? =
        store.home.value.value?.cards?.firstOrNull { it.key == key }?.title
}
