/*
 * Supplies three frame pages to a ViewPager. It builds a fresh ImageView for each page when the
 * pager asks and removes it when the pager releases it.
 */
package com.cylafen.traditionalphotosuit.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.cylafen.traditionalphotosuit.R

/**
 * One page a frame image, stretched over the photo below the pager.
 */
class ImageSliderAdapter(private val context: Context) : PagerAdapter() {
    private val frames = intArrayOf(R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3)

    override fun getCount() = frames.size

    /**
     * instantiateItem returns the view itself as the page key, so a page matches only its own
     * view.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.setImageResource(frames[position])
        // The view must be attached to the container here, because the pager only keeps the
        // returned key.
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
