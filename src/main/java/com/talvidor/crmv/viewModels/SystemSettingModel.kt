/*
 * Describes one row of the settings list. The constructor chosen decides the row's style: the
 * no-argument form makes a SEPARATE spacer row, the text form makes a NORMAL row, and the
 * isSelected form makes a SWITCH or SELECT row. operationType names the setting the row acts on,
 * and the spacer uses NONE. text and isSelected are the only mutable fields, so a row's shown
 * value or checked state can change after it is built while its style and action stay fixed.
 */
package com.talvidor.crmv.viewModels

class SystemSettingModel {

    /**
     * Defaults to "" and stays empty for spacer, switch and select rows unless it is set later.
     */
    var text: String = ""
    val style: Style
    val title: String
    val splitLineStyle: SplitLineStyle
    var isSelected: Boolean = false
    val operationType: OperationType

    /**
     * Spacer row: it has no title and no action, and it uses the SINGLE split line.
     */
    constructor() {
        style = Style.SEPARATE
        title = ""
        splitLineStyle = SplitLineStyle.SINGLE
        operationType = OperationType.NONE
    }

    constructor(title: String, splitLineStyle: SplitLineStyle, operationType: OperationType, text: String = "") {
        this.style = Style.NORMAL
        this.title = title
        this.splitLineStyle = splitLineStyle
        this.operationType = operationType
        this.text = text
    }

    /**
     * isSwitch true gives SWITCH and false gives SELECT. isSelected holds the initial on or
     * checked state.
     */
    constructor(title: String, splitLineStyle: SplitLineStyle, operationType: OperationType, isSelected: Boolean, isSwitch: Boolean) {
        this.style = if (isSwitch) Style.SWITCH else Style.SELECT
        this.title = title
        this.splitLineStyle = splitLineStyle
        this.operationType = operationType
        this.isSelected = isSelected
    }

    enum class Style {
        NORMAL,     //普通
        SWITCH,     //开关
        SELECT,     //选择
        SEPARATE    //插入空行
    }

    enum class SplitLineStyle {
        TOP,        //顶部
        MIDDLE,     //中间
        BOTTOM,     //底部
        SINGLE      //一条
    }

    /**
     * The ADVANCE_* and DELAY_* values carry their minute counts in their names: 5, 10, 15 or 30.
     */
    enum class OperationType {
        CLEAN_CACHE_MODULE,     //清理缓存 - 模块
        CLEAN_CACHE_PICTURE,    //清理缓存 - 图片
        WORK_MENU_OPEN,         //工作菜单常驻
        KEEP_360_VIEW,          //保持360视图
        KEEP_FORM_VIEW,         //保持表单视图
        FORCE_NOTICE,           //强提醒
        ATTENDANCE_NOTICE,      //打卡提醒
        ATTENDANCE_NOTICE_SOUND,//打卡提醒 - 设置声音
        ATTENDANCE_NOTICE_VIBRATION,//打卡提醒 - 设置震动
        ATTENDANCE_GO_TO_WORK_NOTICE,   //上班打卡提醒
        ATTENDANCE_GO_OFF_WORK_NOTICE,  //下班打卡提醒
        MODIFY_PASSWORD,        //密码修改
        GESTURE_UNLOCK,         //手势解锁
        GESTURE_SETTING,        //手势设置
        GESTURE_MODIFY,         //手势修改
        ARRIVAL_TIME_NOTICE,    //到达时间提醒
        ADVANCE_5_MINUTES,      //提前5分钟
        ADVANCE_10_MINUTES,     //提前10分钟
        ADVANCE_15_MINUTES,     //提前15分钟
        ADVANCE_30_MINUTES,     //提前30分钟
        DELAY_5_MINUTES,        //延后5分钟
        DELAY_10_MINUTES,       //延后10分钟
        DELAY_15_MINUTES,       //延后15分钟
        DELAY_30_MINUTES,       //延后30分钟

        CONTACT_US,     //联系我们
        TO_UPDATE,      //版本升级
        NONE,           //暂无
    }
}
