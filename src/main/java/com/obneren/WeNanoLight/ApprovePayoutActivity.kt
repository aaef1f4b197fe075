/*
 * Shows a spot owner the photo or video a user submitted for a spot, and lets the owner approve or
 * reject that user's payout request. onCreate reads the spot, media and verification request from
 * the launching intent, then wires the buttons and fills in the media and texts. After an
 * asynchronous balance lookup, the approve button is set up in one of three ways: it verifies the
 * user only, it is disabled, or it pays out. Approving re-reads the request, checks that it has
 * not already been paid, asks the server for a payout, and then writes a milestone, a transaction
 * and chat messages before showing a popup that closes the screen. Rejecting deletes the request
 * and posts one moderation message.
 */
package com.obneren.WeNanoLight

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.VerificationRequest
import java.math.BigDecimal
import java.util.UUID

class ApprovePayoutActivity() : AppCompatActivity(), Parcelable {
    /**
     * Reads the three values in the same order that writeToParcel writes them: spotMedia, spot,
     * then verificationRequest. Each read is forced with !!, so a null entry in the parcel throws
     * instead of leaving a lateinit property unset.
     */
    constructor(parcel: Parcel) : this() {
        spotMedia = parcel.readParcelable(SpotMedia::class.java.classLoader)!!
        spot = parcel.readParcelable(Spot::class.java.classLoader)!!
        verificationRequest =
            parcel.readParcelable(VerificationRequest::class.java.classLoader)!!
    }


    /**
     * Assigned in onCreate. It starts as null so that nothing touches the auth instance before the
     * activity is created.
     */
    private var auth: FirebaseAuth? = null

    private var firebaseStore: FirebaseStorage? = null
    // creating a variable for our storage
    // reference for firebase storage.
    private var storageReference: StorageReference? = null
    /**
     * Every database read and write made on this screen goes through this helper, both on approve
     * and on reject.
     */
    val fb: FirebaseHelper = FirebaseHelper();
    /**
     * Built with this activity during field initialisation. Here it is only used for the account
     * balance lookup in handleListeners.
     */
    private val RPCHelper = RPCApiHelper(this)

    /**
     * These three lateinit values are set in onCreate before handleListeners and setStyle run, and
     * both of those methods read them. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var spotMedia:SpotMedia;
    lateinit var spot:Spot;
    lateinit var verificationRequest: VerificationRequest

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve_payout)

        // initializing our object
        // class variable.
        auth = FirebaseAuth.getInstance();
        // The extra keys must match the ones the launching screen uses. If an extra is missing, !!
        // throws and the activity crashes during creation.
        spot = intent.getParcelableExtra<Spot>("spot")!!
        spotMedia = intent.getParcelableExtra<SpotMedia>("spotMedia")!!
        verificationRequest = intent.getParcelableExtra<VerificationRequest>("verificationRequest")!!
        // The texts that handleListeners sets inside its balance callback can replace the header
        // and description that setStyle writes here.
        handleListeners();
        setStyle()

    }

    private fun setStyle(){
        // spotMedia.url is resolved as a child path under the storage root, not as a full URL.
        val uploadedURLStorage = Firebase.storage.reference

        // Only the exact string "image" selects the image view. Any other mediaType, including an
        // empty one, is treated as a video.
        if(spotMedia.mediaType ==  "image"){
            val mImageView = findViewById<ImageView>(R.id.approve_payout_picture)
            mImageView.visibility = View.VISIBLE
            val videoView = findViewById<VideoView>(R.id.approve_payout_video)
            videoView.visibility = View.INVISIBLE
            val imageReference = uploadedURLStorage.child(spotMedia.url);
            // The download URL is fetched asynchronously, and Picasso loads it into the image view
            // only on success. No failure listener is attached, so the view stays empty if the
            // lookup fails.
            imageReference.downloadUrl.addOnSuccessListener { Uri ->
                Picasso.get()
                    .load(Uri)
                    .into(findViewById<ImageView>(R.id.approve_payout_picture))
            }

        }else{
            val mImageView = findViewById<ImageView>(R.id.approve_payout_picture)
            mImageView.visibility = View.INVISIBLE
            val videoView = findViewById<VideoView>(R.id.approve_payout_video)
            videoView.visibility = View.VISIBLE
            configureVideoView();
        }

        // isFallback picks the wording for camera-based location verification. These texts are
        // only the first state; the balance callback may overwrite them.
        if(verificationRequest.isFallback){
            val header = findViewById<TextView>(R.id.approve_payout_header)
            header.setText("Location Verification")
            val description = findViewById<TextView>(R.id.approve_payout_description)
            description.setText("We were not able to securely verify this users location or device. As an alternative we offer them to upload a picture or video to verify their location. This is taken directly from the camera so can not be an old picture. If you decide to accept this verification they will get a payout and also be verified for future payouts from this Spot according to the frequency setting of payouts in the Spot settings(daily, weekly, once). You can also choose reject it")
        }else{
            val header = findViewById<TextView>(R.id.approve_payout_header)
            header.setText("Verify Request")
            val description = findViewById<TextView>(R.id.approve_payout_description)
            description.setText("Approve or reject this payout request")
        }
    }

    /**
     * Does nothing when there is no signed-in user in UserManager. In that case none of the
     * approve, reject, back or video listeners are attached.
     */
    private fun handleListeners(){
        val user = UserManager.user
        if(user != null){

            // The balance lookup is asynchronous. The approve button's text, enabled state and
            // click action are decided only inside this callback.
            RPCHelper.accountInfo(spot.spotAccount) { account ->
                var accountBalance = BigDecimal(0)
                // When account is null, the popup is shown and the callback returns. The approve
                // button then keeps its layout state and gets no click listener.
                if(account == null){
                    standardPopup("Balance Unavailable", "Could not load the Spot balance", "Close")
                    return@accountInfo
                }else{
                    // An empty error string means the lookup succeeded. Any other error except
                    // "Account not found" stops the callback and shows the error text.
                    if(account.error != ""){
                        // An account the node has not seen yet holds nothing, so it counts as a
                        // zero balance.
                        if(account.error != "Account not found"){
                            standardPopup("Balance Unavailable", "Could not load the Spot balance: " + account.error, "Close")
                            return@accountInfo
                        }
                    }else{
                        val balance = account.balance
                        // The raw balance is scaled down by 30 decimal places. For example, 25
                        // followed by 29 zeros becomes 2.5.
                        accountBalance = balance.toBigDecimal().movePointLeft(30)
                    }
                }
                // The check is strictly less than, done in Double. With minPayout 1.0, a balance
                // of 0.5 takes the low-balance branch, while a balance of exactly 1.0 takes the
                // payout branch.
                if(accountBalance.toDouble() < spot.minPayout){
                    // With a low balance, a fallback request can still be accepted as a
                    // verification, but no payout is made on this path.
                    if(verificationRequest.isFallback){
                        val approveButton = findViewById<Button>(R.id.approve_payout_approve_btn)
                        approveButton.setText("Verify User")
                        val description = findViewById<TextView>(R.id.approve_payout_description)
                        description.setText("We were not able to securely verify this users location or device. As an alternative we offer them to upload a picture or video to verify their location. This is taken directly from the camera so can not be an old picture or video. If you decide to accept this verification they will be verified for future payouts from this Spot according to the frequency setting of payouts in the Spot settings(daily, weekly, once). You can also choose reject it")
                        // Turns on verification for the media owner and calls finish() straight
                        // after issuing the call, without waiting for any result.
                        findViewById<Button>(R.id.approve_payout_approve_btn).setOnClickListener(){
                            fb.togglePayoutVerification(spot, spotMedia.owner, true)
                            finish()
                        }
                    }else{
                        // A normal request with too little balance cannot be paid. The button is
                        // disabled and its listener is removed so a tap does nothing.
                        val approveButton = findViewById<Button>(R.id.approve_payout_approve_btn)
                        approveButton.setText("Low Balance")
                        val description = findViewById<TextView>(R.id.approve_payout_description)
                        description.setText("Balance is below minimum payout so you can not payout out this request")
                        val header = findViewById<TextView>(R.id.approve_payout_header)
                        header.setText("Low Balance")
                        findViewById<Button>(R.id.approve_payout_approve_btn).setEnabled(false);
                        findViewById<Button>(R.id.approve_payout_approve_btn).setOnClickListener(null);
                    }
                }else{
                    // There is enough balance. Only the texts differ between fallback and normal
                    // requests; the click action below is the same for both.
                    if(verificationRequest.isFallback){
                        val approveButton = findViewById<Button>(R.id.approve_payout_approve_btn)
                        approveButton.setText("Approve And Verify")
                        val header = findViewById<TextView>(R.id.approve_payout_header)
                        header.setText("Approve Payout")
                        val description = findViewById<TextView>(R.id.approve_payout_description)
                        description.setText("We were not able to securely verify this users location or device. As an alternative we offer them to upload a picture or video to verify their location. This is taken directly from the camera so can not be an old picture or video. If you decide to accept this verification they will get a payout and also be verified for future payouts from this Spot according to the frequency setting of payouts in the Spot settings(daily, weekly, once). You can also choose reject it")
                    }else{
                        val approveButton = findViewById<Button>(R.id.approve_payout_approve_btn)
                        approveButton.setText("Approve Payout")
                        val header = findViewById<TextView>(R.id.approve_payout_header)
                        header.setText("Approve Payout")
                        val description = findViewById<TextView>(R.id.approve_payout_description)
                        description.setText("Do you want to approve this payout request and pay the user?")
                    }
                    // Enabled explicitly so the button can be used on this path whatever state the
                    // layout gave it.
                    findViewById<Button>(R.id.approve_payout_approve_btn).setEnabled(true);

                    findViewById<Button>(R.id.approve_payout_approve_btn).setOnClickListener(){
                        // The button is disabled while processing to block repeated taps. Each
                        // failure path below puts back its text or enabled state, while the
                        // success path ends in a popup that closes the screen.
                        findViewById<Button>(R.id.approve_payout_approve_btn).setText("Processing");
                        findViewById<Button>(R.id.approve_payout_approve_btn).setEnabled(false);
                        // The request is looked up again by media owner and spot instead of using
                        // the intent's verificationRequest. Because of this, the isFallback
                        // checked below comes from this fresh record.
                        fb.getPayoutVerificationRequest(spotMedia.owner, spot){ request ->
                            Log.d("PAYOUTREQUEST", "RESPONSE");
                            // A request that is found goes on to the already-approved check, which
                            // gates the server payout. Only a successful server response leads to
                            // the database records and messages.
                            if(request != null){

                                //TOGGLE USER VERIFICATION SO THEY ARE VERIFIED FOR FUTURE PAYOUTS
                                if(request.isFallback){
                                    // This runs before the already-paid check and before the
                                    // server replies. A fallback user is therefore marked as
                                    // verified even if the payout later fails or turns out to be
                                    // already paid.
                                    fb.togglePayoutVerification(spot, spotMedia.owner, true)
                                }
                                //CHECK THAT PAYOUT REQUEST HAS NOT ALREADY BEEN PAYED
                                fb.checkApprovedPayoutRequest(request){result ->
                                    if(!result){
                                        //PAYOUT REQUEST
                                        ServerRequest(this).payoutRequest(
                                            spot.spotAccount,
                                            spotMedia.owner.account,
                                            request.deviceID
                                        ) { response ->
                                            if (response != null) {
                                                // A "failed" status puts back the button's text and
                                                // enables it, then shows the server's message. The
                                                // return happens before any milestone, transaction
                                                // or message is written.
                                                if ((response.getString("status") == "failed")) {
                                                    val button: Button =
                                                        findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                                    button.text = "Approve Payout"
                                                    val button2: Button =
                                                        findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                                    button2.isEnabled = true;
                                                    standardPopup(
                                                        "Payout Failed",
                                                        "Payout failed with error: " + response.getString(
                                                            "message"
                                                        ),
                                                        "Close"
                                                    )
                                                    // This only leaves the payoutRequest callback.
                                                    // Nothing after this point in the success flow runs.
                                                    return@payoutRequest
                                                }
                                                //ADD TO VERIFIED USERS AND DELETE FROM VERIFICATION NODE
                                                fb.checkMilestone(request){ result, previousMilestones->
                                                    if(result){
                                                        //MILESTONE REACHED
                                                        fb.updateMilestone(request, true, spot.minPayout)
                                                    }else{
                                                        //NOT YET REACHED
                                                        fb.checkInMilestone(request, true, spot.minPayout)
                                                    }
                                                }

                                                // Approval and deletion are started right after
                                                // checkMilestone is called, outside its callback.
                                                // Their order relative to the milestone update is
                                                // therefore not tied to that callback.
                                                fb.approvePayoutRequest(request)
                                                // Removes the pending request, using the same spot
                                                // and owner pair as the lookup on approve.
                                                fb.deletePayoutVerificationRequest(spot, spotMedia.owner)
                                                //PUSH TRANSACTION INTO NODE
                                                val newTransaction: Transaction = Transaction(
                                                    spot.spotAccount,
                                                    response.getString("message"),
                                                    false,
                                                    true,
                                                    spot.spotAccount,
                                                    spotMedia.owner.account,
                                                    (spot.title + " spot"),
                                                    spotMedia.owner.nickName,
                                                    spot.minPayout,
                                                    "Tell your friends!",
                                                    (System.currentTimeMillis() / 1000).toDouble(),
                                                    "",
                                                    "send",
                                                    "spot",
                                                    false
                                                );
                                                // The transaction records spot.minPayout as the
                                                // amount and stores the server's "message" string.
                                                // The timestamp is in whole seconds, stored as a
                                                // Double.
                                                fb.addTransactionToDB(newTransaction);

                                                //PUSH TRANSACTION MESSAGE INTO SPOT MESSAGES
                                                val newId = UUID.randomUUID().toString();
                                                // The amount here is spot.minPayout, not a value
                                                // read from the response. The same newId is reused
                                                // for the moderation message below, so both records
                                                // share one id.
                                                val spotMessage = SpotMessage( // pass the message id from previous step
                                                    newId,
                                                    spot.spotAccount,
                                                    user.accountID,
                                                    false,
                                                    false,
                                                    true,
                                                    "Payout request approved",
                                                    true,
                                                    false,
                                                    "",
                                                    "",
                                                    false,
                                                    "",
                                                    false,
                                                    false,
                                                    spot.spotAccount,
                                                    spot.title,
                                                    spot.minPayout,
                                                    response.getString("message"),
                                                    spotMedia.owner.account,
                                                    spotMedia.owner.nickName,
                                                    System.currentTimeMillis() / 1000.0, false, false, false, "asset", "activeSpot", "", ""
                                                )

                                                // Written to the spot's own message list first, then
                                                // again to the list of all spot messages under the
                                                // spot title.
                                                fb.addSpotMessage(spotMessage)
                                                //PUSH MESSAGE INTO ALL SPOT MESSAGES
                                                fb.addSpotMessageAll(spotMessage, spot.title)

                                                // Chooses the wording by the fetched request's
                                                // isFallback flag. The same text is used in the
                                                // moderation message and in the final popup.
                                                var resultText = "Payout request was approved and payed out"
                                                if(request.isFallback){
                                                    resultText = "Fallback verification approved and payed out"
                                                }


                                                // Has the same fields as spotMessage except for the
                                                // text, which is resultText here.
                                                val newModchatMessage =
                                                    SpotMessage( // pass the message id from previous step
                                                        newId,
                                                        spot.spotAccount,
                                                        user.accountID,
                                                        false,
                                                        false,
                                                        true,
                                                        resultText,
                                                        true,
                                                        false,
                                                        "",
                                                        "",
                                                        false,
                                                        "",
                                                        false,
                                                        false,
                                                        spot.spotAccount,
                                                        spot.title,
                                                        spot.minPayout,
                                                        response.getString("message"),
                                                        spotMedia.owner.account,
                                                        spotMedia.owner.nickName,
                                                        System.currentTimeMillis() / 1000.0, false, false, false, "asset", "activeSpot", "", ""
                                                    )
                                                // The moderation message goes to the spot's
                                                // moderation chat and then to the panel of all
                                                // moderation chats, in the same way as the spot
                                                // message above.
                                                fb.addModchatMessage(newModchatMessage);
                                                //PUSH MESSAGE INTO ALL MODCHATS PANEL
                                                fb.addModchatMessageAll(newModchatMessage, spot.title);


                                                // The "PayedOut" tag makes the popup's button call
                                                // finish() as well as dismiss the popup.
                                                showAlertPopup(
                                                    "Payed Out!",
                                                    resultText,
                                                    "PayedOut",
                                                    "Close"
                                                )
                                            } else {
                                                // A null response means the server did not answer.
                                                // The button's text is put back and the button is
                                                // enabled so another attempt is possible.
                                                standardPopup(
                                                    "Payout Failed",
                                                    "No Response From Server",
                                                    "Close"
                                                )
                                                val button: Button =
                                                    findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                                button.text = "Approve Payout"
                                                val button2: Button =
                                                    findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                                button2.isEnabled = true;
                                            }
                                        }
                                    }else{
                                        // A request that was already approved leaves the button
                                        // disabled and labelled "Payed Out", so it cannot be paid
                                        // again from this screen.
                                        standardPopup(
                                            "Already Payed",
                                            "This request has already been payed out!",
                                            "Close"
                                        )
                                        val button: Button = findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                        button.text = "Payed Out"
                                        val button2: Button =
                                            findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                        button2.isEnabled = false;
                                    }
                                }

                            }else{
                                // The request could not be found, so the button is turned back on
                                // to allow another try.
                                Log.d("PAYOUTREQUEST", "RESPONSE3");
                                // Unlike the already-paid case, this path leaves the button
                                // usable.
                                standardPopup("Payout Failed", "The payout request could not be found", "Close")
                                val button: Button = findViewById<View>(R.id.approve_payout_approve_btn) as Button
                                button.text = "Approve Payout"
                                button.isEnabled = true
                            }

                        }
                    }
                }
            }


            // Rejecting deletes the request and posts a moderation message with amount 0.0 and an
            // empty transaction field. It writes no transaction and no spot message, and closes
            // the screen without waiting for the writes.
            findViewById<Button>(R.id.approve_payout_reject_btn).setOnClickListener(){
                fb.deletePayoutVerificationRequest(spot, spotMedia.owner)
                //PUSH MESSAGE INTO MODCHAT AS REJECTED
                val newId = UUID.randomUUID().toString();
                // A new random id is made for each rejection, so every tap creates a separate
                // message record.
                val newModchatMessage =
                    SpotMessage( // pass the message id from previous step
                        newId,
                        spot.spotAccount,
                        user.accountID,
                        false,
                        false,
                        true,
                        "payout request was rejected",
                        false,
                        false,
                        "",
                        "",
                        false,
                        "",
                        false,
                        false,
                        spot.spotAccount,
                        spot.title,
                        0.0,
                        "",
                        spotMedia.owner.account,
                        spotMedia.owner.nickName,
                        System.currentTimeMillis() / 1000.0, false, false, false, "asset", "activeSpot", "", ""
                    )
                fb.addModchatMessage(newModchatMessage);
                //PUSH MESSAGE INTO ALL MODCHATS PANEL
                fb.addModchatMessageAll(newModchatMessage, spot.title);

                finish();
            }

            // Closes the screen without changing the request.
            findViewById<Button>(R.id.approve_payout_back_btn).setOnClickListener(){
                finish()
            }

            // A tap calls start() on the video again, which resumes or replays playback after it
            // stops.
            findViewById<VideoView>(R.id.approve_payout_video).setOnClickListener(){
                findViewById<VideoView>(R.id.approve_payout_video).start();
            }

        }
    }

    /**
     * Resolves the stored media path to a download URL asynchronously. On success it sets that URL
     * as the video path and starts playback at once, with no further user action. Failures are not
     * handled here.
     */
    private fun configureVideoView(){
        val uploadedURLStorage = Firebase.storage.reference;
        WeNanoApp.instance.applicationContext
        val imageReference = uploadedURLStorage.child(spotMedia.url);
        imageReference.downloadUrl.addOnSuccessListener { Uri ->
            val imageURL = Uri.toString()
            findViewById<VideoView>(R.id.approve_payout_video).setVideoPath(imageURL);
            findViewById<VideoView>(R.id.approve_payout_video).start();
        }
    }

    /**
     * The dialog is built each time it is called. isFinishing stops it from being shown on an
     * activity that is already closing, and the neutral button only dismisses it.
     */
    fun standardPopup(title: String, message: String, buttonTitle: String){
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(buttonTitle){dialog, which ->
            dialog.dismiss()
        }
        if(!isFinishing){
            builder.show()
        }
    }

    /**
     * Does nothing unless a user is signed in and the activity is not finishing. In that case no
     * dim is applied either, so there is nothing left to clear.
     */
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String){
        val user = UserManager.user
        if(user != null && !isFinishing){
            val rootView = (window.decorView.rootView as ViewGroup)
            // The dim goes onto the decor view's overlay before the popup appears. The dismiss
            // listener below removes it again.
            applyDim(rootView, 0.5f)

            val inflater: LayoutInflater =
                getLayoutInflater()
            val dialogView: View = inflater.inflate(R.layout.popup_alert, null)
            val dialog = PopupWindow(dialogView)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            // The width is 85% of the screen width, truncated. For example, a 1080-pixel-wide
            // display gives 918.
            dialog.width = (0.85 * displayMetrics.widthPixels).toInt()

            dialogView.findViewById<TextView>(R.id.popupalert_header).text = header
            dialogView.findViewById<TextView>(R.id.popupalert_description).text = message
            dialogView.findViewById<Button>(R.id.popupalert_mainbtn).text = btnTitle

            // Only the "PayedOut" tag closes the activity. Any other tag just closes the popup.
            if(tag == "PayedOut"){
                dialogView.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(){
                    dialog.dismiss()
                    finish()
                }
            }else{

                dialogView.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(){
                    dialog.dismiss()
                }
            }

            // Clearing the dim here covers every way the popup can close, including the button and
            // touches outside it.
            dialog.setOnDismissListener(){
                clearDim(rootView)
            }

            // Touches outside the popup can close it, and focusable lets it take input. Both
            // routes reach the dismiss listener.
            dialog.isOutsideTouchable = true
            dialog.isFocusable = true
            val background = ColorDrawable(Color.TRANSPARENT)
            // A transparent background is set so that only the inflated layout shows, with no
            // frame of its own.
            dialog.setBackgroundDrawable(background)
            // Elevation is only available from API 21, and the slide transitions only from API 23.
            // Older devices show the popup without them.
            if (Build.VERSION.SDK_INT >= 21) {
                dialog.elevation = 10.0f
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dialog.enterTransition = Slide(Gravity.TOP)
                dialog.exitTransition = Slide(Gravity.RIGHT)
            }
            // Animates the next layout changes inside the activity's root layout.
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.approvepayout_activity))
            dialog.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The height wraps its content and the popup is centred over the activity's root
            // layout.
            dialog.showAtLocation(findViewById<ConstraintLayout>(R.id.approvepayout_activity), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Builds a black drawable that covers the parent at its size at the time of the call. Alpha is
     * 255 times dimAmount, truncated; 0.5 gives 127. The drawable is added to the overlay, so it
     * is drawn above all of the parent's children and does not take their touches.
     */
    fun applyDim( parent: ViewGroup, dimAmount: Float) {
        val dim: Drawable = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()

        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears the whole overlay, which removes every drawable on it and not only the one added by
     * applyDim.
     */
    fun clearDim( parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }

    /**
     * The write order must stay spotMedia, spot, verificationRequest, because the parcel
     * constructor reads them back in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spotMedia, flags)
        parcel.writeParcelable(spot, flags)
        parcel.writeParcelable(verificationRequest, flags)
    }

    /**
     * Returns 0, so no special contents such as file descriptors are declared.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Recreates the activity object by calling the parcel constructor, and gives arrays filled
     * with nulls for newArray.
     */
    companion object CREATOR : Parcelable.Creator<ApprovePayoutActivity> {
        override fun createFromParcel(parcel: Parcel): ApprovePayoutActivity {
            return ApprovePayoutActivity(parcel)
        }

        override fun newArray(size: Int): Array<ApprovePayoutActivity?> {
            return arrayOfNulls(size)
        }
    }
}
