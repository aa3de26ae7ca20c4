/*
 * Shows the dialog_progress layout as an AlertDialog's content, and setTitle is redirected to that
 * layout's tvTitle text view.
 */
package com.cylafen.traditionalphotosuit.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.cylafen.traditionalphotosuit.R

class ProgressDialog(context: Context) : AlertDialog(context) {
    private val view: View = LayoutInflater.from(context)
        .inflate(R.layout.dialog_progress, null)

    override fun setTitle(title: CharSequence?) {
        val tvTitle: AppCompatTextView = view.findViewById(R.id.tvTitle)
        tvTitle.text = title
    }

    /**
     * Properties initialize in declaration order, so view is already inflated when it is set here.
     */
    init {
        setView(view)
    }
}
