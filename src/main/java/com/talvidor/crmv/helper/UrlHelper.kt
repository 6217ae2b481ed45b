/*
 * Builds, as strings, the request addresses the app sends to its backend, mostly by joining the
 * mutable base serviceAddress with a fixed path. Each getter reads serviceAddress when it is
 * called, so a newly assigned base (for example one normalized by polishingAddress) affects every
 * later call, while strings built earlier keep the old base. Methods that take a moduleId resolve
 * it through ModuleHelper.getSmallHumpModuleId and then modulePathMap before appending an action
 * segment, so modulePathMap should be filled before those methods run. The const values and the
 * two print-preview methods carry their own absolute hosts and ignore serviceAddress.
 * serviceAddress, fileAddress and modulePathMap are plain vars on a singleton with no
 * synchronization.
 */
package com.talvidor.crmv.helper

object UrlHelper {
    /**
     * 地址打磨
     */
    fun polishingAddress(address: String): String {
        // The parameter is read-only, so a local copy is reshaped and returned.
        var tempAddress = address
        if (!tempAddress.startsWith("http://") && !tempAddress.startsWith("https://")) {
            tempAddress = "http://${tempAddress}"
        }
        if (!tempAddress.endsWith("/")) {
            tempAddress += "/"
        }
        return tempAddress
    }

    //体验版相关
    //体验服务地址
    const val experienceServiceAddress = "http://cloud.vendorcloud.example/"

    //体验版登录服务地址
    const val experienceLoginUrl = "http://demo.crmvendor.example/user/login"

    //体验版版本信息获取地址
    const val experienceVersionInfo = "http://demo.crmvendor.example/user/loginTestPlatform"

    //体验版版本列表拉取地址
    const val experienceVersionList = "http://demo.crmvendor.example/loginMatch/phoneList"

    /**
     * 获取登录接口
     */
    fun getLoginUrl(): String {
        // The string is rebuilt from serviceAddress on each call, so switching servers needs no
        // reset here.
        return "${serviceAddress}login"
    }

    /**
     * 获取登出接口
     */
    fun getLogoutUrl(): String {
        return "${serviceAddress}logout"
    }

    /**
     * 校验登录相关
     */
    fun getCheckLoginUrl(): String {
        return "${serviceAddress}login/check"
    }

    //体验版登录相关
    fun getLoginTestUrl(): String {
        // This test-login path follows serviceAddress, unlike the experience-version constants
        // above, which are absolute and stay fixed whatever base is set.
        return "${serviceAddress}login/test"
    }

    /**
     * 权限相关
     */
    fun getModuleVersionUrl(): String {
        // This method and the next one both sit under the "model/" controller and differ only in
        // their last segment.
        return "${serviceAddress}model/moduleVersion"
    }

    fun getModuleUrl(): String {
        // Same base-plus-path pattern as its neighbours; the result changes only when
        // serviceAddress changes.
        return "${serviceAddress}model/phone"
    }

    /**
     * 批量加标签
     */
    fun getAddBatchLabel(): String {
        return "${serviceAddress}base/batchAddLabel"
    }

    /**
     * 上传文件
     */
    fun getUploadFileUrl(): String {
        return "${serviceAddress}base/uploadFile"
    }

    /**
     * 客户预先通知接口
     */
    fun getAdvanceNoticeUrl(): String {
        return "${serviceAddress}base/sendMobileSignOrSignOutNotifyInfo"
    }

    /**
     * 刷新数据字典
     */
    fun getCacheDataDictUrl(): String {
        return "${serviceAddress}dataDict/cacheDataDict"
    }

    /**
     * 物流快递公司列表
     */
    fun getExpressCompanyUrl(): String {
        return "${serviceAddress}userExpressCompany/listForUser"
    }

    /**
     * 快递查询接口
     */
    fun getCallKuaiDi100Url(): String {
        // The external courier lookup goes through this backend path rather than directly to an
        // outside service, so it follows serviceAddress like the rest.
        return "${serviceAddress}base/callKuaiDi100"
    }

    /**
     * 集团下企业列表
     */
    fun getCompanyListUrl(): String {
        return "${serviceAddress}user/users"
    }

    /**
     * 集团下自定义翻译的信息
     */
    fun getTranslateDataUrl(): String {
        return "${serviceAddress}multiLanguageConfig/cacheMultiLanguage"
    }

    /**
     * 工作台获取地址
     */
    fun getWorkbenchPortalUrl(): String {
        return "${serviceAddress}userPortal/mobileShowPortal"
    }

    /**
     * 工作台地址定义设置
     * 工作台业绩目标获取地址
     */
    fun getWorkbenchAimPrefUrl(): String {
        // Both of this method's doc lines describe the same aimPerformance path; no separate
        // address-definition path exists here.
        return "${serviceAddress}aimPerformance/statAimPerformanceByMonthForPhone"
    }

    /**
     * 本月+近12月
     */
    fun getWorkbenchChaStaFieldUrl(): String {
        return "${serviceAddress}userField/moduleDoubleFieldList"
    }

    /**
     * 数据统计和业绩目标都是这个
     */
    fun getWorkbenchChaStaUrl(): String {
        return "${serviceAddress}base/statisticFunnelRanking"
    }

    /**
     * 部门下拉相关接口
     */
    fun getWorkbenchDeptUrl(): String {
        return "${serviceAddress}dept/getCurrAndSubDeptsTree"
    }

    /**
     * 销售趋势
     */
    fun getWorkbenchSaleTrendUrl(): String {
        return "${serviceAddress}saleTrend/index"
    }

    /**
     * 代办事宜
     */
    fun getWorkbenchDoTodayUrl(): String {
        return "${serviceAddress}report/agency"
    }

    /**
     * 工作小结
     */
    fun getWorkbenchWorkbriefUrl(): String {
        return "${serviceAddress}report/workBrief"
    }

    /**
     * 自定义代办待跟进数
     */
    fun getWorkbenchCustomAgencyUrl(): String {
        return "${serviceAddress}customUserPortal/fetchCustomUserPortalInfo"
    }

    /**
     * 本月数据总览
     */
    fun getWorkbenchMonthStatUrl(): String {
        return "${serviceAddress}report/monthStat"
    }

    /**
     * 销售漏斗
     */
    fun getWorkbenchPenetrationUrl(): String {
        // The path ends in customUserPortal/commonList, not report/ like the workbench report
        // methods above it.
        return "${serviceAddress}customUserPortal/commonList"
    }

//通知相关********************
    /**
     * 获取通知列表
     */
    fun getNotifyUnreadUrl(): String {
        return "${serviceAddress}notify/list"
    }

    /**
     * 获取未读通知数
     */
    fun getNotifyUnreadNumUrl(): String {
        return "${serviceAddress}notify/getUnreadNum"
    }

    /**
     * 设置通知已读
     */
    fun getNotifyToReadUrl(): String {
        return "${serviceAddress}notify/toRead"
    }

    /**
     * 公告设置已读
     */
    fun getBulletinToReadUrl(): String {
        return "${serviceAddress}bulletinReaders/view"
    }

//工作菜单相关*******************************
    /**
     * 获取工作菜单每块图片设置
     */
    fun getWorkImageUrl(): String {
        return "${serviceAddress}menu/workImage"
    }

    /**
     * 右面板未读数
     */
    fun getWorkMenuUrl(): String {
        return "${serviceAddress}menu/wbwywork"
    }

    /**
     * 支持菜单
     */
    fun getSupportMenuUrl(): String {
        return "${serviceAddress}menu/work"
    }

//考勤相关***********************
    /**
     * 左边报表请求
     */
    fun getWorkAtdSendMobileAtdInfoUrl(): String {
        // The attendance getters from here on split across the base/, atdData/,
        // attendanceCalendar/ and supplementApply/ controllers, so they do not share a prefix.
        return "${serviceAddress}base/sendMobileAtdInfo"
    }

    /**
     * 中间考勤情况统计
     */
    fun getWorkAtdEmpAtdStatisticsDataUrl(): String {
        return "${serviceAddress}atdData/atdEmpMonth"
    }

    /**
     * 右边日历事件
     */
    fun getWorkAtdSendMobileAttendanceCalendarInfoUrl(): String {
        return "${serviceAddress}attendanceCalendar/sendMobileAttendanceCalendarInfo"
    }

    /**
     * 拜访调用的考勤打卡接口
     */
    fun getWorkAtdSaveMobileAtdInfoUrl(): String {
        return "${serviceAddress}base/saveMobileAtdInfo"
    }

    /**
     * 验证后申请补签的提交请求
     */
    fun getWorkAtdSaveMobileSupplementApplyInfoUrl(): String {
        return "${serviceAddress}supplementApply/saveMobileSupplementApplyInfo"
    }

    /**
     * 拜访计划相关
     */
    fun getVisitScheduleUrl(): String {
        return "${serviceAddress}customerFollow/sendMobileCustomerFollowInfo"
    }

//定位相关（轨迹）**********************
    /**
     * 上传定位数据
     */
    fun getLocusUploadLocusDatas(): String {
        // Location points are sent in a batch to one insert path rather than one request per
        // point.
        return "${serviceAddress}locus/batchInsert"
    }

    /**
     * 请求定位数据
     */
    fun getLocusEmpLocusInfoUrl(): String {
        return "${serviceAddress}locus/detailInfoList"
    }

    /**
     * 请求定位点数据
     */
    fun getLocusEmpLocusDetailInfoUrl(): String {
        return "${serviceAddress}locus/getInfo"
    }

    /**
     * 考勤规则可以外勤地址
     */
    fun getLocusWorkRangeUrl(): String {
        return "${serviceAddress}atdLocus/sendMobileAtdLocusGroup"
    }

//排班模块模块相关
    /**
     * 请求考勤数据
     */
    fun getSchedulingAttendanceAtdDataUrl(): String {
        // The scheduling getters all share the atdScheduleData/ prefix; only the final segment
        // differs.
        return "${serviceAddress}atdScheduleData/sendMobileAtdScheduleInfo"
    }

    /**
     * 请求保存考勤数据
     */
    fun getSchedulingAttendanceSaveMobileAtdScheduleInfo(): String {
        return "${serviceAddress}atdScheduleData/saveMobileAtdScheduleInfo"
    }

    /**
     * 修改备注接口
     */
    fun getSchedulingAttendanceUpdateAtdScheduleRemark(): String {
        return "${serviceAddress}atdScheduleData/updateAtdScheduleRemark"
    }

    /**
     * 根据month 请求一个月的排班数据
     */
    fun getSchedulingAttendanceSendAtdScheduleByMonth(): String {
        return "${serviceAddress}atdScheduleData/sendAtdScheduleByMonth"
    }

    /**
     * 在上班或者下班修改后回滚效应10天内的模型数据
     */
    fun getSchedulingAttendanceSendAtdScheduleBeforeTenDays(): String {
        return "${serviceAddress}atdScheduleData/sendAtdScheduleBeforeTenDays"
    }

//我的任务流程相关----------
    /**
     * 获取最新的我的任务流程模块名称
     */
    fun getMyTaskWFGetModuleIdAndDataUrl(): String {
        return "${serviceAddress}myTaskWF/getViewIdAndViewDataByTaskId"
    }

    /**
     * 获取流程实例数据接口
     */
    fun getMyTaskWFSearchProcessInstanceInfo(): String {
        return "${serviceAddress}process/searchProcessInstanceInfo"
    }

    /**
     * 获取审核流程图显示地址
     */
    fun getMyTaskWFAuditProcessChartShow(): String {
        // Unlike its neighbours this returns a static HTML page under the same base, not a data
        // endpoint.
        return "${serviceAddress}diagram-viewer/index.html"
    }

    /**
     * 获得审核历史数据
     */
    fun getMyTaskWFAuditHistoryData(): String {
        // Returns the same path as getMyTaskWFHistoryTaskList; the two are separate string
        // literals, so editing one does not change the other.
        return "${serviceAddress}myHistoryTaskWF/list"
    }

    /**
     * 我的任务转入接口
     */
    fun getMyTaskWFDelegateTasksUrl(): String {
        return "${serviceAddress}myTaskWF/delegateTasks"
    }

    /**
     * 尝试获得审批条件
     */
    fun getMyTaskWFFetchAuditConditionUrl(): String {
        return "${serviceAddress}myTaskWF/fetchAuditCondition"
    }

    /**
     * 获得可申请任务接口
     */
    fun getMyTaskWFUnClaimTasksUrl(): String {
        return "${serviceAddress}myTaskWF/unClaimTasks"
    }

    /**
     * 获得已申请任务接口
     */
    fun getMyTaskWFClaimTasksUrl(): String {
        return "${serviceAddress}myTaskWF/claimTasks"
    }

    /**
     * 完成任务接口
     */
    fun getMyTaskWFCompleteTaskUrl(): String {
        return "${serviceAddress}myTaskWF/completeTask"
    }

    /**
     * 我的任务流程操作接口（审核、流程按钮）
     */
    val myTaskWFOperationUrl: String
        get() = "${serviceAddress}myTaskWF/operation"

    /**
     * 获取历史任务（已完结）的接口
     */
    fun getMyTaskWFHistoryTaskList(): String {
        // Same myHistoryTaskWF/list path as getMyTaskWFAuditHistoryData.
        return "${serviceAddress}myHistoryTaskWF/list"
    }

//通用方法********************
    /**
     * 验证是否唯一校验
     */
    fun getUniqueVerifyUrl(): String {
        // Plain uniqueness check; getUniqueVerifyOfAssociateUrl below uses a different base/ path
        // for checks on associated data.
        return "${serviceAddress}base/uniqueVerify"
    }

    /**
     * 公海回收进行的判断
     */
    fun getPublicCustomerValidateRecoverUrl(): String {
        return "${serviceAddress}publicCustomer/validateAllocateOrApplyLimit"
    }

    /**
     * 公海申请
     */
    fun getPublicCustomerApplyUrl(): String {
        return "${serviceAddress}publicCustomer/apply"
    }

    /**
     * 公海审核管理的接口
     */
    fun getPublicCustomerApplyAuditUrl(): String {
        return "${serviceAddress}publicCustomer/applyAudit"
    }

    /**
     * 公海分配
     */
    fun getPublicCustomerAllocationUrl(): String {
        return "${serviceAddress}publicCustomer/allocation"
    }

    /**
     * 公海捡取
     */
    fun getCustomerFetchUrl(): String {
        return "${serviceAddress}customer/fetch"
    }

    fun getPublicCustomerRecoverUrl(): String {
        // This recover path and the validation path above both use the publicCustomer/ controller,
        // while picking up a customer (getCustomerFetchUrl) goes through customer/.
        return "${serviceAddress}publicCustomer/recover"
    }

    //------------------------------------

    /**
     * 数据判重接口
     */
    fun getValidateDetailRecordUrl(): String {
        return "${serviceAddress}base/validateDetailRecord"
    }

    /**
     * 获取虚拟号码
     */
    fun getGetVirtualNumberUrl(): String {
        return "${serviceAddress}virtualNumber/callOnline"
    }

    /**
     * 负责人转移获取转移的对象需要的ip地址
     */
    fun getCustomerTransferObjectUrl(): String {
        return "${serviceAddress}customer/searchTransferObj"
    }

    /**
     * 通用删除
     */
    fun getBaseDeleteUrl(): String {
        return "${serviceAddress}base/baseDelete"
    }

    /**
     * 转为安装任务地址
     */
    fun getOperationDetailToTaskUrl(): String {
        return "${serviceAddress}installTask/detailToTask"
    }

    /**
     * 获得修改的页面布局
     */
    fun getDataModifyViewUrl(): String {
        return "${serviceAddress}dataModify/getViewId"
    }

    /**
     * 获取批量修改的页面布局
     */
    fun getGetViewAndDataUrl(): String {
        return "${serviceAddress}base/getViewIdAndViewData"
    }

    /**
     * 提交批量修改
     */
    fun getSubmitBatchModifyUrl(): String {
        return "${serviceAddress}base/batchEdit"
    }

    /**
     * 公式计算（系数修正）
     */
    fun getFormulaCoefficientUrl(): String {
        return "${serviceAddress}coefficient/getCoefficientValue"
    }

    /**
     * 公式计算（统计计算）
     */
    fun getFormulaStatisticsUrl(): String {
        return "${serviceAddress}base/getStatFormulaVal"
    }

    /**
     * 获取单号解码
     */
    fun getDecodeBillCodeUrl(): String {
        return "${serviceAddress}billCode/getBillCodeByModuleId"
    }

    /**
     * 获得客户的价格体系
     * 老接口
     */
    fun getGetCustomPriceUrl(): String {
        // The old and new customer-price paths both stay available; callers pick one by calling
        // the matching method.
        return "${serviceAddress}customerPrice/getCustomerPrice"
    }

    /**
     * 获得客户的价格体系
     * 新接口
     */
    fun getGetCustomPriceUrlofAddress(): String {
        return "${serviceAddress}customerPrice/getCustomerPriceAddress"
    }

    /**
     * 获取打印模型地址
     */
    fun getPrintModelFileAddressUrl(): String {
        return "${serviceAddress}base/replacePrintModel"
    }

    /**
     * 获取通讯录表存储信息
     */
    fun getListAddressBookUrl(): String {
        return "${serviceAddress}employee/listAddressBook"
    }

    /**
     * 修改密码
     */
    fun getModifyPasswordUrl(): String {
        return "${serviceAddress}employee/modifyPassword"
    }

    /**
     * 意见反馈
     */
    fun getUserFeedbackUrl(): String {
        return "${serviceAddress}userFeedback/insert"
    }

    //日程接口
    fun getScheduleSumUrl(): String {
        return "${serviceAddress}schedule/summaryList"
    }

    /**
     * 关联唯一校验
     */
    fun getUniqueVerifyOfAssociateUrl(): String {
        return "${serviceAddress}base/associatedWeiyi"
    }

    /**
     * 请求企业信息
     */
    fun getQiXinBaoEnterpriseListUrl(): String {
        return "${serviceAddress}qiXinBao/searchList"
    }

    /**
     * 获得详情
     */
    fun getQiXinBaoEnterpriseDetailUrl(): String {
        return "${serviceAddress}qiXinBao/getDetailById"
    }

    /**
     * 添加跟进分享
     */
    fun getQiXinBaoBindSaleLeadUrl(): String {
        return "${serviceAddress}qiXinBao/bindSaleLead"
    }

    //名片ocr识别接口
    fun getOcrParseUrl(): String {
        return "${serviceAddress}base/ocr"
    }

    fun getGetSalesOrgPriceUrl(): String {
        return "${serviceAddress}salesOrgPrice/getSalesOrgPrice"
    }

    fun getGetFormStatisticsValueUrl(): String {
        return "${serviceAddress}base/getFormStatisticsValue"
    }

    //获取考勤打卡一览表详情
    fun getGetClockInBrowseUrl(): String {
        return "${serviceAddress}atdDataStat/atdDataBrowse"
    }

    /**
     * The three out-worker clock-in methods share the atdData/ controller: state check, then going
     * to work maps to insertHw and going off work to updateHw.
     */
    fun getOutworkerClockInState(): String {
        return "${serviceAddress}atdData/hwCheckState"
    }

    fun getOutworkerClockInOfGoToWork(): String {
        return "${serviceAddress}atdData/insertHw"
    }

    fun getOutworkerClockInOfGoOffWork(): String {
        return "${serviceAddress}atdData/updateHw"
    }

    /**
     * 验证操作是否可执行
     */
    fun getOperationDisableValidation(): String {
        return "${serviceAddress}base/judgeOptCondition"
    }

    /*****************************附近客户********************************/
    /**
     * 附近客户
     */
    fun getFujinCustomer(): String {
        return "${serviceAddress}customer/nearBySearch"
    }

    /** 通用路径的方式，尽量少写重复的代码，但是形参很长 */
    fun getNormalUrl(suffix: String): String {
        // The suffix is appended verbatim with no separator: "a/b" gives serviceAddress + "a/b", a
        // leading "/" gives a double slash after the base, and an empty suffix returns the base
        // itself.
        return "${serviceAddress}${suffix}"
    }

    /**
     * 获取模块访问路径
     */
    fun getModulePath(moduleId: String): String {
        // The converted id is used directly as the path unless modulePathMap holds a non-empty
        // override; the map starts empty, so by default every id resolves to its converted form.
        val modulePath = ModuleHelper.getSmallHumpModuleId(moduleId)
        val path = modulePathMap[modulePath]
        // Null and empty entries both fall back, so the map only needs entries for modules whose
        // path differs from the converted id.
        if (path.isNullOrEmpty()) {
            return modulePath
        }
        return path
    }

    /**
     * 查询记录
     * modelId一般为模块id, 特殊的比如运输状态需要另外处理
     * <p>当前模块和明细需要主模块id
     */
    fun getRecordUrl(moduleId: String, mainModuleId: String = ""): String {
        // Returns a list address; for example a resolved path "saleOrderDetail" becomes base +
        // "saleOrder/detailList", and "customer" becomes base + "customer/list".
        val modulePath = getModulePath(moduleId)
        //"dept"接口比较特殊，地址这样写
        return if (modulePath == "dept")
            "${serviceAddress}${modulePath}/commonList"
        else if (modulePath == "transportState")
            // This module's records come from a differently named controller, so the resolved path
            // is not used in the address.
            serviceAddress + "transportLocus/list"
        else if (modulePath == "courseDetail")
            "${serviceAddress}${modulePath}/list"
        else if (modulePath == "inOutStorageDetail")
            // This nested return leaves the function at once; any mainModuleId other than
            // "in_storage", including the default empty string, selects the outStorage address.
            return if (mainModuleId == "in_storage") {
                serviceAddress + "inStorage/detailList"
            } else {
                serviceAddress + "outStorage/detailList"
            }
        else {
            // Paths ending in "Detail" lose that suffix and use detailList under the parent
            // controller; all other paths get "/list".
            if (modulePath.endsWith("Detail")) {
                val index = modulePath.indexOf("Detail")
                val temp = modulePath.substring(0, index)
                "${serviceAddress}${temp}/detailList"
            } else {
                "${serviceAddress}${modulePath}/list"
            }
        }
    }

    /**
     * 取得附件照片信息
     */
    fun getPhotoData(moduleId: String): String {
        // Resolves the module path the same way as getRecordUrl but has no special cases, so it
        // always yields base + path + "/getPhoto".
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/getPhoto"
    }

    /**
     * Every path getter appends straight after this value, so any value assigned here has to end
     * in "/", which polishingAddress ensures.
     */
    var serviceAddress = "http://203.0.113.10:8088/"

    /**
     * Separate from serviceAddress, so changing the service base does not move file addresses;
     * used by getFileAddress.
     */
    var fileAddress = "http://203.0.113.10:8088/upload/"

    // 模块id到访问路径的映射
    var modulePathMap = emptyMap<String, String>()

    fun getFileAddress(name: String): String {
        return if (name.startsWith("http://") || name.startsWith("https://")) {
            name
        } else fileAddress + name
    }

    /**
     * 新增记录
     */
    fun insertRecordUrl(moduleId: String): String {
        // The module-based action builders from here to completeUrl share one pattern: a converted
        // id of "saleOrder" with no map override gives base + "saleOrder/insert", and the others
        // swap only the last segment.
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/insert"
    }

    /**
     * 上传图片
     */
    fun insertPhotoRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/photo"
    }

    /**
     * 设置出发
     */
    fun insertDepartRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/depart"
    }

    /**
     * 设置到达
     */
    fun insertReachRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/reach"
    }

    /**
     * 设置签到
     */
    fun insertSignOnRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/signon"
    }

    /**
     * 设置签退
     */
    fun insertSignOutRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/signout"
    }

    /**
     * 更新记录
     */
    fun updateRecordUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/update"
    }

    /**
     * 接受任务
     */
    fun receiveTaskUrl(moduleId: String): String {
        // receive and refuse share the resolved module path, so both follow the same modulePathMap
        // override.
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/receive"
    }

    /**
     * 拒绝任务
     */
    fun refuseTaskUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/refuse"
    }

    /**
     * 转移
     */
    fun transferUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/transfer"
    }

    /**
     * 通用转移
     */
    fun transferUrlgg(): String {
        // Unlike transferUrl, this ignores the module and always targets base/transfer.
        return "${serviceAddress}base/transfer"
    }

    /**
     * 分配
     */
    fun allocateUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/allocate"
    }

    /**
     * 完结
     */
    fun completeUrl(moduleId: String): String {
        val modulePath = getModulePath(moduleId)
        return "${serviceAddress}${modulePath}/complete"
    }

    //-----------------------------------------
    /**
     * 获取打印模型预览地址
     * 加furl后面
      */
    fun getPrintModelShowFileUrl(fileAddress: String): String {
        // The parameter shadows the object's fileAddress property, so here the name means the
        // argument; the host is fixed and serviceAddress is not used.
        return "http://crmvendor.vendorcrm.example:8088/?furl=" + fileAddress
    }

    /**
     * 获取pdf预览打印模型地址
     */
    fun getPrintModelShowPDFFileUrl(fileAddress: String): String {
        // Same fixed host as getPrintModelShowFileUrl, with one extra query parameter placed
        // before furl, so the appended address stays last in the query.
        return "http://crmvendor.vendorcrm.example:8088/?info=2&furl=" + fileAddress
    }

    /**
     * 获取新版本信息的路径
     */
    const val newVersionUrl =
        "http://cloud.vendorcloud.example/appVersion/newApp?edition=106&platform=Android"
    /**
     * Like the other consts here, this is a compile-time absolute address that does not follow
     * serviceAddress or fileAddress.
     */
    const val appDownloadAddress = "https://app.crmvendor.example/store/Android/106/new/upcrm.apk"
    /**
     * Absolute page address used as is; changing servers at runtime does not affect it.
     */
    const val privacyPolicyURL = "http://www.crmvendor.example/privacy/privacy_policy.htm"

    /**
     * 工程师注册专用接口
     */
    const val engineerRegistration = "http://e.client.example:4000/register"
    // 名片ocr接口
    const val ccocrApiUrl = "https://ocr-api.ccint.com/cci_ai/service/v1/business_card"

    //关于我们
    const val aboutUsUrl = "http://www.crmvendor.example/weixin2/about_vendor_01.html"
}
