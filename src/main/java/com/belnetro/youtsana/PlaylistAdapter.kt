/*
 * Rows come from a list that callers either swap whole through items or change one entry at a
 * time. Each change is paired with the matching RecyclerView notify call. Click listeners are set
 * once per holder and read its position at click time, so they stay correct after inserts and
 * removals.
 */
package com.belnetro.youtsana

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.belnetro.youtsana.databinding.ItemPlaylistBinding

/**
 * Playlist rows. The row binds no delete view, so a long-press stands for delete; both callbacks
 * get the row's adapter position.
 */
class PlaylistAdapter(
    private val onItemClick: (Int) -> Unit,
    private val onDeleteClick: (Int) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    var items: MutableList<PlaylistItem> = mutableListOf()
        set(value) {
            // The adapter keeps the given list itself, so addItem and removeItem also change the
            // caller's list.
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(val binding: ItemPlaylistBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(ItemPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        holder.binding.root.setOnClickListener {
            // NO_POSITION occurs while the row is being removed or laid out, and a tap then does
            // nothing.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onItemClick)
        }
        holder.binding.root.setOnLongClickListener {
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onDeleteClick)
            // Returning true consumes the long-press so no click follows it.
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        holder.binding.tvAuthor.text = item.author
        holder.binding.ivThumb.load(item.thumbUrl)
    }

    override fun getItemCount() = items.size

    fun addItem(item: PlaylistItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * The position must be within 0 until items.size, or removeAt throws.
     */
    fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clearAll() {
        items.clear()
        notifyDataSetChanged()
    }
}
