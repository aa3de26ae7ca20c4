/*
 * Fills grid cells from a list of app entries. onCreateViewHolder inflates a cell once, and
 * onBindViewHolder then sets the spinner or icon, the name and a click callback for the entry at
 * that position. A cell's icon comes either from a bundled drawable or from an image URL loaded
 * with Picasso.
 */
package com.cylafen.traditionalphotosuit.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylafen.traditionalphotosuit.R
import com.cylafen.traditionalphotosuit.models.AppIcon
import com.squareup.picasso.Picasso

/**
 * Reads the list it is given, so the caller's notifyDataSetChanged shows its changes. An entry with an empty
 * playStorePath is the loading placeholder.
 */
class AppIconAdapter(
    private val appIcons: List<AppIcon>,
    private val onClick: (AppIcon) -> Unit
) : RecyclerView.Adapter<AppIconAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pbLoading: ProgressBar = view.findViewById(R.id.pbLoading)
        val ivAppIcon: ImageView = view.findViewById(R.id.ivAppIcon)
        val tvAppName: TextView = view.findViewById(R.id.tvAppName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app_icon, parent, false))

    override fun getItemCount() = appIcons.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appIcon = appIcons[position]
        // Views are recycled, so both visibilities and the text are set on every bind. Otherwise a
        // cell reused from a placeholder would keep its spinner.
        val loading = appIcon.playStorePath.isEmpty()
        holder.pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
        holder.ivAppIcon.visibility = if (loading) View.GONE else View.VISIBLE
        holder.tvAppName.text = if (loading) holder.itemView.context.getString(R.string.loading) else appIcon.appName
        // A value of -1 means there is no bundled drawable, so the URL is tried next. When both
        // are set, the drawable wins.
        if (appIcon.icon != -1)
            holder.ivAppIcon.setImageResource(appIcon.icon)
        else if (!appIcon.iconUrl.isNullOrEmpty())
            Picasso.get().load(appIcon.iconUrl).into(holder.ivAppIcon)
        // The callback fires for the placeholder too, and the caller decides what that tap does.
        holder.itemView.setOnClickListener { onClick(appIcon) }
    }
}
