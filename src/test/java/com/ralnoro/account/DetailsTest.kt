/*
 * Runs the account screens against the test server set up by Acc.up. Each test logs in through the
 * password screen, opens an activity, drives its views, and uses waitFor to poll until the network
 * reply shows. Saved data is checked by starting a fresh activity that loads it again, and
 * failures are checked through the latest toast. Login 13800000001 may open a student list and
 * 13800000002 may not.
 */
package com.ralnoro.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.account.Acc.ac
import com.ralnoro.account.Acc.click
import com.ralnoro.account.Acc.server
import com.ralnoro.account.Acc.start
import com.ralnoro.account.Acc.toast
import com.ralnoro.account.Acc.type
import com.ralnoro.testing.waitFor
import com.ralnoro.basis.GV
import com.ralnoro.channel.MyChannelsActivity
import com.ralnoro.main.CompanyActivity
import com.ralnoro.main.PersonActivity
import com.ralnoro.photo.PhotoActivity
import com.ralnoro.student.StudentList
import com.ralnoro.weshow.study.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** My channels, my students, person and company details with their photo. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @Before fun up() = Acc.up()

    /**
     * The channel checkboxes are added to this layout when the channel list arrives, so its child
     * count tells when loading is done.
     */
    private fun boxes(a: MyChannelsActivity) = a.findViewById<LinearLayout>(R.id.checkboxlist)

    @Test
    fun myChannelsTickedFromTheUserAndSaved() {
        Acc.login("13800000003", "tom12345")
        val a = start(MyChannelsActivity::class.java)
        // Four channels come from the server, and study is already ticked from the logged-in
        // user's saved channels.
        waitFor { boxes(a).childCount == 4 }
        val study = a.allCheckBoxes.first { it.tag == "study" }
        assertTrue(study.isChecked)
        a.allCheckBoxes.first { it.tag == "news" }.isChecked = true
        a.click(R.id.btnSaveProfile)
        // Saving finishes the activity; a second instance loads the channels again, so the check
        // goes through the server rather than the old views.
        waitFor { a.isFinishing }
        val again = start(MyChannelsActivity::class.java)
        waitFor { boxes(again).childCount == 4 }
        assertEquals(listOf("news", "study"), again.allCheckBoxes.filter { it.isChecked }.map { it.tag })
    }

    @Test
    fun myChannelsWithABadTokenLogsOut() {
        // A session whose token the server does not accept: loading ends the activity and clears
        // the login.
        ac.session.createLoginSession("13800000003", "3", "user", "stale-token")
        val a = start(MyChannelsActivity::class.java)
        waitFor { a.isFinishing }
        assertFalse(ac.session.isLoggedIn)
    }

    @Test
    fun teacherSetsAndAdvancesAStudentsPage() {
        Acc.login("13800000001", "admin123")
        val a = start(StudentList::class.java, Intent(RuntimeEnvironment.getApplication(), StudentList::class.java).putExtra("userId", "1"))
        val list = a.findViewById<RecyclerView>(R.id.students_recycle)
        waitFor { a.adapter.itemCount == 1 }
        assertEquals("我的学生: 1人", a.findViewById<TextView>(R.id.students_title).text.toString())
        // A RecyclerView only creates row views during layout, so it is measured and laid out at
        // 1080 by 1920 before getChildAt(0).
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        val page = row.findViewById<EditText>(R.id.study_page)
        page.setText("7")
        row.findViewById<Button>(R.id.btn_set_page).performClick()
        // The set-page reply shows a toast naming the page, for example p.7.
        waitFor { toast()?.contains("p.7") == true }
        row.findViewById<Button>(R.id.btn_next_page).performClick()
        // Next page adds one to the shown page, so 7 becomes 8.
        waitFor { page.text.toString() == "8" }
    }

    @Test
    fun studentListNeedsTheTeacherRight() {
        Acc.login("13800000002", "lily1234")
        start(StudentList::class.java, Intent(RuntimeEnvironment.getApplication(), StudentList::class.java).putExtra("userId", "2"))
        waitFor { toast() == Acc.str(R.string.no_right) }
    }

    @Test
    fun personDetailsLoadValidateSaveAndReload() {
        Acc.login("13800000002", "lily1234")
        val p = start(PersonActivity::class.java)
        val save = p.findViewById<Button>(R.id.btnSave)
        // With every field empty the save is refused before any request, so the toast is there at
        // once, without waitFor.
        p.click(R.id.btnSave)
        assertEquals("不能有空哦", toast())
        p.type(R.id.editTruename, "Lily Li"); p.type(R.id.editSid, "330100199001010022")
        p.findViewById<CheckBox>(R.id.checkBoxFemale).isChecked = true
        p.findViewById<CheckBox>(R.id.checkBoxDoctor).isChecked = true
        p.type(R.id.editSchoolMajor, "Physics"); p.type(R.id.editPosition, "Teacher"); p.type(R.id.editSpecial, "Piano")
        // A word for the work years passes the empty check but fails the number check.
        p.type(R.id.editWorkYears, "ten")
        p.click(R.id.btnSave)
        assertEquals("工作年份只能输一个数字，比如2016", toast())
        p.type(R.id.editWorkYears, "2016")
        p.click(R.id.btnSave)
        // The success message on the button marks that the server accepted the save.
        waitFor { save.text.toString() == "操作成功，点击返回" }
        val again = start(PersonActivity::class.java)
        waitFor { again.findViewById<EditText>(R.id.editSchoolMajor).text.toString() == "Physics" }
        assertTrue(again.findViewById<CheckBox>(R.id.checkBoxDoctor).isChecked)
        // Tapping the person auth text records person as the photo kind in AppController and
        // starts PhotoActivity.
        again.click(R.id.textPersonAuth)
        assertEquals("person", ac.whatPhoto)
        assertEquals(PhotoActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun companyDetailsSaveAndReload() {
        Acc.login("13800000001", "admin123")
        val c = start(CompanyActivity::class.java)
        c.type(R.id.editName, "Maple Ltd"); c.type(R.id.editSid, "91330100MA0000000X"); c.type(R.id.editAddress, "Hangzhou")
        c.click(R.id.btnSave)
        waitFor { c.findViewById<Button>(R.id.btnSave).text.toString() == "操作成功，点击返回" }
        val again = start(CompanyActivity::class.java)
        waitFor { again.findViewById<EditText>(R.id.editAddress).text.toString() == "Hangzhou" }
        assertEquals("91330100MA0000000X", again.findViewById<EditText>(R.id.editSid).text.toString())
    }

    @Test
    fun verificationPhotoIsUploaded() {
        Acc.login("13800000001", "admin123")
        ac.whatPhoto = "company"
        val a = start(PhotoActivity::class.java)
        val uri = Uri.parse("content://media/external/images/media/9")
        val jpg = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image bytes are registered under a content URI, so PhotoActivity can read them when
        // the picker result hands it that URI.
        shadowOf(a.contentResolver).registerInputStream(uri, jpg.toByteArray().inputStream())
        a.click(R.id.btnPickPhoto)
        // The picker intent is captured and answered with RESULT_OK and the URI, as a gallery app
        // would.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { a.isFinishing }
        // The upload is stored under the company photo name, following ac.whatPhoto set above.
        assertTrue(server.hasObject("weshow/users/company-1.jpg"))
    }

    @Test
    fun detailsSaveWithoutTheServerCanBeTriedAgain() {
        Acc.login("13800000001", "admin123")
        val c = start(CompanyActivity::class.java)
        val p = start(PersonActivity::class.java)
        // Both screens must have loaded their details before the server address changes, or the
        // loads would fail too.
        waitFor { c.findViewById<EditText>(R.id.editName).text.isNotEmpty() && p.findViewById<EditText>(R.id.editSchoolMajor).text.isNotEmpty() }
        p.type(R.id.editTruename, "Ada Admin"); p.type(R.id.editSid, "330100198001010011")
        p.findViewById<CheckBox>(R.id.checkBoxMale).isChecked = true
        // nothing listens there
        GV.server_url = "http://127.0.0.1:1"
        c.click(R.id.btnSave)
        p.click(R.id.btnSave)
        // The wait allows up to 10000 ms for both buttons to show their normal label again.
        waitFor(10000) { listOf(c, p).all { it.findViewById<Button>(R.id.btnSave).text.toString() == "保存信息" } }
        // The latest toast is the try-again message from whichever failure came last.
        assertEquals(Acc.str(R.string.try_again), toast())
    }
}
