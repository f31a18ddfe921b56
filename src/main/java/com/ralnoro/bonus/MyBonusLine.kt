/*
 * Renders one bonus as a Groupie row: getLayout names the layout Groupie inflates and bind copies
 * the bonus's date, value, business and note into its text views.
 */
package com.ralnoro.bonus

import android.view.ViewGroup
import android.widget.TextView
import com.ralnoro.domain.Bonus
import com.ralnoro.weshow.study.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class MyBonusLine(
        val bonus: Bonus
) : Item<ViewHolder>()  {
    private val TAG = "MyBonusLine"

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Set on every bind so the row spans the list width and sizes to its content, whatever
        // params inflation produced.
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        view.findViewById<TextView>(R.id.bonus_date).text = bonus.date
        // A null value gives null text, which leaves the field blank.
        view.findViewById<TextView>(R.id.bonus_value).text = bonus.value?.toString()
        view.findViewById<TextView>(R.id.bonus_business).text = bonus.myBusiness
        view.findViewById<TextView>(R.id.bonus_note).text = bonus.note

    }

    override fun getLayout(): Int {
        return R.layout.my_bonus_line
    }
}
