/*
 * Turns a submitted list of HomeCard values into rows. Each bind fills title, summary, alert
 * marker and a spoken description from one card. DiffUtil matches old and new lists by key first,
 * then by equality.
 */
package com.cynotro.alfred.admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.databinding.ItemAdminCardBinding

// The home screen's card list. A tap on a card hands it to onOpen. Pure render.
class AdminCardAdapter(private val onOpen: (HomeCard) -> Unit) :
    ListAdapter<HomeCard, AdminCardAdapter.Row>(DIFF) {

    class Row(val binding: ItemAdminCardBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(ItemAdminCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val card = getItem(position)
        holder.binding.cardTitle.text = card.title
        holder.binding.cardSummary.text = card.line
        /**
         * GONE rather than INVISIBLE, so cards without an alert reserve no space for the marker.
         */
        holder.binding.cardAlert.visibility = if (card.alert) View.VISIBLE else View.GONE
        /**
         * Alert cards add the extra spoken phrase so screen readers also hear what the marker
         * shows.
         */
        holder.binding.cardRoot.contentDescription =
            if (card.alert) "${card.title}. ${card.line}. Needs a look." else "${card.title}. ${card.line}."
        /**
         * The lambda captures this bound card, so after a recycled row is rebound, a tap opens its
         * current card.
         */
        holder.binding.cardRoot.setOnClickListener { onOpen(card) }
    }

    private companion object {
        // Identity is the stable key; content equality decides whether a row rebinds.
        val DIFF = object : DiffUtil.ItemCallback<HomeCard>() {
            // Same key but unequal contents counts as a change: the row updates in place instead
            // of being removed and reinserted.
            override fun areItemsTheSame(a: HomeCard, b: HomeCard) = a.key == b.key
            override fun areContentsTheSame(a: HomeCard, b: HomeCard) = a == b
        }
    }
}
