/*
 * Lets the user type or pick a server address, checks it by posting to its "login/check" path, and
 * on success stores it as the current service address and at the head of a saved history, then
 * closes with RESULT_OK. onCreate gathers the views first, and each init method then attaches
 * listeners to them. The saved history is read once into historyServerList, which the list rows,
 * the clear button and validateServer all read or replace. The history panel is shown only while
 * the address field has focus, and losing focus also hides the soft keyboard. Both the confirm
 * button and the history rows lead to validateServer.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SettingServerHistoryListAdapter
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListenerKeyboardConstraintLayout
import com.talvidor.crmv.widget.WaitDialog

/**
 * 配置服务器页面
 */
class SettingServerActivity : Activity() {

    /**
     * The views are looked up with safe casts, so each may be null, and every later use goes
     * through ?.; a missing or differently typed view only disables its own feature.
     */
    private var rootLayout: ListenerKeyboardConstraintLayout? = null
    private var titleView: CustomTitleView? = null
    private var serverEditText: EditText? = null
    private var deleteImageView: ImageView? = null
    private var confirmTextView: TextView? = null
    private var historyLayout: LinearLayout? = null
    private var historyListView: ListView? = null
    private var clearHistoryTextView: TextView? = null

    /**
     * Newest-first history as written by validateServer; it feeds the list adapter, and list
     * positions index into it.
     */
    private var historyServerList: List<String> = emptyList()

    /**
     * Kept in a field so the title view's back binding gets one fixed lambda that calls
     * onBackPressed.
     */
    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    // ====================================================================


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_server)

        // Must run before the init calls below, since they all read the view fields it fills.
        initInjectViews()
        initEnterData()

        // - 初始化布局
        initRootLayout()

        // - 初始化标题栏
        initTitleView()

        // - 初始化服务器输入框
        initServerEditText()

        // - 初始化确认按钮
        initConfirmTextView()

        // - 初始化历史服务器布局
        initHistoryLayout()
    }

    // ====================================================================

    /**
     * 获取控件引用
     */
    private fun initInjectViews() {
        rootLayout = findViewById<View>(R.id.root_layout) as? ListenerKeyboardConstraintLayout
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        serverEditText = findViewById<View>(R.id.server_edit_text) as? EditText
        deleteImageView = findViewById<View>(R.id.delete_image_view) as? ImageView
        confirmTextView = findViewById<View>(R.id.confirm_text_view) as? TextView
        historyLayout = findViewById<View>(R.id.history_layout) as? LinearLayout
        historyListView = findViewById<View>(R.id.history_list_view) as? ListView
        clearHistoryTextView = findViewById<View>(R.id.clear_history_text_view) as? TextView
    }

    /**
     * 初始化布局
     */
    private fun initRootLayout() {
        rootLayout?.onKeyboardListener = object : ListenerKeyboardConstraintLayout.OnKeyboardListener {
            override fun popUpKeyboard() {}
            override fun pickUpKeyboard() {
                // Dropping focus when the keyboard closes triggers the focus listener, which then
                // hides the history panel.
                serverEditText?.clearFocus()
            }
        }
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleView() {
        titleView?.setTitle("设置服务器")
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化服务器输入框
     */
    private fun initServerEditText() {
        serverEditText?.setText(UrlHelper.serviceAddress)
        serverEditText?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocus: Boolean) {
                historyLayout?.visibility = if (isFocus) View.VISIBLE else View.GONE

                if (!isFocus) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }

        serverEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Any editor action, whatever its action code, ends editing this way; returning true
            // marks it handled.
            override fun onEditorAction(textView: TextView, action: Int, event: KeyEvent?): Boolean {
                serverEditText?.clearFocus()
                return true
            }
        })

        deleteImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                serverEditText?.setText("")
            }
        })
    }

    /**
     * 初始化确认按钮
     */
    private fun initConfirmTextView() {
        confirmTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val serverAddress = serverEditText?.text.toString()

                // Empty input shows the same "unavailable" message as a failed check and sends no
                // request.
                if (serverAddress.isEmpty()) {
                    // - 为空提示错误
                    Global.showMessage("服务器不可用!")
                    return
                }

                // - 验证服务器有效性
                validateServer(UrlHelper.polishingAddress(serverAddress))
            }
        })
    }

    /**
     * 初始化历史服务器布局
     */
    private fun initHistoryLayout() {
        // A null result from storage counts as no history.
        historyServerList = SharedPreferencesHelper.getHistoryServer(this@SettingServerActivity) ?: emptyList()

        refreshHistoryListView()

        historyListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Rows are passed to validateServer exactly as stored, without going through
                // polishingAddress again.
                if (historyServerList.size <= position)    return

                val serverWrap = historyServerList[position]
                validateServer(serverWrap)
            }
        }

        clearHistoryTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clears both memory and storage, then redraws, so the list shrinks to zero
                // height.
                historyServerList = emptyList()

                SharedPreferencesHelper.putHistoryServer(this@SettingServerActivity, emptyList())
                refreshHistoryListView()
            }
        })
    }

    /**
     * 刷新列表
     */
    private fun refreshHistoryListView() {
        // - 根据服务器数量计算列表高度
        val itemCount = historyServerList.size * 40
        // Each entry is allotted 40 and the total is capped at 200 before DeviceHelper.getPixel
        // converts it. For example, 3 entries give 120, while 7 entries give 280, capped at 200,
        // so the list scrolls after five rows.
        val height = Math.min(itemCount, 200).toFloat()

        // - 重新设置大小
        val layoutParams = historyListView?.layoutParams
        // If the list has no layout params yet, no height is set; assigning them back makes the
        // list lay out again.
        layoutParams?.height = DeviceHelper.getPixel(this, height)
        historyListView?.layoutParams = layoutParams

        // - 刷新数据
        historyListView?.adapter = SettingServerHistoryListAdapter(this, historyServerList)
    }

    /**
     * 验证服务器有效性
     */
    private fun validateServer(serverAddress: String) {
        // The dialog is dismissed in the callback, on success and on failure alike.
        val waitDialog = WaitDialog.showProgressDialog(this, "")

        // The path is appended with no separator, so serverAddress is expected to end with one
        // already.
        val url = "${serverAddress}login/check"
        // Only the success flag decides the outcome; the response body is ignored.
        HttpRequestHelper.requestOfPost(url, null) { isSuccess, _ ->
            waitDialog.dismiss()

            if (isSuccess) {
                UrlHelper.serviceAddress = serverAddress
                SharedPreferencesHelper.putServiceAddress(this@SettingServerActivity, serverAddress)

                // Move-to-front: an existing copy is removed before the insert at index 0, so each
                // address appears once, most recent first. For example, validating b in [a, b, c]
                // stores [b, a, c].
                val list = historyServerList.toMutableList()

                if (list.contains(serverAddress)) {
                    list.remove(serverAddress)
                }

                list.add(0, serverAddress)
                SharedPreferencesHelper.putHistoryServer(this@SettingServerActivity, list)

                // RESULT_OK tells the caller that the address changed, and finish leaves the
                // screen.
                setResult(Activity.RESULT_OK)
                finish()

            } else {
                // On failure the screen stays open so another address can be tried.
                Global.showMessage("服务器不可用!")
            }
        }
    }

    /**
     * 初始化传递参数
     */
    private fun initEnterData() {

    }
}
