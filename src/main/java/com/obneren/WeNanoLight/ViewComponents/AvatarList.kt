/*
 * Lists avatar drawable IDs as image cells and keeps the chosen one highlighted. A click paints
 * the previously selected view plain and the clicked view highlighted, stores the clicked
 * position, then passes the avatar ID to the callback set through setOnItemClick. Binding reads
 * the stored position rather than the view, so recycled rows get the right color after scrolling.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.R

import java.util.ArrayList

class AvatarList(private val avatars: ArrayList<Int>) : RecyclerView.Adapter<AvatarList.AvatarHolder>() {
  //nullable click callback, set from outside the adapter
  var onItemClick : ((Int) -> Unit)? = null
  /**
   * JvmName avoids a JVM signature clash with the setter Kotlin generates for onItemClick.
   */
  @JvmName("setOnItemClickFn") fun setOnItemClick(click: (Int) -> Unit) { onItemClick = click }
  var selectedItem : View? = null
  private var selectedPosition = RecyclerView.NO_POSITION

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarHolder {
    val inflatedView = parent.inflate(R.layout.activity_avatar_cell, false)
    return AvatarHolder(inflatedView)
  }

  override fun onBindViewHolder(holder: AvatarHolder, position: Int) {
    val itemActivity = avatars[position]
    holder.bindActivity(itemActivity)
    // For example, with position 3 chosen, whichever holder binds row 3 is highlighted and becomes
    // selectedItem, and all other rows are reset to plain.
    if (position == selectedPosition) {
      holder.itemView.setBackgroundColor(Color.parseColor("#3347BF95"))
      selectedItem = holder.itemView
    } else {
      holder.itemView.setBackgroundColor(Color.parseColor("#EFF8F4"))
    }
    Log.d("ITEMACTIVITY", "" + itemActivity)
  }

  override fun getItemCount() : Int{
    Log.d("NROFAvatars", "" + avatars.size)
    return avatars.size
  }

  inner class AvatarHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private var avatar: Int? = null

    init {
      v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
      // A detached holder reports NO_POSITION, which would index avatars with -1.
      if (adapterPosition == RecyclerView.NO_POSITION) return
      selectedItem?.setBackgroundColor(Color.parseColor("#EFF8F4"))
      v.setBackgroundColor(Color.parseColor("#3347BF95"))
      selectedItem = v
      selectedPosition = adapterPosition
      onItemClick?.invoke(avatars[adapterPosition])
      Log.d("RecyclerView", "CLICK!")
    }

    fun bindActivity(avatar: Int) {
      //assign image to imageview
      val imageView = view.findViewById<ImageView>(R.id.avatar_image)
      imageView.clipToOutline = true
      this.avatar = avatar
      view.findViewById<ImageView>(R.id.avatar_image).setImageResource(avatar)
    }
  }
}
