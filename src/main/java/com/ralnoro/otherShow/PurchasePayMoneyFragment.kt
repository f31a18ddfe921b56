package com.ralnoro.otherShow

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.ralnoro.domain.Video
import com.ralnoro.shop.FillDeliver
import com.ralnoro.weshow.study.R

/**
 * OtherFragment's buy dialog for a video's product: shows the product and its price, and leads
 * into the shop's buy path (FillDeliver for the delivery address, then ChoosePayment).
 */
class PurchasePayMoneyFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val video = requireArguments().getParcelable<Video>("video")!!
        val product = video.product
        val builder = AlertDialog.Builder(activity)
                .setTitle(product?.name ?: video.productCode)
                .setMessage(getString(R.string.other_buy_price, (product?.priceOne ?: "").toString()))
        // Pay leads into FillDeliver and ChoosePayment, which need the product.
        if (product != null) builder.setPositiveButton(R.string.other_buy_pay) { _, _ ->
                    val intent = Intent(activity, FillDeliver::class.java)
                    intent.putExtra("product", product)
                    startActivity(intent)
                }
        return builder.setNegativeButton(R.string.dialog_cancel, null).create()
    }

    companion object {
        fun newInstance(video: Video): PurchasePayMoneyFragment {
            val fragment = PurchasePayMoneyFragment()
            val bundle = Bundle()
            bundle.putParcelable("video", video)
            fragment.arguments = bundle
            return fragment
        }
    }
}
