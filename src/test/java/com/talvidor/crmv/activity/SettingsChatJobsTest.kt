/*
 * Robolectric tests of the logged-in app's side screens, each starting a local server through
 * AppRun and a MainActivity through LoginScreen. System settings, feedback and my files are
 * reached from rows of the Mine tab, and contacts and group chat from the message tab. JPush
 * broadcasts sent to the application check notifications, badge, sound and where a tapped
 * notification leads. Private helpers find list rows by their model instead of by position.
 * Results are checked both on screen and by querying the server through AppRun.call.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.fragment.MineFragment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.InternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemType
import com.talvidor.crmv.viewModels.MyFileRecordModel
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.viewModels.SystemSettingModel.OperationType
import com.talvidor.crmv.views.OperationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.RuntimeEnvironment
import android.app.NotificationManager
import cn.jpush.android.service.JPushMessageReceiver
import com.hyphenate.chat.EMClient
import com.hyphenate.easeui.domain.EaseUser
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.easeui.GroupDetailsActivity
import com.talvidor.crmv.easeui.GroupPickContactsActivity
import com.talvidor.crmv.easeui.GroupsActivity
import com.talvidor.crmv.easeui.NewGroupActivity

/** System settings, feedback, my files, contacts and group chat, push notifications. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
class SettingsChatJobsTest {
    /**
     * Runs after every test in the class, however the test ended.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** On [main]'s Mine tab, a tap on the row of [type]. */
    private fun tapMine(main: MainActivity, type: MineListItemType) {
        // The Mine fragment is looked up only after the tab switch has settled; its rows are then
        // matched by itemType, so the tap does not depend on row order.
        main.findViewById<RadioButton>(R.id.mine_radio_button).performClick()
        AppRun.settle(300)
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        val list = mine.view!!.findViewById<ListView>(R.id.list_view)
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MineListItemModel)?.itemType == type }, 0)
    }

    /**
     * Index of the settings row whose model has the given operation type; first throws
     * NoSuchElementException when no row has it.
     */
    private fun settingRow(settings: SystemSettingActivity, type: OperationType): Int {
        val list = settings.findViewById<ListView>(R.id.list_view)
        return (0 until list.adapter.count).first { (list.adapter.getItem(it) as SystemSettingModel).operationType == type }
    }

    /**
     * The text of that row's model, such as the size shown beside the picture-cache entry.
     */
    private fun settingText(settings: SystemSettingActivity, type: OperationType) =
        (settings.findViewById<ListView>(R.id.list_view).adapter.getItem(settingRow(settings, type)) as SystemSettingModel).text

    private fun flip(settings: SystemSettingActivity, type: OperationType) {
        val list = settings.findViewById<ListView>(R.id.list_view)
        // A ListView only holds children for rows on screen, so the row is scrolled into view and
        // its child is found by subtracting firstVisiblePosition: row 12 with row 10 first on
        // screen is child 2.
        list.setSelection(settingRow(settings, type))
        AppRun.settle(100)
        list.getChildAt(settingRow(settings, type) - list.firstVisiblePosition).findViewById<View>(R.id.switch_button).performClick()
    }

    /**
     * The employee record with id 1 as the server returns it, used to check what the switches
     * saved.
     */
    private fun employee() = AppRun.call(UrlHelper.getRecordUrl("employee"), mapOf("id" to 1)).getJSONArray("data").getJSONObject(0)

    @Test
    fun systemSettingsClearTheCacheAndKeepEachToggleAfterTheNextLogin() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        var loaded = false
        // Loading the customer module fills the module cache, so the clean-module row below has
        // something to remove.
        ModuleHelper.getModule(main, "customer") { loaded = true }
        AppRun.settle { loaded }
        // A photo of 3 × 1024 × 1024 = 3,145,728 bytes is what the picture-cache row shows as
        // 3.00M.
        val photo = ExternalStorageHelper.createPhotoPath(main).apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        tapMine(main, MineListItemType.SYSTEM_SETTING)
        val settings = AppRun.follow(main, SystemSettingActivity::class.java)
        assertEquals("3.00M", settingText(settings, OperationType.CLEAN_CACHE_PICTURE))
        assertTrue(InternalStorageHelper.getModuleCacheSize(settings) > 0)
        val list = settings.findViewById<ListView>(R.id.list_view)
        // A cache row clears at once: the size is checked with no settle in between.
        list.performItemClick(null, settingRow(settings, OperationType.CLEAN_CACHE_MODULE), 0)
        assertEquals(0, InternalStorageHelper.getModuleCacheSize(settings))
        list.performItemClick(null, settingRow(settings, OperationType.CLEAN_CACHE_PICTURE), 0)
        assertEquals("0.00M", settingText(settings, OperationType.CLEAN_CACHE_PICTURE))
        assertFalse(photo.exists())

        // The force-notice switch is read back from preferences, while the three attendance
        // switches are read back from the account model and the server.
        flip(settings, OperationType.FORCE_NOTICE)
        assertTrue(SharedPreferencesHelper.getForceNotice(settings))
        flip(settings, OperationType.ATTENDANCE_NOTICE)
        // Each attendance flip is awaited on the account model before the next switch is flipped.
        AppRun.settle { LoginHelper.accountModel.atdRemind }
        AppRun.settle(200)
        flip(settings, OperationType.ATTENDANCE_NOTICE_SOUND)
        AppRun.settle { LoginHelper.accountModel.atdVoice }
        AppRun.settle(200)
        flip(settings, OperationType.ATTENDANCE_NOTICE_VIBRATION)
        AppRun.settle { LoginHelper.accountModel.atdShock }
        val stored = employee()
        // The stored record's text is the failure message, so a failure shows which flag was not
        // saved.
        assertTrue(stored.toString(), stored.getBoolean("atdRemind") && stored.getBoolean("atdVoice") && stored.getBoolean("atdShock"))

        // The next start logs in again (as LaunchActivity's auto-login does): the account holds the saved settings.
        assertTrue(AppRun.login())
        assertTrue(LoginHelper.accountModel.atdRemind && LoginHelper.accountModel.atdVoice && LoginHelper.accountModel.atdShock)
        // The force-notice flag is read from preferences, not from the account.
        assertTrue(SharedPreferencesHelper.getForceNotice(app))
    }

    /**
     * Each feedback test starts its own server and opens the screen from the Mine tab.
     */
    private fun openFeedback(): FeedbackActivity {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        tapMine(main, MineListItemType.FEEDBACK)
        return AppRun.follow(main, FeedbackActivity::class.java)
    }

    /**
     * The number of feedback rows the server holds for creator 1; it stays 0 when nothing was
     * sent.
     */
    private fun feedbacks() = AppRun.call("${UrlHelper.serviceAddress}userFeedback/list", mapOf("createEmpId" to 1)).getInt("total")

    @Test
    fun feedbackIsSentAndTheServerKeepsItWithItsSender() {
        val feedback = openFeedback()
        feedback.findViewById<EditText>(R.id.feedback).setText("The map opens slowly")
        feedback.findViewById<View>(R.id.okbtn).performClick()
        // The screen finishes only after the send, so the test settles on isFinishing before
        // looking at the toast and the server.
        AppRun.settle { feedback.isFinishing }
        assertTrue(feedback.isFinishing)
        assertEquals(LanguagesHelper.hintOperationSuccess, ShadowToast.getTextOfLatestToast())
        val stored = AppRun.call("${UrlHelper.serviceAddress}userFeedback/list", mapOf("createEmpId" to 1)).getJSONArray("data")
        assertEquals("The map opens slowly", stored.getJSONObject(0).getString("content"))
    }

    @Test
    fun emptyFeedbackIsNotSent() {
        val feedback = openFeedback()
        // With the box left empty, the tap must neither close the screen nor add a row on the
        // server.
        feedback.findViewById<View>(R.id.okbtn).performClick()
        AppRun.settle(300)
        assertFalse(feedback.isFinishing)
        assertEquals(0, feedbacks())
    }

    /** [count] files downloaded as PrintModelActivity records them: the file under the print-model folder and its row. */
    private fun downloaded(count: Int) {
                // Each file gets a real file starting with a PDF header and a matching row whose
                // size is that file's length in bytes, so opening, sharing and deleting all have
                // something to act on.
                for (i in 1..count) {
            val file = ExternalStorageHelper.createPrintModelFilePath(app, "file$i.pdf")
            file.writeText("%PDF-1.4 file $i")
            SQLiteHelper.insertMyFileRecord(app, MyFileRecordModel(file.name, "pdf", file.length().toDouble(), "upload/${file.name}"))
        }
    }

    private fun fileList(files: MyFileActivity) = files.findViewById<ListView>(R.id.list_view)

    /** From the title's operation menu, [operation] on the rows at [rows]. */
    private fun batch(files: MyFileActivity, operation: String, vararg rows: Int) {
        // The title's right layout opens the operation list; after an operation is picked by
        // operationId, the row taps select files and the batch view's confirm applies the
        // operation.
        files.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        val operations = files.findViewById<ListView>(R.id.operation_list_view)
        AppRun.settle(100)
        operations.performItemClick(null, (0 until operations.adapter.count).first { (operations.adapter.getItem(it) as OperationView.OperationViewModel).operationId == operation }, 0)
        AppRun.settle(100)
        rows.forEach { AppRun.tapRow(fileList(files), it) }
        files.findViewById<View>(R.id.batch_operation_view).findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.settle(300)
    }

    @Test
    fun myFilesArePagedOpenedSharedAndDeletedWithTheirFile() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // 32 files against a first page of 30: the first load shows 30 and one pull-up adds the
        // other 2.
        downloaded(32)
        tapMine(main, MineListItemType.MY_FILE)
        val files = AppRun.follow(main, MyFileActivity::class.java)
        AppRun.settle(300)
        assertEquals(30, fileList(files).adapter.count)
        AppRun.pullUp(files)
        AppRun.settle(300)
        assertEquals(32, fileList(files).adapter.count)

        // Tapping a row opens the file with an ACTION_VIEW intent typed application/pdf.
        AppRun.tapRow(fileList(files), 0)
        val view = shadowOf(files).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)

        // Sharing two rows goes through a chooser whose EXTRA_INTENT is a SEND_MULTIPLE carrying
        // one stream per selected file.
        batch(files, "sendemail", 0, 1)
        val chooser = shadowOf(files).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)

        // Row 0 holds file32.pdf, so the list is newest first; deleting that row must also remove
        // the file on disk.
        val newest = ExternalStorageHelper.createPrintModelFilePath(files, "file32.pdf")
        batch(files, "delete", 0)
        assertFalse(newest.exists())
        // After the delete the list reloads from the first page: 31 rows remain, but only 30 are
        // shown until the next pull-up.
        assertEquals(30, fileList(files).adapter.count)
        assertFalse(AppRun.visibleTexts(files).contains("file32.pdf"))
        // After the refresh the rest is paged again.
        AppRun.pullUp(files)
        AppRun.settle(300)
        assertEquals(31, fileList(files).adapter.count)
    }

    /** The activity [intent] starts, built and set up, with its controller (to resume it later). */
    private fun <T : android.app.Activity> started(intent: Intent?, type: Class<T>): org.robolectric.android.controller.ActivityController<T> {
        // Fails first when the intent is null or targets another class, then builds the activity
        // with that intent; the controller is returned so a test can pause and resume it.
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun openContacts(): ContactListActivity {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        AppRun.tap(main.findViewById(R.id.message_radio_button))
        AppRun.settle(300)
        AppRun.tapRowWithText(main.window.decorView, LanguagesHelper.uiMessageContacts)
        val contacts = AppRun.follow(main, ContactListActivity::class.java)
        // Waits for a known contact, so the list has loaded before any test reads it.
        AppRun.settle { contactNames(contacts).contains("Carol Chen") }
        return contacts
    }

    /**
     * The list is the first ListView among the direct children of the fragment's root view.
     */
    private fun contactList(contacts: ContactListActivity) =
        (contacts.supportFragmentManager.findFragmentById(R.id.contacts_fragment)!!.view as android.view.ViewGroup).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.first { it is ListView } as ListView
        }

    /** The contacts the list holds (its rows after the group-chat header). */
    private fun contactNames(contacts: ContactListActivity) = contactList(contacts).let { list ->
        (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? EaseUser)?.nick }
    }

    /** Types [text] in [chat]'s box and taps send. */
    private fun say(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.chat_edit_text).setText(text)
        AppRun.tap(chat.findViewById(R.id.chat_send_button))
        AppRun.settle(100)
    }

    /** Sender and text of each message row [chat] draws. */
    private fun shownMessages(chat: ChatActivity) = chat.findViewById<ListView>(R.id.list_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.height > 0 }
            .map { it.findViewById<TextView>(android.R.id.text1).text.toString() to it.findViewById<TextView>(android.R.id.text2).text.toString() }
    }

    @Test
    fun theAddressBookIsTheContactsAndAContactsConversationKeepsTheTextsSent() {
        val contacts = openContacts()
        // The chat client must be signed in before the contact list is compared.
        assertEquals("acme_1", EMClient.getInstance().currentUser)
        val employees = AppRun.call(UrlHelper.getRecordUrl("employee"), mapOf()).getJSONArray("data")
        // The expected contacts are every employee on the server except the logged-in user, and
        // the list must show them sorted.
        val others = (0 until employees.length()).map { employees.getJSONObject(it).getString("name") } - "Alice Wang"
        assertEquals(others.sorted(), contactNames(contacts))

        AppRun.tapRowWithText(contacts.window.decorView, "Dan Zhou")
        // The contact row starts ChatActivity through the application, so the activity is built by
        // hand from the intent the shadow recorded.
        val chat = started(shadowOf(app).nextStartedActivity, ChatActivity::class.java).get()
        assertEquals("acme_42", chat.intent.getStringExtra("userId"))
        assertTrue(AppRun.visibleTexts(chat).contains("Dan Zhou"))
        say(chat, "Hello Dan")
        say(chat, "Can we meet at 3?")
        val sent = listOf("Alice Wang" to "Hello Dan", "Alice Wang" to "Can we meet at 3?")
        assertEquals(sent, shownMessages(chat))
        // Sending clears the input box.
        assertEquals("", chat.findViewById<EditText>(R.id.chat_edit_text).text.toString())

        // Closing and reopening the conversation must show the same two messages, so they outlive
        // the screen.
        chat.finish()
        AppRun.tapRowWithText(contacts.window.decorView, "Dan Zhou")
        assertEquals(sent, shownMessages(started(shadowOf(app).nextStartedActivity, ChatActivity::class.java).get()))
    }

    @Test
    fun aNewGroupIsCreatedListedAndOpensItsConversationAndItsMembers() {
        val contacts = openContacts()
        AppRun.tap(contacts.findViewById(R.id.group_item))
        val groups = started(shadowOf(contacts).nextStartedActivity, GroupsActivity::class.java)
        AppRun.tap(groups.get().findViewById(R.id.new_group_text_view))
        val newGroup = started(shadowOf(groups.get()).nextStartedActivity, NewGroupActivity::class.java).get()
        val create = newGroup.findViewById<View>(R.id.btn_creat_group)

        // The mistakes the screen checks: no name, then no members.
        AppRun.tap(create)
        assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast())
        newGroup.findViewById<EditText>(R.id.edit_group_name).setText("Launch team")
        AppRun.tap(create)
        assertEquals("群成员不能为空", ShadowToast.getTextOfLatestToast())

        val grid = newGroup.findViewById<android.widget.GridView>(R.id.owner_and_administrators_grid_view)
        // The last cell of the grid is the one whose avatar opens the contact picker; returnResult
        // hands the picker's selection back to the new-group screen.
        AppRun.tap(grid.getChildAt(grid.childCount - 1).findViewById(R.id.button_avatar))
        val pick = AppRun.follow(newGroup, GroupPickContactsActivity::class.java)
        AppRun.settle { AppRun.withText(pick.window.decorView, "Dan Zhou") != null }
        AppRun.tapRowWithText(pick.window.decorView, "Carol Chen")
        AppRun.tapRowWithText(pick.window.decorView, "Dan Zhou")
        AppRun.tap(pick.findViewById(R.id.confirm_button))
        AppRun.returnResult(newGroup, pick)
        // A picked member's avatar opens no contact picker.
        AppRun.settle(100)
        // Picking two contacts brings the grid to three cells; cell 0 is then a member, and its
        // tap must start no activity.
        assertEquals(3, grid.childCount)
        AppRun.tap(grid.getChildAt(0).findViewById(R.id.button_avatar))
        assertEquals(null, shadowOf(newGroup).nextStartedActivity?.component?.className)
        AppRun.tap(create)
        AppRun.settle { newGroup.isFinishing }
        assertTrue(newGroup.isFinishing)

        // Pausing and resuming the groups screen through its controller makes it list the new
        // group.
        groups.pause().resume()
        AppRun.settle(100)
        AppRun.tapRowWithText(groups.get().window.decorView, "Launch team")
        val chat = AppRun.follow(groups.get(), ChatActivity::class.java)
        assertTrue(AppRun.visibleTexts(chat).contains("Launch team"))
        say(chat, "Kick-off at ten")
        assertEquals(listOf("Alice Wang" to "Kick-off at ten"), shownMessages(chat))

        AppRun.tap(chat.findViewById(R.id.group_info_text_view))
        val details = AppRun.follow(chat, GroupDetailsActivity::class.java)
        // The details screen loads the members, so the test waits for one of them before reading
        // the screen.
        AppRun.settle { AppRun.visibleTexts(details).contains("Dan Zhou") }
        val shown = AppRun.visibleTexts(details)
        // The list of shown texts is the failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf("Launch team", "Carol Chen", "Dan Zhou", "Alice Wang")))
    }

    /**
     * The application object, looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Imitates a JPush notification message: its content is push followed by the id, which tap()
     * uses to find the notification, and its extras carry the JSON that selects the module.
     */
    private fun push(id: String, extras: String) = app.sendBroadcast(Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName)
        .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_NOTIFICATION).putExtra(JPushMessageReceiver.EXTRA_MSG_ID, id)
        .putExtra(JPushMessageReceiver.EXTRA_CONTENT, "push $id").putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras))

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The alias values the app has broadcast, oldest first, so last() is the most recent one.
     */
    private fun aliases() = shadowOf(app).broadcastIntents.filter { it.getStringExtra(JPushMessageReceiver.EXTRA_TYPE) == JPushMessageReceiver.TYPE_ALIAS }
        .map { it.getStringExtra(JPushMessageReceiver.EXTRA_ALIAS) }

    @Test
    fun pushesOfEachKindShowANotificationWithBadgeAndSoundAndTheAliasFollowsTheLogin() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // The login itself sets the alias.
        assertEquals("acme_1", aliases().last())
        SharedPreferencesHelper.putForceNotice(app, true)
        // Every media source gets empty media info so players can be prepared in the test, and
        // each created player is kept in lastPlayer for the sound checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, player -> lastPlayer = player }

        push("1", """{"moduleId":"customer","objectId":"101","id":"n1"}""")
        push("2", """{"moduleId":"my_task_wf","id":"t1"}""")
        push("3", """{"moduleId":"attendance"}""")
        push("4", """{"moduleId":"bulletin","objectId":"b1"}""")
        AppRun.settle(300)
        // Four pushes give four notifications, yet both the stored badge number and the last badge
        // broadcast are 2.
        assertEquals(4, notifications().size)
        assertEquals(2, app.getSharedPreferences("GG_BadgerNum", 0).getInt("BagerNum", 0))
        assertEquals(2, shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", 0))
        // With force notice on, the last sound played is the normal notification tone, and the
        // vibrator is running.
        assertEquals(R.raw.normal_notify, lastPlayer!!.sourceResId)
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)

        // The attendance reminder follows the account's own sound switch.
        LoginHelper.accountModel.updateAtdVoice(true)
        push("5", """{"moduleId":"atdModel"}""")
        AppRun.settle(100)
        // With the account's sound switch on, an atdModel push plays and starts the attendance
        // tone, and leaves the badge number at 2.
        assertEquals(R.raw.work_attendance_notify, lastPlayer!!.sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer!!.state)
        assertEquals(2, app.getSharedPreferences("GG_BadgerNum", 0).getInt("BagerNum", 0))

        tapMine(main, MineListItemType.LOGOUT)
        // Logging out broadcasts an empty alias.
        AppRun.settle { aliases().last() == "" }
        assertEquals("", aliases().last())
    }

    /**
     * Set by the media-player create listener; null until a player is created.
     */
    private var lastPlayer: ShadowMediaPlayer? = null

    /** Taps the notification of push [id]; the screen it asked for. */
    private fun tap(id: String): Intent {
        // The notification is found by the text its push set. Sending its content intent lets the
        // app start a screen, which is awaited with a limit of 2000 before it is taken from the
        // shadow's queue.
        val notification = notifications().first { it.extras.getString(android.app.Notification.EXTRA_TEXT) == "push $id" }
        notification.contentIntent.send()
        AppRun.settle(2000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aTappedPushOpensTheScreenTheCodePicks() {
        AppRun.startServer()
        LoginScreen.openMain()
        push("1", """{"moduleId":"customer","objectId":"101","id":"n1"}""")
        push("2", """{"moduleId":"my_task_wf","id":"t1"}""")
        push("3", """{"moduleId":"attendance"}""")
        push("4", """{"moduleId":"atdModel"}""")
        push("5", """{"moduleId":"bulletin","objectId":"701"}""")
        AppRun.settle(300)
        // Empties the queue of started activities, so each tap below reads only the screen its own
        // notification opened.
        while (shadowOf(app).nextStartedActivity != null) { /* what the login opened */ }

        // The app not running: the start screen, with the push.
        val launch = tap("1")
        // With no running tasks the app goes to LaunchActivity and passes the push along in
        // jpush_message.
        assertEquals(LaunchActivity::class.java.name, launch.component?.className)
        assertTrue(launch.getStringExtra("jpush_message")!!.contains("101"))

        // The app running: the record, the audit (through the start screen), the attendance screens.
        val am = app.getSystemService(android.app.ActivityManager::class.java)
        // A running task with MainActivity on top makes the app count as running, which changes
        // where each tap below leads.
        shadowOf(am).setTasks(listOf(android.app.ActivityManager.RunningTaskInfo().apply {
            id = 1; topActivity = android.content.ComponentName(app, MainActivity::class.java)
        }))
        val record = tap("1")
        assertEquals(FormActivity::class.java.name, record.component?.className)
        assertEquals("customer", record.getStringExtra("MODULE_ID"))
        // The record tap carries the module id, and the server's record for objectId 101 as JSON
        // in FORM_VALUES.
        assertEquals("Northwind Foods", org.json.JSONObject(record.getStringExtra("FORM_VALUES")!!).getString("name"))
        val audit = tap("2")
        // Even while the app is running, the my_task_wf push goes through LaunchActivity with its
        // push attached.
        assertEquals(LaunchActivity::class.java.name, audit.component?.className)
        assertTrue(audit.getStringExtra("jpush_message")!!.contains("t1"))
        assertEquals(AttendenceActivity::class.java.name, tap("3").component?.className)
        assertEquals(WorkAttendanceActivity::class.java.name, tap("4").component?.className)
        val bulletin = tap("5")
        // A bulletin push opens the bulletin_readers module, with the bulletin record fetched from
        // the server.
        assertEquals("bulletin_readers", bulletin.getStringExtra("MODULE_ID"))
        assertEquals("Office closed on Friday", org.json.JSONObject(bulletin.getStringExtra("FORM_VALUES")!!).getString("title"))
    }
}
