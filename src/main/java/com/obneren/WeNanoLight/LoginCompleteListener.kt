/*
 * Runs once a sign-in task finishes and acts only on success. For a charity it first fetches the
 * spot's charity and sends it as the "charity" extra to EditCharityActivity; otherwise it sends
 * the spot as the "spot" extra to EditSpotActivity.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

class LoginCompleteListener<TResult>(private val activity: SpothubModroomActivity, private val isCharity: Boolean): OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful){


            if (isCharity){
                // The editor opens only inside this callback, once the charity has been fetched.
                activity.fb.getCharity(activity.spotAnnotation.spot.charityID){
                    val intent = Intent(activity, EditCharityActivity::class.java)
                    intent.putExtra("charity", it)

                    activity.startActivity(intent)
                }
            }else{

                val intent = Intent(activity, EditSpotActivity::class.java)
                intent.putExtra("spot", activity.spotAnnotation.spot)
                activity.startActivity(intent)
            }
        }
    }
}
