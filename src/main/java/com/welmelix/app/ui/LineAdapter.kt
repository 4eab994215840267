/*
 * Shows a list of read-only Line rows in a RecyclerView. submit swaps in a new list and redraws
 * it, onCreateViewHolder inflates item_line, and onBindViewHolder copies each Line's fields onto
 * the Holder's views. Holders are recycled, so every bind resets each view's tint, typeface,
 * visibility and listeners instead of relying on earlier state.
 */
package com.welmelix.app.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator

class LineAdapter : RecyclerView.Adapter<LineAdapter.Holder>() {

    private var lines: List<Line> = emptyList()

    /**
     * Replaces the whole list and rebinds every row with no diffing, so callers pass a complete
     * new list each time.
     */
    fun submit(list: List<Line>) {
        lines = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_line, parent, false))

    override fun getItemCount() = lines.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        val line = lines[position]
        h.icon.setImageResource(line.icon)
        // A row may carry its own icon tint; else the tint the layout gave the icon.
        h.icon.imageTintList = if (line.tint != 0) ColorStateList.valueOf(line.tint) else h.tint
        h.title.text = line.title
        h.title.typeface = if (line.unread) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        h.info.text = line.info
        h.info.visibility = if (line.info.isEmpty()) View.GONE else View.VISIBLE
        h.bar.visibility = if (line.progress >= 0) View.VISIBLE else View.GONE
        // A negative progress hides the bar and stores 0. For example, -1 gives GONE and 0, while
        // 40 gives VISIBLE and 40.
        h.bar.progress = line.progress.coerceAtLeast(0)
        h.value.text = line.value
        h.value.visibility = if (line.value.isEmpty()) View.GONE else View.VISIBLE
        // Lines are read-only rows: the switch stays hidden.
        h.sw.visibility = View.GONE
        h.more.visibility = if (line.more != null) View.VISIBLE else View.GONE
        if (line.moreIcon != 0) {
            h.more.setImageResource(line.moreIcon)
            h.more.contentDescription = line.moreLabel
        }
        // Listeners are set on every bind so a recycled row never keeps the previous Line's
        // actions. A null action makes the tap do nothing.
        h.more.setOnClickListener { line.more?.invoke() }
        h.itemView.setOnClickListener { line.click?.invoke() }
        h.itemView.isClickable = line.click != null
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.lineIcon)
        val title: TextView = v.findViewById(R.id.lineTitle)
        val info: TextView = v.findViewById(R.id.lineInfo)
        val bar: LinearProgressIndicator = v.findViewById(R.id.lineProgress)
        val more: ImageButton = v.findViewById(R.id.lineMore)
        val value: TextView = v.findViewById(R.id.lineValue)
        val sw: MaterialSwitch = v.findViewById(R.id.lineSwitch)
        /**
         * The layout's icon tint, read before any bind changes it, so rows with tint 0 can go back
         * to it after recycling.
         */
        val tint = icon.imageTintList
    }
}
