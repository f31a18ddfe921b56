/*
 * Wraps one RecyclerView item view, adding no fields or binding of its own.
 */
package com.ralnoro.shop

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MessageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
}
