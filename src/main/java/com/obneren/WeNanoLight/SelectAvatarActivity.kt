/*
 * Shows a three-column grid built from Avatar().alienAvatars, and each tap records the reported
 * value in avatar. The update button does nothing when UserManager.user is null. If no tap has
 * happened, it shows a status message instead. Otherwise it treats the stored value as a resource
 * ID, saves that resource's uppercased entry name as the person's avatarKey, sets useAvatar,
 * writes the person through FirebaseHelper and closes the screen.
 */
package com.obneren.WeNanoLight

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Avatar
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.AvatarList

import java.util.Locale

class SelectAvatarActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var adapter: AvatarList
    /**
     * Null until an item is tapped, and the update button uses that to choose between the message
     * and saving.
     */
    private var avatar: Int? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var rootLayout: ConstraintLayout? = null
    private val fb: FirebaseHelper = FirebaseHelper()
    private val nodeRequest = RPCApiHelper(this)
    private val transactionHelper = TransactionHelper(this)
    private val authenticationHelper = AuthenticationHelper(this, this)
    var people: ArrayList<Person> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_avatar)
        auth = FirebaseAuth.getInstance()
        // A vertical grid with three columns per row.
        linearLayoutManager = GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.selectavatar_list).apply {
            layoutManager = linearLayoutManager
        }
        adapter = AvatarList(Avatar().alienAvatars)
        // Only the latest tap is kept, because each one overwrites avatar.
        adapter.setOnItemClick { position ->
            Log.d("Person", "$position")
            avatar = position
        }
        findViewById<RecyclerView>(R.id.selectavatar_list).adapter = adapter
        handleListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        UserManager.user
    }

    override fun onStop() {
        super.onStop()
    }

    private fun handleListeners() {
        findViewById<Button>(R.id.selectavatar_back_btn).setOnClickListener {
            finish()
        }

        val c = WeNanoApp.instance.applicationContext
        findViewById<Button>(R.id.selectavatar_update_btn).setOnClickListener {
            val user = UserManager.user
            // When there is no current user, the tap has no effect, not even a status message.
            user?.let {
                if (avatar == null) {
                    findViewById<TextView>(R.id.selectavatar_status).text =
                        "You have not selected a new avatar yet"
                } else {
                    var resarray: Resources? = c.resources
                    // Returns the resource's entry name without its type prefix, and throws
                    // Resources.NotFoundException if the value matches no resource.
                    var name: String = resarray!!.getResourceEntryName(avatar!!)
                    // Converts an entry name such as abc to ABC using the device's default locale.
                    user?.person?.avatarKey = name.uppercase(Locale.getDefault())
                    user?.person?.useAvatar = true

                    // The whole person object is written, and finish() follows directly, since no
                    // completion callback is passed here.
                    FirebaseHelper().updatePersonToDB(user!!.person)

                    finish()
                }
            }
        }
    }
}
