package com.cynotro.alfred.home

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Lays out the home tiles: two to a row, the wide tile on a row of its own. */
object HomeTiles {

    /**
     * Moves [tiles], in order, into rows of [container]; [wide] fills its own row, the others pair
     * up. Rows share the height equally and every tile gets [marginPx] on each side.
     */
    fun arrange(container: LinearLayout, tiles: List<View>, wide: View, marginPx: Int) {
        tiles.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        container.removeAllViews()
        container.orientation = LinearLayout.VERTICAL
        var row: LinearLayout? = null
        for (tile in tiles) {
            if (tile === wide || row == null || row.childCount == 2) {
                row = LinearLayout(container.context).apply { orientation = LinearLayout.HORIZONTAL }
                container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            row.addView(
                tile,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    setMargins(marginPx, marginPx, marginPx, marginPx)
                },
            )
            // Nothing joins the wide tile's row.
            if (tile === wide) row = null
        }
    }

    /** Keeps [subtitle] within its tile: at most two lines, ellipsized. */
    fun fitSubtitle(subtitle: TextView) {
        subtitle.maxLines = 2
        subtitle.ellipsize = TextUtils.TruncateAt.END
    }
}
