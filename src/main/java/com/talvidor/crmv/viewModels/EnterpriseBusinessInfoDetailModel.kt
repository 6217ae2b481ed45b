/*
 * Turns one enterprise business-registration JSON object into string properties and then into
 * ordered lists of read-only form rows. The constructor copies the values of two key sets into
 * properties: one written in snake_case and one in camelCase. A few plain keys such as name,
 * address, scope, status and id belong to both sets. toModelList builds its rows from the
 * snake_case set, and toModelList2 builds them from the camelCase set. Both pass each row through
 * toFieldViewModel, which builds a field definition and fills in the value. Neither list method
 * changes any state, so callers can call them in any order and as often as they like.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject

import org.json.JSONObject

/**
 * Every property is read from data once, while the object is being built. If data is changed
 * later, the properties keep the values they had at construction.
 */
class EnterpriseBusinessInfoDetailModel(val data: JSONObject) {

    /**
     * This value is shared by both lists. It is the second row in each of them, at index 0 in
     * toModelList and at index 1 in toModelList2.
     */
    val name: String = data.parseString("name")

    /**
     * The snake_case properties from here down to currency_unit are used only by toModelList. The
     * exceptions are address, scope, status and id, which toModelList2 also uses.
     */
    val econ_kind: String = data.parseString("econ_kind")

    val regist_capi: String = data.parseString("regist_capi")

    /**
     * This value is shared by both lists, under the same key and the same label.
     */
    val address: String = data.parseString("address")

    val reg_no: String = data.parseString("reg_no")

    /**
     * This value is shared by both lists, under the same key and the same label.
     */
    val scope: String = data.parseString("scope")

    val term_start: String = data.parseString("term_start")

    val term_end: String = data.parseString("term_end")

    val belong_org: String = data.parseString("belong_org")

    val oper_name: String = data.parseString("oper_name")

    val check_date: String = data.parseString("check_date")

    val start_date: String = data.parseString("start_date")

    val end_date: String = data.parseString("end_date")

    /**
     * This value is shared by both lists, but each list gives it its own label.
     */
    val status: String = data.parseString("status")

    val org_no: String = data.parseString("org_no")

    val credit_no: String = data.parseString("credit_no")

    /**
     * This value is shared by both lists. It is at index 16 in toModelList, but it is the first
     * row, at index 0, in toModelList2.
     */
    val id: String = data.parseString("id")

    val province: String = data.parseString("province")

    val city: String = data.parseString("city")

    /**
     * Each of these employee, branch, change-record and partner values is read as a single string
     * under a flat key. The form therefore shows one text value for each key.
     */
    val employees_job_title: String = data.parseString("employees_job_title")

    val employees_name: String = data.parseString("employees_name")

    val branches_name: String = data.parseString("branches_name")

    val changerecords_change_item: String = data.parseString("changerecords_change_item")

    val changerecords_change_date: String = data.parseString("changerecords_change_date")

    val changerecords_before_content: String = data.parseString("changerecords_before_content")

    val changerecords_after_content: String = data.parseString("changerecords_after_content")

    val partners_name: String = data.parseString("partners_name")

    val partners_stock_type: String = data.parseString("partners_stock_type")

    val partners_identify_type: String = data.parseString("partners_identify_type")

    val partners_identify_no: String = data.parseString("partners_identify_no")

    val regist_capi_new: String = data.parseString("regist_capi_new")

    val currency_unit: String = data.parseString("currency_unit")


    /**
     * The camelCase properties from here to domain are used only by toModelList2. They are read
     * from the same data object as the snake_case ones, whichever key style the object actually
     * contains.
     */
    val econKind: String = data.parseString("econKind")

    val econKindCode: String = data.parseString("econKindCode")

    val registCapi: String = data.parseString("registCapi")

    val historyNames: String = data.parseString("historyNames")

    val regNo: String = data.parseString("regNo")

    val termStart: String = data.parseString("termStart")

    val termEnd: String = data.parseString("termEnd")

    val belongOrg: String = data.parseString("belongOrg")

    val operName: String = data.parseString("operName")

    val startDate: String = data.parseString("startDate")

    val endDate: String = data.parseString("endDate")

    val checkDate: String = data.parseString("checkDate")

    val orgNo: String = data.parseString("orgNo")

    val creditNo: String = data.parseString("creditNo")

    val districtCode: String = data.parseString("districtCode")

    val provinceCode: String = data.parseString("provinceCode")

    val cityCode: String = data.parseString("cityCode")

    val domain: String = data.parseString("domain")

    /**
     * Builds 32 rows from the snake_case properties, with indices 0 to 31. The order of the add
     * calls sets each row's position, and every row uses the textField xtype.
     */
    fun toModelList(): MutableList<FormFieldViewModel> {
        val list: MutableList<FormFieldViewModel> = ArrayList()
        // The counter is post-incremented, so the first row ("name") gets index 0 and
        // "currency_unit" gets 31. Inserting a line moves every row after it up by one.
        var index = 0
        list.add(toFieldViewModel("name", "企业名称", "textField", index++, name))
        list.add(toFieldViewModel("econ_kind", "企业类型", "textField", index++, econ_kind))
        list.add(toFieldViewModel("regist_capi", "注册资本", "textField", index++, regist_capi))
        list.add(toFieldViewModel("address", "地址", "textField", index++, address))
        list.add(toFieldViewModel("reg_no", "企业注册号", "textField", index++, reg_no))
        list.add(toFieldViewModel("scope", "经营范围", "textField", index++, scope))
        list.add(toFieldViewModel("term_start", "营业开始日期", "textField", index++, term_start))
        list.add(toFieldViewModel("term_end", "营业结束日期", "textField", index++, term_end))
        list.add(toFieldViewModel("belong_org", "所属工商局", "textField", index++, belong_org))
        list.add(toFieldViewModel("oper_name", "企业法定代表人", "textField", index++, oper_name))
        list.add(toFieldViewModel("check_date", "核准日期", "textField", index++, check_date))
        list.add(toFieldViewModel("start_date", "成立日期", "textField", index++, start_date))
        list.add(toFieldViewModel("end_date", "注销日期", "textField", index++, end_date))
        list.add(toFieldViewModel("status", "在业", "textField", index++, status))
        list.add(toFieldViewModel("org_no", "组织机构号", "textField", index++, org_no))
        list.add(toFieldViewModel("credit_no", "统一社会信用代码", "textField", index++, credit_no))
        list.add(toFieldViewModel("id", "企业编号", "textField", index++, id))
        list.add(toFieldViewModel("province", "省份缩写", "textField", index++, province))
        list.add(toFieldViewModel("city", "城市缩写", "textField", index++, city))
        list.add(toFieldViewModel("employees_job_title", "主要人员职位", "textField", index++, employees_job_title))
        list.add(toFieldViewModel("employees_name", "主要人员姓名", "textField", index++, employees_name))
        list.add(toFieldViewModel("branches_name", "分支机构名称", "textField", index++, branches_name))
        list.add(toFieldViewModel("changerecords_change_item", "变更项目", "textField", index++, changerecords_change_item))
        list.add(toFieldViewModel("changerecords_change_date", "变更日期", "textField", index++, changerecords_change_date))
        list.add(toFieldViewModel("changerecords_before_content", "变更前内容", "textField", index++, changerecords_before_content))
        list.add(toFieldViewModel("changerecords_after_content", "变更后内容", "textField", index++, changerecords_after_content))
        list.add(toFieldViewModel("partners_name", "股东姓名", "textField", index++, partners_name))
        list.add(toFieldViewModel("partners_stock_type", "股东类型", "textField", index++, partners_stock_type))
        list.add(toFieldViewModel("partners_identify_type", "证照/证件类型", "textField", index++, partners_identify_type))
        list.add(toFieldViewModel("partners_identify_no", "证照/证件号码", "textField", index++, partners_identify_no))
        list.add(toFieldViewModel("regist_capi_new", "注册资本（新）单位万元", "textField", index++, regist_capi_new))
        list.add(toFieldViewModel("currency_unit", "货币单位（CNY）", "textField", index++, currency_unit))
        return list
    }

    /**
     * Builds 23 rows from the camelCase properties and the shared properties, with indices 0 to
     * 22. "id" comes first here, while it comes later in toModelList.
     */
    fun toModelList2(): MutableList<FormFieldViewModel> {
        val list: MutableList<FormFieldViewModel> = ArrayList()
        var index = 0
        list.add(toFieldViewModel("id", "企业ID", "textField", index++, id))
        list.add(toFieldViewModel("name", "企业名称", "textField", index++, name))
        list.add(toFieldViewModel("econKind", "企业类型", "textField", index++, econKind))
        list.add(toFieldViewModel("econKindCode", "企业类型代码", "textField", index++, econKindCode))
        list.add(toFieldViewModel("registCapi", "注册资本", "textField", index++, registCapi))
        list.add(toFieldViewModel("historyNames", "历史名称", "textField", index++, historyNames))
        list.add(toFieldViewModel("address", "地址", "textField", index++, address))
        list.add(toFieldViewModel("regNo", "企业注册号", "textField", index++, regNo))
        list.add(toFieldViewModel("scope", "经营范围", "textField", index++, scope))
        list.add(toFieldViewModel("termStart", "营业开始日期", "textField", index++, termStart))
        list.add(toFieldViewModel("termEnd", "营业结束日期", "textField", index++, termEnd))
        list.add(toFieldViewModel("belongOrg", "所属工商局", "textField", index++, belongOrg))
        list.add(toFieldViewModel("operName", "企业法定代表人", "textField", index++, operName))
        list.add(toFieldViewModel("startDate", "成立日期", "textField", index++, startDate))
        list.add(toFieldViewModel("endDate", "注销日期", "textField", index++, endDate))
        list.add(toFieldViewModel("checkDate", "核准日期", "textField", index++, checkDate))
        list.add(toFieldViewModel("status", "经营状态", "textField", index++, status))
        list.add(toFieldViewModel("orgNo", "组织机构号", "textField", index++, orgNo))
        list.add(toFieldViewModel("creditNo", "统一社会信用代码", "textField", index++, creditNo))
        list.add(toFieldViewModel("districtCode", "地区代码", "textField", index++, districtCode))
        list.add(toFieldViewModel("provinceCode", "省份编码", "textField", index++, provinceCode))
        list.add(toFieldViewModel("cityCode", "城市代码", "textField", index++, cityCode))
        // The last row takes index without incrementing it, which gives "domain" index 22. A row
        // added after it would need index++ here, or it would get the same index.
        list.add(toFieldViewModel("domain", "四级行业", "textField", index, domain))
        return list
    }

    /**
     * Builds one read-only row. It first makes a field definition from name, label and xtype, then
     * wraps it in a FormFieldViewModel with the given index, and finally sets the row's value.
     */
    private fun toFieldViewModel(name: String, label: String, xtype: String, index: Int, value: Any?): FormFieldViewModel {
        // For example, name "id" and xtype "textField" produce {"name":
        // "id","label":"<label>","xtype":"textField"}. The arguments are inserted into the JSON
        // text as they are.
        val fieldString = "{\"name\": \"$name\",\"label\":\"$label\",\"xtype\":\"$xtype\"}"
        val fieldModel = FieldModel(fieldString.toJSONObject())
        val fieldViewModel = FormFieldViewModel(fieldModel, true, index)
        // The value is applied after the view model has been built. Every caller in this class
        // passes one of the String properties.
        fieldViewModel.setFieldValue(value)
        return fieldViewModel
    }

}
