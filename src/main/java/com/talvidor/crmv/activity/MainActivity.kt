/*
 * Runs the app's main screen: a five-page ViewPager of fragments paired with a bottom row of radio
 * buttons, kept in step both ways so that swiping checks the matching button and checking a button
 * turns the page. onCreate finds the views, builds the pages, wires the buttons, registers a
 * battery broadcast receiver that onDestroy unregisters, and may start the gesture unlock screen.
 * That screen's result returns through onActivityResult and can log the user out. setUnreadNumber
 * drives the message tab badge, and onStop runs a background check that can warn with a toast.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.talvidor.crmv.R
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.fragment.GGMessageFragment
import com.talvidor.crmv.fragment.MineFragment
import com.talvidor.crmv.fragment.WorkFragment
import com.talvidor.crmv.fragment.WorkbenchFragment
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UpgradeAppHelper
import com.talvidor.crmv.receivers.BatteryReceiver
import com.talvidor.crmv.util.AntiHijackingUtil

class MainActivity : FragmentActivity() {

    companion object {
        /**
         * Request code for the gesture unlock screen; onActivityResult acts only on results
         * carrying this code.
         */
        const val REQUEST_CODE_GESTURE_UNLOCK = 601
        /**
         * Key of a boolean extra in the gesture screen's result; a missing extra reads as false,
         * so no logout.
         */
        const val INTENT_EXTRA_BACK_PASS_IS_LOGOUT = "IS_LOGOUT"
    }

    private var viewPager: ViewPager? = null//主页面视图分页组件

    private var mainRadioBtn: RadioButton? = null//主页按钮
    private var messageRadioBtn: RadioButton? = null//消息（公告）按钮
    private var messageUnreadTextView: TextView? = null//消息（公告）未读数消息标签
    private var workRadioBtn: RadioButton? = null//工作按钮
    private var supportRadioBtn: RadioButton? = null//支持按钮
    private var mineRadioBtn: RadioButton? = null//我的按钮


    private var workbenchFragment: WorkbenchFragment? = null//工作台主页内容分页模块
    private var ggMessageFragment: GGMessageFragment? = null//消息（公告）主页内容分页模块
    private var workFragment: WorkFragment? = null //工作主页内容分页模块
    private var supportFragment: WorkFragment? = null//支持主页内容分页模块
    private var mineFragment: MineFragment? = null//我的主页内容分页模块

    /**
     * Time in milliseconds of the last back press; 0 means no press yet, and onBackPressed uses it
     * for the double-press check.
     */
    private var backKeyDownTime: Long = 0
    private var batteryReceiver: BatteryReceiver? = null//自定义系统电量监听广播接收器

    override fun onStop() {
        super.onStop()
        // The checks run off the main thread; the Toast is posted back to the main thread, so this
        // thread ends once the checks are done.
        val runnable = object : Thread() {
            override fun run() {
                val checkActivity = AntiHijackingUtil.checkActivity(applicationContext)
                val checkHome = AntiHijackingUtil.isHome(applicationContext)
                val checkRecent = AntiHijackingUtil.isReflectScreen(applicationContext)
                // The toast shows only when all three checks return false; any one returning true
                // suppresses it.
                if (!checkActivity && !checkHome && !checkRecent) {
                    val tip = resources.getString(R.string.app_name)
                    runOnUiThread {
                        Toast.makeText(applicationContext, "MainActivity 工作页面已被切换，请注意防范信息泄露！", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        runnable.start()
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initInjectViews, since findViewById looks up ids in this layout.
        setContentView(R.layout.activity_main)

        // The two WbwyApp init calls run only once the stored privacy policy agreement is true;
        // otherwise they are skipped for this launch.
        if (SharedPreferencesHelper.getAgreePrivacyPolicy(this)) {
            WbwyApp.getInstance().initbaiDu()
            WbwyApp.getInstance().initJPush();
        }

        Log.i("dsfg", "hahaha");
        // initInjectViews has to come before initViewPage and initRadioButtons, which use the view
        // fields through safe calls and would silently do nothing if those were still null.
        initInjectViews()
        initEnterData()
        initViewPage()
        initRadioButtons()
        initBatteryReceiver()
        UpgradeAppHelper.testVersionNumber(this);
        gestureUnlockService();
        PermissionHelper.checkReadAndWriteStoragePermission(this, 0);
    }

    /**
     * 初始化注入布局界面元素组件
     */
    private fun initInjectViews() {
        //层次：1.0初始化主页视图分页组件视图
        viewPager = findViewById(R.id.main_view_page) as? ViewPager
        //层次：1.0初始化底部主页按钮视图组件
        mainRadioBtn = findViewById(R.id.main_radio_button) as? RadioButton
        //层次：1.0.0初始化底部消息（公告）按钮视图组件
        messageRadioBtn = findViewById(R.id.message_radio_button) as? RadioButton
        //层次：1.0.1初始化底部消息（公告）未读数标签视图组件
        messageUnreadTextView = findViewById(R.id.message_unread_num_text_view) as? TextView
        //层次：1.0.2初始化底部工作按钮视图组件
        workRadioBtn = findViewById(R.id.work_radio_button) as? RadioButton
        //层次：1.0.3初始化底部支持按钮视图组件
        supportRadioBtn = findViewById(R.id.support_radio_button) as? RadioButton
        //层次：1.0.4初始化底部我的按钮视图组件
        mineRadioBtn = findViewById(R.id.mine_radio_button) as? RadioButton
    }

    /**
     * 初始化分页处理
     */
    private fun initViewPage() {
        workbenchFragment = WorkbenchFragment()
        ggMessageFragment = GGMessageFragment()
        workFragment = WorkFragment()
        // Same class as workFragment; isWork = false is the only thing that sets this instance
        // apart here.
        supportFragment = WorkFragment()
        supportFragment?.isWork = false
        mineFragment = MineFragment()

        // List order fixes the page indexes used by the button listener and checkRadioButton: 0
        // workbench, 1 message, 2 work, 3 support, 4 mine.
        val fragmentModels = listOf<Fragment>(workbenchFragment!!, ggMessageFragment!!, workFragment!!, supportFragment!!, mineFragment!!)

        val pageAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentModels[position]
            }

            override fun getCount(): Int {
                return fragmentModels.size
            }
        }

        viewPager?.adapter = pageAdapter
        // A limit of 5 covers the other four pages on either side, so every fragment stays alive
        // while the user moves between tabs.
        viewPager?.offscreenPageLimit = 5

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {

                // Swiping to a page checks its button and unchecks the rest.
                checkRadioButton(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Asks the message fragment to refresh its unread count; it does nothing if called before
     * initViewPage creates the fragment.
     */
    fun updateWorkData() {
        ggMessageFragment?.refreshUnreadNum()
    }

    /**
     * 初始化底部选项卡操作
     */
    private fun initRadioButtons() {
        //层次：1.0初始化底部主页按钮文本
        mainRadioBtn?.setText(LanguagesHelper.uiTabBarMainTitle)
        //层次：1.0.0初始化底部消息（公告）按钮文本
        messageRadioBtn?.setText(LanguagesHelper.uiTabBarMessageTitle)
        //层次：1.0.1初始化底部工作按钮文本
        workRadioBtn?.setText(LanguagesHelper.uiTabBarWorkTitle)
        //层次：1.0.1初始化底部支持按钮文本
        supportRadioBtn?.setText(LanguagesHelper.uiTabBarSupportTitle)
        //层次：1.0.2初始化底部我的按钮文本
        mineRadioBtn?.setText(LanguagesHelper.uiTabBarMineTitle)

        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if(!isChecked){
                return@OnCheckedChangeListener
            }

            val index = when{
                buttonView==mainRadioBtn ->{
                    0
                }
                buttonView==messageRadioBtn ->{
                    1
                }
                buttonView==workRadioBtn ->{
                    2
                }
                buttonView==supportRadioBtn ->{
                    3
                }
                buttonView==mineRadioBtn ->{
                    4
                }
                else -> {
                    // A view that matches none of the five buttons falls back to page 0.
                    0
                }
            }

            // ViewPager reports onPageSelected only when the page actually changes, and
            // checkRadioButton then sets the button that is already checked, which fires no
            // listener; the round trip therefore ends after one pass.
            viewPager?.setCurrentItem(index)
        }

        mainRadioBtn?.setOnCheckedChangeListener(checkedChangeListener)
        messageRadioBtn?.setOnCheckedChangeListener(checkedChangeListener)
        workRadioBtn?.setOnCheckedChangeListener(checkedChangeListener)
        supportRadioBtn?.setOnCheckedChangeListener(checkedChangeListener)
        mineRadioBtn?.setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * 注册系统电量监听广播接收器
     */
    private fun initBatteryReceiver() {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        batteryReceiver = BatteryReceiver()
        registerReceiver(batteryReceiver, intentFilter)
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped for every request code before any
        // request-specific handling.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        //    1.0处理手势解锁请求和返回
        if (requestCode == REQUEST_CODE_GESTURE_UNLOCK && data != null && data.getBooleanExtra(INTENT_EXTRA_BACK_PASS_IS_LOGOUT, false)) {
            //  1.0.0如果点击了注销按钮，则直接退出
            LoginHelper.logout(this);
        }
    }

    override
    fun onBackPressed() {
        // Example: a press at t = 10000 ms shows the hint and stores 10000; a press at 11500 (1500
        // ms later) sends the app to the background; a press at 12500 instead (2500 ms later)
        // shows the hint again.
        if (backKeyDownTime == 0L || System.currentTimeMillis() - backKeyDownTime > 2000) {
            Toast.makeText(this, LanguagesHelper.hintClickCloseAgain, Toast.LENGTH_SHORT).show()
            backKeyDownTime = System.currentTimeMillis()
        } else {
            backKeyDownTime = System.currentTimeMillis()
            // The task moves to the background instead of finishing, so this activity and its
            // fragments stay alive.
            moveTaskToBack(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered in onCreate; the null check skips unregistering if that step
        // never ran.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
        }
    }

    private fun initEnterData() {

    }

    fun setUnreadNumber(unreadCount: Int) {
        // Only exactly 0 hides the badge; any other value, negative ones included, is shown as its
        // number.
        if (unreadCount == 0) {
            messageUnreadTextView?.visibility = View.GONE
        } else {
            messageUnreadTextView?.visibility = View.VISIBLE
            messageUnreadTextView?.text = unreadCount.toString()
        }
    }

    /**
     * Sets all five buttons, so at most one is checked afterwards; a page outside 0 to 4 unchecks
     * them all.
     */
    private fun checkRadioButton(page: Int) {
        //层次：1.0设置主页按钮选中状态
        mainRadioBtn?.setChecked(page == 0)
        //层次：1.0.0设置消息（公告）按钮选中状态
        messageRadioBtn?.setChecked(page == 1)
        //层次：1.0.1设置工作按钮选中状态
        workRadioBtn?.setChecked(page == 2)
        //层次：1.0.2设置支持按钮选中状态
        supportRadioBtn?.setChecked(page == 3)
        //层次：1.0.3设置我的按钮选中状态
        mineRadioBtn?.setChecked(page == 4)
    }

    private fun gestureUnlockService() {
        // The gesture screen opens only when the account has gestures enabled and a non-empty
        // stored gesture.
        if (LoginHelper.accountModel.isGesture && LoginHelper.accountModel.gesturePaw.length != 0) {
            val intent = Intent(this, GesturePasswordActivity::class.java);
            // The result returns to onActivityResult under REQUEST_CODE_GESTURE_UNLOCK.
            startActivityForResult(intent, REQUEST_CODE_GESTURE_UNLOCK);
        }
    }
}
