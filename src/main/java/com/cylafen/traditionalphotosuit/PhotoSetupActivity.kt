/*
 * Shows the photo setup layout and nothing else: no state, input handling or navigation.
 */
package com.cylafen.traditionalphotosuit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PhotoSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo_setup)
    }
}
