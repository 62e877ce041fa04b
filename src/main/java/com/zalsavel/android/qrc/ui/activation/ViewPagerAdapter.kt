/*
 * Binds the activation carousel's pages to views. setContent swaps in a new item list and redraws
 * every page, and each bound page shows the image and text of the item at its position.
 */
package com.zalsavel.android.qrc.ui.activation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.android.qrc.sdk.api.R

/**
 * Pages of the activation carousel: an image above its text.
 */
internal class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {
    /**
     * Empty until setContent is called, so the carousel shows no pages before then.
     */
    private var items: List<ActivationPagerItem> = emptyList()

    fun setContent(content: ActivationPagerContent) {
        items = content.items
        // Redraws every page because no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.activation_pager_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.image.setImageResource(items[position].image)
        holder.text.setText(items[position].text)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.activation_pager_item_image)
        val text: TextView = view.findViewById(R.id.activation_pager_item_text)
    }
}
