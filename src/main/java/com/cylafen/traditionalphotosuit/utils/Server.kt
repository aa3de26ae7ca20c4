/*
 * Keeps one Volley request queue for the process: getInstance builds a single Server under a lock,
 * and the queue is created from the application context on the first add.
 */
package com.cylafen.traditionalphotosuit.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class Server(context: Context) {
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    companion object {
        @Volatile
        private var INSTANCE: Server? = null

        /**
         * Later calls ignore their context and return the first instance.
         */
        fun getInstance(context: Context): Server =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Server(context).also { INSTANCE = it }
            }
    }

    fun <T> addToRequestQueue(reqest: Request<T>) {
        requestQueue.add(reqest)
    }
}
