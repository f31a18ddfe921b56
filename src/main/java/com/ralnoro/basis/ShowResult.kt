/*
 * Displays the outcome of an operation described by the launching intent: the "result" extra picks
 * a success or failure image and the "message" extra fills the text. The back icon and the quit
 * button both close the screen, but only the back icon sets an explicit result.
 */
package com.ralnoro.basis

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.weshow.study.R

class ShowResult : Activity()  {
    private val TAG = "ShowResult";
    var ac: AppController = AppController.getInstance()
    var message:String? = null
    var result:String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.basis_show_result);

        result = intent.getStringExtra("result");
        message = intent.getStringExtra("message");

        findViewById<TextView>(R.id.textTitle).text = "Operation Result"
        // Only the exact string "good" counts as success; a missing extra (null) or any other
        // value shows the failure image.
        if (result == "good")
        {
            findViewById<ImageView>(R.id.result_image).setImageDrawable(getDrawable(R.drawable.succeed));
        }
        else
        {
            findViewById<ImageView>(R.id.result_image).setImageDrawable(getDrawable(R.drawable.fail));
        }
        findViewById<TextView>(R.id.result_message).setText(message);

        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The launching intent is returned so the caller gets its own extras back.
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        })

        findViewById<Button>(R.id.btn_quit_show_result).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // No setResult call here, so the caller receives the default RESULT_CANCELED with
                // no data intent.
                finish();
            }
        })
    }

}
