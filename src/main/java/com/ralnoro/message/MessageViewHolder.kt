/*
 * Holds only the row view; the adapter looks up its children by id on every bind.
 */
package com.ralnoro.message

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MessageViewHolder(v: View): RecyclerView.ViewHolder(v) {

}
