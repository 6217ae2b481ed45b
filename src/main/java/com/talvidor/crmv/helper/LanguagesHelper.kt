/*
 * Serves all of the app's user-facing texts from translateDictionary, a map from snake_case keys
 * to translated strings, and falls back to a built-in Chinese text whenever a key is missing.
 * loadTranslateData fills the map from a server request and then runs its callback. Until that
 * merge happens, and for any key the server leaves out, callers get the Chinese defaults. The
 * plain properties look their key up on every read, so a later load changes what the next read
 * returns. Texts with variable parts are functions: each fetches its template and passes it with
 * its arguments to replaceSentence, which swaps %s0, %s1 and so on for the arguments in list
 * order.
 */
package com.talvidor.crmv.helper

import com.alibaba.fastjson.JSON

/**
 * 国际化相关
 */
object LanguagesHelper {
    /**
     * 当前多语言包的名字（默认简体中文）
     */
    var languageName = "chs"

    /**
     * 词组词典
     */
    internal val translateDictionary = mutableMapOf<String, String>()

    /**
     * 外部加载对外翻译数据字典
     */
    fun loadTranslateData(response: () -> Unit) {
        // Posts the single form field clientType=mobile to the address returned by
        // UrlHelper.getTranslateDataUrl(). The lambda receives a success flag and the raw
        // response. Everything below runs inside that callback, so the dictionary is filled when
        // the response arrives, not when this method returns. Callers that read texts right after
        // calling this method can still get the Chinese fallbacks.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getTranslateDataUrl(), mapOf("clientType" to "mobile")) { isSuccess, result ->
            if (isSuccess) {
                // Any exception thrown while parsing is caught and dropped, so a malformed body
                // leaves the dictionary as it was and still reaches the callback below. putAll is
                // the only write and comes after both parses, so a failed parse adds nothing at
                // all rather than a partial set.
                try {
                    // The body is turned into text and parsed as the outer BaseResult envelope.
                    // Its hasNext flag decides whether to go on, and its next field carries the
                    // payload as a second JSON text.
                    val baseResult = JSON.parseObject(result.toString(), BaseResult::class.java)
                    // Only an envelope whose hasNext is false is treated as a successful answer.
                    // When hasNext is true the payload is ignored and the map is left untouched,
                    // but the callback still fires.
                    if (!baseResult.hasNext) {
                        // 请求成功
                        val dataResult: DataResult? = JSON.parseObject(baseResult.next, DataResult::class.java)
                        // dataResult is declared nullable because the inner parse may yield null.
                        // A null result and a null translateData both skip the merge, which leaves
                        // every text on its Chinese fallback or on what an earlier load stored.
                        if (dataResult?.translateData != null) {
                            // Merges rather than replaces. Keys in the new data overwrite existing
                            // entries, and keys absent from it keep whatever an earlier load
                            // stored. No code in this object removes entries, so calling the
                            // loader again only adds or updates texts; stale keys the server
                            // stopped sending remain.
                            translateDictionary.putAll(dataResult.translateData)
                        }
                    }
                }
                catch (throwable: Throwable) { }
            }
            // Runs on every path through the callback: success, a false isSuccess, hasNext true, a
            // null payload or a swallowed exception. Callers can wait on it to continue startup,
            // but it reports nothing about whether translations were merged, so they must not
            // assume the map is filled.
            response.invoke()
        }
    }

    /**
     * 首页
     */
    val uiTabBarMainTitle
        get() = translateDictionary["ui_tab_bar_main_title"] ?: "首页"
    /**
     * 企信
     */
    val uiTabBarMessageTitle
        get() = translateDictionary["ui_tab_bar_message_title"] ?: "企信"
    /**
     * 工作
     */
    val uiTabBarWorkTitle
        get() = translateDictionary["ui_tab_bar_work_title"] ?: "工作"
    /**
     * 支持
     */
    val uiTabBarSupportTitle
        get() = translateDictionary["ui_tab_bar_support_title"] ?: "支持"
    /**
     * 我的
     */
    val uiTabBarMineTitle
        get() = translateDictionary["ui_tab_bar_mine_title"] ?: "我的"
    /**
     * 筛选
     */
    val uiWorkbenchFilter
        get() = translateDictionary["ui_workbench_filter"] ?: "筛选"
    /**
     * 工作台
     */
    val uiWorkbenchNavigationBarBoard
        get() = translateDictionary["ui_workbench_navigation_bar_board"] ?: "工作台"
    /**
     * 图表
     */
    val uiWorkbenchNavigationBarChart
        get() = translateDictionary["ui_workbench_navigation_bar_chart"] ?: "图表"
    /**
     * 暂无数据
     */
    val uiWorkbenchBarChartNoData
        get() = translateDictionary["ui_workbench_bar_chart_no_data"] ?: "暂无数据"
    /**
     * 目标销售额
     */
    val uiWorkbenchBarChartAimOrderMoney
        get() = translateDictionary["ui_workbench_bar_chart_aim_order_money"] ?: "目标销售额"
    /**
     * 实际销售额
     */
    val uiWorkbenchBarChartAimOrderMoneyComplete
        get() = translateDictionary["ui_workbench_bar_chart_aim_order_money_complete"] ?: "实际销售额"
    /**
     * 目标回款额
     */
    val uiWorkbenchBarChartAimPayMoney
        get() = translateDictionary["ui_workbench_bar_chart_aim_pay_money"] ?: "目标回款额"
    /**
     * 实际回款额
     */
    val uiWorkbenchBarChartAimPayMoneyComplete
        get() = translateDictionary["ui_workbench_bar_chart_aim_pay_money_complete"] ?: "实际回款额"
    /**
     * 通知消息
     */
    val uiMessageNotificationMessage
        get() = translateDictionary["ui_message_notification_message"] ?: "通知消息"
    /**
     * 您收到了一条提醒消息
     */
    val uiMessageNotificationMessageContent
        get() = translateDictionary["ui_message_notification_message_content"] ?: "您收到了一条提醒消息"
    /**
     * 公告消息
     */
    val uiMessageBulletinMessage
        get() = translateDictionary["ui_message_bulletin_message"] ?: "公告消息"
    /**
     * 审核消息
     */
    val uiMessageMyTaskWFMessage
        get() = translateDictionary["ui_message_my_task_wf_message"] ?: "审核消息"
    /**
     * 售前管理
     */
    val uiWorkPreSaleManagement
        get() = translateDictionary["ui_work_pre_sale_management"] ?: "售前管理"
    /**
     * 售中管理
     */
    val uiWorkSaleManagement
        get() = translateDictionary["ui_work_sale_management"] ?: "售中管理"
    /**
     * 售后管理
     */
    val uiWorkAfterSaleManagement
        get() = translateDictionary["ui_work_after_sale_management"] ?: "售后管理"
    /**
     * 其它
     */
    val uiWorkOther
        get() = translateDictionary["ui_work_other"] ?: "其它"
    /**
     * 我的信息
     */
    val uiMineMineInfo
        get() = translateDictionary["ui_mine_mine_info"] ?: "我的信息"
    /**
     * 我的文件
     */
    val uiMineMineFiles
        get() = translateDictionary["ui_mine_mine_files"] ?: "我的文件"
    /**
     * 安全中心
     */
    val uiMineSecureCenter
        get() = translateDictionary["ui_mine_secure_center"] ?: "安全中心"
    /**
     * 关于我们
     */
    val uiMineAboutUs
        get() = translateDictionary["ui_mine_about_us"] ?: "关于我们"
    /**
     * 意见反馈
     */
    val uiMineFeedback
        get() = translateDictionary["ui_mine_feedback"] ?: "意见反馈"
    /**
     * 系统设置
     */
    val uiMineSystemSetting
        get() = translateDictionary["ui_mine_system_setting"] ?: "系统设置"
    /**
     * 版本信息
     */
    val uiMineVersionInfo
        get() = translateDictionary["ui_mine_version_info"] ?: "版本信息"
    /**
     * 退出登录
     */
    val uiMineLogout
        get() = translateDictionary["ui_mine_logout"] ?: "退出登录"
    /**
     * 群组
     */
    val uiMessageGroup
        get() = translateDictionary["ui_message_group"] ?: "群组"
    /**
     * 联系人
     */
    val uiMessageContacts
        get() = translateDictionary["ui_message_contacts"] ?: "联系人"
    /**
     * 群聊
     */
    val uiMessageGroupChat
        get() = translateDictionary["ui_message_group_chat"] ?: "群聊"
    /**
     * 群聊名称
     */
    val uiMessageGroupName
        get() = translateDictionary["ui_message_group_name"] ?: "群聊名称"
    /**
     * 群聊描述
     */
    val uiMessageGroupDescription
        get() = translateDictionary["ui_message_group_description"] ?: "群聊描述"
    /**
     * 群组信息
     */
    val uiMessageGroupInfo
        get() = translateDictionary["ui_message_group_info"] ?: "群组信息"
    /**
     * 新增群聊
     */
    val uiMessageAddGroupChat
        get() = translateDictionary["ui_message_add_group_chat"] ?: "新增群聊"
    /**
     * 创建群组
     */
    val uiMessageCreateGroup
        get() = translateDictionary["ui_message_create_group"] ?: "创建群组"
    /**
     * 解散群组
     */
    val uiMessageDestroyGroup
        get() = translateDictionary["ui_message_destroy_group"] ?: "解散群组"
    /**
     * 退出群组
     */
    val uiMessageLeaveGroup
        get() = translateDictionary["ui_message_leave_group"] ?: "退出群组"
    /**
     * 发送
     */
    val uiMessageSend
        get() = translateDictionary["ui_message_send"] ?: "发送"
    /**
     * 打开消息
     */
    val uiMessageOpenMessage
        get() = translateDictionary["ui_message_open_message"] ?: "打开消息"
    /**
     * 您有一条新消息
     */
    val uiMessageYouHaveNewMessage
        get() = translateDictionary["ui_message_you_have_new_message"] ?: "您有一条新消息"
    /**
     * 您有一个来电
     */
    val uiMessageYouHaveIncomingCall
        get() = translateDictionary["ui_message_you_have_incoming_call"] ?: "您有一个来电"
    /**
     * 接听来电
     */
    val uiMessageAnswerTheCall
        get() = translateDictionary["ui_message_answer_the_call"] ?: "接听来电"
    /**
     * 联系我们
     */
    val uiMineContactUs
        get() = translateDictionary["ui_mine_contact_us"] ?: "联系我们"
    /**
     * 最新版本
     */
    val uiMineLatestVersion
        get() = translateDictionary["ui_mine_latest_version"] ?: "最新版本"
    /**
     * 服务协议和隐私政策
     */
    val uiMineServiceAgreement
        get() = translateDictionary["ui_mine_service_agreement"] ?: "服务协议和隐私政策"
    /**
     * 检查更新
     */
    val uiMineCheckUpdate
        get() = translateDictionary["ui_mine_check_update"] ?: "检查更新"
    /**
     * 给我评分
     */
    val uiMineGiveMeScore
        get() = translateDictionary["ui_mine_give_me_score"] ?: "给我评分"
    /**
     * 反馈内容
     */
    val uiMineFeedbackContent
        get() = translateDictionary["ui_mine_feedback_content"] ?: "反馈内容"
    /**
     * 清除缓存模块
     */
    val uiMineClearCacheModule
        get() = translateDictionary["ui_mine_clear_cache_module"] ?: "清除缓存模块"
    /**
     * 清除缓存图片
     */
    val uiMineClearCachePhoto
        get() = translateDictionary["ui_mine_clear_cache_photo"] ?: "清除缓存图片"
    /**
     * 工作菜单展开
     */
    val uiMineOpenWorkMenu
        get() = translateDictionary["ui_mine_open_work_menu"] ?: "工作菜单展开"
    /**
     * 保持360视图
     */
    val uiMineKeep360View
        get() = translateDictionary["ui_mine_keep_360_view"] ?: "保持360视图"
    /**
     * 保持表单查看
     */
    val uiMineKeepFormView
        get() = translateDictionary["ui_mine_keep_form_view"] ?: "保持表单查看"
    /**
     * 强制提醒
     */
    val uiMineForceNotice
        get() = translateDictionary["ui_mine_force_notice"] ?: "强制提醒"
    /**
     * 考勤提醒
     */
    val uiMineAttendanceNotice
        get() = translateDictionary["ui_mine_attendance_notice"] ?: "考勤提醒"
    /**
     * 考勤语音提醒
     */
    val uiMineAttendanceNoticeSound
        get() = translateDictionary["ui_mine_attendance_notice_sound"] ?: "考勤语音提醒"
    /**
     * 考勤振动提醒
     */
    val uiMineAttendanceNoticeVibration
        get() = translateDictionary["ui_mine_attendance_notice_vibration"] ?: "考勤振动提醒"
    /**
     * 考勤上班提醒
     */
    val uiMineAttendanceGoToWorkNotice
        get() = translateDictionary["ui_mine_attendance_go_to_work_notice"] ?: "考勤上班提醒"
    /**
     * 考勤下班提醒
     */
    val uiMineAttendanceGoOffWorkNotice
        get() = translateDictionary["ui_mine_attendance_go_off_work_notice"] ?: "考勤下班提醒"
    /**
     * 提前N分钟
     */
    fun uiMineAttendanceAdvanceDuration(duration: String): String {
        // Looks up the template for the "N minutes early" reminder. The key is read on every call,
        // so a template merged later applies at once. With a stored template such as 'Remind %s0
        // min early' and duration "15", the result is 'Remind 15 min early'. With no entry, the
        // fallback gives 提前15分钟. duration is inserted as given, so the caller decides formatting
        // such as leading zeros.
        val str = translateDictionary["ui_mine_attendance_advance_duration"]
        // The branch tests only for a missing key (null), not for the template's content. A stored
        // template that lacks %s0 is returned verbatim, without the duration in it.
        return if (str != null) {
            // Wraps the single argument in a one-element list, so replaceSentence fills only the
            // token %s0. A template written with {0} or with %s1 comes back with that text
            // unchanged.
            replaceSentence(str, listOf(duration))
        }
        else "提前${duration}分钟"
    }
    /**
     * 延迟N分钟
     */
    fun uiMineAttendanceDelayDuration(duration: String): String {
        // Same lookup-then-fallback shape as the early reminder, but for the delay text. duration
        // "5" with no dictionary entry returns 延迟5分钟, and a stored template 'Delay %s0 min'
        // returns 'Delay 5 min'. The entry wins whenever the key is present, so the fallback
        // applies only when the server sent no such key.
        val str = translateDictionary["ui_mine_attendance_delay_duration"]
        return if (str != null) {
            replaceSentence(str, listOf(duration))
        }
        else "延迟${duration}分钟"
    }
    /**
     * 修改密码
     */
    val uiMineModifyPassword
        get() = translateDictionary["ui_mine_modify_password"] ?: "修改密码"
    /**
     * 重置密码
     */
    val uiMineResetPassword
        get() = translateDictionary["ui_mine_reset_password"] ?: "重置密码"
    /**
     * 手势解锁
     */
    val uiMineGestureUnlock
        get() = translateDictionary["ui_mine_gesture_unlock"] ?: "手势解锁"
    /**
     * 设置手势
     */
    val uiMineSettingGesture
        get() = translateDictionary["ui_mine_setting_gesture"] ?: "设置手势"
    /**
     * 修改手势
     */
    val uiMineModifyGesture
        get() = translateDictionary["ui_mine_modify_gesture"] ?: "修改手势"
    /**
     * 原密码
     */
    val uiMineOldPassword
        get() = translateDictionary["ui_mine_old_password"] ?: "原密码"
    /**
     * 新密码
     */
    val uiMineNewPassword
        get() = translateDictionary["ui_mine_new_password"] ?: "新密码"
    /**
     * 确认新密码
     */
    val uiMineConfirmNewPassword
        get() = translateDictionary["ui_mine_confirm_new_password"] ?: "确认新密码"
    /**
     * 到时提醒
     */
    val uiMineArrivalTimeNotice
        get() = translateDictionary["ui_mine_arrival_time_notice"] ?: "到时提醒"
    /**
     * 提前5分钟
     */
    val uiMineAdvance5Minutes
        get() = translateDictionary["ui_mine_advance5_minutes"] ?: "提前5分钟"
    /**
     * 提前10分钟
     */
    val uiMineAdvance10Minutes
        get() = translateDictionary["ui_mine_advance10_minutes"] ?: "提前10分钟"
    /**
     * 提前15分钟
     */
    val uiMineAdvance15Minutes
        get() = translateDictionary["ui_mine_advance15_minutes"] ?: "提前15分钟"
    /**
     * 提前30分钟
     */
    val uiMineAdvance30Minutes
        get() = translateDictionary["ui_mine_advance30_minutes"] ?: "提前30分钟"
    /**
     * 延迟5分钟
     */
    val uiMineDelay5Minutes
        get() = translateDictionary["ui_mine_delay5_minutes"] ?: "延迟5分钟"
    /**
     * 延迟10分钟
     */
    val uiMineDelay10Minutes
        get() = translateDictionary["ui_mine_delay10_minutes"] ?: "延迟10分钟"
    /**
     * 延迟15分钟
     */
    val uiMineDelay15Minutes
        get() = translateDictionary["ui_mine_delay15_minutes"] ?: "延迟15分钟"
    /**
     * 延迟30分钟
     */
    val uiMineDelay30Minutes
        get() = translateDictionary["ui_mine_delay30_minutes"] ?: "延迟30分钟"
    /**
     * 微信好友
     */
    val uiCustomShareViewWeChatFriend
        get() = translateDictionary["ui_custom_share_view_we_chat_friend"] ?: "微信好友"
    /**
     * 微信朋友圈
     */
    val uiCustomShareViewWeChatFriendCircle
        get() = translateDictionary["ui_custom_share_view_we_chat_friend_circle"] ?: "微信朋友圈"
    /**
     * 分享到
     */
    val uiCustomShareViewShare
        get() = translateDictionary["ui_custom_share_view_share"] ?: "分享到"
    /**
     * 重 置
     */
    val uiCustomFilterViewReset
        get() = translateDictionary["ui_custom_filter_view_reset"] ?: "重 置"
    /**
     * 确 定
     */
    val uiCustomFilterViewConfirm
        get() = translateDictionary["ui_custom_filter_view_confirm"] ?: "确 定"
    /**
     * 搜索
     */
    val uiListSearch
        get() = translateDictionary["ui_list_search"] ?: "搜索"
    /**
     * 全局搜索
     */
    val uiListGlobalSearch
        get() = translateDictionary["ui_list_global_search"] ?: "全局搜索"
    /**
     * 筛选
     */
    val uiListFilter
        get() = translateDictionary["ui_list_filter"] ?: "筛选"
    /**
     * 全部
     */
    val uiListAll
        get() = translateDictionary["ui_list_all"] ?: "全部"
    /**
     * 待年检
     */
    val uiListWaitYearlyInspection
        get() = translateDictionary["ui_list_wait_yearly_inspection"] ?: "待年检"
    /**
     * 已到期
     */
    val uiListExpired
        get() = translateDictionary["ui_list_expired"] ?: "已到期"
    /**
     * 已逾期
     */
    val uiListOverdue
        get() = translateDictionary["ui_list_overdue"] ?: "已逾期"
    /**
     * 待处理
     */
    val uiListWaitProcessed
        get() = translateDictionary["ui_list_wait_processed"] ?: "待处理"
    /**
     * 已处理
     */
    val uiListAlreadyProcessed
        get() = translateDictionary["ui_list_already_processed"] ?: "已处理"
    /**
     * 待跟进
     */
    val uiListWaitFollow
        get() = translateDictionary["ui_list_wait_follow"] ?: "待跟进"
    /**
     * 待审任务
     */
    val uiListWaitAuditingTask
        get() = translateDictionary["ui_list_wait_auditing_task"] ?: "待审任务"
    /**
     * 待领任务
     */
    val uiListWaitReceiveTask
        get() = translateDictionary["ui_list_wait_receive_task"] ?: "待领任务"
    /**
     * 已派任务
     */
    val uiListAlreadyDispatchedTask
        get() = translateDictionary["ui_list_already_dispatched_task"] ?: "已派任务"
    /**
     * 已审任务
     */
    val uiListAlreadyAuditingTask
        get() = translateDictionary["ui_list_already_auditing_task"] ?: "已审任务"
    /**
     * 已读
     */
    val uiListRead
        get() = translateDictionary["ui_list_read"] ?: "已读"
    /**
     * 未读
     */
    val uiListUnread
        get() = translateDictionary["ui_list_unread"] ?: "未读"
    /**
     * 日报
     */
    val uiListDailyReport
        get() = translateDictionary["ui_list_daily_report"] ?: "日报"
    /**
     * 周报
     */
    val uiListWeeklyReport
        get() = translateDictionary["ui_list_weekly_report"] ?: "周报"
    /**
     * 月报
     */
    val uiListMonthlyReport
        get() = translateDictionary["ui_list_monthly_report"] ?: "月报"
    /**
     * 我的共享
     */
    val uiListMyShare
        get() = translateDictionary["ui_list_my_share"] ?: "我的共享"
    /**
     * 共享给我的
     */
    val uiListShareItWithMe
        get() = translateDictionary["ui_list_share_it_with_me"] ?: "共享给我的"
    /**
     * 安装任务
     */
    val uiListInstallTask
        get() = translateDictionary["ui_list_install_task"] ?: "安装任务"
    /**
     * 维修任务
     */
    val uiListRepairTask
        get() = translateDictionary["ui_list_repair_task"] ?: "维修任务"
    /**
     * 我的客户
     */
    val uiListMyCustomer
        get() = translateDictionary["ui_list_my_customer"] ?: "我的客户"
    /**
     * 共享客户
     */
    val uiListShareCustomer
        get() = translateDictionary["ui_list_share_customer"] ?: "共享客户"
    /**
     * 记录数
     */
    val uiListRecordNumber
        get() = translateDictionary["ui_list_record_number"] ?: "记录数"
    /**
     * 相似客户列表
     */
    val uiListSimilarCustomerList
        get() = translateDictionary["ui_list_similar_customer_list"] ?: "相似客户列表"
    /**
     * 空记录
     */
    val uiListEmptyViewEmptyRecord
        get() = translateDictionary["ui_list_empty_view_empty_record"] ?: "空记录"
    /**
     * 意见列表
     */
    val uiListCommentList
        get() = translateDictionary["ui_list_comment_list"] ?: "意见列表"
    /**
     * 审核列表
     */
    val uiListAuditList
        get() = translateDictionary["ui_list_audit_list"] ?: "审核列表"
    /**
     * 拍照列表
     */
    val uiListPhotoList
        get() = translateDictionary["ui_list_photo_list"] ?: "拍照列表"
    /**
     * 提醒消息
     */
    val uiListRemindMessage
        get() = translateDictionary["ui_list_remind_message"] ?: "提醒消息"
    /**
     * 已审核
     */
    val uiListAudited
        get() = translateDictionary["ui_list_audited"] ?: "已审核"
    /**
     * 未审核
     */
    val uiListNotAudited
        get() = translateDictionary["ui_list_not_audited"] ?: "未审核"
    /**
     * 基本信息
     */
    val uiShowRecordBaseInfo
        get() = translateDictionary["ui_show_record_base_info"] ?: "基本信息"
    /**
     * {0}前缀
     */
    fun uiFormDecodePrefix(fieldLabel: String): String {
        // Builds the label for a field's prefix part. fieldLabel is the field name supplied by the
        // caller, for example "Phone" with no entry gives Phone前缀, and with the template '%s0
        // prefix' gives 'Phone prefix'. The label is inserted literally, and since only index 0 is
        // replaced here, any %s1 text inside the label survives.
        val str = translateDictionary["ui_form_decode_prefix"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}前缀"
    }
    /**
     * {0}条记录
     */
    fun uiFormDetailRecordsCount(count: String): String {
        // count arrives as a String, so the caller converts and formats the number, and "12"
        // yields 12条记录 without a dictionary entry. The text is rebuilt on each call, so a changing
        // count needs a fresh call rather than a kept result.
        val str = translateDictionary["ui_form_detail_records_count"]
        return if (str != null) {
            replaceSentence(str, listOf(count))
        }
        else "${count}条记录"
    }
    /**
     * 置空
     */
    val uiFormSetEmpty
        get() = translateDictionary["ui_form_set_empty"] ?: "置空"
    /**
     * 已置空
     */
    val uiFormEmpty
        get() = translateDictionary["ui_form_empty"] ?: "已置空"
    /**
     * 任务查看
     */
    val uiFormTaskView
        get() = translateDictionary["ui_form_task_view"] ?: "任务查看"
    /**
     * 签到
     */
    val uiFormSignOn
        get() = translateDictionary["ui_form_sign_on"] ?: "签到"
    /**
     * 签退
     */
    val uiFormSignOut
        get() = translateDictionary["ui_form_sign_out"] ?: "签退"
    /**
     * 客户转移
     */
    val uiFormCustomerTransfer
        get() = translateDictionary["ui_form_customer_transfer"] ?: "客户转移"
    /**
     * 审批人
     */
    val uiFormAuditingPeople
        get() = translateDictionary["ui_form_auditing_people"] ?: "审批人"
    /**
     * 审批时间
     */
    val uiFormAuditingTime
        get() = translateDictionary["ui_form_auditing_time"] ?: "审批时间"
    /**
     * 审批结果
     */
    val uiFormAuditingResult
        get() = translateDictionary["ui_form_auditing_result"] ?: "审批结果"
    /**
     * 审批意见
     */
    val uiFormAuditingOpinion
        get() = translateDictionary["ui_form_auditing_opinion"] ?: "审批意见"
    /**
     * 名称
     */
    val uiFormName
        get() = translateDictionary["ui_form_name"] ?: "名称"
    /**
     * 开始时间
     */
    val uiFormStartTime
        get() = translateDictionary["ui_form_start_time"] ?: "开始时间"
    /**
     * 结束时间
     */
    val uiFormEndTime
        get() = translateDictionary["ui_form_end_time"] ?: "结束时间"
    /**
     * 持续时长
     */
    val uiFormDuration
        get() = translateDictionary["ui_form_duration"] ?: "持续时长"
    /**
     * 所有者
     */
    val uiFormOwner
        get() = translateDictionary["ui_form_owner"] ?: "所有者"
    /**
     * 办理人
     */
    val uiFormAssignee
        get() = translateDictionary["ui_form_assignee"] ?: "办理人"
    /**
     * 备注
     */
    val uiFormRemark
        get() = translateDictionary["ui_form_remark"] ?: "备注"
    /**
     * 位置
     */
    val uiFormLocation
        get() = translateDictionary["ui_form_location"] ?: "位置"
    /**
     * 照片
     */
    val uiFormPhotos
        get() = translateDictionary["ui_form_photos"] ?: "照片"
    /**
     * 回退节点
     */
    val uiFormRollBackNode
        get() = translateDictionary["ui_form_roll_back_node"] ?: "回退节点"
    /**
     * 数量
     */
    val uiFormNumber
        get() = translateDictionary["ui_form_number"] ?: "数量"
    /**
     * 变更申请
     */
    val uiFormChangeApply
        get() = translateDictionary["ui_form_change_apply"] ?: "变更申请"
    /**
     * 数据变更
     */
    val uiFormDataChange
        get() = translateDictionary["ui_form_data_change"] ?: "数据变更"
    /**
     * 员工
     */
    val uiFormEmployee
        get() = translateDictionary["ui_form_employee"] ?: "员工"
    /**
     * 转移附加对象
     */
    val uiFormTransferAttachedObject
        get() = translateDictionary["ui_form_transfer_attached_object"] ?: "转移附加对象"
    /**
     * 申请原因
     */
    val uiFormApplyReason
        get() = translateDictionary["ui_form_apply_reason"] ?: "申请原因"
    /**
     * 物流信息
     */
    val uiFieldLogisticsInfo
        get() = translateDictionary["ui_field_logistics_info"] ?: "物流信息"
    /**
     * 位置
     */
    val uiFieldLocation
        get() = translateDictionary["ui_field_location"] ?: "位置"
    /**
     * 请输入关键字
     */
    val uiFieldPleaseInputKeyword
        get() = translateDictionary["ui_field_please_input_keyword"] ?: "请输入关键字"
    /**
     * 删除 ({0})
     */
    fun uiFieldDeleteDetail(number: String): String {
        // Produces the delete text with a number in parentheses. number "3" gives 删除 (3) by
        // fallback, keeping the space before the bracket. A stored template decides its own
        // spacing and brackets, for example 'Delete (%s0)' gives 'Delete (3)'.
        val str = translateDictionary["ui_field_delete_detail"]
        return if (str != null) {
            replaceSentence(str, listOf(number))
        }
        else "删除 ($number)"
    }
    /**
     * 请点击查看
     */
    val uiFieldPleaseClickView
        get() = translateDictionary["ui_field_please_click_view"] ?: "请点击查看"
    /**
     * 轨迹图
     */
    val uiTransportLocusTracePlot
        get() = translateDictionary["ui_transport_locus_trace_plot"] ?: "轨迹图"
    /**
     * 外勤签到
     */
    val uiOutsideRecordTitle
        get() = translateDictionary["ui_outside_record_title"] ?: "外勤签到"
    /**
     * 请输入备注信息
     */
    val uiOutsideRecordRemarkPlaceholder
        get() = translateDictionary["ui_outside_record_remark_placeholder"] ?: "请输入备注信息"
    /**
     * 客户
     */
    val uiOutsideRecordCustomer
        get() = translateDictionary["ui_outside_record_customer"] ?: "客户"
    /**
     * 联系人
     */
    val uiOutsideRecordContact
        get() = translateDictionary["ui_outside_record_contact"] ?: "联系人"
    /**
     * 照片列表
     */
    val uiOutsideRecordPhotoList
        get() = translateDictionary["ui_outside_record_photo_list"] ?: "照片列表"
    /**
     * {0}的路线
     */
    fun uiEmpLocusEmpRoute(name: String): String {
        // Route title for one employee. name "X" gives X的路线 by fallback. A stored template can put
        // %s0 anywhere, so 'Route of %s0' gives 'Route of X'. Substituting rather than appending
        // lets each language place the name where its grammar needs it.
        val str = translateDictionary["ui_emp_locus_emp_route"]
        return if (str != null) {
            replaceSentence(str, listOf(name))
        }
        else "${name}的路线"
    }
    /**
     * 明细
     */
    val uiEmpLocusDetail
        get() = translateDictionary["ui_emp_locus_detail"] ?: "明细"
    /**
     * 清单
     */
    val uiEmpLocusDetailsList
        get() = translateDictionary["ui_emp_locus_details_list"] ?: "清单"
    /**
     * 起点
     */
    val uiEmpLocusStart
        get() = translateDictionary["ui_emp_locus_start"] ?: "起点"
    /**
     * 终点
     */
    val uiEmpLocusEnd
        get() = translateDictionary["ui_emp_locus_end"] ?: "终点"
    /**
     * {0}的路线清单
     */
    fun uiEmpLocusEmpListOfRoutes(name: String): String {
        // Same pattern as the route title, but for the list view. name "X" gives X的路线清单 when the
        // key ui_emp_locus_emp_list_of_routes is missing. This key string must match what the
        // server sends exactly, because a misspelt key silently falls back to Chinese instead of
        // failing.
        val str = translateDictionary["ui_emp_locus_emp_list_of_routes"]
        return if (str != null) {
            replaceSentence(str, listOf(name))
        }
        else "${name}的路线清单"
    }
    /**
     * {0}的路线明细
     */
    fun uiEmpLocusEmpDetailOfRoutes(name: String): String {
        // Detail-view counterpart of the two route texts above. name "X" gives X的路线明细 without an
        // entry. Only the first placeholder is filled, so a template that also contains %s1 keeps
        // that token literally.
        val str = translateDictionary["ui_emp_locus_emp_detail_of_routes"]
        return if (str != null) {
            replaceSentence(str, listOf(name))
        }
        else "${name}的路线明细"
    }
    /**
     * 上报位置
     */
    val uiEmpLocusUploadLocation
        get() = translateDictionary["ui_emp_locus_upload_location"] ?: "上报位置"
    /**
     * 停留时间：{0}分
     */
    fun uiEmpLocusStopMinute(minute: String): String {
        // Stop time shown in minutes only. minute "45" gives 停留时间：45分 by fallback, with a
        // full-width colon. uiEmpLocusStopDuration below is the variant that also shows hours; the
        // caller chooses which to use.
        val str = translateDictionary["ui_emp_locus_stop_minute"]
        return if (str != null) {
            replaceSentence(str, listOf(minute))
        }
        else "停留时间：${minute}分"
    }
    /**
     * 停留时间：{0}时{1}分
     */
    fun uiEmpLocusStopDuration(hour: String, minute: String): String {
        // Two arguments map to %s0 for hour and %s1 for minute, in that order. hour "1" and minute
        // "20" with no entry give 停留时间：1时20分, and the template '%s0 h %s1 min stopped' gives '1 h
        // 20 min stopped'. Only the position in the list decides which token an argument fills, so
        // swapping the arguments swaps the numbers in the output.
        val str = translateDictionary["ui_emp_locus_stop_duration"]
        return if (str != null) {
            // replaceSentence fills %s0 first and %s1 second. If the hour string itself contained
            // the text %s1, the second pass would replace it with the minute as well.
            replaceSentence(str, listOf(hour, minute))
        }
        else "停留时间：${hour}时${minute}分"
    }
    /**
     * 不在线：{0}分
     */
    fun uiEmpLocusOffLineMinute(minute: String): String {
        // Offline span in minutes. "30" gives 不在线：30分 when the key is missing. The fallback has
        // the same shape as the stop-time text and differs only in its leading words.
        val str = translateDictionary["ui_emp_locus_off_line_minute"]
        return if (str != null) {
            replaceSentence(str, listOf(minute))
        }
        else "不在线：${minute}分"
    }
    /**
     * 不在线：{0}时{1}分
     */
    fun uiEmpLocusOffLineDuration(hour: String, minute: String): String {
        // hour fills %s0 and minute fills %s1, so "2" and "5" give 不在线：2时5分 by fallback. The
        // minute is not padded here: "5" stays one digit unless the caller pads it before the
        // call.
        val str = translateDictionary["ui_emp_locus_off_line_duration"]
        return if (str != null) {
            // The list order hour, minute is the contract with every server template for
            // ui_emp_locus_off_line_duration. Reordering it would show hours as minutes in every
            // translated text.
            replaceSentence(str, listOf(hour, minute))
        }
        else "不在线：${hour}时${minute}分"
    }
    /**
     * 移动时间：{0}分
     */
    fun uiEmpLocusMoveMinute(minute: String): String {
        // Moving time in minutes. Among these helpers there is no hour-and-minute variant for
        // moving time, so a long span appears only in minutes: "90" gives 移动时间：90分.
        val str = translateDictionary["ui_emp_locus_move_minute"]
        return if (str != null) {
            replaceSentence(str, listOf(minute))
        }
        else "移动时间：${minute}分"
    }
    /**
     * 日程安排
     */
    val uiScheduleSchedule
        get() = translateDictionary["ui_schedule_schedule"] ?: "日程安排"
    /**
     * 日程总结
     */
    val uiScheduleScheduleSummary
        get() = translateDictionary["ui_schedule_schedule_summary"] ?: "日程总结"
    /**
     * 计划拜访数
     */
    val uiSchedulePlanVisitCount
        get() = translateDictionary["ui_schedule_plan_visit_count"] ?: "计划拜访数"
    /**
     * 临时拜访数
     */
    val uiScheduleTempVisitCount
        get() = translateDictionary["ui_schedule_temp_visit_count"] ?: "临时拜访数"
    /**
     * 请输入员工姓名
     */
    val uiScheduleSearchBarPlaceholder
        get() = translateDictionary["ui_schedule_search_bar_placeholder"] ?: "请输入员工姓名"
    /**
     * 考勤
     */
    val uiAttendanceTitle
        get() = translateDictionary["ui_attendance_title"] ?: "考勤"
    /**
     * 考勤记录
     */
    val uiAttendanceAttendanceRecord
        get() = translateDictionary["ui_attendance_attendance_record"] ?: "考勤记录"
    /**
     * 考勤地点
     */
    val uiAttendanceAttendancePlace
        get() = translateDictionary["ui_attendance_attendance_place"] ?: "考勤地点"
    /**
     * 考勤地址
     */
    val uiAttendanceAttendanceAddress
        get() = translateDictionary["ui_attendance_attendance_address"] ?: "考勤地址"
    /**
     * 当前位置
     */
    val uiAttendanceCurrentLocation
        get() = translateDictionary["ui_attendance_current_location"] ?: "当前位置"
    /**
     * 最大偏移
     */
    val uiAttendanceMaxOffset
        get() = translateDictionary["ui_attendance_max_offset"] ?: "最大偏移"
    /**
     * 当前偏移
     */
    val uiAttendanceCurrentOffset
        get() = translateDictionary["ui_attendance_current_offset"] ?: "当前偏移"
    /**
     * 重新定位
     */
    val uiAttendanceRelocation
        get() = translateDictionary["ui_attendance_relocation"] ?: "重新定位"
    /**
     * 已打卡{0}
     */
    fun uiAttendanceAlreadyClockInText(timeStr: String): String {
        // timeStr is inserted as given, so its format comes from the caller. "09:00" gives
        // 已打卡09:00 by fallback, with no space between the words and the time.
        val str = translateDictionary["ui_attendance_already_clock_in_text"]
        return if (str != null) {
            replaceSentence(str, listOf(timeStr))
        }
        else "已打卡${timeStr}"
    }
    /**
     * {0}年{1}月{2}日
     */
    fun uiAttendanceCurrentDate(year: String, month: String, day: String): String {
        // year, month and day fill %s0, %s1 and %s2, in that order. Without an entry, ("Y", "M",
        // "D") becomes Y年M月D日. A stored template may reorder them: '%s1/%s2/%s0' gives 'M/D/Y',
        // because each token names its argument by index, not by where it stands in the text.
        val str = translateDictionary["ui_attendance_current_date"]
        return if (str != null) {
            // This three-element list is the only place where the order year, month, day is fixed.
            // Changing it changes the meaning of every server template for this key.
            replaceSentence(str, listOf(year, month, day))
        }
        else "${year}年${month}月${day}日"
    }
    /**
     * 打卡
     */
    val uiAttendanceClockIn
        get() = translateDictionary["ui_attendance_clock_in"] ?: "打卡"
    /**
     * 统计
     */
    val uiAttendanceStatistics
        get() = translateDictionary["ui_attendance_statistics"] ?: "统计"
    /**
     * 上班
     */
    val uiAttendanceGoToWork
        get() = translateDictionary["ui_attendance_go_to_work"] ?: "上班"
    /**
     * 下班
     */
    val uiAttendanceGoOffWork
        get() = translateDictionary["ui_attendance_go_off_work"] ?: "下班"
    /**
     * 工作考勤
     */
    val uiWorkAttendanceTitle
        get() = translateDictionary["ui_work_attendance_title"] ?: "工作考勤"
    /**
     * 迟到{0}分钟 
     */
    fun uiWorkAttendanceLateMessage(minute: String): String {
        // The fallback ends with a space after 分钟, so "10" gives '迟到10分钟 ' with a trailing blank.
        // A stored template carries only the spacing the server sent. When this text is joined
        // with the leave-early text below, the separating space comes only from the fallback.
        val str = translateDictionary["ui_work_attendance_late_message"]
        return if (str != null) {
            replaceSentence(str, listOf(minute))
        }
        else "迟到${minute}分钟 "
    }
    /**
     * 早退{0}分钟 
     */
    fun uiWorkAttendanceLeaveEarlyMessage(minute: String): String {
        // Same shape as the late text, including the trailing space in the fallback: "3" gives
        // '早退3分钟 '. Concatenating the two fallbacks yields '迟到10分钟 早退3分钟 ', with a blank also at
        // the very end.
        val str = translateDictionary["ui_work_attendance_leave_early_message"]
        return if (str != null) {
            replaceSentence(str, listOf(minute))
        }
        else "早退${minute}分钟 "
    }
    /**
     * 不在考勤范围
     */
    val uiWorkAttendanceNotAttendanceRange
        get() = translateDictionary["ui_work_attendance_not_attendance_range"] ?: "不在考勤范围"
    /**
     * 已进入考勤范围
     */
    val uiWorkAttendanceEnteredAttendanceRange
        get() = translateDictionary["ui_work_attendance_entered_attendance_range"] ?: "已进入考勤范围"
    /**
     * 外勤打卡
     */
    val uiWorkAttendanceGoOutToWorkClockIn
        get() = translateDictionary["ui_work_attendance_go_out_to_work_clock_in"] ?: "外勤打卡"
    /**
     * 打卡日历
     */
    val uiWorkAttendanceClockInCalendar
        get() = translateDictionary["ui_work_attendance_clock_in_calendar"] ?: "打卡日历"
    /**
     * 申请补卡
     */
    val uiWorkAttendanceApplySupplement
        get() = translateDictionary["ui_work_attendance_apply_supplement"] ?: "申请补卡"
    /**
     * 更新打卡
     */
    val uiWorkAttendanceUpdateClockIn
        get() = translateDictionary["ui_work_attendance_update_clock_in"] ?: "更新打卡"
    /**
     * 补卡时间点
     */
    val uiWorkAttendanceSupplementTime
        get() = translateDictionary["ui_work_attendance_supplement_time"] ?: "补卡时间点"
    /**
     * 证明人
     */
    val uiWorkAttendanceCertifier
        get() = translateDictionary["ui_work_attendance_certifier"] ?: "证明人"
    /**
     * 位置
     */
    val uiWorkAttendanceLocation
        get() = translateDictionary["ui_work_attendance_location"] ?: "位置"
    /**
     * 上班时间{0}
     */
    fun uiWorkAttendanceGoToWorkTime(time: String): String {
        // Start-of-work label with the time appended directly. "08:30" gives 上班时间08:30 by
        // fallback, and a stored template such as 'Work starts %s0' gives 'Work starts 08:30'.
        val str = translateDictionary["ui_work_attendance_go_to_work_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "上班时间${time}"
    }
    /**
     * 下班时间{0}
     */
    fun uiWorkAttendanceGoOffWorkTime(time: String): String {
        // End-of-work counterpart of the label above. "17:30" gives 下班时间17:30 when the key is
        // missing, and 'Off work %s0' gives 'Off work 17:30'.
        val str = translateDictionary["ui_work_attendance_go_off_work_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "下班时间${time}"
    }
    /**
     * 打卡时间{0}
     */
    fun uiWorkAttendanceClockInTime(time: String): String {
        // Clock-in time label. time "08:27" gives 打卡时间08:27 by fallback. Its key
        // ui_work_attendance_clock_in_time differs from ui_scheduling_attendance_clock_in_time
        // further down, so a server entry for one leaves the other unchanged.
        val str = translateDictionary["ui_work_attendance_clock_in_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "打卡时间${time}"
    }
    /**
     * 申请中
     */
    val uiWorkAttendanceApplying
        get() = translateDictionary["ui_work_attendance_applying"] ?: "申请中"
    /**
     * 迟到
     */
    val uiWorkAttendanceLate
        get() = translateDictionary["ui_work_attendance_late"] ?: "迟到"
    /**
     * 早退
     */
    val uiWorkAttendanceLeaveEarly
        get() = translateDictionary["ui_work_attendance_leave_early"] ?: "早退"
    /**
     * 缺卡
     */
    val uiWorkAttendanceLack
        get() = translateDictionary["ui_work_attendance_lack"] ?: "缺卡"
    /**
     * 工作日数
     */
    val uiWorkAttendanceWorkDays
        get() = translateDictionary["ui_work_attendance_work_days"] ?: "工作日数"
    /**
     * 出勤日数
     */
    val uiWorkAttendanceAttendanceDays
        get() = translateDictionary["ui_work_attendance_attendance_days"] ?: "出勤日数"
    /**
     * 旷工
     */
    val uiWorkAttendanceAbsent
        get() = translateDictionary["ui_work_attendance_absent"] ?: "旷工"
    /**
     * 加班
     */
    val uiWorkAttendanceOvertime
        get() = translateDictionary["ui_work_attendance_overtime"] ?: "加班"
    /**
     * 外勤
     */
    val uiWorkAttendanceOutside
        get() = translateDictionary["ui_work_attendance_outside"] ?: "外勤"
    /**
     * 出差
     */
    val uiWorkAttendanceBusinessTrip
        get() = translateDictionary["ui_work_attendance_business_trip"] ?: "出差"
    /**
     * 请假
     */
    val uiWorkAttendanceLeave
        get() = translateDictionary["ui_work_attendance_leave"] ?: "请假"
    /**
     * {0}天
     */
    fun uiWorkAttendanceStatisticsDay(count: String): String {
        // Day count for the attendance statistics. "22" gives 22天 without an entry. The count is
        // text, so zero or decimals appear exactly as the caller passes them.
        val str = translateDictionary["ui_work_attendance_statistics_day"]
        return if (str != null) {
            replaceSentence(str, listOf(count))
        }
        else "${count}天"
    }
    /**
     * {0}  {1}分
     */
    fun uiWorkAttendanceStatisticsItem(time: String, minute: String): String {
        // time fills %s0 and minute fills %s1, and the fallback joins them with two spaces:
        // ("08:40", "10") gives '08:40  10分'. A stored template may drop the spacing or put the
        // minutes first.
        val str = translateDictionary["ui_work_attendance_statistics_item"]
        return if (str != null) {
            // Two arguments in the list means both %s0 and %s1 are filled. Any %s2 in a server
            // template would stay as literal text.
            replaceSentence(str, listOf(time, minute))
        }
        else "${time}  ${minute}分"
    }
    /**
     * {0}  {1}天
     */
    fun uiWorkAttendanceStatisticsItem2(time: String, day: String): String {
        // Day-based sibling of uiWorkAttendanceStatisticsItem, read from its own key ending in
        // _item2. ("08:40", "1") with no entry gives '08:40  1天', again with two spaces between
        // the parts.
        val str = translateDictionary["ui_work_attendance_statistics_item2"]
        return if (str != null) {
            replaceSentence(str, listOf(time, day))
        }
        else "${time}  ${day}天"
    }
    /**
     * 补卡
     */
    val uiWorkAttendanceSupplement
        get() = translateDictionary["ui_work_attendance_supplement"] ?: "补卡"
    /**
     * 刷新
     */
    val uiWorkAttendanceRefreshLocation
        get() = translateDictionary["ui_work_attendance_refresh_location"] ?: "刷新"
    /**
     * 打卡信息
     */
    val uiWorkAttendanceClockInInfo
        get() = translateDictionary["ui_work_attendance_clock_in_info"] ?: "打卡信息"
    /**
     * 备注:
     */
    val uiWorkAttendanceRemark
        get() = translateDictionary["ui_work_attendance_remark"] ?: "备注:"
    /**
     * 照片:
     */
    val uiWorkAttendancePhoto
        get() = translateDictionary["ui_work_attendance_photo"] ?: "照片:"
    /**
     * 备注
     */
    val uiWorkAttendanceSupplementRemark
        get() = translateDictionary["ui_work_attendance_supplement_remark"] ?: "备注"
    /**
     * 正常打卡
     */
    val uiWorkAttendanceNormalPunchCard
        get() = translateDictionary["ui_work_attendance_normal_punch_card"] ?: "正常打卡"
    /**
     * 请输入手势密码
     */
    val uiGesturePasswordPleaseInputGesturePassword
        get() = translateDictionary["ui_gesture_password_please_input_gesture_password"] ?: "请输入手势密码"
    /**
     * 请输入新手势密码
     */
    val uiGesturePasswordPleaseInputNewGesturePassword
        get() = translateDictionary["ui_gesture_password_please_input_new_gesture_password"] ?: "请输入新手势密码"
    /**
     * 请再次输入新手势密码
     */
    val uiGesturePasswordPleaseReinputNewGesturePassword
        get() = translateDictionary["ui_gesture_password_please_reinput_new_gesture_password"] ?: "请再次输入新手势密码"
    /**
     * 请输入原手势密码
     */
    val uiGesturePasswordPleaseInputOldGesturePassword
        get() = translateDictionary["ui_gesture_password_please_input_old_gesture_password"] ?: "请输入原手势密码"
    /**
     * 忘记手势
     */
    val uiGesturePasswordForgetGesture
        get() = translateDictionary["ui_gesture_password_forget_gesture"] ?: "忘记手势"
    /**
     * 切换账号
     */
    val uiGesturePasswordChangeAccount
        get() = translateDictionary["ui_gesture_password_change_account"] ?: "切换账号"
    /**
     * 手势密码错误，还有{0}次机会！
     */
    fun uiGesturePasswordValidateGestureWarning(times: String): String {
        // times is the remaining attempt count as text. "2" gives 手势密码错误，还有2次机会！ by fallback. This
        // method does not count attempts; it only formats the number it is given.
        val str = translateDictionary["ui_gesture_password_validate_gesture_warning"]
        return if (str != null) {
            replaceSentence(str, listOf(times))
        }
        else "手势密码错误，还有${times}次机会！"
    }
    /**
     * 两次手势输入不一致，请重新设定
     */
    val uiGesturePasswordSettingGestureWarning
        get() = translateDictionary["ui_gesture_password_setting_gesture_warning"] ?: "两次手势输入不一致，请重新设定"
    /**
     * 原手势输入错误，请重新输入
     */
    val uiGesturePasswordModifyGestureWarning
        get() = translateDictionary["ui_gesture_password_modify_gesture_warning"] ?: "原手势输入错误，请重新输入"
    /**
     * 打卡
     */
    val uiSchedulingAttendanceTitle
        get() = translateDictionary["ui_scheduling_attendance_title"] ?: "打卡"
    /**
     * 打卡记录
     */
    val uiSchedulingAttendanceClockInRecord
        get() = translateDictionary["ui_scheduling_attendance_clock_in_record"] ?: "打卡记录"
    /**
     * 我的排班
     */
    val uiSchedulingAttendanceMyScheduling
        get() = translateDictionary["ui_scheduling_attendance_my_scheduling"] ?: "我的排班"
    /**
     * 打卡
     */
    val uiSchedulingAttendanceClockIn
        get() = translateDictionary["ui_scheduling_attendance_clock_in"] ?: "打卡"
    /**
     * 填写说明
     */
    val uiSchedulingAttendanceFillInExplain
        get() = translateDictionary["ui_scheduling_attendance_fill_in_explain"] ?: "填写说明"
    /**
     * 已填写说明
     */
    val uiSchedulingAttendanceCompletedExplain
        get() = translateDictionary["ui_scheduling_attendance_completed_explain"] ?: "已填写说明"
    /**
     * 上班{0}
     */
    fun uiSchedulingAttendanceGoToWorkTime(time: String): String {
        // Scheduling-screen variant of the start-of-work text. "09:00" gives 上班09:00, which is
        // shorter than the 上班时间 form of uiWorkAttendanceGoToWorkTime and is read from its own key.
        val str = translateDictionary["ui_scheduling_attendance_go_to_work_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "上班${time}"
    }
    /**
     * 下班{0}
     */
    fun uiSchedulingAttendanceGoOffWorkTime(time: String): String {
        // Mirror of the start text for the end of a shift. "18:00" gives 下班18:00 by fallback, and
        // a stored template 'Shift ends %s0' gives 'Shift ends 18:00'.
        val str = translateDictionary["ui_scheduling_attendance_go_off_work_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "下班${time}"
    }
    /**
     * 已打卡{0}
     */
    fun uiSchedulingAttendanceClockInTime(time: String): String {
        // Shares the fallback wording 已打卡 with uiAttendanceAlreadyClockInText but reads
        // ui_scheduling_attendance_clock_in_time. The two texts therefore look the same until the
        // server translates one of the keys.
        val str = translateDictionary["ui_scheduling_attendance_clock_in_time"]
        return if (str != null) {
            replaceSentence(str, listOf(time))
        }
        else "已打卡${time}"
    }
    /**
     * 迟到
     */
    val uiSchedulingAttendanceLate
        get() = translateDictionary["ui_scheduling_attendance_late"] ?: "迟到"
    /**
     * 早退
     */
    val uiSchedulingAttendanceLeaveEarly
        get() = translateDictionary["ui_scheduling_attendance_leave_early"] ?: "早退"
    /**
     * 脱岗
     */
    val uiSchedulingAttendanceBreakAwayFromWork
        get() = translateDictionary["ui_scheduling_attendance_break_away_from_work"] ?: "脱岗"
    /**
     * 未打卡
     */
    val uiSchedulingAttendanceNoClockIn
        get() = translateDictionary["ui_scheduling_attendance_no_clock_in"] ?: "未打卡"
    /**
     * 打卡详情
     */
    val uiSchedulingAttendanceClockInDetail
        get() = translateDictionary["ui_scheduling_attendance_clock_in_detail"] ?: "打卡详情"
    /**
     * 打卡时间
     */
    val uiSchedulingAttendanceClockInTimeText
        get() = translateDictionary["ui_scheduling_attendance_clock_in_time_text"] ?: "打卡时间"
    /**
     * 打卡位置
     */
    val uiSchedulingAttendanceClockInLocation
        get() = translateDictionary["ui_scheduling_attendance_clock_in_location"] ?: "打卡位置"
    /**
     * 考勤位置
     */
    val uiSchedulingAttendanceAtdLocation
        get() = translateDictionary["ui_scheduling_attendance_atd_location"] ?: "考勤位置"
    /**
     * 审核
     */
    val uiMyTaskWFAudit
        get() = translateDictionary["ui_my_task_wf_audit"] ?: "审核"
    /**
     * 审核流程
     */
    val uiMyTaskWFApprovalProcess
        get() = translateDictionary["ui_my_task_wf_approval_process"] ?: "审核流程"
    /**
     * 审批列表
     */
    val uiMyTaskWFApprovalList
        get() = translateDictionary["ui_my_task_wf_approval_list"] ?: "审批列表"
    /**
     * 历史审批
     */
    val uiMyTaskWFHistoryApproval
        get() = translateDictionary["ui_my_task_wf_history_approval"] ?: "历史审批"
    /**
     * 不通过
     */
    val uiMyTaskWFNotAdopt
        get() = translateDictionary["ui_my_task_wf_not_adopt"] ?: "不通过"
    /**
     * 流程图
     */
    val uiMyTaskWFProcessChart
        get() = translateDictionary["ui_my_task_wf_process_chart"] ?: "流程图"
    /**
     * 待审核
     */
    val uiMyTaskWFToBeAudited
        get() = translateDictionary["ui_my_task_wf_to_be_audited"] ?: "待审核"
    /**
     * 请选择回退节点
     */
    val uiMyTaskWFSelectRollBackNode
        get() = translateDictionary["ui_my_task_wf_select_roll_back_node"] ?: "请选择回退节点"
    /**
     * 模板列表
     */
    val uiPrintModelModelList
        get() = translateDictionary["ui_print_model_model_list"] ?: "模板列表"
    /**
     * 下载
     */
    val uiPrintModelDownload
        get() = translateDictionary["ui_print_model_download"] ?: "下载"
    /**
     * 转PDF
     */
    val uiPrintModelTurnToPDF
        get() = translateDictionary["ui_print_model_turn_to_pdf"] ?: "转PDF"
    /**
     * 已下载
     */
    val uiPrintModelDownloaded
        get() = translateDictionary["ui_print_model_downloaded"] ?: "已下载"
    /**
     * 查看
     */
    val uiPrintModelShow
        get() = translateDictionary["ui_print_model_show"] ?: "查看"
    /**
     * 查看PDF
     */
    val uiPrintModelShowPDF
        get() = translateDictionary["ui_print_model_show_pdf"] ?: "查看PDF"
    /**
     * 选取发邮件应用
     */
    val uiMyFileSelectSendEmailApp
        get() = translateDictionary["ui_my_file_select_send_email_app"] ?: "选取发邮件应用"
    /**
     * 工商信息
     */
    val uiEnterpriseBusiness
        get() = translateDictionary["ui_enterprise_business"] ?: "工商信息"
    /**
     * 全部
     */
    val uiClockInBrowseAll
        get() = translateDictionary["ui_clock_in_browse_all"] ?: "全部"
    /**
     * 备注
     */
    val uiOutworkerClockInRemark
        get() = translateDictionary["ui_outworker_clock_in_remark"] ?: "备注"
    /**
     * 照片
     */
    val uiOutworkerClockInPhoto
        get() = translateDictionary["ui_outworker_clock_in_photo"] ?: "照片"
    /**
     * 请输入{0}
     */
    fun uiOutworkerClockInPleaseEnter(field: String): String {
        // Placeholder prompt for an input. field "备注" gives 请输入备注 without an entry. Passing the
        // value of uiOutworkerClockInRemark as field keeps both parts of the prompt translated.
        val str = translateDictionary["ui_outworker_clock_in_please_enter"]
        return if (str != null) {
            replaceSentence(str, listOf(field))
        }
        else "请输入${field}"
    }
    /**
     * 打卡记录
     */
    val uiOutworkerClockInClockInRecord
        get() = translateDictionary["ui_outworker_clock_in_clock_in_record"] ?: "打卡记录"
    /**
     * 上班打卡
     */
    val uiOutworkerClockInGoToWorkClockIn
        get() = translateDictionary["ui_outworker_clock_in_go_to_work_clock_in"] ?: "上班打卡"
    /**
     * 下班打卡
     */
    val uiOutworkerClockInGoOffWorkClockIn
        get() = translateDictionary["ui_outworker_clock_in_go_off_work_clock_in"] ?: "下班打卡"
    /**
     * 已打卡
     */
    val uiOutworkerClockInClocked
        get() = translateDictionary["ui_outworker_clock_in_clocked"] ?: "已打卡"
    /**
     * 打卡查看
     */
    val uiOutworkerClockInClockInView
        get() = translateDictionary["ui_outworker_clock_in_clock_in_view"] ?: "打卡查看"
    /**
     * 时间段
     */
    val searchTimeRange
        get() = translateDictionary["search_time_range"] ?: "时间段"
    /**
     * 部门
     */
    val searchDept
        get() = translateDictionary["search_dept"] ?: "部门"
    /**
     * 权限范围
     */
    val searchPowerRange
        get() = translateDictionary["search_power_range"] ?: "权限范围"
    /**
     * 查询类型
     */
    val searchSearchType
        get() = translateDictionary["search_search_type"] ?: "查询类型"
    /**
     * 范围
     */
    val searchRange
        get() = translateDictionary["search_range"] ?: "范围"
    /**
     * 今天
     */
    val searchToday
        get() = translateDictionary["search_today"] ?: "今天"
    /**
     * 本周
     */
    val searchThisWeek
        get() = translateDictionary["search_this_week"] ?: "本周"
    /**
     * 本月
     */
    val searchThisMonth
        get() = translateDictionary["search_this_month"] ?: "本月"
    /**
     * 今年
     */
    val searchThisYear
        get() = translateDictionary["search_this_year"] ?: "今年"
    /**
     * 昨天
     */
    val searchYesterday
        get() = translateDictionary["search_yesterday"] ?: "昨天"
    /**
     * 上周
     */
    val searchLastWeek
        get() = translateDictionary["search_last_week"] ?: "上周"
    /**
     * 上月
     */
    val searchLastMonth
        get() = translateDictionary["search_last_month"] ?: "上月"
    /**
     * 去年
     */
    val searchLastYear
        get() = translateDictionary["search_last_year"] ?: "去年"
    /**
     * 明天
     */
    val searchTomorrow
        get() = translateDictionary["search_tomorrow"] ?: "明天"
    /**
     * 下周
     */
    val searchNextWeek
        get() = translateDictionary["search_next_week"] ?: "下周"
    /**
     * 下月
     */
    val searchNextMonth
        get() = translateDictionary["search_next_month"] ?: "下月"
    /**
     * 自定义
     */
    val searchCustomTime
        get() = translateDictionary["search_custom_time"] ?: "自定义"
    /**
     * 起始日期
     */
    val searchStartDate
        get() = translateDictionary["search_start_date"] ?: "起始日期"
    /**
     * 结束日期
     */
    val searchEndDate
        get() = translateDictionary["search_end_date"] ?: "结束日期"
    /**
     * 前年
     */
    val searchBeforeLastYear
        get() = translateDictionary["search_before_last_year"] ?: "前年"
    /**
     * 本部门
     */
    val searchThisDept
        get() = translateDictionary["search_this_dept"] ?: "本部门"
    /**
     * 含下级
     */
    val searchIncludeSubordinate
        get() = translateDictionary["search_include_subordinate"] ?: "含下级"
    /**
     * 客户
     */
    val searchCustomer
        get() = translateDictionary["search_customer"] ?: "客户"
    /**
     * 客户跟进
     */
    val searchCustomerFollow
        get() = translateDictionary["search_customer_follow"] ?: "客户跟进"
    /**
     * 销售商机
     */
    val searchSaleChance
        get() = translateDictionary["search_sale_chance"] ?: "销售商机"
    /**
     * 商机跟进
     */
    val searchSaleChanceFollow
        get() = translateDictionary["search_sale_chance_follow"] ?: "商机跟进"
    /**
     * 订单
     */
    val searchContractOrder
        get() = translateDictionary["search_contract_order"] ?: "订单"
    /**
     * 销售额
     */
    val searchContractOrderMoney
        get() = translateDictionary["search_contract_order_money"] ?: "销售额"
    /**
     * 回款额
     */
    val searchPayMoney
        get() = translateDictionary["search_pay_money"] ?: "回款额"
    /**
     * 商机数量
     */
    val searchSaleChanceNumber
        get() = translateDictionary["search_sale_chance_number"] ?: "商机数量"
    /**
     * 组内
     */
    val searchIntraGroup
        get() = translateDictionary["search_intra_group"] ?: "组内"
    /**
     * 自己
     */
    val searchOnlyMe
        get() = translateDictionary["search_only_me"] ?: "自己"
    /**
     * 确定
     */
    val operationConfirm
        get() = translateDictionary["operation_confirm"] ?: "确定"
    /**
     * 取消
     */
    val operationCancel
        get() = translateDictionary["operation_cancel"] ?: "取消"
    /**
     * 提交
     */
    val operationSubmit
        get() = translateDictionary["operation_submit"] ?: "提交"
    /**
     * 保存
     */
    val operationSave
        get() = translateDictionary["operation_save"] ?: "保存"
    /**
     * 编辑
     */
    val operationEdit
        get() = translateDictionary["operation_edit"] ?: "编辑"
    /**
     * 返回
     */
    val operationBack
        get() = translateDictionary["operation_back"] ?: "返回"
    /**
     * 相册
     */
    val operationPhotoLibrary
        get() = translateDictionary["operation_photo_library"] ?: "相册"
    /**
     * 历史
     */
    val operationHistory
        get() = translateDictionary["operation_history"] ?: "历史"
    /**
     * 搜索
     */
    val operationSearch
        get() = translateDictionary["operation_search"] ?: "搜索"
    /**
     * 清空
     */
    val operationClear
        get() = translateDictionary["operation_clear"] ?: "清空"
    /**
     * 操作
     */
    val operationOperation
        get() = translateDictionary["operation_operation"] ?: "操作"
    /**
     * 扫一扫
     */
    val operationScan
        get() = translateDictionary["operation_scan"] ?: "扫一扫"
    /**
     * 扫名片
     */
    val operationScanCard
        get() = translateDictionary["operation_scan_card"] ?: "扫名片"
    /**
     * 新增
     */
    val operationAdd
        get() = translateDictionary["operation_add"] ?: "新增"
    /**
     * 进入列表
     */
    val operationEnterList
        get() = translateDictionary["operation_enter_list"] ?: "进入列表"
    /**
     * 认领
     */
    val operationClaimTask
        get() = translateDictionary["operation_claim_task"] ?: "认领"
    /**
     * 审核
     */
    val operationAuditingTask
        get() = translateDictionary["operation_auditing_task"] ?: "审核"
    /**
     * 会审
     */
    val operationJointAuditingTask
        get() = translateDictionary["operation_joint_auditing_task"] ?: "会审"
    /**
     * 转办
     */
    val operationTransferTask
        get() = translateDictionary["operation_transfer_task"] ?: "转办"
    /**
     * 取消认领
     */
    val operationCancelClaimTask
        get() = translateDictionary["operation_cancel_claim_task"] ?: "取消认领"
    /**
     * 查看数据
     */
    val operationLookObjectData
        get() = translateDictionary["operation_look_object_data"] ?: "查看数据"
    /**
     * 修改
     */
    val operationModify
        get() = translateDictionary["operation_modify"] ?: "修改"
    /**
     * 意见列表
     */
    val operationCommentList
        get() = translateDictionary["operation_comment_list"] ?: "意见列表"
    /**
     * 批量认领
     */
    val operationBatchClaim
        get() = translateDictionary["operation_batch_claim"] ?: "批量认领"
    /**
     * 批量审核
     */
    val operationBatchAudit
        get() = translateDictionary["operation_batch_audit"] ?: "批量审核"
    /**
     * 审核流程图
     */
    val operationAuditChart
        get() = translateDictionary["operation_audit_chart"] ?: "审核流程图"
    /**
     * 删除
     */
    val operationDelete
        get() = translateDictionary["operation_delete"] ?: "删除"
    /**
     * 发邮件
     */
    val operationSendEmail
        get() = translateDictionary["operation_send_email"] ?: "发邮件"
    /**
     * 置为已读
     */
    val operationToRead
        get() = translateDictionary["operation_to_read"] ?: "置为已读"
    /**
     * 重新加载
     */
    val operationReload
        get() = translateDictionary["operation_reload"] ?: "重新加载"
    /**
     * 提醒
     */
    val remindRemind
        get() = translateDictionary["remind_remind"] ?: "提醒"
    /**
     * 警告
     */
    val remindAlert
        get() = translateDictionary["remind_alert"] ?: "警告"
    /**
     * 更新提醒
     */
    val remindUpdateRemind
        get() = translateDictionary["remind_update_remind"] ?: "更新提醒"
    /**
     * 取消
     */
    val remindCancel
        get() = translateDictionary["remind_cancel"] ?: "取消"
    /**
     * 确定
     */
    val remindConfirm
        get() = translateDictionary["remind_confirm"] ?: "确定"
    /**
     * 提交
     */
    val remindSubmit
        get() = translateDictionary["remind_submit"] ?: "提交"
    /**
     * 暂不更新
     */
    val remindNotUpdateForNow
        get() = translateDictionary["remind_not_update_for_now"] ?: "暂不更新"
    /**
     * 去更新
     */
    val remindUpdateForNow
        get() = translateDictionary["remind_update_for_now"] ?: "去更新"
    /**
     * 绑定线索
     */
    val remindBindClue
        get() = translateDictionary["remind_bind_clue"] ?: "绑定线索"
    /**
     * 刷新
     */
    val remindRefresh
        get() = translateDictionary["remind_refresh"] ?: "刷新"
    /**
     * 确定要解散群组？
     */
    val remindDoYouWantToDissolveTheGroup
        get() = translateDictionary["remind_do_you_want_to_dissolve_the_group"] ?: "确定要解散群组？"
    /**
     * 确定要退出群组？
     */
    val remindDoYouWantToLeaveTheGroup
        get() = translateDictionary["remind_do_you_want_to_leave_the_group"] ?: "确定要退出群组？"
    /**
     * 确定要移除群成员?
     */
    val remindDoYouWantToRemoveTheGroupMember
        get() = translateDictionary["remind_do_you_want_to_remove_the_group_member"] ?: "确定要移除群成员?"
    /**
     * 邀请您加入群组
     */
    val remindYouAreInvitedToJoinTheGroup
        get() = translateDictionary["remind_you_are_invited_to_join_the_group"] ?: "邀请您加入群组"
    /**
     * 确定要{0}?
     */
    fun remindCustomConfirmMessage(operationText: String): String {
        // operationText names the action to confirm. "删除" gives 确定要删除? by fallback, ending in an
        // ASCII question mark, while several fixed confirmations use a full-width one. The fixed
        // confirmations have their own keys; this one covers any action named at run time.
        val str = translateDictionary["remind_custom_confirm_message"]
        return if (str != null) {
            replaceSentence(str, listOf(operationText))
        }
        else "确定要${operationText}?"
    }
    /**
     * 发现新版本，最新版本v{0}
     */
    fun remindVersionUpdateMessage(version: String): String {
        // The fallback puts a lowercase v before the version, so "X.Y" gives 发现新版本，最新版本vX.Y. A
        // version string that already starts with v shows it twice, as vvX.Y. A stored template
        // decides for itself whether to add the prefix.
        val str = translateDictionary["remind_version_update_message"]
        return if (str != null) {
            replaceSentence(str, listOf(version))
        }
        else "发现新版本，最新版本v${version}"
    }
    /**
     * 请输入登录密码验证登录，如需重新设置手势，请去安全中心重新设置。
     */
    val remindForgetGestureMessage
        get() = translateDictionary["remind_forget_gesture_message"] ?: "请输入登录密码验证登录，如需重新设置手势，请去安全中心重新设置。"
    /**
     * 请输入登录密码
     */
    val remindForgetGesturePlaceholder
        get() = translateDictionary["remind_forget_gesture_placeholder"] ?: "请输入登录密码"
    /**
     * 您手机上没有安装<名片全能王>，不能使用名片扫描工具！
     */
    val remindScanCardMessage
        get() = translateDictionary["remind_scan_card_message"] ?: "您手机上没有安装<名片全能王>，不能使用名片扫描工具！"
    /**
     * 确定要清空当前头像?
     */
    val remindClearAvatarMessage
        get() = translateDictionary["remind_clear_avatar_message"] ?: "确定要清空当前头像?"
    /**
     * 此操作会清除缓存模块，确定要清除？
     */
    val remindClearCacheModuleMessage
        get() = translateDictionary["remind_clear_cache_module_message"] ?: "此操作会清除缓存模块，确定要清除？"
    /**
     * 清除缓存图片后，已缓存的图片将被清除，是否确定要清除缓存图片?
     */
    val remindClearCachePhotoMessage
        get() = translateDictionary["remind_clear_cache_photo_message"] ?: "清除缓存图片后，已缓存的图片将被清除，是否确定要清除缓存图片?"
    /**
     * 确定要删除选取记录？
     */
    val remindBatchDeleteRecordMessage
        get() = translateDictionary["remind_batch_delete_record_message"] ?: "确定要删除选取记录？"
    /**
     * 确定要删除？
     */
    val remindDeleteMessage
        get() = translateDictionary["remind_delete_message"] ?: "确定要删除？"
    /**
     * 重新送审将会把之前已经送审的记录清除，确定继续吗？
     */
    val remindReAuditMessage
        get() = translateDictionary["remind_re_audit_message"] ?: "重新送审将会把之前已经送审的记录清除，确定继续吗？"
    /**
     * {0}字段值{1}已经存在，是否做强制性更新？
     */
    fun remindRepeatUpdateMessage(fieldLabel: String, fieldValue: String): String {
        // fieldLabel fills %s0 and fieldValue fills %s1. ("编号", "A01") gives
        // 编号字段值A01已经存在，是否做强制性更新？ by fallback. A translated template can place the value before the
        // label, because substitution is by index.
        val str = translateDictionary["remind_repeat_update_message"]
        return if (str != null) {
            // Label first, value second. Every server template for remind_repeat_update_message
            // must number its tokens to match this order.
            replaceSentence(str, listOf(fieldLabel, fieldValue))
        }
        else "${fieldLabel}字段值${fieldValue}已经存在，是否做强制性更新？"
    }
    /**
     * 确定要提交位置？
     */
    val remindSubmitLocationMessage
        get() = translateDictionary["remind_submit_location_message"] ?: "确定要提交位置？"
    /**
     * 确定要派单？
     */
    val remindAllocateMessage
        get() = translateDictionary["remind_allocate_message"] ?: "确定要派单？"
    /**
     * 确定要会审？
     */
    val remindJointAuditingTaskMessage
        get() = translateDictionary["remind_joint_auditing_task_message"] ?: "确定要会审？"
    /**
     * 确定要转办？
     */
    val remindTransferTaskMessage
        get() = translateDictionary["remind_transfer_task_message"] ?: "确定要转办？"
    /**
     * 客户{0}距离上次回收天数是{1}天，确定继续分配吗？
     */
    fun remindAllocationRecoveryMessage(customerName: String, recoverDay: String): String {
        // customerName fills %s0 and recoverDay fills %s1, so ("C", "7") gives
        // 客户C距离上次回收天数是7天，确定继续分配吗？ when no entry exists. The day count is text, so the caller
        // formats it.
        val str = translateDictionary["remind_allocation_recovery_message"]
        return if (str != null) {
            // The same two-item order, customer then days, is used by all four recovery messages
            // here. This lets one server template style serve all of them.
            replaceSentence(str, listOf(customerName, recoverDay))
        }
        else "客户${customerName}距离上次回收天数是${recoverDay}天，确定继续分配吗？"
    }
    /**
     * 客户{0}距离上次回收天数是{1}天，确定继续申请吗？
     */
    fun remindApplyRecoveryMessage(customerName: String, recoverDay: String): String {
        // Same two arguments as the allocation text, but for the apply action. Only the closing
        // question differs (确定继续申请吗？), and it reads its own key, so each message can be translated
        // separately.
        val str = translateDictionary["remind_apply_recovery_message"]
        return if (str != null) {
            replaceSentence(str, listOf(customerName, recoverDay))
        }
        else "客户${customerName}距离上次回收天数是${recoverDay}天，确定继续申请吗？"
    }
    /**
     * 客户{0}距离上次回收天数是{1}天，确定继续申请审核吗？
     */
    fun remindApplyAuditRecoveryMessage(customerName: String, recoverDay: String): String {
        // Apply-for-audit variant of the recovery warnings. ("C", "7") gives
        // 客户C距离上次回收天数是7天，确定继续申请审核吗？ by fallback.
        val str = translateDictionary["remind_apply_audit_recovery_message"]
        return if (str != null) {
            replaceSentence(str, listOf(customerName, recoverDay))
        }
        else "客户${customerName}距离上次回收天数是${recoverDay}天，确定继续申请审核吗？"
    }
    /**
     * 客户{0}距离上次回收天数是{1}天，确定继续么？
     */
    fun remindRecoveryValidateMessage(customerName: String, recoverDay: String): String {
        // General recovery check message with the shortest ending, 确定继续么？. Its arguments follow
        // the same order, customer name then days, so code that builds the arguments can serve all
        // four recovery texts.
        val str = translateDictionary["remind_recovery_validate_message"]
        return if (str != null) {
            replaceSentence(str, listOf(customerName, recoverDay))
        }
        else "客户${customerName}距离上次回收天数是${recoverDay}天，确定继续么？"
    }
    /**
     * 确定要拒绝接单？
     */
    val remindRefuseTaskMessage
        get() = translateDictionary["remind_refuse_task_message"] ?: "确定要拒绝接单？"
    /**
     * 确定要接单？
     */
    val remindReceiveTaskMessage
        get() = translateDictionary["remind_receive_task_message"] ?: "确定要接单？"
    /**
     * 确定要取消认领？
     */
    val remindCancelClaimTaskMessage
        get() = translateDictionary["remind_cancel_claim_task_message"] ?: "确定要取消认领？"
    /**
     * 确定要认领？
     */
    val remindClaimTaskMessage
        get() = translateDictionary["remind_claim_task_message"] ?: "确定要认领？"
    /**
     * 需要重置密码，请点击确定并进入重置密码界面！
     */
    val remindResetPasswordMessage
        get() = translateDictionary["remind_reset_password_message"] ?: "需要重置密码，请点击确定并进入重置密码界面！"
    /**
     * 表单正在编辑，是否要把当前表单值暂存本地？
     */
    val remindBackReminderWhenFormInsertEditingMessage
        get() = translateDictionary["remind_back_reminder_when_form_insert_editing_message"] ?: "表单正在编辑，是否要把当前表单值暂存本地？"
    /**
     * 表单正在编辑，返回会导致已编辑的数据丢失，是否继续返回？
     */
    val remindBackReminderWhenFormEditingMessage
        get() = translateDictionary["remind_back_reminder_when_form_editing_message"] ?: "表单正在编辑，返回会导致已编辑的数据丢失，是否继续返回？"
    /**
     * 客户已存在，无法再新增!
     */
    val remindBusinessInfoContainCustomerMessage
        get() = translateDictionary["remind_business_info_contain_customer_message"] ?: "客户已存在，无法再新增!"
    /**
     * 上次退出时表单值已暂存，可以恢复部分字段值，是否要恢复？
     */
    val remindFormInsertEditingWhenRestoreSceneMessage
        get() = translateDictionary["remind_form_insert_editing_when_restore_scene_message"] ?: "上次退出时表单值已暂存，可以恢复部分字段值，是否要恢复？"
    /**
     * 当前数据已过时，请刷新数据！
     */
    val remindOperationIsDisabledMessage
        get() = translateDictionary["remind_operation_is_disabled_message"] ?: "当前数据已过时，请刷新数据！"
    /**
     * 拨打电话
     */
    val sheetCallTelephone
        get() = translateDictionary["sheet_call_telephone"] ?: "拨打电话"
    /**
     * 操作列表
     */
    val sheetOperationList
        get() = translateDictionary["sheet_operation_list"] ?: "操作列表"
    /**
     * 取消
     */
    val sheetCancel
        get() = translateDictionary["sheet_cancel"] ?: "取消"
    /**
     * 清空
     */
    val sheetClear
        get() = translateDictionary["sheet_clear"] ?: "清空"
    /**
     * 暂存
     */
    val sheetTempSave
        get() = translateDictionary["sheet_temp_save"] ?: "暂存"
    /**
     * 拨号
     */
    val sheetCall
        get() = translateDictionary["sheet_call"] ?: "拨号"
    /**
     * 拍照
     */
    val sheetCamera
        get() = translateDictionary["sheet_camera"] ?: "拍照"
    /**
     * 相册
     */
    val sheetPhotoLibrary
        get() = translateDictionary["sheet_photo_library"] ?: "相册"
    /**
     * 清空头像
     */
    val sheetClearAvatar
        get() = translateDictionary["sheet_clear_avatar"] ?: "清空头像"
    /**
     * 拍照修改
     */
    val sheetCameraMakeAvatar
        get() = translateDictionary["sheet_camera_make_avatar"] ?: "拍照修改"
    /**
     * 相册修改
     */
    val sheetPhotoLibraryMakeAvatar
        get() = translateDictionary["sheet_photo_library_make_avatar"] ?: "相册修改"
    /**
     * 使用原图
     */
    val sheetUserOriginalPhoto
        get() = translateDictionary["sheet_user_original_photo"] ?: "使用原图"
    /**
     * 编辑图片
     */
    val sheetEditPhoto
        get() = translateDictionary["sheet_edit_photo"] ?: "编辑图片"
    /**
     * 扫描获取
     */
    val sheetScanObtain
        get() = translateDictionary["sheet_scan_obtain"] ?: "扫描获取"
    /**
     * 手动填写
     */
    val sheetManuallyFillIn
        get() = translateDictionary["sheet_manually_fill_in"] ?: "手动填写"
    /**
     * 通过
     */
    val sheetAdopt
        get() = translateDictionary["sheet_adopt"] ?: "通过"
    /**
     * 不通过
     */
    val sheetNotAdopt
        get() = translateDictionary["sheet_not_adopt"] ?: "不通过"
    /**
     * 签到
     */
    val sheetSignOn
        get() = translateDictionary["sheet_sign_on"] ?: "签到"
    /**
     * 签退
     */
    val sheetSignOut
        get() = translateDictionary["sheet_sign_out"] ?: "签退"
    /**
     * 更新客户
     */
    val sheetUpdateCustomer
        get() = translateDictionary["sheet_update_customer"] ?: "更新客户"
    /**
     * 新增客户
     */
    val sheetAddCustomer
        get() = translateDictionary["sheet_add_customer"] ?: "新增客户"
    /**
     * 新增联系人
     */
    val sheetAddContact
        get() = translateDictionary["sheet_add_contact"] ?: "新增联系人"
    /**
     * 保存到相册
     */
    val sheetSaveToAlbum
        get() = translateDictionary["sheet_save_to_album"] ?: "保存到相册"
    /**
     * 产品列表
     */
    val sheetProductList
        get() = translateDictionary["sheet_product_list"] ?: "产品列表"
    /**
     * 产品收藏列表
     */
    val sheetProductCollectList
        get() = translateDictionary["sheet_product_collect_list"] ?: "产品收藏列表"
    /**
     * 申请中...
     */
    val hintApplying
        get() = translateDictionary["hint_applying"] ?: "申请中..."
    /**
     * 审核中...
     */
    val hintAuditing
        get() = translateDictionary["hint_auditing"] ?: "审核中..."
    /**
     * 分配中...
     */
    val hintDistributing
        get() = translateDictionary["hint_distributing"] ?: "分配中..."
    /**
     * 验证{0}...
     */
    fun hintValidateField(fieldLabel: String): String {
        // Progress text shown while a field is validated. "手机" gives 验证手机... by fallback, ending
        // with three ASCII dots like the fixed hint texts such as hintApplying.
        val str = translateDictionary["hint_validate_field"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "验证${fieldLabel}..."
    }
    /**
     * 下载中...
     */
    val hintDownloading
        get() = translateDictionary["hint_downloading"] ?: "下载中..."
    /**
     * 定位中...
     */
    val hintPositioning
        get() = translateDictionary["hint_positioning"] ?: "定位中..."
    /**
     * 上传中...
     */
    val hintUpdating
        get() = translateDictionary["hint_updating"] ?: "上传中..."
    /**
     * 快捷操作必须是自定义新增
     */
    val hintFastOperationMustBeCustomAdded
        get() = translateDictionary["hint_fast_operation_must_be_custom_added"] ?: "快捷操作必须是自定义新增"
    /**
     * 没有接单权限
     */
    val hintNoOrderTakingPower
        get() = translateDictionary["hint_no_order_taking_power"] ?: "没有接单权限"
    /**
     * 没有查询到任何结果
     */
    val hintNoResultWasQuerying
        get() = translateDictionary["hint_no_result_was_querying"] ?: "没有查询到任何结果"
    /**
     * 群成员不能少于2人
     */
    val hintGroupNotLessThan2Members
        get() = translateDictionary["hint_group_not_less_than_2_members"] ?: "群成员不能少于2人"
    /**
     * 群名称不能为空
     */
    val hintGroupNameNotEmpty
        get() = translateDictionary["hint_group_name_not_empty"] ?: "群名称不能为空"
    /**
     * 已是最新版本
     */
    val hintItIsTheLatestVersion
        get() = translateDictionary["hint_it_is_the_latest_version"] ?: "已是最新版本"
    /**
     * 原密码不能为空
     */
    val hintOldPasswordCanNotBeEmpty
        get() = translateDictionary["hint_old_password_can_not_be_empty"] ?: "原密码不能为空"
    /**
     * 新密码不能为空
     */
    val hintNewPasswordCanNotBeEmpty
        get() = translateDictionary["hint_new_password_can_not_be_empty"] ?: "新密码不能为空"
    /**
     * 新密码必须同时包含数字、字母，长度6~16位
     */
    val hintNewPasswordFormatError
        get() = translateDictionary["hint_new_password_format_error"] ?: "新密码必须同时包含数字、字母，长度6~16位"
    /**
     * 确认新密码不能为空
     */
    val hintConfirmNewPasswordCanNotBeEmpty
        get() = translateDictionary["hint_confirm_new_password_can_not_be_empty"] ?: "确认新密码不能为空"
    /**
     * 确认新密码错误
     */
    val hintConfirmNewPasswordFailure
        get() = translateDictionary["hint_confirm_new_password_failure"] ?: "确认新密码错误"
    /**
     * 任务可能已经审核
     */
    val hintTaskMayHaveBeenAudited
        get() = translateDictionary["hint_task_may_have_been_audited"] ?: "任务可能已经审核"
    /**
     * 没有符合操作条件的记录
     */
    val hintNoRecordOfOperatingConditions
        get() = translateDictionary["hint_no_record_of_operating_conditions"] ?: "没有符合操作条件的记录"
    /**
     * 请选取记录
     */
    val hintPleaseSelectRecord
        get() = translateDictionary["hint_please_select_record"] ?: "请选取记录"
    /**
     * 起始日期必须小于结束日期
     */
    val hintStartDateMustBeLessThanTheEndDate
        get() = translateDictionary["hint_start_date_must_be_less_than_the_end_date"] ?: "起始日期必须小于结束日期"
    /**
     * 结束日期必须大于起始日期
     */
    val hintEndDateMustBeGreaterThanTheStartDate
        get() = translateDictionary["hint_end_date_must_be_greater_than_the_start_date"] ?: "结束日期必须大于起始日期"
    /**
     * 列表moduleId为空
     */
    val hintListModuleIdIsEmpty
        get() = translateDictionary["hint_list_module_id_is_empty"] ?: "列表moduleId为空"
    /**
     * 列表viewId为空
     */
    val hintListViewIdIsEmpty
        get() = translateDictionary["hint_list_view_id_is_empty"] ?: "列表viewId为空"
    /**
     * {0}必须唯一
     */
    fun hintFieldMustBeUnique(fieldLabel: String): String {
        // fieldLabel "编号" gives 编号必须唯一 without an entry. The single-field validation messages
        // below share this form: the label goes into %s0 and the rule text follows it.
        val str = translateDictionary["hint_field_must_be_unique"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}必须唯一"
    }
    /**
     * {0}是必填项
     */
    fun hintFieldIsRequired(fieldLabel: String): String {
        // Required-field message: "姓名" gives 姓名是必填项. hintRemarkIsRequired and hintPhotoIsRequired,
        // by contrast, are fixed texts with their own keys and are not built from this template.
        val str = translateDictionary["hint_field_is_required"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}是必填项"
    }
    /**
     * {0}不能为0
     */
    fun isNotZeroFieldIsRequired(fieldLabel: String): String {
        // Non-zero rule message: "数量" gives 数量不能为0. Unlike its neighbours, the key starts with
        // is_not_zero instead of hint_, so the server must send it under exactly that name for it
        // to be translated.
        val str = translateDictionary["is_not_zero_field_is_required"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}不能为0"
    }
    /**
     * {0}最大长度是{1}
     */
    fun hintFieldMaxLengthValidate(fieldLabel: String, maxLength: String): String {
        // fieldLabel fills %s0 and maxLength fills %s1. ("备注", "200") gives 备注最大长度是200 by
        // fallback. The limit is text, so the caller decides whether to add a unit.
        val str = translateDictionary["hint_field_max_length_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, maxLength))
        }
        else "${fieldLabel}最大长度是${maxLength}"
    }
    /**
     * {0}最小长度是{1}
     */
    fun hintFieldMinLengthValidate(fieldLabel: String, minLength: String): String {
        // Minimum-length counterpart of the message above. ("密码", "6") gives 密码最小长度是6 without an
        // entry; the arguments keep the same label-then-limit order.
        val str = translateDictionary["hint_field_min_length_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, minLength))
        }
        else "${fieldLabel}最小长度是${minLength}"
    }
    /**
     * {0}必须是数字
     */
    fun hintFieldMustBeNumber(fieldLabel: String): String {
        // Numeric-only rule. "电话" gives 电话必须是数字 when the key is missing, and a stored template
        // such as '%s0 must be numeric' gives '电话 must be numeric'.
        val str = translateDictionary["hint_field_must_be_number"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}必须是数字"
    }
    /**
     * {0}必须是字母
     */
    fun hintFieldMustBeTheLetter(fieldLabel: String): String {
        // Letters-only rule. "代码" gives 代码必须是字母 by fallback. As with the other one-argument rules,
        // only %s0 is filled.
        val str = translateDictionary["hint_field_must_be_the_letter"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}必须是字母"
    }
    /**
     * {0}必须是数字或字母
     */
    fun hintFieldMustBeNumberOrTheLetter(fieldLabel: String): String {
        // Letters-or-digits rule. "账号" gives 账号必须是数字或字母. The three character-class messages take
        // the same argument and differ only in their key and suffix.
        val str = translateDictionary["hint_field_must_be_number_or_the_letter"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}必须是数字或字母"
    }
    /**
     * {0}格式错误
     */
    fun hintFieldFormatError(fieldLabel: String): String {
        // Generic format error. "邮箱" gives 邮箱格式错误. The fixed text hintPhoneNumberFormatError
        // exists separately and is not built from this template.
        val str = translateDictionary["hint_field_format_error"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}格式错误"
    }
    /**
     * {0}最大值是{1}
     */
    fun hintFieldMaxValueValidate(fieldLabel: String, maxValue: String): String {
        // ("折扣", "100") gives 折扣最大值是100 by fallback. maxValue is shown as passed, so "100.00"
        // keeps its decimals; no number parsing happens here.
        val str = translateDictionary["hint_field_max_value_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, maxValue))
        }
        else "${fieldLabel}最大值是${maxValue}"
    }
    /**
     * {0}最小值是{1}
     */
    fun hintFieldMinValueValidate(fieldLabel: String, minValue: String): String {
        // Minimum-value counterpart. ("数量", "1") gives 数量最小值是1 without an entry.
        val str = translateDictionary["hint_field_min_value_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, minValue))
        }
        else "${fieldLabel}最小值是${minValue}"
    }
    /**
     * {0}未通过验证
     */
    fun hintFieldNotVerified(fieldLabel: String): String {
        // General message for a field that failed a check. "附件" gives 附件未通过验证 by fallback.
        val str = translateDictionary["hint_field_not_verified"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "${fieldLabel}未通过验证"
    }
    /**
     * {0}字段，{1}项必填、唯一验证未通过验证
     */
    fun hintDetailFieldNotVerified(fieldLabel: String, indexs: String): String {
        // fieldLabel names the detail field, and indexs lists the failing rows as one string
        // prepared by the caller. ("明细", "1,3") gives 明细字段，1,3项必填、唯一验证未通过验证 by fallback. The row
        // list is inserted verbatim, so its separators come from the caller.
        val str = translateDictionary["hint_detail_field_not_verified"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, indexs))
        }
        else "${fieldLabel}字段，${indexs}项必填、唯一验证未通过验证"
    }
    /**
     * {0}必须大于{1}
     */
    fun hintFieldMustBeGreaterThanValidate(fieldLabel: String, compareValue: String): String {
        // fieldLabel fills %s0 and compareValue fills %s1. ("结束日期", "开始日期") gives 结束日期必须大于开始日期.
        // compareValue may be a label or a number; this method compares nothing itself and only
        // builds the message.
        val str = translateDictionary["hint_field_must_be_greater_than_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, compareValue))
        }
        else "${fieldLabel}必须大于${compareValue}"
    }
    /**
     * {0}必须大于等于{1}
     */
    fun hintFieldMustBeGreaterThanOrEqualToValidate(fieldLabel: String, compareValue: String): String {
        // Inclusive form of the greater-than message. ("数量", "0") gives 数量必须大于等于0 without an
        // entry.
        val str = translateDictionary["hint_field_must_be_greater_than_or_equal_to_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, compareValue))
        }
        else "${fieldLabel}必须大于等于${compareValue}"
    }
    /**
     * {0}必须小于{1}
     */
    fun hintFieldMustBeLessThanValidate(fieldLabel: String, compareValue: String): String {
        // Less-than message. ("折扣", "1") gives 折扣必须小于1 by fallback.
        val str = translateDictionary["hint_field_must_be_less_than_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, compareValue))
        }
        else "${fieldLabel}必须小于${compareValue}"
    }
    /**
     * {0}必须小于等于{1}
     */
    fun hintFieldMustBeLessThanOrEqualToValidate(fieldLabel: String, compareValue: String): String {
        // Inclusive less-than form. ("数量", "99") gives 数量必须小于等于99. The four comparison messages
        // take their arguments in the same order, label first, so a caller can choose among them
        // by operator and pass the same pair.
        val str = translateDictionary["hint_field_must_be_less_than_or_equal_to_validate"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel, compareValue))
        }
        else "${fieldLabel}必须小于等于${compareValue}"
    }
    /**
     * 请在父表单指定负责人
     */
    val hintPleaseSpecifyTheOwnerForTheParentForm
        get() = translateDictionary["hint_please_specify_the_owner_for_the_parent_form"] ?: "请在父表单指定负责人"
    /**
     * 请选取新配件
     */
    val hintPleaseSelectNewParts
        get() = translateDictionary["hint_please_select_new_parts"] ?: "请选取新配件"
    /**
     * 请先输入{0}
     */
    fun hintPleaseInputFieldFirst(fieldLabel: String): String {
        // Asks for a field that must be filled before another. "省份" gives 请先输入省份. The fixed
        // hintPleaseSelectProvinceFirst says 选择 instead and has its own key.
        val str = translateDictionary["hint_please_input_field_first"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "请先输入${fieldLabel}"
    }
    /**
     * 模块未配置
     */
    val hintModuleNotConfigured
        get() = translateDictionary["hint_module_not_configured"] ?: "模块未配置"
    /**
     * 视图未配置
     */
    val hintViewNotConfigure
        get() = translateDictionary["hint_view_not_configure"] ?: "视图未配置"
    /**
     * 操作未配置
     */
    val hintOperationNotConfigure
        get() = translateDictionary["hint_operation_not_configure"] ?: "操作未配置"
    /**
     * 取值字段未配置
     */
    val hintValueFieldIsNotConfigured
        get() = translateDictionary["hint_value_field_is_not_configured"] ?: "取值字段未配置"
    /**
     * 请先选择省份
     */
    val hintPleaseSelectProvinceFirst
        get() = translateDictionary["hint_please_select_province_first"] ?: "请先选择省份"
    /**
     * 配置参数缺失
     */
    val hintMissingConfigurationParameters
        get() = translateDictionary["hint_missing_configuration_parameters"] ?: "配置参数缺失"
    /**
     * 判定字段未配置
     */
    val hintRelationFieldNotConfigured
        get() = translateDictionary["hint_relation_field_not_configured"] ?: "判定字段未配置"
    /**
     * 没有符合条件的{0}
     */
    fun hintNoEligibleConditionalField(fieldLabel: String): String {
        // Shown when a lookup finds nothing. "客户" gives 没有符合条件的客户 without an entry.
        val str = translateDictionary["hint_no_eligible_conditional_field"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "没有符合条件的${fieldLabel}"
    }
    /**
     * 客户处于非空闲状态，不能申请
     */
    val hintCustomerIsNotInIdleStateAndCannotApply
        get() = translateDictionary["hint_customer_is_not_in_idle_state_and_cannot_apply"] ?: "客户处于非空闲状态，不能申请"
    /**
     * 部门分配状态处于非空闲状态，不能申请
     */
    val hintDeptAllocationIsNotInIdleStateAndCannotApply
        get() = translateDictionary["hint_dept_allocation_is_not_in_idle_state_and_cannot_apply"] ?: "部门分配状态处于非空闲状态，不能申请"
    /**
     * 客户未分配到部门，不能申请
     */
    val hintCustomerIsNotAllocatedToTheDeptAndCannotApply
        get() = translateDictionary["hint_customer_is_not_allocated_to_the_dept_and_cannot_apply"] ?: "客户未分配到部门，不能申请"
    /**
     * 客户不是申请中状态，不能申请审核
     */
    val hintCustomerIsNotApplyingAndCannotApplyForAudit
        get() = translateDictionary["hint_customer_is_not_applying_and_cannot_apply_for_audit"] ?: "客户不是申请中状态，不能申请审核"
    /**
     * 客户是空闲状态，不需要回收
     */
    val hintCustomerIsInIdleStateAndCannotRecover
        get() = translateDictionary["hint_customer_is_in_idle_state_and_cannot_recover"] ?: "客户是空闲状态，不需要回收"
    /**
     * 客户正在申请，不能回收
     */
    val hintCustomerIsApplyingAndCannotRecover
        get() = translateDictionary["hint_customer_is_applying_and_cannot_recover"] ?: "客户正在申请，不能回收"
    /**
     * 已生成安装工单不能再生成
     */
    val hintAlreadyBuiltInstallOrderAndCannotBuild
        get() = translateDictionary["hint_already_built_install_order_and_cannot_build"] ?: "已生成安装工单不能再生成"
    /**
     * 拉取模块未配置
     */
    val hintPullModuleNotConfigured
        get() = translateDictionary["hint_pull_module_not_configured"] ?: "拉取模块未配置"
    /**
     * 拉取规则未配置
     */
    val hintPullRuleNotConfigured
        get() = translateDictionary["hint_pull_rule_not_configured"] ?: "拉取规则未配置"
    /**
     * 未获取到位置
     */
    val hintNotGetTheLocation
        get() = translateDictionary["hint_not_get_the_location"] ?: "未获取到位置"
    /**
     * 已经过了打卡时间
     */
    val hintPastTheClockInTime
        get() = translateDictionary["hint_past_the_clock_in_time"] ?: "已经过了打卡时间"
    /**
     * 还没有到打卡时间
     */
    val hintNoToClickInTime
        get() = translateDictionary["hint_no_to_click_in_time"] ?: "还没有到打卡时间"
    /**
     * 距离太远不能打卡
     */
    val hintDistanceIsTooFarCannotClockIn
        get() = translateDictionary["hint_distance_is_too_far_cannot_clock_in"] ?: "距离太远不能打卡"
    /**
     * 备注是必填项
     */
    val hintRemarkIsRequired
        get() = translateDictionary["hint_remark_is_required"] ?: "备注是必填项"
    /**
     * 照片是必填项
     */
    val hintPhotoIsRequired
        get() = translateDictionary["hint_photo_is_required"] ?: "照片是必填项"
    /**
     * 打卡成功
     */
    val hintClockInSuccess
        get() = translateDictionary["hint_clock_in_success"] ?: "打卡成功"
    /**
     * 补卡成功
     */
    val hintSupplementSuccess
        get() = translateDictionary["hint_supplement_success"] ?: "补卡成功"
    /**
     * 轨迹数据记录为空
     */
    val hintTransportLocusRecordIsEmpty
        get() = translateDictionary["hint_transport_locus_record_is_empty"] ?: "轨迹数据记录为空"
    /**
     * 物流数据为空
     */
    val hintLogisticsDataIsEmpty
        get() = translateDictionary["hint_logistics_data_is_empty"] ?: "物流数据为空"
    /**
     * 数据字典不存在
     */
    val hintDataDictNonExistent
        get() = translateDictionary["hint_data_dict_non_existent"] ?: "数据字典不存在"
    /**
     * 此账户在其他设备登陆
     */
    val hintThisAccountIsLandedOnOtherDevices
        get() = translateDictionary["hint_this_account_is_landed_on_other_devices"] ?: "此账户在其他设备登陆"
    /**
     * URL未配置
     */
    val hintURLNotConfigure
        get() = translateDictionary["hint_url_not_configure"] ?: "URL未配置"
    /**
     * 取值参数未配置
     */
    val hintValueParamNotConfigure
        get() = translateDictionary["hint_value_param_not_configure"] ?: "取值参数未配置"
    /**
     * 关联字段{0}必须有值
     */
    fun hintRelationFieldMustExistValue(fieldLabel: String): String {
        // Names the related field that must have a value. "客户" gives 关联字段客户必须有值 by fallback.
        val str = translateDictionary["hint_relation_field_must_exist_value"]
        return if (str != null) {
            replaceSentence(str, listOf(fieldLabel))
        }
        else "关联字段${fieldLabel}必须有值"
    }
    /**
     * 未找到合适的匹配条件
     */
    val hintNotFindMatchingCondition
        get() = translateDictionary["hint_not_find_matching_condition"] ?: "未找到合适的匹配条件"
    /**
     * 提交成功
     */
    val hintSubmitSuccess
        get() = translateDictionary["hint_submit_success"] ?: "提交成功"
    /**
     * 电话号码格式错误
     */
    val hintPhoneNumberFormatError
        get() = translateDictionary["hint_phone_number_format_error"] ?: "电话号码格式错误"
    /**
     * 请开启拨号权限
     */
    val hintPleaseOpenDialingPermission
        get() = translateDictionary["hint_please_open_dialing_permission"] ?: "请开启拨号权限"
    /**
     * 获取虚拟小号失败
     */
    val hintFailedToGetVirtualTrumpet
        get() = translateDictionary["hint_failed_to_get_virtual_trumpet"] ?: "获取虚拟小号失败"
    /**
     * 操作成功
     */
    val hintOperationSuccess
        get() = translateDictionary["hint_operation_success"] ?: "操作成功"
    /**
     * 客户不符合转移条件
     */
    val hintCustomerDoNotMeetTransferRequirements
        get() = translateDictionary["hint_customer_do_not_meet_transfer_requirements"] ?: "客户不符合转移条件"
    /**
     * 回收验证失败
     */
    val hintRecoveryValidateFailed
        get() = translateDictionary["hint_recovery_validate_failed"] ?: "回收验证失败"
    /**
     * 审批参数获取失败
     */
    val hintFailedToGetAuditParam
        get() = translateDictionary["hint_failed_to_get_audit_param"] ?: "审批参数获取失败"
    /**
     * 扫名片失败
     */
    val hintScanCardFailed
        get() = translateDictionary["hint_scan_card_failed"] ?: "扫名片失败"
    /**
     * 再次点击关闭
     */
    val hintClickCloseAgain
        get() = translateDictionary["hint_click_close_again"] ?: "再次点击关闭"
    /**
     * 考勤数据加载失败
     */
    val hintFailureToAttendanceDataOfLoad
        get() = translateDictionary["hint_failure_to_attendance_data_of_load"] ?: "考勤数据加载失败"
    /**
     * {0}加载失败
     */
    fun hintSomethingLoadFailure(title: String): String {
        // Generic load-failure text. "模块" gives 模块加载失败. Fixed texts such as errorLoadModuleFailure
        // (模块获取失败) use their own keys and wording and are not built from this template.
        val str = translateDictionary["hint_something_load_failure"]
        return if (str != null) {
            replaceSentence(str, listOf(title))
        }
        else "${title}加载失败"
    }
    /**
     * 未扫描到结果
     */
    val hintUnScannedResults
        get() = translateDictionary["hint_un_scanned_results"] ?: "未扫描到结果"
    /**
     * 请打开名片全能王
     */
    val hintPleaseOpenCamCard
        get() = translateDictionary["hint_please_open_cam_card"] ?: "请打开名片全能王"
    /**
     * 账号密码验证失败
     */
    val hintAccountPasswordValidateFailure
        get() = translateDictionary["hint_account_password_validate_failure"] ?: "账号密码验证失败"
    /**
     * 有{0}个文件上传失败
     */
    fun hintFileUploadFailure(number: Int): String {
        // The only formatter here that takes an Int. The number is turned into its decimal text
        // before substitution, so 3 gives 有3个文件上传失败. No check skips zero, so 0 gives 有0个文件上传失败.
        val str = translateDictionary["hint_file_upload_failure"]
        return if (str != null) {
            replaceSentence(str, listOf(number.toString()))
        }
        else "有${number}个文件上传失败"
    }
    /**
     * {0}至少填写一个
     */
    fun hintAssociateRequiredOfRequired(fields: List<String>): String {
        // fields is rendered with List.toString, which wraps the items in square brackets and
        // separates them with a comma and a space. listOf("电话", "邮箱") gives [电话, 邮箱]至少填写一个 by
        // fallback, and an empty list gives []至少填写一个.
        val str = translateDictionary["hint_associate_required_of_required"]
        return if (str != null) {
            // The whole rendered list, brackets included, fills %s0 as one argument. A template
            // cannot place the field names separately.
            replaceSentence(str, listOf(fields.toString()))
        }
        else "${fields.toString()}至少填写一个"
    }
    /**
     * {0}组合必须唯一
     */
    fun hintAssociateRequiredOfUnique(fields: List<String>): String {
        // Uses the same bracketed list rendering as the at-least-one message. listOf("名称", "编号")
        // gives [名称, 编号]组合必须唯一 without an entry.
        val str = translateDictionary["hint_associate_required_of_unique"]
        return if (str != null) {
            replaceSentence(str, listOf(fields.toString()))
        }
        else "${fields.toString()}组合必须唯一"
    }
    /**
     * 语音转文本不可用
     */
    val hintSpeechToTextNotAvailable
        get() = translateDictionary["hint_speech_to_text_not_available"] ?: "语音转文本不可用"
    /**
     * 请开启语音识别权限
     */
    val hintPleaseOpenSpeechRecognizerAuthorization
        get() = translateDictionary["hint_please_open_speech_recognizer_authorization"] ?: "请开启语音识别权限"
    /**
     * 页面加载失败，请检查网络链接！
     */
    val hintWebViewLoadFail
        get() = translateDictionary["hint_web_view_load_fail"] ?: "页面加载失败，请检查网络链接！"
    /**
     * 客户已存在
     */
    val hintCustomerAlreadyExists
        get() = translateDictionary["hint_customer_already_exists"] ?: "客户已存在"
    /**
     * 客户所有者不是当前人
     */
    val hintCustomerOwnerValidate
        get() = translateDictionary["hint_customer_owner_validate"] ?: "客户所有者不是当前人"
    /**
     * 联系人已存在
     */
    val hintContactAlreadyExists
        get() = translateDictionary["hint_contact_already_exists"] ?: "联系人已存在"
    /**
     * 数据请求失败
     */
    val errorRequestDataFailure
        get() = translateDictionary["error_request_data_failure"] ?: "数据请求失败"
    /**
     * 网络不可用
     */
    val errorNetworkIsNotAvailable
        get() = translateDictionary["error_network_is_not_available"] ?: "网络不可用"
    /**
     * 文件上传失败
     */
    val errorFileUploadFailure
        get() = translateDictionary["error_file_upload_failure"] ?: "文件上传失败"
    /**
     * 文件编码失败
     */
    val errorFileBuildFailure
        get() = translateDictionary["error_file_build_failure"] ?: "文件编码失败"
    /**
     * URL创建失败
     */
    val errorURLCreateFailure
        get() = translateDictionary["error_url_create_failure"] ?: "URL创建失败"
    /**
     * 重新登录失败
     */
    val errorAfreshLoginFailure
        get() = translateDictionary["error_afresh_login_failure"] ?: "重新登录失败"
    /**
     * 验证登录失败
     */
    val errorLoginCheckFailure
        get() = translateDictionary["error_login_check_failure"] ?: "验证登录失败"
    /**
     * 文件不存在
     */
    val errorFileNotExist
        get() = translateDictionary["error_file_not_exist"] ?: "文件不存在"
    /**
     * 文件下载失败
     */
    val errorDownloadFileFailure
        get() = translateDictionary["error_download_file_failure"] ?: "文件下载失败"
    /**
     * 打开文件失败
     */
    val errorOpenFileFailure
        get() = translateDictionary["error_open_file_failure"] ?: "打开文件失败"
    /**
     * 模块获取失败
     */
    val errorLoadModuleFailure
        get() = translateDictionary["error_load_module_failure"] ?: "模块获取失败"
    /**
     * 工作台权限加载失败
     */
    val errorLoadWorkbenchPortalFailure
        get() = translateDictionary["error_load_workbench_portal_failure"] ?: "工作台权限加载失败"
    /**
     * 快捷操作配置错误
     */
    val errorFastOperationConfigureError
        get() = translateDictionary["error_fast_operation_configure_error"] ?: "快捷操作配置错误"
    /**
     * 我的信息加载失败
     */
    val errorLoadMineInfoFailure
        get() = translateDictionary["error_load_mine_info_failure"] ?: "我的信息加载失败"
    /**
     * 清空头像失败
     */
    val errorClearAvatarFailure
        get() = translateDictionary["error_clear_avatar_failure"] ?: "清空头像失败"
    /**
     * 头像提交失败
     */
    val errorSubmitAvatarFailure
        get() = translateDictionary["error_submit_avatar_failure"] ?: "头像提交失败"
    /**
     * 群组创建失败
     */
    val errorCreateGroupFailure
        get() = translateDictionary["error_create_group_failure"] ?: "群组创建失败"
    /**
     * 解散群组失败
     */
    val errorDestroyGroupFailure
        get() = translateDictionary["error_destroy_group_failure"] ?: "解散群组失败"
    /**
     * 退出群组失败
     */
    val errorLeaveGroupFailure
        get() = translateDictionary["error_leave_group_failure"] ?: "退出群组失败"
    /**
     * 移除成员失败
     */
    val errorRemoveGroupMemberFailure
        get() = translateDictionary["error_remove_group_member_failure"] ?: "移除成员失败"
    /**
     * 添加失败
     */
    val errorAddFailure
        get() = translateDictionary["error_add_failure"] ?: "添加失败"
    /**
     * 群名称修改失败
     */
    val errorGroupNameModifyFailure
        get() = translateDictionary["error_group_name_modify_failure"] ?: "群名称修改失败"
    /**
     * 群描述修改失败
     */
    val errorGroupDescriptionModifyFailure
        get() = translateDictionary["error_group_description_modify_failure"] ?: "群描述修改失败"
    /**
     * 手势解锁修改失败
     */
    val errorGestureUnlockModifyFailure
        get() = translateDictionary["error_gesture_unlock_modify_failure"] ?: "手势解锁修改失败"
    /**
     * 手势密码设定失败
     */
    val errorGesturePasswordSettingFailure
        get() = translateDictionary["error_gesture_password_setting_failure"] ?: "手势密码设定失败"
    /**
     * 密码修改失败
     */
    val errorModifyPasswordFailure
        get() = translateDictionary["error_modify_password_failure"] ?: "密码修改失败"
    /**
     * 删除失败
     */
    val errorDeleteFailure
        get() = translateDictionary["error_delete_failure"] ?: "删除失败"
    /**
     * 数据字典获取失败
     */
    val errorGetDataDictFailure
        get() = translateDictionary["error_get_data_dict_failure"] ?: "数据字典获取失败"
    /**
     * 提交失败
     */
    val errorSubmitFailure
        get() = translateDictionary["error_submit_failure"] ?: "提交失败"
    /**
     * 保存失败
     */
    val errorSaveFailure
        get() = translateDictionary["error_save_failure"] ?: "保存失败"
    /**
     * 流水号获取失败
     */
    val errorGetSerialNumberFailure
        get() = translateDictionary["error_get_serial_number_failure"] ?: "流水号获取失败"
    /**
     * 申请失败
     */
    val errorApplicationFailure
        get() = translateDictionary["error_application_failure"] ?: "申请失败"
    /**
     * 审核失败
     */
    val errorAuditFailure
        get() = translateDictionary["error_audit_failure"] ?: "审核失败"
    /**
     * 申请审核失败
     */
    val errorApplyAuditFailure
        get() = translateDictionary["error_apply_audit_failure"] ?: "申请审核失败"
    /**
     * 分配失败
     */
    val errorAllocationFailure
        get() = translateDictionary["error_allocation_failure"] ?: "分配失败"
    /**
     * 位置获取失败
     */
    val errorGetLocationFailure
        get() = translateDictionary["error_get_location_failure"] ?: "位置获取失败"
    /**
     * 操作失败
     */
    val errorOperationFailure
        get() = translateDictionary["error_operation_failure"] ?: "操作失败"
    /**
     * 派单失败
     */
    val errorAllocateFailure
        get() = translateDictionary["error_allocate_failure"] ?: "派单失败"
    /**
     * 会审失败
     */
    val errorJointAuditingTaskFailure
        get() = translateDictionary["error_joint_auditing_task_failure"] ?: "会审失败"
    /**
     * 转办失败
     */
    val errorTransferTaskFailure
        get() = translateDictionary["error_transfer_task_failure"] ?: "转办失败"
    /**
     * 拒单失败
     */
    val errorRefuseTaskFailure
        get() = translateDictionary["error_refuse_task_failure"] ?: "拒单失败"
    /**
     * 接单失败
     */
    val errorReceiveTaskFailure
        get() = translateDictionary["error_receive_task_failure"] ?: "接单失败"
    /**
     * 取消认领失败
     */
    val errorCancelClaimTaskFailure
        get() = translateDictionary["error_cancel_claim_task_failure"] ?: "取消认领失败"
    /**
     * 认领失败
     */
    val errorClaimTaskFailure
        get() = translateDictionary["error_claim_task_failure"] ?: "认领失败"
    /**
     * 轨迹数据加载失败
     */
    val errorLoadTransportLocusFailure
        get() = translateDictionary["error_load_transport_locus_failure"] ?: "轨迹数据加载失败"
    /**
     * 轨迹数据解析失败
     */
    val errorParseTransportLocusFailure
        get() = translateDictionary["error_parse_transport_locus_failure"] ?: "轨迹数据解析失败"
    /**
     * 加载物流数据失败
     */
    val errorLoadLogisticsDataFailure
        get() = translateDictionary["error_load_logistics_data_failure"] ?: "加载物流数据失败"
    /**
     * 图片上传失败
     */
    val errorUploadPictureFailure
        get() = translateDictionary["error_upload_picture_failure"] ?: "图片上传失败"
    /**
     * 员工轨迹加载失败
     */
    val errorLoadEmpLocusFailure
        get() = translateDictionary["error_load_emp_locus_failure"] ?: "员工轨迹加载失败"
    /**
     * 上报位置失败
     */
    val errorUploadLocationFailure
        get() = translateDictionary["error_upload_location_failure"] ?: "上报位置失败"
    /**
     * 打卡失败
     */
    val errorClockInFailure
        get() = translateDictionary["error_clock_in_failure"] ?: "打卡失败"
    /**
     * 补卡失败
     */
    val errorSupplementFailure
        get() = translateDictionary["error_supplement_failure"] ?: "补卡失败"
    /**
     * 打卡配置数据获取失败
     */
    val errorLoadClockInConfigureDataFailure
        get() = translateDictionary["error_load_clock_in_configure_data_failure"] ?: "打卡配置数据获取失败"
    /**
     * 统计数据获取失败
     */
    val errorLoadStatisticsDataFailure
        get() = translateDictionary["error_load_statistics_data_failure"] ?: "统计数据获取失败"
    /**
     * 打卡日历数据获取失败
     */
    val errorLoadClockInCalendarDataFailure
        get() = translateDictionary["error_load_clock_in_calendar_data_failure"] ?: "打卡日历数据获取失败"
    /**
     * 快递公司加载失败
     */
    val errorLoadExpressCompanyFailure
        get() = translateDictionary["error_load_express_company_failure"] ?: "快递公司加载失败"
    /**
     * 加载选项失败
     */
    val errorLoadOptionFailure
        get() = translateDictionary["error_load_option_failure"] ?: "加载选项失败"
    /**
     * 我的排班获取失败
     */
    val errorLoadMySchedulingFailure
        get() = translateDictionary["error_load_my_scheduling_failure"] ?: "我的排班获取失败"
    /**
     * 导出模板加载失败
     */
    val errorLoadPrintModelFailure
        get() = translateDictionary["error_load_print_model_failure"] ?: "导出模板加载失败"
    /**
     * 导出文件加载失败
     */
    val errorLoadExportFileFailure
        get() = translateDictionary["error_load_export_file_failure"] ?: "导出文件加载失败"
    /**
     * 解析图片失败
     */
    val errorParsePictureFailure
        get() = translateDictionary["error_parse_picture_failure"] ?: "解析图片失败"
    /**
     * 是
     */
    val otherTrue
        get() = translateDictionary["other_true"] ?: "是"
    /**
     * 否
     */
    val otherFalse
        get() = translateDictionary["other_false"] ?: "否"
    /**
     * 空
     */
    val otherNull
        get() = translateDictionary["other_null"] ?: "空"
    /**
     * 星期日
     */
    val otherSunday
        get() = translateDictionary["other_sunday"] ?: "星期日"
    /**
     * 星期一
     */
    val otherMonday
        get() = translateDictionary["other_monday"] ?: "星期一"
    /**
     * 星期二
     */
    val otherTuesday
        get() = translateDictionary["other_tuesday"] ?: "星期二"
    /**
     * 星期三
     */
    val otherWednesday
        get() = translateDictionary["other_wednesday"] ?: "星期三"
    /**
     * 星期四
     */
    val otherThursday
        get() = translateDictionary["other_thursday"] ?: "星期四"
    /**
     * 星期五
     */
    val otherFriday
        get() = translateDictionary["other_friday"] ?: "星期五"
    /**
     * 星期六
     */
    val otherSaturday
        get() = translateDictionary["other_saturday"] ?: "星期六"

    //<editor-fold desc="私有方法 - 简单替换（简单格式化，只替换%s(i)的部分，i代表参数的索引）">
    /**
     * 简单替换（简单格式化，只替换%s(i)的部分，i代表参数的索引）
     *
     * @param oSentence  原句
     * @param parameters 参数列表
     * @return 替换后句子
     */
    private fun replaceSentence(oSentence: String,  parameters: List<String>): String {
        // Works on a local variable so each replacement builds on the previous result. Strings are
        // immutable, so the caller's template is never changed.
        var sentence = oSentence
        // The parameter count bounds the loop. Tokens with an index at or above size stay in the
        // text: a template containing %s2 given two parameters keeps '%s2' literally.
        val size = parameters.size
        // Indexes run from 0 upward, so %s0 is filled first. Only the %s-plus-index form is
        // recognised; a template written with {0} passes through unchanged. With an empty list the
        // loop body never runs and the template is returned as it came in.
        for (i in 0 until size) {
            val param = parameters[i]
            // A missing token skips this parameter. When the token is present, every occurrence is
            // replaced, so a template that contains %s0 twice repeats the argument twice.
            if (sentence.contains("%s$i")) {
                // String.replace returns a new string with all matches swapped. '%s0 h %s1 min'
                // with ("1", "20") becomes '1 h %s1 min' after i=0 and '1 h 20 min' after i=1.
                // Text inserted here is scanned again in later passes, so a parameter that
                // contains %s1 is filled by the next argument.
                sentence = sentence.replace("%s$i", param)
            }
        }
        // Returns the template with every matched token filled. No trimming or escaping is
        // applied, so spaces and punctuation from the template or the arguments reach the caller
        // unchanged.
        return sentence
    }
    //</editor-fold>
}
