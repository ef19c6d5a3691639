/*
 * Search result rows are kept in a private list that only submitList and appendList change.
 * submitList replaces everything and redraws, and appendList adds a page after the current rows.
 */
package com.belnetro.youtsana

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.belnetro.youtsana.databinding.ItemVideoSearchBinding

/**
 * Search result rows; a tap hands the row's item to onVideoClick.
 */
class VideoSearchAdapter(
    private val onVideoClick: (SearchVideoItem) -> Unit
) : RecyclerView.Adapter<VideoSearchAdapter.ViewHolder>() {

    /**
     * Incoming lists are copied in with addAll, so later changes to a list passed in do not change
     * the rows.
     */
    private val items = mutableListOf<SearchVideoItem>()

    class ViewHolder(val binding: ItemVideoSearchBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemVideoSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.itemTitle.text = item.title
        holder.binding.itemChannel.text = item.uploaderName
        holder.binding.itemDuration.text = item.duration
        holder.binding.itemViews.text = item.viewCount
        holder.binding.itemThumbnail.load(item.thumbnailUrl)
        // The listener is set again on each bind, capturing the item bound at that moment.
        holder.binding.root.setOnClickListener { onVideoClick(item) }
    }

    override fun getItemCount() = items.size

    /** Replaces all rows with a new result list. */
    fun submitList(newItems: List<SearchVideoItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /** Adds the next page's rows after the current ones. */
    fun appendList(moreItems: List<SearchVideoItem>) {
        // With 20 rows and 10 more, this notifies an insert of 10 rows starting at position 20.
        val start = items.size
        items.addAll(moreItems)
        notifyItemRangeInserted(start, moreItems.size)
    }
}
