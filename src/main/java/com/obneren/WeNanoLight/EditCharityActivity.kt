/*
 * Lets the user edit a charity passed in the launching intent under "charity". onCreate reads the
 * charity, wires the back and save buttons, and then copies the charity's fields into the form.
 * Save writes every field back onto the same charity object, hands it to
 * FirebaseHelper.updateCharity and closes the screen. The activity is also Parcelable, and it
 * writes and reads only the charity.
 */
package com.obneren.WeNanoLight

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Models.Charity

class EditCharityActivity : AppCompatActivity
                    , Parcelable {

    // Create variable for the Crypto Helper object
    private val cryptoHelper = CryptHelper()

    // Variable for the Node Request Helper object
    private var nodeRequest = RPCApiHelper(this)

    // Firebase variables
    private var fb = FirebaseHelper()

    // Assigned in onCreate or in the parcel constructor; reading it any earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var charity: Charity

    // No-argument constructor, which Android needs to create the activity and which the parcel
    // constructor delegates to.
    constructor()

    constructor(parcel: Parcel) : this() {
        // Reads back the single charity written by writeToParcel, using Charity's class loader;
        // the !! throws if the parcel held null.
        charity = parcel.readParcelable<Parcelable>(Charity::class.java!!.getClassLoader())!! as Charity
    }


    // The charity must be assigned before setStyle runs, because setStyle reads it at once;
    // linkListeners only reads it later, inside its click handlers.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editcharity)
        window.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // get the charity passed in the intent
        charity = this.intent.getParcelableExtra<Parcelable>("charity") as Charity

        // set up onclick listeners
        linkListeners()

        // fill the fields with the charity's current values
        setStyle()

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onRestart() {
        super.onRestart()
    }

    fun setStyle()
    {
        // The header shows the title as loaded and is not refreshed while the title field is
        // edited.
        findViewById<TextView>(R.id.editcharity_header).setText(charity.title)
        findViewById<EditText>(R.id.editcharity_org_title_et).setText(charity.organization)
        findViewById<EditText>(R.id.editcharity_org_desc_et).setText(charity.orgDescription)
        findViewById<EditText>(R.id.editcharity_org_website_et).setText(charity.orgWebSite)
        findViewById<EditText>(R.id.editcharity_title_et).setText(charity.title)
        findViewById<EditText>(R.id.editcharity_shortdesc_et).setText(charity.shortDescription)
        findViewById<EditText>(R.id.editcharity_longdesc_et).setText(charity.description)
        findViewById<EditText>(R.id.editcharity_website_et).setText(charity.charityWebSite)
    }

    private fun linkListeners() {

        // back button
        val btn1 = findViewById<Button>(R.id.editcharity_back_btn)
        btn1.setOnClickListener {
            finish()
        }

        // save button
        val btn2 = findViewById<Button>(R.id.editcharity_main_btn)
        // Every field is overwritten, including with empty strings, and the activity finishes
        // right after updateCharity is called.
        btn2.setOnClickListener {
            charity.organization = findViewById<EditText>(R.id.editcharity_org_title_et).text.toString()
            charity.orgDescription = findViewById<EditText>(R.id.editcharity_org_desc_et).text.toString()
            charity.orgWebSite = findViewById<EditText>(R.id.editcharity_org_website_et).text.toString()
            charity.title = findViewById<EditText>(R.id.editcharity_title_et).text.toString()
            charity.shortDescription = findViewById<EditText>(R.id.editcharity_shortdesc_et).text.toString()
            charity.description = findViewById<EditText>(R.id.editcharity_longdesc_et).text.toString()
            charity.charityWebSite = findViewById<EditText>(R.id.editcharity_website_et).text.toString()
            FirebaseHelper().updateCharity(charity)

            finish()
        }
    }



    // Scales by 10^decimals, rounds half to even with kotlin.math.round, then scales back; for
    // example, 3.14159.round(2) goes to 314.159, then 314.0, then 3.14, and a zero or negative
    // decimals rounds to a whole number.
    private fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        return kotlin.math.round(this * multiplier) / multiplier
    }


    //Adding code to support dimming of background Activity
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        // The drawable covers the parent's current size, so the parent must already be laid out; a
        // width or height of 0 gives an empty dim. Its alpha is 255 × dimAmount, so 0.5 gives 127.
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()

        val overlay = parent.overlay
        overlay.add(dim)
    }

    //Adding code to support dimming of background Activity
    fun clearDim(parent: ViewGroup) {
        val overlay = parent.overlay
        // Removes everything on the overlay, not only drawables added by applyDim.
        overlay.clear()
    }

    fun updateStyle() {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeParcelable(charity, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Android finds this companion by its name, CREATOR; createFromParcel rebuilds the instance
    // through the parcel constructor.
    companion object CREATOR : Parcelable.Creator<EditCharityActivity> {
        override fun createFromParcel(parcel: Parcel): EditCharityActivity {
            return EditCharityActivity(parcel)
        }

        override fun newArray(size: Int): Array<EditCharityActivity?> {
            return arrayOfNulls(size)
        }
    }

}
