/*
 * Exercises the discussion list, the prize quiz form and the shop's edit, upload and buy screens
 * in Robolectric. Each test runs against a fresh WeShowServer started in up and stopped in down.
 * The helpers log in over HTTP and store the token and user in the app's session, build activities
 * with the intents the app would pass, and chain screens by building each next activity from the
 * intent the previous one started. Asynchronous replies are awaited with waitFor polling a
 * condition, so assertions run only after the server's answers reach the views. DeviceMedia
 * replaces getBitmap in the one test that needs real JPEG decoding.
 */
package com.ralnoro.msgshop

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.text.style.ImageSpan
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowResult
import com.ralnoro.domain.Product
import com.ralnoro.domain.Video
import com.ralnoro.message.BottomSheetSendMessage
import com.ralnoro.message.MessageAdapter
import com.ralnoro.message.MessengerList
import com.ralnoro.message.QuizPrize
import com.ralnoro.otherShow.OtherActivity
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.server.WeShowServer
import com.ralnoro.shop.ChoosePayment
import com.ralnoro.shop.FillDeliver
import com.ralnoro.shop.NewOrEditProduct
import com.ralnoro.shop.SaleProduct
import com.ralnoro.shop.SaleSettings
import com.ralnoro.shop.UploadProductPhotos
import com.ralnoro.videoPicker.VideoPicker
import com.ralnoro.testing.waitFor
import com.ralnoro.weshow.study.R
import com.squareup.picasso.PicassoProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.time.Duration

/** Messages, quizzes and the shop, against the server replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
class MsgShopTest {
    /**
     * Reassigned in up before every test, so a quiz draft or product saved by one test never
     * reaches another.
     */
    lateinit var server: WeShowServer
    /**
     * A getter: each access calls AppController.getInstance() again.
     */
    val ac get() = AppController.getInstance()

    @Before fun up() {
        // pointApp returns the server itself, so the app is aimed at this instance before any
        // activity is built.
        server = WeShowServer.start().pointApp()
        // A device creates the manifest's providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.ralnoro.weshow.study.com.squareup.picasso")
    }
    /**
     * The flag is reset because onlyAPaidAnswerGivesTheGoodResult sets it to true; left set, every
     * later payment would be answered as paid.
     */
    @After fun down() { PayTask.answerPaidForTest = false; server.stop() }

    /** Logs in as the app does after loginWithPwd: the session and the current user. */
    fun login(mobile: String, pwd: String) {
        // Posts the form fields the app's own password login sends: mobile, password and city.
        val body = FormBody.Builder().add("mobile", mobile).add("password", pwd).add("city", "").build()
        val json = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/loginWithPwd").post(body).build())
            .execute().body()!!.string()
        // Gson is given a date pattern for the reply's date fields before the reply is parsed.
        val rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd hh:mm").create().fromJson(json, ReplyData::class.java)
        // Throws if the server's reply has no user or no token, so a wrong password fails here and
        // not in a later screen.
        ac.session.createLoginSession(mobile, rd.user!!.id.toString(), rd.user!!.role, rd.token!!)
        ac.currentUser = rd.user
    }

    fun rows(a: Activity): RecyclerView {
        val rv = a.findViewById<RecyclerView>(R.id.messageList)
        // Measures the list at 1080 px wide and up to 5000 px tall, then lays it out. View holders
        // then exist for every row that fits, so findViewHolderForAdapterPosition can return them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 5000)
        return rv
    }

    /**
     * Throws when that position has no laid-out holder, for example if rows was not called after
     * the data changed.
     */
    fun row(rv: RecyclerView, i: Int): View = rv.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Opens MessengerList for a Video whose only set field is its id, and waits until at least one
     * message has arrived from the server.
     */
    fun discussion(videoId: Int): Pair<MessengerList, RecyclerView> {
        val a = Robolectric.buildActivity(MessengerList::class.java,
            Intent().putExtra("video", Video(id = videoId))).setup().get()
        waitFor { a.myAdapter!!.itemCount > 0 }
        return Pair(a, rows(a))
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Returns null when no toast has been shown yet.
     */
    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** The intent `from` started for cls (as soon as it is started). */
    fun started(from: Activity, cls: Class<*>): Intent {
        // nextStartedActivity consumes each intent, so this loop drops intents for other classes
        // until one for cls appears.
        var i: Intent? = null
        waitFor { i = shadowOf(from).nextStartedActivity; i?.component?.className == cls.name }
        return i!!
    }

    /**
     * Builds and fully sets up the activity from the intent the previous screen started, chaining
     * screens the way the app does.
     */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T = Robolectric.buildActivity(cls, started(from, cls)).setup().get()

    @Test fun discussionShowsMessagesAndOpensSenderAndAttachedVideo() {
        val (a, rv) = discussion(1)
        // The seeded discussion of video 1 holds three messages.
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals("Nice moves!", row(rv, 0).findViewById<TextView>(R.id.txtMessage).text.toString())
        row(rv, 0).findViewById<View>(R.id.headPhoto).performClick()
        assertEquals("1", started(a, ProfileActivity::class.java).getStringExtra("userid"))
        row(rv, 1).findViewById<View>(R.id.imageCover).performClick()
        val other = started(a, OtherActivity::class.java)
        assertEquals("MessageList", other.getStringExtra("menu"))
        // The intent carries only a position and a menu; the video comes from the app's store for
        // MessageList, where that position holds video 4.
        assertEquals(4, ac.getStore(other.getIntExtra("position", -1), "MessageList")!!.id)
    }

    @Test fun sendMessageWithCloudVideoAddsItAndClosesTheSheet() {
        login("13800000001", "admin123")
        val (a, _) = discussion(1)
        // the box under the list (the rows hold txtMessage views too)
        (a.findViewById<View>(R.id.messageList).parent as ViewGroup).children.first { it is EditText }.performClick()
        // The sheet is added by a fragment transaction, so its view only exists after the looper
        // runs.
        waitFor { a.supportFragmentManager.findFragmentByTag("BottomSheetSendMessage")?.view != null }
        val sheet = a.supportFragmentManager.findFragmentByTag("BottomSheetSendMessage") as BottomSheetSendMessage
        val send = sheet.requireView().findViewById<View>(R.id.btnSendMsg)
        // Sending with an empty box is refused locally with a toast, and nothing is added to the
        // list.
        send.performClick()
        assertEquals("请输入你要说的话", toast())
        sheet.requireView().findViewById<View>(R.id.btnPickVideo).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult.intent // my cloud videos: the user picks video 2
        assertEquals(VideoPicker::class.java.name, picker.component!!.className)
        // Hands the activity the result a picker would return: the video with id 2 to attach.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("video", Video(id = 2)))
        sheet.requireView().findViewById<EditText>(R.id.txtMessage).setText("See my flowers")
        send.performClick()
        // Both must hold: the new message is fourth in the list, and the sheet has been dismissed
        // after the send succeeded.
        waitFor { a.myAdapter!!.itemCount == 4 && a.supportFragmentManager.findFragmentByTag("BottomSheetSendMessage") == null }
        val sent = row(rows(a), 3)
        assertEquals("See my flowers", sent.findViewById<TextView>(R.id.txtMessage).text.toString())
        // The cover is shown because the sent message carries an attached video.
        assertEquals(View.VISIBLE, sent.findViewById<View>(R.id.imageCover).visibility)
    }

    @Test fun supportTogglesTheHandAndQuizRowsGiveItBack() {
        login("13800000001", "admin123")
        val (_, rv) = discussion(1)
        // A lambda, so each call reads the row's current text after the server's reply rebinds it.
        val count = { row(rv, 1).findViewById<TextView>(R.id.txtHandCount).text.toString() }
        assertEquals("0", count())
        // The first tap adds a support (0 to 1), and the second takes it back (1 to 0). Each tap
        // waits for the server's reply.
        row(rv, 1).findViewById<View>(R.id.imageHand).performClick()
        waitFor { count() == "1" }
        row(rv, 1).findViewById<View>(R.id.imageHand).performClick()
        waitFor { count() == "0" }
        // A row bound to the quiz hides the hand; bound again to a plain message it shows it.
        val adapter = rv.adapter as MessageAdapter
        // A holder outside the list's pool, bound by hand, shows that binding resets the hand's
        // visibility rather than keeping the GONE set by the quiz row.
        val holder = adapter.onCreateViewHolder(rv, 0)
        adapter.onBindViewHolder(holder, 2)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.imageHand).visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.imageHand).visibility)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.txtHandCount).visibility)
    }

    /**
     * videoId is passed as the String "2" here, while SaleProduct takes an Int.
     */
    fun quiz(): QuizPrize = Robolectric.buildActivity(QuizPrize::class.java,
        Intent().putExtra("videoId", "2")).setup().get()

    @Test fun prizeQuizLoadsTheDraftAndSavesIt() {
        login("13800000001", "admin123")
        val q = quiz()
        waitFor { text(q, R.id.edit_quiz) == "Name the flower in the second photo" }
        type(q, R.id.edit_winner, "8")
        q.findViewById<View>(R.id.btnSaveQuiz).performClick()
        waitFor { q.isFinishing }
        // A second QuizPrize for the same video loads the draft the first one saved.
        val draft = Robolectric.buildActivity(QuizPrize::class.java, Intent().putExtra("videoId", "2")).setup().get()
        waitFor { text(draft, R.id.edit_quiz).isNotEmpty() }
        // Compared with compareTo so that "8" and a scaled value such as "8.00" count as equal.
        assertEquals(0, BigDecimal("8").compareTo(BigDecimal(text(draft, R.id.edit_winner))))
    }

    @Test fun quizInputIsChecked() {
        login("13800000001", "admin123")
        val q = quiz()
        waitFor { text(q, R.id.edit_quiz).isNotEmpty() } // the draft is in
        val save = q.findViewById<TextView>(R.id.btnSaveQuiz)
        // Each case gives winner, participant, days and quiz text, plus the expected error. For
        // example, winner 0.5 is refused as an invalid winner, days 0 as invalid days, days 1.5 or
        // winner "ten" as a number-format error, and "Too short" as too little content.
        val cases = listOf(
            listOf("0.5", "1", "7", "What is this dance called?") to R.string.quiz_prize_winner_invalid,
            listOf("10", "1", "0", "What is this dance called?") to R.string.quiz_prize_days_invalid,
            listOf("10", "1", "1.5", "What is this dance called?") to R.string.quiz_prize_number_format,
            listOf("ten", "1", "7", "What is this dance called?") to R.string.quiz_prize_number_format,
            listOf("10", "1", "7", "Too short") to R.string.quiz_prize_content)
        for ((v, msg) in cases) {
            type(q, R.id.edit_winner, v[0]); type(q, R.id.edit_participant, v[1])
            type(q, R.id.edit_days, v[2]); type(q, R.id.edit_quiz, v[3])
            save.performClick()
            // Runs the looper so the toast posted by the check has been shown before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(q.getString(msg), toast())
            // After a local refusal the save button stays enabled, so the user can correct the
            // input and retry.
            assertTrue(save.isEnabled)
        }
    }

    @Test fun quizRefusedByTheServerQuitsOnTheNextTapWithoutSendingAgain() {
        login("13800000002", "lily1234") // not the owner of video 2, no prize right
        val q = quiz()
        for ((id, v) in listOf(R.id.edit_winner to "10", R.id.edit_referer to "1", R.id.edit_participant to "1",
                R.id.edit_days to "7", R.id.edit_quiz to "Which flower is in the photo?")) type(q, id, v)
        val save = q.findViewById<TextView>(R.id.btnSaveQuiz)
        save.performClick()
        // Save is disabled while the request runs; it is enabled again once the server's refusal
        // arrives with the no_right label.
        waitFor { save.isEnabled }
        assertEquals(q.getString(R.string.no_right), save.text.toString())
        save.performClick()
        // The second tap finishes the activity, and the label still reads no_right.
        assertTrue(q.isFinishing)
        assertEquals(q.getString(R.string.no_right), save.text.toString())
    }

    /**
     * A product passed in intents. Its prices for one, two and three pairs (99.00, 179.00, 249.00)
     * and their clauses are what the settings and payment tests read back.
     */
    val shoes = Product(id = 1, name = "Dance shoes", intro = "Light shoes for practice", brand = "Maple", size = "35-44",
        service = "7 days return", deliver = "3 days", buySlogan = "Dance lighter", priceMarket = BigDecimal("199.00"),
        priceOne = BigDecimal("99.00"), priceTwo = BigDecimal("179.00"), priceThree = BigDecimal("249.00"),
        clauseOne = "one pair", clauseTwo = "two pairs", clauseThree = "three pairs", numOfSolds = 0, numOfPhotos = 2)

    fun editProduct(video: Video) = Robolectric.buildActivity(NewOrEditProduct::class.java,
        Intent().putExtra("video", video)).setup().get()

    @Test fun productFieldsAndPricesAreChecked() {
        val p = editProduct(Video(id = 1, product = shoes))
        // Whitespace-only input counts as empty. The toast is read right after the click with no
        // waiting, so this check runs before any server call, and no login is needed.
        type(p, R.id.brand, "  ")
        p.findViewById<View>(R.id.save_and_quit).performClick()
        assertEquals("请输入全部内容", toast())
        type(p, R.id.brand, "Maple")
        // A comma as the decimal separator is refused as an invalid price.
        type(p, R.id.priceTwo, "17,9")
        p.findViewById<View>(R.id.save_and_quit).performClick()
        assertEquals("请输入正确价格", toast())
    }

    @Test fun editProductSaveAndQuitReturnsTheProduct() {
        login("13800000001", "admin123")
        val p = editProduct(Video(id = 1, product = shoes))
        type(p, R.id.name, "Dance shoes pro")
        p.findViewById<View>(R.id.save_and_quit).performClick()
        waitFor { p.isFinishing }
        val result = shadowOf(p).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        // The result carries the saved product both on its own and inside the returned video.
        assertEquals("Dance shoes pro", result.getParcelableExtra<Product>("product")!!.name)
        assertEquals("Dance shoes pro", result.getParcelableExtra<Video>("video")!!.product!!.name)
    }

    @Test fun newProductSaveAndUploadPicksAndUploadsPhotos() {
        login("13800000001", "admin123")
        val p = editProduct(Video(id = 3))
        // A video without a product opens the form for a new product, which has no save-and-quit
        // button.
        assertEquals(View.GONE, p.findViewById<View>(R.id.save_and_quit).visibility)
        for ((id, v) in listOf(R.id.name to "Guitar", R.id.intro to "Six strings", R.id.priceMarket to "900",
                R.id.priceOne to "500", R.id.priceTwo to "950", R.id.priceThree to "1400", R.id.clauseOne to "one",
                R.id.clauseTwo to "two", R.id.clauseThree to "three", R.id.brand to "Maple", R.id.size to "41 inch",
                R.id.service to "repair", R.id.deliver to "5 days", R.id.buy_slogan to "Play now")) type(p, id, v)
        // Granted beforehand, so the picker starts without a permission request.
        shadowOf(p.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        p.findViewById<View>(R.id.save_and_upload).performClick()
        var pick: Intent? = null
        waitFor { pick = shadowOf(p).nextStartedActivityForResult?.intent; pick != null }
        // Writes two 540x960 JPEGs into the cache directory to serve as the photos the user
        // picked.
        val uris = ArrayList((1..2).map { i ->
            val f = File(p.cacheDir, "pick$i.jpg")
            FileOutputStream(f).use { Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
            Uri.fromFile(f) })
        // The picked URIs go under the extra name the activity reads from the picker's result.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("extra_result_selection", uris))
        val upload = next(p, UploadProductPhotos::class.java)
        val confirm = upload.findViewById<View>(R.id.text_confirm)
        // The confirm button appears only once the photos have been uploaded.
        waitFor { confirm.visibility == View.VISIBLE }
        confirm.performClick()
        // Forwards UploadProductPhotos' result to the product form by hand, since the two
        // activities were built separately.
        shadowOf(p).receiveResult(upload.intent, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        assertTrue(p.isFinishing)
        val product = shadowOf(p).resultIntent.getParcelableExtra<Video>("video")!!.product!!
        assertEquals(2, product.numOfPhotos)
        // The second photo is stored under the product's id, so the object path depends on the id
        // the server assigned.
        assertTrue(server.hasObject("weshow/products/product${product.id}/photo2.jpg"))
    }

    @Test fun saleSettingsShowsTheClausesAndSavesThem() {
        login("13800000001", "admin123")
        val s = Robolectric.buildActivity(SaleSettings::class.java,
            Intent().putExtra("video", Video(id = 1, product = shoes))).setup().get()
        assertEquals("two pairs", text(s, R.id.model2))
        // The fields start from shoes' clauseTwo and priceTwo.
        assertEquals("179.00", text(s, R.id.price2))
        type(s, R.id.model2, "couple")
        type(s, R.id.price2, "189")
        val save = s.findViewById<TextView>(R.id.btnSaveProductSettings)
        save.performClick()
        // The first tap saves and, on success, relabels the button to btn_succeed_quit; the second
        // tap quits with the result.
        waitFor { save.text == s.getString(R.string.btn_succeed_quit) }
        save.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        val saved = shadowOf(s).resultIntent.getParcelableExtra<Video>("video")!!.product!!
        assertEquals("couple", saved.clauseTwo)
        // compareTo ignores scale, so 189 matches the 189.00 the form may return.
        assertEquals(0, BigDecimal(189).compareTo(saved.priceTwo))
    }

    fun productPage(): SaleProduct {
        val s = Robolectric.buildActivity(SaleProduct::class.java, Intent().putExtra("videoId", 1)).setup().get()
        // Waits for the product's name from the server, since the activity fills its views only
        // after the reply.
        waitFor { text(s, R.id.product_name) == "Dance shoes" }
        return s
    }

    @Test fun productPageBuysThroughDeliveryAndAlipayToTheUnpaidResult() {
        login("13800000001", "admin123")
        val s = productPage()
        // The page shows priceOne, one image per stored photo (numOfPhotos 2), and the one seeded
        // review.
        assertEquals("RMB 99.00元", text(s, R.id.price))
        assertEquals(2, s.findViewById<ViewGroup>(R.id.image_list).childCount)
        assertEquals(1, s.findViewById<RecyclerView>(R.id.review_list).adapter!!.itemCount)
        s.findViewById<View>(R.id.buy_it).performClick()
        val fill = next(s, FillDeliver::class.java)
        assertEquals("1 West Lake Road, Hangzhou", text(fill, R.id.address))
        fill.findViewById<View>(R.id.btn_save_deliver_adress).performClick()
        val pay = next(fill, ChoosePayment::class.java)
        pay.findViewById<View>(R.id.clauseTwo).performClick()
        // Tapping the two-pair clause chooses priceTwo, 179.00.
        assertEquals(BigDecimal("179.00"), pay.choosedPayment)
        pay.findViewById<View>(R.id.btn_save).performClick()
        val result = next(pay, ShowResult::class.java) // the stand-in answers unpaid
        // With answerPaidForTest false, the payment answer is not paid, so ShowResult gets "bad".
        assertEquals("bad", result.result)
        assertEquals("支付处理中", text(result, R.id.result_message))
    }

    @Test fun deliveryFieldsAreCheckedByTheServer() {
        login("13800000001", "admin123")
        val fill = Robolectric.buildActivity(FillDeliver::class.java, Intent().putExtra("product", shoes)).setup().get()
        // A blank address is still sent. The server refuses it, so the fields_empty toast arrives
        // asynchronously and no next screen is started.
        type(fill, R.id.address, " ")
        fill.findViewById<View>(R.id.btn_save_deliver_adress).performClick()
        waitFor { toast() == fill.getString(R.string.fields_empty) }
        assertTrue(shadowOf(fill).nextStartedActivity == null)
    }

    @Test fun onlyAPaidAnswerGivesTheGoodResult() {
        login("13800000001", "admin123")
        PayTask.answerPaidForTest = true // the test's own call: the stand-in answers paid
        val pay = Robolectric.buildActivity(ChoosePayment::class.java, Intent().putExtra("product", shoes)).setup().get()
        pay.findViewById<View>(R.id.btn_save).performClick()
        // With the paid answer, ShowResult is started with "good" and its success message in the
        // extras.
        val i = started(pay, ShowResult::class.java)
        assertEquals("good", i.getStringExtra("result"))
        assertEquals("支付成功", i.getStringExtra("message"))
    }

    // Messages: the time's 24-hour field, a support kept in its message, the thumbnail of an attached video.

    @Test fun anAfternoonMessageShowsItsTwentyFourHourTime() {
        val (a, rv) = discussion(1)
        val adapter = rv.adapter as MessageAdapter
        // Gives the first message an afternoon time and rebinds it; txtTime must show the hour as
        // 15, not 03.
        adapter.msgs[0].date = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-10 15:30")
        adapter.notifyItemChanged(0)
        assertEquals("2026-12-10 15:30", row(rows(a), 0).findViewById<TextView>(R.id.txtTime).text.toString())
    }

    @Test fun aSupportStaysWithItsMessageAndALateReplyLeavesARecycledRowAlone() {
        login("13800000001", "admin123")
        val (a, rv) = discussion(1)
        val adapter = rv.adapter as MessageAdapter
        val count = { v: View -> v.findViewById<TextView>(R.id.txtHandCount).text.toString() }
        val holder = adapter.onCreateViewHolder(rv, 0)
        // A holder bound to message 1 is tapped and then rebound to message 0 before the reply
        // arrives. The reply must update message 1's data, not whatever this recycled row now
        // shows.
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.imageHand).performClick()
        adapter.onBindViewHolder(holder, 0) // the row is recycled for the first message before the reply
        waitFor { count(row(rows(a), 1)) == "1" }
        assertEquals("1", count(holder.itemView)) // the first message's own count
        adapter.onBindViewHolder(holder, 1) // scrolled back
        // Rebinding to message 1 shows the count kept in the message itself.
        assertEquals("1", count(holder.itemView))
    }

    @Test fun theAttachedVideosThumbnailIsInsertedThoughACollectionComesWhileItLoads() {
        login("13800000001", "admin123")
        // The thumbnail URL is built from GV.cdn_url, so it must point at this server's cdn path.
        GV.cdn_url = server.baseUrl + "/cdn/" + GV.app_path // as the app's start takes it from the server
        val (a, _) = discussion(1)
        (a.findViewById<View>(R.id.messageList).parent as ViewGroup).children.first { it is EditText }.performClick()
        waitFor { a.supportFragmentManager.findFragmentByTag("BottomSheetSendMessage")?.view != null }
        val sheet = a.supportFragmentManager.findFragmentByTag("BottomSheetSendMessage") as BottomSheetSendMessage
        sheet.requireView().findViewById<View>(R.id.btnPickVideo).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("video", Video(id = 2)))
        System.gc() // while the thumbnail loads
        // The thumbnail is expected to end up as an ImageSpan inside the message box's text.
        val box = sheet.requireView().findViewById<EditText>(R.id.txtMessage)
        // advancing the clock lets Picasso's delayed batch come due
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); box.text.getSpans(0, box.text.length, ImageSpan::class.java).isNotEmpty() }
    }

    @Test fun saveAndUploadAsksForStorageAgainAfterADenial() {
        login("13800000001", "admin123")
        val p = editProduct(Video(id = 1, product = shoes))
        // denied once before: a rationale is due
        shadowOf(p.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // Keeps the current product reference; a successful save replaces it with a new object.
        val before = p.product
        p.findViewById<View>(R.id.save_and_upload).performClick()
        waitFor { p.product !== before } // saved; the picker's permission step has run
        // With a rationale due, the picker's permission step asks for READ_EXTERNAL_STORAGE again.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(p).lastRequestedPermission!!.requestedPermissions[0])
    }

    @Test fun buyTappedBeforeTheProductArrivesDoesNothing() {
        login("13800000001", "admin123")
        // Only create() is called and no reply is awaited, so the product has not arrived when buy
        // is tapped.
        val s = Robolectric.buildActivity(SaleProduct::class.java, Intent().putExtra("videoId", 1)).create().get()
        s.findViewById<View>(R.id.buy_it).performClick()
        assertNull(shadowOf(s).nextStartedActivity)
    }

    /**
     * The DeviceMedia shadow applies to this test only.
     */
    @Config(shadows = [DeviceMedia::class])
    @Test fun productPhotosAreDecodedOffTheUiThread() {
        login("13800000001", "admin123")
        val jpg = ByteArrayOutputStream().also { Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val uri = Uri.parse("content://media/external/images/media/8")
        var openedOnUi: Boolean? = null
        // The supplier records whether the stream is opened on the main looper's thread.
        shadowOf(ac.contentResolver).registerInputStreamSupplier(uri) {
            openedOnUi = Looper.myLooper() == Looper.getMainLooper()
            jpg.toByteArray().inputStream()
        }
        val u = Robolectric.buildActivity(UploadProductPhotos::class.java, Intent().putExtra("product", shoes)
            .putStringArrayListExtra("photos", arrayListOf(uri.toString()))).setup().get()
        waitFor { u.findViewById<View>(R.id.text_confirm).visibility == View.VISIBLE }
        // Also fails with a NullPointerException if the photo was never opened at all.
        assertFalse(openedOnUi!!)
        // The decoded photo is uploaded as photo1 of product 1.
        assertTrue(server.hasObject("weshow/products/product1/photo1.jpg"))
    }
}

/** A device's getBitmap: it decodes what the content resolver opens (Robolectric's own answers a blank bitmap unread). */
@Implements(MediaStore.Images.Media::class)
class DeviceMedia {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}
