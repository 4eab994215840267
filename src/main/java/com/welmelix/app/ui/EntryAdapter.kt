/*
 * Binds a list of Row values into list rows or grid cells for a RecyclerView. The grid flag picks
 * the view type and with it the layout, and submit swaps the whole list and redraws every item.
 * Each bind fills in the name, subtitle, markers and kind tile. For picture entries it starts a
 * thumbnail load, and for anything else it cancels one. Taps and long presses go to the two
 * callbacks. The grid and showMore flags are read only at bind time, so a change shows on rows
 * bound after it.
 */
package com.welmelix.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.welmelix.app.R
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Root
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Thumbs

/**
 * Shows entries, or roots, as list rows or grid cells:
 * - every row shows its kind as a tile, pictures load their thumbnail into it;
 * - markers for favorite / saved for offline / public link;
 * - a more button and a long press open the entry's actions.
 */
class EntryAdapter(
    private val onClick: (Row) -> Unit,
    private val onMore: (Row) -> Unit,
) : RecyclerView.Adapter<EntryAdapter.Holder>() {

    /**
     * Only submit replaces the list, and it redraws everything, so views never show a stale list.
     */
    var rows: List<Row> = emptyList()
        private set
    var showMore = true
    var grid = false

    fun submit(list: List<Row>) {
        rows = list
        @Suppress("NotifyDataSetChanged")
        notifyDataSetChanged()
    }

    /**
     * Every position gets the same type: 1 means grid and 0 means list, and onCreateViewHolder
     * maps it back to a layout.
     */
    override fun getItemViewType(position: Int) = if (grid) 1 else 0

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == 1) R.layout.item_entry_grid else R.layout.item_entry
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        val e = row.entry
        // Personal and team roots show a localized label, while any other root type shows its own
        // name.
        holder.name.text = if (row.root != null) {
            when (row.root.type) {
                "personal" -> holder.name.context.getString(R.string.root_personal)
                "team" -> holder.name.context.getString(R.string.root_team)
                else -> row.root.name
            }
        } else {
            e.name
        }
        holder.info.text = row.subtitle
        // In list mode an empty subtitle hides the line, but grid mode always keeps it visible.
        holder.info.isGone = row.subtitle.isEmpty() && !grid

        // Star, offline and link markers appear only on entries, never on roots.
        holder.star.isGone = !(row.root == null && e.star)
        // The offline marker is also skipped for folders.
        holder.pin.isGone = !(row.root == null && !e.dir && Offline.has(e.id))
        holder.link.isGone = !(row.root == null && e.link)
        holder.more.isVisible = showMore && row.root == null
        holder.more.contentDescription = holder.more.context.getString(R.string.more_for, e.name)

        // The real thumbnail loads asynchronously; without it the kind tile shows.
        holder.icon.scaleType = ImageView.ScaleType.FIT_CENTER
        // Reset to the layout's own padding, because a recycled view may still be cropped and
        // unpadded from an earlier thumbnail.
        holder.icon.setPadding(holder.pad, holder.pad, holder.pad, holder.pad)
        Ui.tile(holder.tile, holder.icon, if (row.root != null) null else e, row.root)
        // Grid cells pass an empty avatar, so only list rows of roots show the owner's avatar.
        Ui.avatar(holder.tile, if (grid) "" else (row.root?.ownerAvatar ?: ""), false)

        if (row.root == null && e.isPicture && e.hash.isNotEmpty()) {
            // Grid cells request 480 px thumbnails and list rows request 160 px.
            val px = if (grid) 480 else 160
            Thumbs.load(holder.icon, e.id, e.hash, px) { ok ->
                if (ok) {
                    holder.icon.imageTintList = null
                    holder.icon.setPadding(0, 0, 0, 0)
                    holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
        } else {
            // Cancels any load still pending on this recycled view.
            Thumbs.cancel(holder.icon)
        }

        holder.itemView.setOnClickListener { onClick(row) }
        holder.itemView.setOnLongClickListener {
            // A long press is consumed only when actions are offered; otherwise returning false
            // leaves it unhandled.
            if (showMore && row.root == null) {
                onMore(row); true
            } else false
        }
        holder.more.setOnClickListener { onMore(row) }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val tile: View = v.findViewById(R.id.entryTile)
        val icon: ImageView = v.findViewById(R.id.entryIcon)
        val name: TextView = v.findViewById(R.id.entryName)
        val info: TextView = v.findViewById(R.id.entryInfo)
        val star: ImageView = v.findViewById(R.id.entryStar)
        val pin: ImageView = v.findViewById(R.id.entryOffline)
        val link: ImageView = v.findViewById(R.id.entryLink)
        val more: View = v.findViewById(R.id.entryMore)
        /**
         * The padding is read once, at creation, before any thumbnail clears it.
         */
        val pad = icon.paddingLeft

        init {
            tile.clipToOutline = true
        }
    }
}
