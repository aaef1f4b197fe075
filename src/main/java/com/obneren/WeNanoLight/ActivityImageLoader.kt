/*
 * Shows the image for an activity in the popup's ImageView when invoked as a no-argument function.
 * The activity's imageType picks the source: a bundled drawable looked up by name, a file in
 * Firebase Storage, or the alien drawable for any other type.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Models.Activity

class ActivityImageLoader (activity: Activity, view: View, storageRef: StorageReference) : () -> Unit{
    private var activity: Activity
    private var view: View
    private var storageRef: StorageReference
    init {
        this.activity = activity
        this.view  = view
        this.storageRef = storageRef
    }

    /**
     * The !! throws if WeNanoApp has no instance yet. The application context is only used to
     * resolve drawable names.
     */
    override fun invoke() {
        var application = WeNanoApp.getInstance()
        var context = application!!.getApplicationContext()
        if(activity.imageType=="drawable") {
            var drawableVal=R.drawable.alien
            // An empty name keeps the alien fallback, and so does a name with no matching drawable
            // (getIdentifier returns 0).
            if (activity.imageName != "") {
                val resId =
                    context.resources.getIdentifier(
                        activity.imageName.toString(),
                        "drawable",
                        context.getPackageName()
                    )
                if (resId != 0) drawableVal = resId
            }
            view.findViewById<ImageView>(R.id.activitypopup_image).setImageResource(drawableVal)
        }else if(activity.imageType=="image"){
            // The storage file is resolved relative to storageRef. The ImageView is found and
            // filled inside the callback once the download URL arrives. Only a success listener is
            // attached, so if the URL cannot be fetched the view keeps whatever image it already
            // had.
            val ref = storageRef.child(activity.imageName)
            ref.downloadUrl.addOnSuccessListener(
                OnSuccessListener<Uri> { uri ->
                    Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.activitypopup_image))
                })
        }else{
            view.findViewById<ImageView>(R.id.activitypopup_image).setImageResource(R.drawable.alien)
        }
    }
}
