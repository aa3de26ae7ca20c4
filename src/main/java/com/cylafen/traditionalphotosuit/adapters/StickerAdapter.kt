/*
 * Lists sticker icons in a RecyclerView whose item layout is a bare ImageView, which is why
 * onCreateViewHolder casts the inflated view.
 */
package com.cylafen.traditionalphotosuit.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cylafen.traditionalphotosuit.R
import com.cylafen.traditionalphotosuit.models.Sticker

/**
 * Each item shows its sticker's icon and holds the Sticker in its tag; a tap goes to the listener.
 */
class StickerAdapter(private val stickers: List<Sticker>) : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {
    /**
     * This may be set after binding, because each item reads the field at tap time. A tap before
     * any listener is set does nothing.
     */
    private var onClickListener: View.OnClickListener? = null

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    fun setOnClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false) as ImageView)

    override fun getItemCount() = stickers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imageView.setImageResource(stickers[position].icon)
        // The listener receives only the view, so it reads the Sticker back from this tag.
        holder.imageView.tag = stickers[position]
        holder.imageView.setOnClickListener { onClickListener?.onClick(it) }
    }
}
