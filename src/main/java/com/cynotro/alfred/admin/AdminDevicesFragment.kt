/*
 * Shows every paired device split into a live list and a collapsible revoked list, driven by the
 * store's devices and gate streams combined into one. onViewCreated sets up both lists, the toggle
 * and pull-to-refresh, then routes each combined emission into render. onResume, swipe and the
 * state views' retry all call refresh, which runs loadDevices. Revocation starts from a live row,
 * goes through confirmRevoke, and ends in revoke, which passes the store's answer to settle.
 */
package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentAdminDevicesBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine

/**
 * Paired Devices.
 *
 * Lists every device, active and revoked, with the paired one flagged `isThisDevice`. Revoking
 * another device asks for confirmation first; revoking THIS device goes straight to the store and,
 * once it lands, returns the caller to Home.
 */
class AdminDevicesFragment : AdminFragment(R.layout.fragment_admin_devices) {

    /**
     * Non-null only between onViewCreated and onDestroyView; coroutine code reads _binding so it
     * can skip work once the view is gone.
     */
    private var _binding: FragmentAdminDevicesBinding? = null
    private val binding get() = _binding!!
    private lateinit var stateViews: AdminStateViews

    /**
     * Set only by a swipe, so the spinner reflects loading for user pulls but not for the refresh
     * that onResume starts.
     */
    private var pulled = false
    /**
     * Kept outside render so the revoked section stays open or closed across data updates.
     */
    private var revokedOpen = false

    private val active = AdminDeviceAdapter(::confirmRevoke)
    /**
     * The callback is empty, so tapping a revoked row does nothing.
     */
    private val revoked = AdminDeviceAdapter {} // read-only rows

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminDevicesBinding.bind(view)
        bindHeader(binding.header, R.string.admin_card_devices)

        stateViews = AdminStateViews(binding.state) { refresh() }

        binding.devicesList.layoutManager = LinearLayoutManager(requireContext())
        AdminUi.calm(binding.devicesList)
        binding.devicesList.adapter = active

        binding.devicesRevoked.layoutManager = LinearLayoutManager(requireContext())
        AdminUi.calm(binding.devicesRevoked)
        binding.devicesRevoked.adapter = revoked

        binding.devicesRevokedToggle.setOnClickListener {
            revokedOpen = !revokedOpen
            binding.devicesRevoked.visibility = if (revokedOpen) View.VISIBLE else View.GONE
        }

        binding.devicesPairFooter.text = AdminUi.styled(getString(R.string.admin_devices_pair_footer))

        binding.adminRefresh.setOnRefreshListener {
            pulled = true
            refresh()
        }

        // A new value from either flow re-renders with the latest of both.
        collect(store.devices.combine(store.gate) { devices, gate -> devices to gate }) { (d, g) ->
            render(d, g)
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroyView() {
        binding.devicesList.adapter = null
        binding.devicesRevoked.adapter = null
        _binding = null
        super.onDestroyView()
    }

    private fun refresh() = launch {
        store.loadDevices()
        // Runs after loadDevices returns, and the view may already be destroyed by then, hence the
        // null-safe access.
        pulled = false
        _binding?.adminRefresh?.isRefreshing = false
    }

    private fun render(devices: Loadable<AdminDevicesResponse>, gate: AdminGate) {
        val b = _binding ?: return
        stateViews.render(gate, devices)
        // For example, a swipe sets pulled and devices.loading is true, so the spinner shows; a
        // refresh from onResume leaves pulled false, so it does not.
        b.adminRefresh.isRefreshing = pulled && devices.loading

        val all = devices.value?.devices.orEmpty()
        // partition puts matching items first, so rows with isRevoked true become revokedRows.
        val (revokedRows, liveRows) = all.partition { it.isRevoked }

        // Revoke is a mutation: the gate decides whether the rows are enabled.
        active.enabled = gate.canMutate
        active.submitList(liveRows)

        revoked.submitList(revokedRows)
        b.devicesRevokedToggle.visibility = if (revokedRows.isEmpty()) View.GONE else View.VISIBLE
        b.devicesRevokedToggle.text = getString(R.string.admin_devices_revoked, revokedRows.size)
        // Hides the list when nothing is revoked, even if revokedOpen was left true.
        b.devicesRevoked.visibility = if (revokedOpen && revokedRows.isNotEmpty()) View.VISIBLE else View.GONE

        // Device counts, folded onto the header. Empty until the first answer.
        b.header.adminHeaderStatus.text = AdminHomeModel.deviceCounts(devices.value)?.let { (live, admin) ->
            getString(R.string.admin_summary_devices, live, admin)
        } ?: ""
    }

    private fun confirmRevoke(device: AdminDevice) {
        if (device.isThisDevice) {
            // THIS device skips the confirmation dialog.
            revoke(device, null)
            return
        }
        AdminUi.confirm(
            requireContext(),
            AdminText.revokeDevice(device.label),
        ) { revoke(device, null) }
    }

    /**
     * The first call passes a null phrase; settle's retryWith calls revoke again with the value it
     * supplies.
     */
    private fun revoke(device: AdminDevice, phrase: String?): Job = launch {
        settle(
            store.revokeDevice(device.id, phrase),
            retryWith = { revoke(device, it) },
        ) { answer ->
            if (!answer.changed) {
                // The store reported no change.
                snack(getString(R.string.admin_device_already_revoked))
            }
            if (answer.device.isThisDevice) {
                // This device was revoked; return to Home.
                findNavController().popBackStack(R.id.homeFragment, false)
            }
        }
    }
}
