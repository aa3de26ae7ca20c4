/*
 * Extends ViewPager with one flag that is checked on every touch.
 */
package com.cylafen.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; then it takes no touch, and touches pass to the views below it.
 */
class PagingViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * With paging off, both methods return false before the superclass sees the event. The pager
     * then neither consumes nor intercepts touches and cannot be swiped off its current page.
     */
    override fun onTouchEvent(ev: MotionEvent) = pagingEnabled && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent) = pagingEnabled && super.onInterceptTouchEvent(ev)
}
