/*
 * Drives the app's audit screens under Robolectric against a local test server, and checks each
 * workflow action both on screen and in the server's own answers. Each test logs in through
 * openMain, reaches the My tasks list through openMyTasks and opens one row through openTask. It
 * then acts through the header's audit buttons, the title bar's operation panel or the quick view.
 * Moves between screens go through follow, which waits for the started intent and skips intents
 * with no component. Results for other accounts are read through asEmployee and tasksOf, which log
 * in over plain HTTP POST apart from the app's session.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The workflow audit jobs: my tasks, a task's audit (pass, reject, roll back, inquire, claim, unclaim,
 * transfer, edit before passing), the audit process with its chart, and the 360° view. Seed (audit.json):
 * alice audits "Department audit" of the claim "Taxi to the airport"; carol the "Finance audit";
 * "Manager audit" of "Client dinner" waits for alice or dave to claim it; alice reviews the change request
 * "Hotel amount" (its process offers no roll-back) through the operation panel's audit form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AuditJobsTest {
    /**
     * Runs after every test through JUnit's After hook, so each test, passed or failed, ends with
     * AppRun.answered.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** From the launcher, logged in as [account], the Work tab's groups open. */
    private fun openMain(account: String = "alice", password: String = "alice123"): MainActivity {
        // The server is started before the login below, which is the first step here that sends
        // requests to it.
        AppRun.startServer()
        // Stores the open-Work-menu preference before the main screen is built, so the Work tab's
        // groups that tapWorkMenu taps are already open.
        SharedPreferencesHelper.putOpenWorkMenu(RuntimeEnvironment.getApplication(), true)
        return LoginScreen.openMain(account = account, password = password)
    }

    /** The Work tab's "My tasks" list (alice's unless [main] is another's). */
    private fun openMyTasks(fromMessages: Boolean = false, main: MainActivity = openMain()): ListActivity2 {
        // There are two routes to the same list: the Messages tab's my-task entry, or the Work
        // tab's My tasks item. Both end with follow to the started list screen.
        if (fromMessages) {
            main.findViewById<View>(R.id.message_radio_button).performClick()
            // Waits until the messages list has drawn the entry, since a search run earlier would
            // find nothing and the cast below would fail.
            AppRun.settle { AppRun.withText(main.window.decorView, LanguagesHelper.uiMessageMyTaskWFMessage) != null }
            var row = AppRun.withText(main.window.decorView, LanguagesHelper.uiMessageMyTaskWFMessage) as View
            // Climbs from the matched text view to the row that is a direct child of the ListView,
            // because performItemClick needs that row and its position.
            while (row.parent !is ListView) row = row.parent as View
            (row.parent as ListView).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        } else {
            LoginScreen.tapWorkMenu(main, "My tasks")
        }
        val list = follow(main, ListActivity2::class.java)
        // The wait is always for the Department audit row, whatever row the caller wants later, so
        // every list opened here must hold that task.
        AppRun.settle { AppRun.visibleTexts(list).contains("Department audit") }
        return list
    }

    /** A tap on the task row showing [text]: the audit screen with its record and audit buttons. */
    private fun openTask(list: ListActivity2, text: String, shown: String = "Amount"): AuditTaskActivity {
        val listView = list.findViewById<ListView>(R.id.list_view)
        // Searches only the child views the ListView has laid out, so the row must be on screen.
        // The child index counts from the first visible position, hence the addition on the next
        // line.
        val row = (0 until listView.childCount).first { AppRun.withText(listView.getChildAt(it), text) != null }
        AppRun.tapRow(listView, row + listView.firstVisiblePosition)
        val task = follow(list, AuditTaskActivity::class.java)
        // Waits for [shown], a label of the loaded record, which defaults to Amount. Callers that
        // open the change review pass one of its texts instead.
        AppRun.settle { AppRun.visibleTexts(task).contains(shown) }
        return task
    }

    /** The screen [from] opened, once it is asked for (the permission prompts the app raises meanwhile are passed by). */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Polls with a longer limit of 10000 than the default. An intent with no component, such
        // as a permission prompt, is taken off the queue so the one behind it becomes visible. The
        // wait ends as soon as an intent naming a component is next.
        AppRun.settle(10000) {
            val next = shadowOf(from).peekNextStartedActivity()
            if (next != null && next.component == null) shadowOf(from).nextStartedActivity
            next?.component != null
        }
        // The intent is left on the queue for AppRun.follow, which returns the started screen as
        // [type].
        return AppRun.follow(from, type)
    }

    /**
     * Finds the view showing [text] and climbs to the nearest ancestor with a click listener, so a
     * label inside a clickable row or button still works. On a miss, the error lists every shown
     * text under [root].
     */
    private fun tap(root: View, text: String) {
        var view = AppRun.withText(root, text) ?: throw AssertionError("no $text in ${texts(root)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * Collects the text of every shown TextView under [root], depth-first in child order. Hidden
     * views fail isShown, so a closed panel adds no texts.
     */
    private fun texts(root: View): List<String> = ArrayList<String>().also { out ->
        fun walk(v: View) {
            if (v is android.widget.TextView && v.isShown) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    /** The shown dialog's button or action titled [text]. */
    private fun tapInDialog(text: String) {
        // Works on the newest dialog only. The short settle lets the dialog's click handler and
        // what it starts run.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, text)
        AppRun.settle(200)
    }

    /** An audit button of the task's header ("通过", "不通过", "回退", "询问"). */
    private fun audit(task: AuditTaskActivity, button: String) {
        // Waits for the button to exist, since the header's audit buttons appear only once the
        // task has loaded.
        AppRun.settle { AppRun.withText(task.window.decorView, button) != null }
        tap(task.window.decorView, button)
        AppRun.settle(100)
    }

    /**
     * The same field takes a pass or reject opinion and an inquiry's question, as
     * anInquiryGoesToThePickedEmployee shows.
     */
    private fun opinion(task: AuditTaskActivity, text: String) = task.findViewById<EditText>(R.id.opinion_edit_text).setText(text)

    /**
     * Confirms the roll-back or inquiry panel. The checks that refuse missing input run on this
     * tap, as theAuditViewRefusesWhatItChecksBeforeAnyRequest shows.
     */
    private fun sure(task: AuditTaskActivity) {
        AppRun.tap(task.findViewById(R.id.sure_btn))
        AppRun.settle(100)
    }

    /** An operation of the title bar's operation panel. */
    private fun operation(activity: Activity, title: String) {
        // Opens the panel through the title bar's right image, then picks the laid-out row titled
        // [title]. It adds the first visible position the way openTask does.
        AppRun.tap(activity.findViewById(R.id.right_image_view))
        val operations = activity.findViewById<ListView>(R.id.operation_list_view)
        AppRun.settle(100)
        val row = (0 until operations.childCount).first { AppRun.withText(operations.getChildAt(it), title) != null }
        AppRun.tapRow(operations, row + operations.firstVisiblePosition)
        AppRun.settle(200)
    }

    /**
     * Confirms the prompt and waits for the screen to close. If it stays open, the latest toast
     * becomes the assertion's message, so a refusal's text shows in the report.
     */
    private fun confirmAndFinish(task: Activity) {
        tapInDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { task.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast(), task.isFinishing)
    }

    /** A server call made by another acme employee (their own login), for what they see or do. */
    private fun asEmployee(account: String, password: String, path: String, params: Map<String, String> = emptyMap()): JSONObject {
        // Logs in as [account] with the seed's userId, then appends the returned authToken to
        // [path] as a query parameter. No cookies or app preferences are involved.
        val login = post("login", mapOf("userId" to "acme", "account" to account, "password" to password))
        return post(path + "?authToken=" + login.getJSONObject("data").getString("authToken"), params)
    }

    private fun post(path: String, params: Map<String, String>): JSONObject {
        // Posts [params] form-encoded to the same service address the app uses. Only the values
        // are URL-encoded, so keys must already be plain. The reply is parsed as one JSON object,
        // and an error status makes inputStream throw.
        val connection = URL(UrlHelper.serviceAddress + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        return JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /** The step names and records of [account]'s open tasks. */
    private fun tasksOf(account: String, password: String): List<String> {
        // Each entry reads as "step / description", for example "Finance audit / Expense claim
        // audit: Taxi to the airport", which is the form the tests compare with.
        val data = asEmployee(account, password, "myTaskWF/list").getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it).let { t -> t.getString("name") + " / " + t.getString("description") } }
    }

    private fun myTask(name: String): String {
        // Goes through the app's logged-in session with a limit of 10 and returns the id of the
        // first task whose name matches. A task beyond the first ten is not seen, and first then
        // throws.
        val data = AppRun.call(UrlHelper.getRecordUrl("my_task_wf"), mapOf("limit" to 10)).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.first { it.getString("name") == name }.getString("id")
    }

    /**
     * Passing needs only an opinion and the confirm. The list loses the row once the task screen's
     * result is handed back, and the next step, Finance audit, appears among carol's tasks.
     */
    @Test
    fun aPassedTaskLeavesMyListAndTheNextStepsAssigneeGetsIt() {
        val list = openMyTasks()
        val task = openTask(list, "Department audit")
        assertTrue(AppRun.visibleTexts(task).containsAll(listOf("Taxi to the airport", "120")))
        opinion(task, "Receipts attached")
        audit(task, "通过")
        confirmAndFinish(task)
        // Hands the closed task screen's result to the list before waiting for the row to vanish.
        AppRun.returnResult(list, task)
        AppRun.settle { !AppRun.visibleTexts(list).contains("Department audit") }
        assertTrue(AppRun.visibleTexts(list).toString(), !AppRun.visibleTexts(list).contains("Department audit"))
        assertTrue(tasksOf("carol", "carol123").contains("Finance audit / Expense claim audit: Taxi to the airport"))
    }

    @Test
    fun aRejectedTaskEndsTheProcessAndMarksTheRecord() {
        val task = openTask(openMyTasks(), "Department audit")
        opinion(task, "Not a business trip")
        audit(task, "不通过")
        confirmAndFinish(task)
        // The rejection is read back from claim record 1401's auditState, and none of carol's
        // tasks may mention the claim afterwards.
        assertEquals("未通过", AppRun.call(UrlHelper.getRecordUrl("fare_claims"), mapOf("id" to "1401"))
            .getJSONArray("data").getJSONObject(0).getString("auditState"))
        assertTrue(tasksOf("carol", "carol123").none { it.contains("Taxi") })
    }

    /**
     * Checks the refusals in order: reject without an opinion, a roll-back confirmed with no node
     * picked, an inquiry without a question, then one with a question but no person. Each toast is
     * compared as shown, and at the end the screen must be open and the task still alice's.
     */
    @Test
    fun theAuditViewRefusesWhatItChecksBeforeAnyRequest() {
        val task = openTask(openMyTasks(), "Department audit")
        audit(task, "不通过")
        assertEquals("请填写审批意见", ShadowToast.getTextOfLatestToast())
        audit(task, "回退")
        sure(task)
        assertEquals("没有回退节点", ShadowToast.getTextOfLatestToast())
        audit(task, "询问")
        sure(task)
        assertEquals("请填写问题描述", ShadowToast.getTextOfLatestToast())
        opinion(task, "Which trip?")
        sure(task)
        assertEquals("询问对象是必填项", ShadowToast.getTextOfLatestToast())
        assertTrue(!task.isFinishing && tasksOf("alice", "alice123").any { it.startsWith("Department audit") })
    }

    @Test
    fun aRolledBackTaskGoesToTheChosenEarlierStep() {
        val list = openMyTasks()
        // Claims the waiting Manager audit task through the app's session before opening it. The
        // id from myTask is wrapped in brackets as a JSON array.
        AppRun.call(UrlHelper.getMyTaskWFClaimTasksUrl(), mapOf("taskIds" to "[" + myTask("Manager audit") + "]"))
        val task = openTask(list, "Manager audit")
        audit(task, "回退")
        // The node button opens a dialog of the steps the task can go back to, and Finance audit
        // is chosen there.
        task.findViewById<View>(R.id.node_btn).performClick()
        tapInDialog("Finance audit")
        opinion(task, "Check the budget again")
        sure(task)
        confirmAndFinish(task)
        assertTrue(tasksOf("carol", "carol123").contains("Finance audit / Expense claim audit: Client dinner"))
    }

    @Test
    fun anInquiryGoesToThePickedEmployee() {
        val list = openMyTasks()
        val task = openTask(list, "Department audit")
        audit(task, "询问")
        opinion(task, "Was this trip approved?")
        // For an inquiry, the same node button starts an employee picker screen instead of a
        // dialog.
        task.findViewById<View>(R.id.node_btn).performClick()
        val picker = follow(task, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(picker).contains("Dave Sun") }
        openRow(picker, "Dave Sun")
        // Returns the picker's choice to the task screen, which must happen before sure so the
        // inquiry has its person.
        AppRun.returnResult(task, picker)
        sure(task)
        confirmAndFinish(task)
        assertTrue(tasksOf("dave", "dave1234").contains("Department audit / Expense claim audit: Taxi to the airport"))
    }

    @Test
    fun theAskedEmployeeAnswersTheQuestionAndTheAnswerGoesBackAndIsSeenInTheClaimsAuditProcess() {
        val main = openMain("dave", "dave1234")
        // Builds the inquiry through the server as alice instead of through her screens. Dave's
        // copy of the task then shows the question in the opinion field, with no pass button and
        // an answer field with its reply button.
        val asked = asEmployee("alice", "alice123", "myTaskWF/list").getJSONArray("data").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }
            .first { it.getString("name") == "Department audit" }
        asEmployee("alice", "alice123", "myTaskWF/completeTask", mapOf("taskId" to asked.getString("id"), "audit_result_" to "询问",
            "delegateEmployee" to "1302", "inquiryComment" to "Was this trip approved?"))
        val task = openTask(openMyTasks(main = main), "Department audit")
        assertEquals("Was this trip approved?", task.findViewById<EditText>(R.id.opinion_edit_text).text.toString())
        assertTrue(AppRun.withText(task.window.decorView, "通过") == null)
        task.findViewById<EditText>(R.id.opinion_answer_text).setText("Yes, by the manager")
        tap(task.window.decorView, "回复")
        confirmAndFinish(task)
        assertTrue(tasksOf("alice", "alice123").contains("Department audit / Expense claim audit: Taxi to the airport"))

        // The reply is checked again on the claim's process screen, beside the replier's entry and
        // a seeded opinion.
        val process = openAuditProcessOfClaim(main, "Taxi to the airport")
        AppRun.settle { AppRun.visibleTexts(process).contains("Yes, by the manager") }
        assertTrue(AppRun.visibleTexts(process).toString(), AppRun.visibleTexts(process).containsAll(listOf("Dave Sun-回复", "Yes, by the manager", "The receipt is missing")))
    }

    /** The Work tab's "Expense claims", the claim [name]'s record and its "Audit process" operation. */
    private fun openAuditProcessOfClaim(main: MainActivity, name: String): ShowAuditProcessActivity {
        // Goes from the claim list to the record, opens the header's menu layout and taps the
        // operation, then follows to the process screen.
        LoginScreen.tapWorkMenu(main, "Expense claims")
        val claims = follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(claims).contains(name) }
        openRow(claims, name)
        val record = follow(claims, ShowRecordActivity::class.java)
        // Waits for the operation entry to be built before the menu is opened and the entry is
        // tapped.
        AppRun.settle { AppRun.withText(record.findViewById(R.id.operation_view), "Audit process") != null }
        AppRun.tap(record.findViewById<View>(R.id.header_view).findViewById(R.id.menu_layout))
        tap(record.findViewById(R.id.operation_view), "Audit process")
        return follow(record, ShowAuditProcessActivity::class.java)
    }

    /**
     * The claim is saved from the add form. The workflow then puts its first-step task in alice's
     * list, and passing it sends Finance audit to carol.
     */
    @Test
    fun aClaimOfMyOwnEntersTheWorkflowAtItsFirstStepAndPassesIt() {
        val main = openMain()
        LoginScreen.tapWorkMenu(main, "Expense claims")
        val claims = follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(claims).contains("Taxi to the airport") }
        val form = FormScreen.openAddForm(claims)
        FormScreen.type(form, "Claim", "Train to Shanghai")
        FormScreen.tapRight(form)
        AppRun.settle { form.isFinishing }
        val task = openTask(openMyTasks(main = main), "Expense claim audit: Train to Shanghai")
        audit(task, "通过")
        confirmAndFinish(task)
        assertTrue(tasksOf("carol", "carol123").contains("Finance audit / Expense claim audit: Train to Shanghai"))
    }

    private fun openRow(list: ListActivity2, text: String) {
        val listView = list.findViewById<ListView>(R.id.list_view)
        // Passes the child index without adding firstVisiblePosition, so this suits only lists
        // shown from their first row.
        AppRun.tapRow(listView, (0 until listView.childCount).first { AppRun.withText(listView.getChildAt(it), text) != null })
    }

    /**
     * Claiming closes the task screen and leaves dave's list empty. Cancelling the claim puts the
     * Manager audit back into dave's list.
     */
    @Test
    fun aClaimedTaskCanBeHandledAndHandedBack() {
        val list = openMyTasks()
        val task = openTask(list, "Manager audit")
        operation(task, LanguagesHelper.operationClaimTask)
        confirmAndFinish(task)
        assertTrue(tasksOf("dave", "dave1234").isEmpty())
        AppRun.returnResult(list, task)
        // Gives the list time to reload after the result before the row is searched again.
        AppRun.settle(500)
        val claimed = openTask(list, "Manager audit")
        operation(claimed, LanguagesHelper.operationCancelClaimTask)
        confirmAndFinish(claimed)
        assertTrue(tasksOf("dave", "dave1234").contains("Manager audit / Expense claim audit: Client dinner"))
    }

    /**
     * Alice's screen is opened through the Messages route before dave claims the same task over
     * HTTP. Her later claim is refused with a toast naming him, and her screen stays open.
     */
    @Test
    fun aTaskClaimedMeanwhileBySomeoneElseIsRefusedWithTheirName() {
        val task = openTask(openMyTasks(fromMessages = true), "Manager audit")
        asEmployee("dave", "dave1234", "myTaskWF/claimTasks", mapOf("taskIds" to "[" + myTask("Manager audit") + "]"))
        operation(task, LanguagesHelper.operationClaimTask)
        tapInDialog(LanguagesHelper.remindConfirm)
        // Waits for the refusal toast rather than for the screen to close, since a refused claim
        // leaves it open.
        AppRun.settle { ShadowToast.getTextOfLatestToast()?.contains("签收") == true }
        assertEquals("任务已被Dave Sun签收", ShadowToast.getTextOfLatestToast())
        assertTrue(!task.isFinishing)
    }

    /**
     * The picker leaves out the current assignee. Choosing carol closes the task once the picker's
     * result returns, with no confirm dialog, and the step moves from alice's tasks to carol's.
     */
    @Test
    fun aTransferredTaskGoesToThePickedEmployee() {
        val task = openTask(openMyTasks(), "Department audit")
        operation(task, LanguagesHelper.operationTransferTask)
        val picker = follow(task, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(picker).contains("Carol Zhou") }
        assertTrue(AppRun.visibleTexts(picker).toString(), "Alice Wang" !in AppRun.visibleTexts(picker))
        openRow(picker, "Carol Zhou")
        AppRun.returnResult(task, picker)
        AppRun.settle { task.isFinishing }
        assertTrue(task.isFinishing)
        assertTrue(tasksOf("carol", "carol123").contains("Department audit / Expense claim audit: Taxi to the airport"))
        assertTrue(tasksOf("alice", "alice123").none { it.startsWith("Department audit") })
    }

    /**
     * Edits through the operation panel's form: field row 1 is set to 95 and saved, the form is
     * saved, and the task screen shows 95 after the form's result returns.
     */
    @Test
    fun theRecordEditedBeforePassingIsStoredAndShown() {
        val task = openTask(openMyTasks(), "Department audit")
        operation(task, LanguagesHelper.operationModify)
        val form = follow(task, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        AppRun.tapRow(form.findViewById(R.id.list_view), 1)
        val edit = follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("95")
        // The title bar's right layout is the save action in both the field editor and the form.
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.settle { form.isFinishing }
        AppRun.returnResult(task, form)
        AppRun.settle { AppRun.visibleTexts(task).contains("95") }
        assertTrue(AppRun.visibleTexts(task).toString(), AppRun.visibleTexts(task).contains("95"))
    }

    @Test
    fun theAuditProcessListsTheStepsAndHistoryAndShowsTheChart() {
        val task = openTask(openMyTasks(), "Department audit")
        operation(task, LanguagesHelper.operationAuditChart)
        val process = follow(task, ShowAuditProcessActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(process).contains("The receipt is missing") }
        val texts = AppRun.visibleTexts(process)
        assertTrue(texts.toString(), texts.containsAll(listOf("Alice Wang-" + LanguagesHelper.uiMyTaskWFToBeAudited, "Alice Wang-不通过", "The receipt is missing", "Over the limit")))
        val web = process.findViewById<ListView>(R.id.list_view).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<android.view.ViewGroup>().first { it.getChildAt(0) is WebView }.getChildAt(0) as WebView
        }
        // Reads the page from the URL the WebView last loaded, so the check depends on the
        // server's HTML rather than on rendering.
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        assertTrue(page, page.contains("<li class=\"current\">Department audit</li>") && page.contains("<li class=\"todo\">Finance audit</li>"))
    }

    /**
     * The quick view lists related lists with counts. The claim items list holds this claim's two
     * items but not Dinner, and its row at position 1 opens the Airport toll record.
     */
    @Test
    fun theQuickViewOpensARelatedListWhoseRowsOpenTheirRecords() {
        val task = openTask(openMyTasks(), "Department audit")
        AppRun.tap(task.findViewById(R.id.quick_image_view))
        AppRun.settle(500)
        assertTrue(texts(task.findViewById(R.id.perigon_view)).containsAll(listOf("Claim items(2)", "Customer(1)")))
        tap(task.findViewById(R.id.perigon_view), "Claim items(2)")
        val related = follow(task, PerigonActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(related).contains("Airport toll") }
        assertTrue(AppRun.visibleTexts(related).containsAll(listOf("Taxi fare", "Airport toll")) && !AppRun.visibleTexts(related).contains("Dinner"))
        AppRun.tapRow(related.findViewById(R.id.list_view), 1)
        val record = follow(related, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(record).contains("Airport toll") }
        assertTrue(AppRun.visibleTexts(record).contains("Airport toll"))
    }

    /**
     * The dimmed space is the panel's bottom view. A tap on it hides the panel, so its texts leave
     * both the panel's shown texts and the screen's visible ones.
     */
    @Test
    fun aTapOnTheQuickViewsDimmedSpaceClosesIt() {
        val task = openTask(openMyTasks(), "Department audit")
        AppRun.tap(task.findViewById(R.id.quick_image_view))
        val panel = task.findViewById<View>(R.id.perigon_view)
        AppRun.settle { texts(panel).contains("Claim items(2)") }
        assertTrue(texts(panel).toString(), texts(panel).contains("Claim items(2)"))
        AppRun.tap(panel.findViewById(R.id.bottom_view))
        assertTrue(AppRun.visibleTexts(task).toString(), !AppRun.visibleTexts(task).contains("Claim items(2)") && !panel.isShown)
    }

    /** The change request's task (its process offers no roll-back) through the operation panel's audit form. */
    private fun openAuditForm(): Triple<ListActivity2, AuditTaskActivity, FormActivity> {
        val list = openMyTasks()
        val task = openTask(list, "Change review", "The hotel refunded one night")
        operation(task, LanguagesHelper.operationAuditingTask)
        // Waits, with a limit of 3000, for any started screen before follow picks out the form.
        AppRun.settle(3000) { shadowOf(task).peekNextStartedActivity() != null }
        val form = follow(task, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        return Triple(list, task, form)
    }

    private fun submit(form: FormActivity) {
        // The title bar's right layout submits the form, and the settle lets its checks and
        // request run.
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.settle(300)
    }

    /** Pulls [list] down, as a user asks for it again. */
    private fun pullDown(list: ListActivity2) {
        // Sends a drag to the refresh layout: down at 10, moves to 40 and 400, then up at 400, all
        // with one timestamp. The layout sees this as a pull of 390 down.
        val layout = list.findViewById<View>(R.id.list_refresh_layout)
        val t = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = android.view.MotionEvent.obtain(t, t, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        touch(android.view.MotionEvent.ACTION_MOVE, 40f)
        touch(android.view.MotionEvent.ACTION_MOVE, 400f)
        touch(android.view.MotionEvent.ACTION_UP, 400f)
    }

    /**
     * The form for this process has no roll-back node row. Row 0 is set to the pass option in its
     * picker and the form submits and closes. After going back, the list is pulled down so it
     * drops the task, which reaches carol as Owner review.
     */
    @Test
    fun aTaskPassedThroughTheOperationPanelsAuditFormLeavesMyListForTheNextStep() {
        val (list, task, form) = openAuditForm()
        assertTrue(AppRun.visibleTexts(form).toString(), !AppRun.visibleTexts(form).contains(LanguagesHelper.uiFormRollBackNode))
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val pick = follow(form, FieldEditActivity::class.java)
        val options = pick.findViewById<ListView>(R.id.list_view)
        AppRun.settle { options.childCount > 0 }
        AppRun.tapRow(options, (0 until options.childCount).first { AppRun.withText(options.getChildAt(it), "通过") != null })
        AppRun.returnResult(form, pick)
        submit(form)
        AppRun.settle { form.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast(), form.isFinishing)
        // Leaves the task screen and hands its result to the list. The pull-down below is what
        // asks for the list again.
        task.onBackPressed()
        AppRun.returnResult(list, task)
        pullDown(list)
        AppRun.settle { !AppRun.visibleTexts(list).contains("Change review") }
        assertTrue(AppRun.visibleTexts(list).toString(), !AppRun.visibleTexts(list).contains("Change review"))
        assertTrue(tasksOf("carol", "carol123").contains("Owner review / Change request audit: Hotel amount"))
    }

    @Test
    fun theAuditFormRefusesAnEmptyResult() {
        val (_, _, form) = openAuditForm()
        submit(form)
        assertEquals(LanguagesHelper.hintFieldIsRequired(LanguagesHelper.uiFormAuditingResult), ShadowToast.getTextOfLatestToast())
        assertTrue(!form.isFinishing)
    }

    /** The position in [form]'s field list of the row titled [title]. */
    private fun formRow(form: FormActivity, title: String): Int {
        val rows = form.findViewById<ListView>(R.id.list_view)
        // Adds firstVisiblePosition so the value is an adapter position, as tapRow takes it.
        // Callers subtract it again before getChildAt.
        return rows.firstVisiblePosition + (0 until rows.childCount).first { AppRun.withText(rows.getChildAt(it), title) != null }
    }

    /**
     * Shows the source record through one operation, then edits the request through another. The
     * data-change row's operation image reveals the Reason row, and after submit the data_modify
     * record 1501 holds the new reason and objectId 1403.
     */
    @Test
    fun aChangeRequestsTaskShowsItsSourceRecordAndEditsTheRequest() {
        val task = openTask(openMyTasks(), "Change review", "The hotel refunded one night")
        operation(task, LanguagesHelper.operationLookObjectData)
        val source = follow(task, FormActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(source).contains("Hotel in Shenzhen") }
        assertTrue(AppRun.visibleTexts(source).toString(), AppRun.visibleTexts(source).contains("Hotel in Shenzhen"))
        operation(task, LanguagesHelper.operationModify)
        val form = follow(task, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        val rows = form.findViewById<ListView>(R.id.list_view)
        AppRun.settle { AppRun.withText(rows, LanguagesHelper.uiFormDataChange) != null }
        // Turns the adapter position back into a child index and taps the operation image inside
        // the data-change row, so the request's own fields such as Reason appear.
        rows.getChildAt(formRow(form, LanguagesHelper.uiFormDataChange) - rows.firstVisiblePosition).findViewById<View>(R.id.operation_image_view).performClick()
        AppRun.settle { AppRun.withText(rows, "Reason") != null }
        AppRun.tapRow(rows, formRow(form, "Reason"))
        val edit = follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("Two nights were refunded")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        AppRun.settle { form.isFinishing }
        val request = AppRun.call(UrlHelper.getRecordUrl("data_modify"), mapOf("id" to "1501")).getJSONArray("data").getJSONObject(0)
        assertEquals("Two nights were refunded", request.getString("reason"))
        assertEquals("1403", request.getString("objectId"))
    }
}
