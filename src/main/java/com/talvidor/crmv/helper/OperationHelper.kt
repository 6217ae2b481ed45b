/*
 * Decides which operation buttons to show and which icon each one gets. Each getter takes a list
 * of OperationModel and filters it by the model's flags (enableMobile, autoDisabled, optType,
 * optRecordType, isForbidden) and by fixed id lists kept here. A non-empty filterList then narrows
 * the result and puts it in filterList order. getMyTaskWFOperations does not filter anything: it
 * builds models from JSON templates whose ids match the constants below. The object only holds
 * read-only lists, so its methods need no call order.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.OperationModel.OperationRecordType
import com.talvidor.crmv.dataModels.OperationModel.OperationType
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject

object OperationHelper {

    /**
     * Ids are compared by exact, case-sensitive string equality with OperationModel.operationId,
     * so mixed-case values such as "toRead" or "scanCard" must match letter for letter.
     */
    const val operationAdd = "add"
    const val operationToRead = "toRead"
    const val operationSearch = "search"
    const val operationRevisit = "revisit"
    const val operationSignOut = "signout"
    const val operationMonthAdd = "monthadd"
    const val operationWeekAdd = "weekadd"
    const val operationDayAdd = "dayadd"
    const val operationDelete = "delete"
    const val operationAllocate = "allocate"
    const val operationAllocation = "allocation"
    const val operationTransfer = "transfer"
    const val operationFinanceIncome = "financeincome"
    const val operationCorrelation = "correlation"
    const val operationPhoto = "photo"
    const val operationShare = "share"
    const val operationTask = "task"
    const val operationLocation = "location"
    const val operationUpdate = "update"
    const val operationFeedback = "feedback"
    const val operationComplete = "complete"
    const val operationRecover = "recover"
    const val operationFollow = "follow"
    const val operationMenu = "menu"
    const val operationDepart = "depart"
    const val operationReach = "reach"
    const val operationSign = "sign"
    const val operationApply = "apply"
    const val operationApplyAudit = "applyaudit"
    const val operationReview = "review"
    const val operationRefuseTask = "refuseTask"
    const val operationReceiveTask = "receiveTask"
    const val operationLinkView = "linkview"
    const val operationFinish = "finish"
    const val operationScan = "scan"
    const val operationScanCard = "scanCard"
    const val operationPreciseScanCard = "precisescancard"
    const val operationVisitSchedule = "visitschedule"
    /**
     * Used as a suffix, not a whole id: getFormOperations lowercases operationId and keeps any id
     * that ends with this text.
     */
    const val operationDataModifySuffix = "datamodifyrequest"
    const val operationJointCheckupTask = "jointCheckupTask"
    const val operationTransferHandleTask = "transferHandleTask"
    const val operationCompleteTask = "completeTask"
    const val operationClaimTask = "claimTask"
    const val operationCommentList = "commentList"
    const val operationEnterList = "enterList"
    const val operationLookObjectData = "lookObjectData"
    const val operationEditDataModify = "editDataModify"
    const val operationCancleClaimTask = "cancleClaimTask"
    const val operationTransportLocus = "transportLocus"
    const val operationCreateFareClaims = "createfareclaims"
    const val operationAuditChart = "auditchart"
    const val operationPrintModel = "printmodel"
    const val operationSelectListMultiField = "selectListMultiField"
    const val operationOCRFieldEdit = "ocrFieldEdit"
    const val operationBatchLable = "batchlabel"
    const val operationSendEmail = "sendemail"
    const val operationFetch = "fetch"
    const val operationExportBJDC = "exportbjdc"
    const val operationExportNBBJ = "exportnbbj"
    const val operationExportPJQD = "exportpjqd"


    /**
     * In getListOperations these ids count only when the operation's optRecordType is MANY.
     */
    val batchOperationList = listOf(operationDepart, operationReach, operationSign, operationSignOut, operationTransfer, operationDelete, operationCreateFareClaims, operationToRead, operationFetch)
    val myPickOperationList = listOf(operationReceiveTask, operationRefuseTask, operationTransfer)
    /**
     * Form ids that are kept whatever their enableMobile and autoDisabled flags, as long as
     * isForbidden is false for the record.
     */
    private val formOperationList = listOf(
        operationUpdate,
        operationReceiveTask,
        operationRefuseTask,
        operationFollow,
        operationDelete,
        operationDepart,
        operationReach,
        operationSign,
        operationPhoto,
        operationSignOut,
        operationAllocate,
        operationTransfer,
        operationComplete,
        operationRevisit,
        operationFeedback,
        operationFinanceIncome,
        operationApply,
        operationApplyAudit,
        operationAllocation,
        operationRecover,
        operationShare,
        operationTask,
        operationLocation,
        operationReview,
        operationTransportLocus,
        operationCreateFareClaims,
        operationLinkView,
        operationAuditChart,
        operationPrintModel,
        operationFetch,
        operationExportBJDC,
        operationExportNBBJ,
        operationExportPJQD
    )
    /**
     * Subset used by getLeftSwipeOperations. Being listed here lets an operation through even when
     * its enableMobile and autoDisabled flags would not.
     */
    private val leftSwipeOperationList = listOf(
        operationUpdate,
        operationReceiveTask,
        operationRefuseTask,
        operationFollow,
        operationDelete,
        operationDepart,
        operationReach,
        operationSign,
        operationSignOut,
        operationComplete,
        operationRevisit,
        operationFeedback,
        operationFinanceIncome,
        operationCreateFareClaims,
        operationFetch,
    )

    /**
     * Returns a mipmap resource id. Several ids share one image: add, dayadd, weekadd and monthadd
     * all use operation_add, and the three scan ids use operation_scan. Any id not listed falls
     * back to operation_default, and so does a case variant such as "Scan".
     */
    fun getOperationIcon(operationId: String): Int {
        return when (operationId) {
            operationReceiveTask -> R.mipmap.operation_receive_task
            operationAllocation -> R.mipmap.operation_allocation
            operationRefuseTask -> R.mipmap.operation_refuse_task
            operationDayAdd -> R.mipmap.operation_add
            operationDelete -> R.mipmap.operation_delete
            operationDepart -> R.mipmap.operation_depart
            operationFinish -> R.mipmap.operation_finish
            operationFollow -> R.mipmap.operation_follow
            operationJointCheckupTask -> R.mipmap.operation_joint_checkup_task
            operationSearch -> R.mipmap.operation_search
            operationScan, operationScanCard, operationPreciseScanCard -> R.mipmap.operation_scan
            operationEnterList -> R.mipmap.operation_enter_list
            operationUpdate -> R.mipmap.operation_update
            operationTransferHandleTask -> R.mipmap.operation_transfer_handle_task
            operationComplete -> R.mipmap.operation_complete
            operationCompleteTask -> R.mipmap.operation_complete_task
            operationMonthAdd -> R.mipmap.operation_add
            operationClaimTask -> R.mipmap.operation_claim_task
            operationFeedback -> R.mipmap.operation_feedback
            operationAdd -> R.mipmap.operation_add
            operationMenu -> R.mipmap.operation_menu
            operationSign -> R.mipmap.operation_sign
            operationApplyAudit -> R.mipmap.operation_applyaudit
            operationApply -> R.mipmap.operation_apply
            operationPhoto -> R.mipmap.operation_photo
            operationReach -> R.mipmap.operation_reach
            operationShare -> R.mipmap.operation_share
            operationFinanceIncome -> R.mipmap.operation_financeincome
            operationRecover -> R.mipmap.operation_recover
            operationRevisit -> R.mipmap.operation_revisit
            operationWeekAdd -> R.mipmap.operation_add
            operationTransfer -> R.mipmap.operation_transfer
            operationCancleClaimTask -> R.mipmap.operation_cancle_claim_task
            operationCorrelation -> R.mipmap.operation_correlation
            operationAllocate -> R.mipmap.operation_allocate
            operationSignOut -> R.mipmap.operation_signout
            operationCommentList -> R.mipmap.operation_comment_list
            else -> R.mipmap.operation_default
        }
    }

    fun getListOperations(
        viewId: String,
        operationList: List<OperationModel>,
        filterList: List<String>
    ): List<OperationModel> {
        // An operation is kept if any of three groups passes. The first passes for "add" always,
        // or when the operation is enabled on mobile, not autoDisabled, and its optType is ADD,
        // OCR or OUT_PAGE. The second passes dayadd, weekadd or monthadd only for the matching
        // plan-summary viewId, compared case-insensitively. The third passes batch ids with MANY
        // records, custom auto popup UPDATE operations with MANY records, the three scan ids,
        // visitschedule in the customer_follow module, and batchlabel.
        val rpst = operationList.filter {
            (
                    (
                            it.operationId == operationAdd ||
                                    !(it.autoDisabled || !it.enableMobile || (it.optType != OperationType.ADD && it.optType != OperationType.OCR && it.optType != OperationType.OUT_PAGE))
                            )
                            ||
                            (
                                    ((it.operationId == operationDayAdd && viewId.lowercase() == "plansummarymlistday") || (it.operationId == operationWeekAdd && viewId.lowercase() == "plansummarymlistweek") || (it.operationId == operationMonthAdd && viewId.lowercase() == "plansummarymlistmonth"))
                                    ) ||
                            (
                                    (batchOperationList.contains(
                                        it.operationId
                                    ) && it.optRecordType == OperationRecordType.MANY) ||
                                            (it.showWin && it.auto && it.isCustom && it.optRecordType == OperationRecordType.MANY && it.optType == OperationType.UPDATE)
                                            || it.operationId == operationScan || it.operationId == operationScanCard || it.operationId == operationPreciseScanCard || (it.operationId == operationVisitSchedule && it.moduleId == "customer_follow") || it.operationId == operationBatchLable
                                    )
                            )
        }
        // Returns entries in filterList order, and only for ids that passed the filter above;
        // unknown ids are skipped. A repeated id in filterList repeats its entry. If rpst holds
        // two models with the same id, associateBy keeps the later one. With an empty filterList,
        // every kept model is returned in its original order.
        if (filterList.isNotEmpty()) {
            val desMap = rpst.associateBy { it.operationId }
            val tmpList = mutableListOf<OperationModel>()
            for (operationId in filterList) {
                val temp = desMap[operationId]
                temp?.run {
                    tmpList.add(this)
                }
            }
            return tmpList
        }
        return rpst
    }

    fun getFormOperations(
        operationList: List<OperationModel>,
        recordData: JSONObject,
        filterList: List<String>
    ): List<OperationModel> {
        // Every branch requires isForbidden(recordData) to be false. The suffix branch runs only
        // when the first two branches fail, and there operationId must be non-null, because the !!
        // throws NullPointerException.
        val rpst = operationList.filter {
            ((it.enableMobile && it.autoDisabled && !it.isForbidden(recordData)) ||
                    (formOperationList.contains(it.operationId) && !it.isForbidden(recordData)) ||
                    (it.operationId!!.lowercase()
                        .endsWith(operationDataModifySuffix) && !it.isForbidden(recordData)))
        }
        // Same narrowing as in getListOperations: the result follows filterList order and drops
        // ids that did not survive the filter.
        if (filterList.isNotEmpty()) {
            val desMap = rpst.associateBy { it.operationId }
            val tmpList = mutableListOf<OperationModel>()
            for (operationId in filterList) {
                val temp = desMap[operationId]
                temp?.run {
                    tmpList.add(this)
                }
            }
            return tmpList
        }
        return rpst
    }

    /**
     * taskType 1 gives a single claimTask entry and taskType 2 gives the audit set; any other
     * value returns an empty list. Each entry is parsed from a JSON string with its label taken
     * from LanguagesHelper, and its id matches one of the constants so getOperationIcon can
     * resolve its icon.
     */
    fun getMyTaskWFOperations(
        moduleId: String,
        taskType: Int,
        isAllowModify: Boolean,
        editView: String
    ): List<OperationModel> {
        val rpst = mutableListOf<OperationModel>()
        when (taskType) {
            1 -> {
                val operString =
                    """{"id":"claimTask","text":"${LanguagesHelper.operationClaimTask}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))
            }
            // The result keeps the order of the adds: completeTask, jointCheckupTask,
            // transferHandleTask, cancleClaimTask, then the module-specific modify entries, then
            // auditchart. For moduleId "orders" with isAllowModify false, that gives five entries.
            2 -> {
                var operString =
                    """{"id":"completeTask","text":"${LanguagesHelper.operationAuditingTask}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                operString =
                    """{"id":"jointCheckupTask","text":"${LanguagesHelper.operationJointAuditingTask}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                operString =
                    """{"id":"transferHandleTask","text":"${LanguagesHelper.operationTransferTask}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                operString =
                    """{"id":"cancleClaimTask","text":"${LanguagesHelper.operationCancelClaimTask}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))

                /**
                 * 目前只有data_modify  的 部分数据编辑权限需要通过此种方法控制 可以没有update
                 * 其余模块均是控制update 的权限
                 * */
                if (moduleId == "data_modify") {
                    operString =
                        """{"id":"lookObjectData","text":"${LanguagesHelper.operationLookObjectData}"}"""
                    rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                    operString =
                        """{"id":"editDataModify","text":"${LanguagesHelper.operationModify}"}"""
                    rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                } else {
                    // Outside data_modify, the update entry is added only when isAllowModify is
                    // true. It also carries editView as mobileVw.
                    if (isAllowModify) {
                        operString =
                            """{"id":"update","text":"${LanguagesHelper.operationModify}","mobileVw":"${editView}"}"""
                        rpst.add(OperationModel(moduleId, operString.toJSONObject()))
                    }
                }

                // auditchart is added last for taskType 2 whatever the module.
                operString =
                    """{"id":"auditchart","text":"${LanguagesHelper.operationAuditChart}"}"""
                rpst.add(OperationModel(moduleId, operString.toJSONObject()))

            }
        }
        return rpst
    }

    /**
     * Returns at most three pairs of (index in the original operationList, operation). When delete
     * and update survive filtering they are always included, and the remaining slots go to other
     * surviving operations.
     */
    fun getLeftSwipeOperations(
        operationList: List<OperationModel>,
        recordData: JSONObject,
        filterList: List<String>
    ): List<Pair<Int, OperationModel>> {
        // The map is filled inside the filter lambda for every element, rejected ones included, so
        // each stored index is the position in the full operationList. For a repeated id, the last
        // index wins.
        val desMap = LinkedHashMap<String?, Int>()
        var rpst = operationList.filterIndexed { index: Int, it: OperationModel ->
            desMap[it.operationId] = index
            (leftSwipeOperationList.contains(it.operationId) && !it.isForbidden(recordData)) || (it.enableMobile && it.autoDisabled && !it.isForbidden(
                recordData
            ))
        }
        // Id lookup of the surviving operations. It is rebuilt after filterList narrowing, so
        // delete and update are forced only if they also appear in filterList.
        var rpmp = rpst.associateBy { it.operationId }
        if (filterList.isNotEmpty()) {
            rpst = mutableListOf<OperationModel>().run {
                filterList.forEach { operationId ->
                    rpmp[operationId]?.run {
                        add(this)
                    }
                }
                this
            }
            rpmp = rpst.associateBy { it.operationId }
        }
        return mutableListOf<Pair<Int, OperationModel>>().run {
            /** 删除 和 编辑 强制显示 */
            val deletePosition = desMap[operationDelete]
            // Delete is inserted at index 0 first and update after it, so update ends up first and
            // delete second.
            rpmp[operationDelete]?.let { op ->
                deletePosition?.let { position ->
                    this.add(0, position to op)
                }
            }
            val editPosition = desMap[operationUpdate]
            rpmp[operationUpdate]?.let { op ->
                editPosition?.let { position ->
                    this.add(0, position to op)
                }
            }
            // Each op is inserted at index 0, so later ones end up in front. Example: rpst
            // [follow, delete, sign, update] gives [delete], then [update, delete], then [follow,
            // update, delete]; with size now 3, sign is skipped. Without delete or update, rpst
            // [a, b, c, d] gives [c, b, a].
            for (op in rpst) {
                /** 最多只展示前三个位置 去掉已经强制展示的删除编辑 */
                if (this.size != 3 && op.operationId != operationDelete && op.operationId != operationUpdate) {
                    desMap[op.operationId]?.let { position ->
                        this.add(0, position to op)
                    }
                }
            }
            this
        }
    }
}
