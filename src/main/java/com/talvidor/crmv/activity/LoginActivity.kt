/*
 * Shows a two-page login screen inside a ViewPager: the first page is for email sign-in, and the
 * second is for a company account plus an employee account. onCreate builds both pages and reads
 * the forced-logout flag from the intent. It then refills the fields from saved login parameters,
 * starts two asynchronous server requests (language list and encryption type), and may show a
 * privacy consent dialog. The current page index decides which fields login() reads, and
 * LoginHelper's callback either opens the main screen or starts a password reset. The company,
 * language and server pickers report back through onActivityResult under the companion's request
 * codes.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.util.AntiHijackingUtil
import com.talvidor.crmv.widget.IndicatorView
import com.talvidor.crmv.widget.PopUpPromptDialog
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * 登录页面
 */

class LoginActivity : Activity(), View.OnClickListener {
    /**
     * Time in ms of the last back press that showed the exit hint; 0 means no press is pending,
     * and onBackPressed compares the next press against this value.
     */
    private var backPressedFirstTime = 0L //用于退出应用时计时
    private var viewPager: ViewPager? = null
    private var pageIndicator: IndicatorView? = null

    private var emailAccET: EditText? = null//用户登录账号（电子邮箱）输入框
    private var emailPawET: EditText? = null//用户登录密码（电子信箱登录）输入框
    private var emailShowPawIV: ImageView? = null//此按钮用来改变密码显示状态
    private var emailLanguageTV: TextView? = null//语言选择
    /**
     * Changed only by showPassword; each tap on the company page's eye icon flips it and sets the
     * password field's input type to match.
     */
    private var isCoPawShow = false//是否显示密码（企业账号登录）
    private var isEmailPawShow = false//是否显示密码（电子邮箱登录）

    private var coUIdET: EditText? = null//用户登录企业账号输入框
    private var coAccET: EditText? = null//员工登录账号输入框
    private var coPawET: EditText? = null//员工登录密码输入框
    private var coShowPawIV: ImageView? = null//此按钮用来改变密码显示状态
    private var coLanguageTV: TextView? = null//语言选择

    /**
     * Stays true until the email password field first changes focus or its eye icon is tapped; at
     * that moment the field is emptied once, so a password refilled by initLoginParam never
     * survives into editing or reveal.
     */
    private var isInitEmailPaw = true//用来标记是否是第一次输入密码
    private var isInitCoPaw = true//用来标记是否是第一次输入密码

    /**
     * Set from the launching intent in initEnterData and read only there.
     */
    private var isOtherLogin = false//标记是否在其他设备登录

    companion object {
        const val INTENT_EXTRA_IS_OTHER_LOGIN = "IS_OTHER_LOGIN"
        /**
         * Extra key under which the company picker hands back the chosen company user id.
         */
        const val INTENT_EXTRA_BACK_PASS_COMPANY_USER_ID = "COMPANY_USET_ID"//RequestCode返回值

        /**
         * Extra key under which the language picker hands back a JSON string with "text" and
         * "name".
         */
        const val INTENT_EXTRA_BACK_PASS_LANGUAGE_DATA = "LANGUAGE_DATA"//RequestCode返回值

        //请求代码：选择公司企业账号列表
        const val REQUEST_CODE_SELECT_COMPANY = 1001;

        //请求代码：选择语言
        const val REQUEST_CODE_SELECT_LANGUAGE = 1002;

        //请求代码：设置服务器地址
        const val REQUEST_CODE_SETTING_SERVICE = 1003;
    }

    override fun onStop() {
        super.onStop()

        // The three anti-hijacking checks run on a worker thread; the warning toast must be posted
        // back with runOnUiThread.
        object : Thread() {
            override fun run() {
                //假定在一个已开启线程中
                val checkActivity = AntiHijackingUtil.checkActivity(applicationContext);
                val isHome = AntiHijackingUtil.isHome(applicationContext);
                val isReflectScreen = AntiHijackingUtil.isReflectScreen(applicationContext);
                // The warning appears only when all three checks return false; a single true
                // result suppresses it.
                if (!checkActivity && !isHome && !isReflectScreen) {
                    val appName = resources.getString(R.string.app_name)
                    runOnUiThread {
                        Toast.makeText(applicationContext, "LoginActivity 登录页面已被切换，请注意防范信息泄露！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.start();

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initInjectViews looks up the pager and indicator by id.
        setContentView(R.layout.activity_login)

        //防窥攻击
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Views must exist before initLoginParam fills them and picks the page; the language and
        // encryption requests return later through callbacks.
        initInjectViews()
        initEnterData()
        initLoginParam()


        loadLanguageData()//加载语言数据
        loadEncryptionScheme()//获取加密方案
        showPrivacyPolicy()//显示隐私政策
    }

    /**
     * 初始化视图
     */
    private fun initInjectViews() {
        // The as? casts leave a field null when its id is missing or has another type; all later
        // uses go through ?. so they quietly do nothing.
        viewPager = findViewById<View>(R.id.login_viewpager) as? ViewPager
        pageIndicator = findViewById<View>(R.id.login_indicatorview) as? IndicatorView

        //电子信箱登录
        val layout1 = layoutInflater.inflate(R.layout.login_1, null)
        emailAccET = layout1.findViewById<View>(R.id.login_username) as? EditText
        emailPawET = layout1.findViewById<View>(R.id.login_password) as? EditText
        emailShowPawIV = layout1.findViewById<View>(R.id.show_password_image_view) as? ImageView
        emailLanguageTV = layout1.findViewById<View>(R.id.language_text_view) as? TextView

        emailShowPawIV?.setOnClickListener(this)
        layout1.findViewById<View>(R.id.login_loginbtn)?.setOnClickListener(this)
        layout1.findViewById<View>(R.id.login_set_service_button)?.setOnClickListener(this)//设置服务器地址

        layout1.findViewById<View>(R.id.test_tv)?.setOnClickListener(this)
        // The demo entry has its own lambda and never reaches onClick.
        layout1.findViewById<View>(R.id.experience_text_view)?.setOnClickListener { DemoActivity.getInstance(this) }//体验版登录
        emailLanguageTV?.setOnClickListener(this)//选择语言

        // On the first focus change the field is cleared. On every change, gained or lost, a new
        // Timer calls showSoftInput 200 ms later from the timer's thread.
        emailPawET?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (isInitEmailPaw) {
                    emailPawET?.setText("")
                    isInitEmailPaw = false
                }
                val timer = Timer()
                //延时弹出软键盘
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(v, 0)
                    }
                }, 200)
            }
        }
        // Moves the cursor to the end only when focus is gained, so refilled text can be extended
        // directly.
        emailAccET?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            //获得焦点时光标移到末尾
            if (hasFocus) (v as? EditText)?.let { it.setSelection(it.text.length) }
        }

        //企业账号登录
        val layout2 = layoutInflater.inflate(R.layout.login_2, null)
        // Both pages use the same ids for the user field, password, eye icon, login button, server
        // button, test link and language label. onClick therefore routes by id alone, and
        // showPassword compares view instances to tell the pages apart.
        coUIdET = layout2.findViewById<View>(R.id.login_username) as? EditText
        coAccET = layout2.findViewById<View>(R.id.login_account) as? EditText
        coPawET = layout2.findViewById<View>(R.id.login_password) as? EditText
        coShowPawIV = layout2.findViewById<View>(R.id.show_password_image_view) as? ImageView
        coLanguageTV = layout2.findViewById<View>(R.id.language_text_view) as? TextView

        layout2.findViewById<View>(R.id.company_list_image_view)?.setOnClickListener(this)//公司企业账号列表
        coShowPawIV?.setOnClickListener(this)
        layout2.findViewById<View>(R.id.login_loginbtn)?.setOnClickListener(this)//登录按钮
        layout2.findViewById<View>(R.id.login_set_service_button)?.setOnClickListener(this)//设置服务器地址

        layout2.findViewById<View>(R.id.test_tv)?.setOnClickListener(this)
        coLanguageTV?.setOnClickListener(this)//选择语言
        coPawET?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (isInitCoPaw) {
                    coPawET?.setText("")
                    isInitCoPaw = false
                }
                val timer = Timer()
                //延时弹出软键盘
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(v, 0)
                    }
                }, 200)
            }
        }

        coUIdET?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            //获得焦点时光标移到末尾
            if (hasFocus) (v as? EditText)?.let { it.setSelection(it.text.length) }
        }
        coAccET?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            //获得焦点时光标移到末尾
            if (hasFocus) (v as? EditText)?.let { it.setSelection(it.text.length) }
        }

        // Both pages are created once and reused: instantiateItem returns the stored view itself,
        // which is why isViewFromObject compares identity and destroyItem removes the stored view
        // for that position.
        val data = listOf(layout1, layout2)
        viewPager?.adapter = object : PagerAdapter() {
            override fun getCount(): Int = data.size

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(data[position])
                return data[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(data[position])
            }
        }
        pageIndicator?.setViewPager(viewPager)
    }

    /**
     * 初始化进入页面时传递的数据
     */
    private fun initEnterData() {
        if (null == intent) {
            return
        }

        // When launched with the flag true, a one-button alert says the account signed in on
        // another device; its button only closes the alert.
        isOtherLogin = intent.getBooleanExtra(INTENT_EXTRA_IS_OTHER_LOGIN, false)
        if (isOtherLogin) {
            val dialog = AlertDialog(this).builder().setTitle("提醒").setMsg("该账号在其他设备登录，导致您退出登录！")
            dialog.setPositiveButton("确定", View.OnClickListener { })
            dialog.show()
        }
    }

    /**
     * 初始化用户登录数据
     */
    private fun initLoginParam() {
        // The saved map chooses the page. If it has an "email" key, page 0 gets email and
        // password; otherwise page 1 gets userId, account and password, and missing values become
        // "". Example: {"userId":"u1","account":"a1","password":""} has no "email", so it fills
        // the company page and selects index 1.
        val loginData = SharedPreferencesHelper.getLoginParam(applicationContext)
        if (null != loginData && loginData.isNotEmpty()) {
            if (loginData.containsKey("email")) { /* 登录方式1：电子邮箱 */
                val email = loginData["email"]?.toString() ?: ""
                val password = loginData["password"]?.toString() ?: ""
                emailAccET?.setText(email)
                emailPawET?.setText(password)
                viewPager?.currentItem = 0

            } else {  /* 登录方式2：用户+员工 */
                val userId = loginData["userId"]?.toString() ?: ""
                val account = loginData["account"]?.toString() ?: ""
                val password = loginData["password"]?.toString() ?: ""
                coUIdET?.setText(userId)
                coAccET?.setText(account)
                coPawET?.setText(password)
                viewPager?.currentItem = 1
            }
        }
    }

    /**
     * 界面返回值处理
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are dropped for all three request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_SELECT_COMPANY -> { //选择公司企业账号列表
                data?.getStringExtra(INTENT_EXTRA_BACK_PASS_COMPANY_USER_ID)?.let {
                    coUIdET?.setText(it)
                }
            }

            REQUEST_CODE_SELECT_LANGUAGE -> { //选择语言
                // Returns from onActivityResult when the extra is absent. Otherwise "text" goes to
                // both language labels and "name" is set in LanguagesHelper and saved to
                // preferences.
                val languageJson = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_LANGUAGE_DATA) ?: return
                languageJson.toJSONObject()?.let {
                    val text = it.parseString("text")
                    val name = it.parseString("name")
                    emailLanguageTV?.text = text
                    coLanguageTV?.text = text
                    LanguagesHelper.languageName = name //语言切换
                    SharedPreferencesHelper.putLanguageName(this, name)
                }
            }

            REQUEST_CODE_SETTING_SERVICE -> { //设置服务器地址
                // After a server change the language is reset to "chs" and both onCreate requests
                // are issued again.
                LanguagesHelper.languageName = "chs"
                SharedPreferencesHelper.putLanguageName(this, "chs") //语言切换
                loadLanguageData()//加载语言数据
                loadEncryptionScheme()
            }
        }
    }

    /**
     * 控件点击事件处理
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        // Because both pages share ids, each branch serves either page; only showPassword needs to
        // know which view was tapped.
        when (v.id) {
            R.id.show_password_image_view -> {//切换密码显示状态
                showPassword(v)
            }

            R.id.company_list_image_view -> { //选择公司企业账号列表
                val intent = Intent(this, LoginCompanyListActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SELECT_COMPANY)
            }

            R.id.login_loginbtn -> {//登录按钮
                login()
            }

            R.id.language_text_view -> { //选择语言
                // Language selection reuses the company list screen with SELECT_TYPE 2 and its own
                // request code, so onActivityResult can tell the two results apart.
                val intent = Intent(this, LoginCompanyListActivity::class.java)
                intent.putExtra("SELECT_TYPE", 2)
                startActivityForResult(intent, REQUEST_CODE_SELECT_LANGUAGE)
            }

            R.id.login_set_service_button->{ //设置服务器
                val intent = Intent(this, SettingServerActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SETTING_SERVICE)
            }

            R.id.test_tv->{
                // Opens the web screen at a fixed registration address passed as ENTER_URL.
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("ENTER_URL","http://e.sample-host.example:4000/register")
                startActivity(intent)
            }
        }
    }

    /**
     * 点击返回键时的处理（监听再次点击退出应用）
     */
    override fun onBackPressed() {
        val backPressedSecondTime = Date().time
        // Two presses within 2000 ms exit. Example: a press at t=10000 records the time and shows
        // the hint; a press at 11500 is 1500 ms later, so the task moves to the back without
        // finishing and the time resets to 0. A press at 12500 then differs from 0 by more than
        // 2000, so the hint shows again.
        if (backPressedSecondTime - backPressedFirstTime > 2000) { //间隔大于2s
            backPressedFirstTime = Date().time
            Global.showMessage("再次点击，退出应用")
        } else {
            moveTaskToBack(true)
            backPressedFirstTime = 0
        }
    }

    /**
     * 切换密码显示状态
     */
    private fun showPassword(v: View?) {
        // Compares the tapped view with the stored icons to pick the page; a view matching neither
        // changes nothing.
        if (v == emailShowPawIV) { //电子信箱登录账号
            // The first eye tap empties a refilled password, as the focus listener does, so a
            // saved password is cleared before it could be shown as text.
            if (isInitEmailPaw) {
                emailPawET?.setText("")
                isInitEmailPaw = false
            }

            isEmailPawShow = !isEmailPawShow
            // Flips between the visible-password and password variations of text input; the icon
            // below follows the same flag.
            emailPawET?.inputType = if (isEmailPawShow) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            emailShowPawIV?.setImageResource(if (isEmailPawShow) R.mipmap.login_password_show else R.mipmap.login_password_hide)

        } else if (v == coShowPawIV) { // 企业账号登录
            if (isInitCoPaw) {
                coPawET?.setText("")
                isInitCoPaw = false
            }

            isCoPawShow = !isCoPawShow
            coPawET?.inputType = if (isCoPawShow) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            coShowPawIV?.setImageResource(if (isCoPawShow) R.mipmap.login_password_show else R.mipmap.login_password_hide)
        }
    }

    /**
     * 登录处理
     */
    private fun login() {
        // Collects the values sent to LoginHelper.login; the page-specific keys are added first,
        // then the shared ones.
        val loginParams = mutableMapOf<String, Any>() //用户登录需要传入的参数

        // Page 0 reads the email fields, and any other index reads the company fields. Validation
        // stops at the first empty field with a message, so no request is sent.
        if (viewPager?.currentItem == 0) { //电子邮箱登录
            val email = emailAccET?.text?.toString() ?: ""
            if (email.isEmpty()) {
                Global.showMessage("账号不能为空")
                return
            }

            val password = emailPawET?.text?.toString() ?: ""
            if (password.isEmpty()) {
                Global.showMessage("密码不能为空")
                return
            }

            loginParams["email"] = email
            loginParams["password"] = password

        } else { //企业账号登录
            val userId = coUIdET?.text?.toString() ?: ""
            if (userId.isEmpty()) {
                Global.showMessage("企业账号不能为空")
                return
            }

            val account = coAccET?.text?.toString() ?: ""
            if (account.isEmpty()) {
                Global.showMessage("账号不能为空")
                return
            }

            val password = coPawET?.text?.toString() ?: ""
            if (password.isEmpty()) {
                Global.showMessage("密码不能为空")
                return
            }

            loginParams["userId"] = userId
            loginParams["account"] = account
            loginParams["password"] = password
        }

        // These keys are added for both login kinds.
        loginParams["loginKind"] = 2//登录方式
        loginParams["clentType"] = "android"//客户端类型
        //设置手机唯一标示号
        val uniqueIndication = DeviceHelper.getUniqueIndication(contentResolver)
        loginParams["mac"] = uniqueIndication

        //设置手机型号
        loginParams["model"] = DeviceHelper.getDeviceModel() + "-v" + DeviceHelper.getAppVersion(this)

        // The wait dialog is dismissed in the callback whatever the outcome.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        LoginHelper.login(this, loginParams) { success, msg ->
            waitDialog.dismiss()
            if (!success) {
                Global.showMessage(msg)
            } else {
                // On success, firstLogin leads to resetPassword and this screen stays open;
                // otherwise the main screen starts and this activity finishes, so Back does not
                // return here.
                if (LoginHelper.accountModel.firstLogin) { //重置密码处理
                    resetPassword()
                } else {
                    val intent = Intent(this,MainActivity::class.java)
                    startActivity(intent) //进入主页面
                    finish()//关闭登录页面
                }
            }
        }
    }

    /**
     * 加载语言数据
     */
    private fun loadLanguageData() {
        //校验服务器选择语言
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // Both language labels show only when the response lists more than one language. With zero
        // or one they are hidden, and without a "languages" key they keep their current
        // visibility.
        HttpRequestHelper.requestOfPost(UrlHelper.getCheckLoginUrl(), null) { success, json ->
            waitDialog.dismiss()
            if (json.has("languages")) {
                val array = json.parseJSONArray("languages").toJSONList()
                emailLanguageTV?.visibility = if (array.size > 1) View.VISIBLE else View.GONE
                coLanguageTV?.visibility = if (array.size > 1) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * 获取加密方案
     */
    private fun loadEncryptionScheme() {
        // Each response overwrites LoginHelper.encryptionType with its "encryType" value.
        HttpRequestHelper.requestOfPost(UrlHelper.getLoginTestUrl(), null) { _, data -> LoginHelper.encryptionType = data.parseInt("encryType") }
    }

    /**
     * 重置密码
     */
    private fun resetPassword() {
        // Blanks the saved password but keeps the other saved fields. If nothing was saved, a map
        // holding only an empty "password" is stored; with no "email" key, initLoginParam later
        // opens the company page with empty fields.
        val data = SharedPreferencesHelper.getLoginParam(this)?.toMutableMap() ?: mutableMapOf()
        data["password"] = ""
        SharedPreferencesHelper.putLoginParam(this, data)

        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindResetPasswordMessage)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starts the password change screen in reset mode without finishing the login
                // screen.
                val intent = Intent(this@LoginActivity, ModifyPasswordActivity::class.java)
                intent.putExtra("IS_RESET_PASSWORD", true)
                this@LoginActivity.startActivity(intent)
            }
        })
        dialog.show()
    }

    /**
     * 显示隐私政策
     */
    private fun showPrivacyPolicy(): Boolean {
        // Returns true at once when consent is already stored; otherwise it shows the dialog and
        // returns false.
        if (SharedPreferencesHelper.getAgreePrivacyPolicy(this)){
            return true
        }

        val dialog = PopUpPromptDialog(
            this,
                "服务协议与隐私政策",
                "感谢您使用并信任${resources.getText(R.string.app_name)}，请您仔细阅读服务协议与隐私政策，"
                        + "并确认了解我们对您的个人信息处理原则，请仔细阅读并充分理解相关条款。"
                        + "为向您提供CRM的相关基本功能，我们会收集，使用必要的信息。"
                        + "基于您的明示授权，我们可能会获取您的位置（为您提供考勤打卡等功能）,"
                        + "IMEI，软件安装列表（以便向您推送必要消息）等信息，您有权拒绝或取消授权"
                        + "如果同意接受${resources.getText(R.string.app_name)}的服务，请点击'同意'，"
                        + "我们尽全力保护您的个人信息。谢谢您的支持！"
        )

        dialog.setExplain1Action("《服务协议与隐私政策》") {
            val intent = Intent(this,WebViewActivity::class.java)
            intent.putExtra("ENTER_URL","http://www.vendor-site.example/privacy/privacy_policy.htm")
            startActivity(intent)
        }
        // Declining ends the process with System.exit(0). Agreeing stores the flag, so later
        // launches skip the dialog.
        dialog.setCancelAction("不同意") {
            System.exit(0)
        }
        dialog.setConfirmAction("同意") {
            SharedPreferencesHelper.putAgreePrivacyPolicy(this,true)
        }
        dialog.show()

        return false
    }
}
