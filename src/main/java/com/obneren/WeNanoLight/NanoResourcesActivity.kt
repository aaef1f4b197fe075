/*
 * Displays a screen of three text views that act as links: onCreate inflates the layout and then
 * wires their click handlers, and each handler reads its URL from a string resource and hands it
 * to the system in an ACTION_VIEW intent, so another app opens it.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class NanoResourcesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nano_resources)

        linkListeners()
    }

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout and
     * the lookups would find nothing earlier.
     */
    fun linkListeners(){
        findViewById<TextView>(R.id.natrium_link).setOnClickListener {
            val url = getString(R.string.natrium_link)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        findViewById<TextView>(R.id.magnum_link).setOnClickListener {
            val url = getString(R.string.magnum_link)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        findViewById<TextView>(R.id.brainblocks_link).setOnClickListener {
            val url = getString(R.string.brainblocks_link)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
    }
}
