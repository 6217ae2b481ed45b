/*
 * Maps a module id string to the mipmap resource id of its correlation icon.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.R

object PerigonHelper {

    /**
     * Matching is exact and case-sensitive, so "customer" gives R.mipmap.correlation_customer
     * while "Customer", an empty string or any unlisted id falls back to correlation_default. A
     * new module needs both a branch here and a matching mipmap resource, or it shows the default
     * icon.
     */
    fun getPerigonIcon(moduleId: String): Int {
        return when (moduleId) {
            "customer_care" -> R.mipmap.correlation_customer_care
            "maintain_task" -> R.mipmap.correlation_maintain_task
            "customer_appraise" -> R.mipmap.correlation_customer_appraise
            "customer_share" -> R.mipmap.correlation_customer_share
            "customer_complaints" -> R.mipmap.correlation_customer_complaints
            "sale_chance_detail" -> R.mipmap.correlation_sale_chance_detail
            "install_order" -> R.mipmap.correlation_install_order
            "sale_chance_follow" -> R.mipmap.correlation_sale_chance_follow
            "customer_revisit" -> R.mipmap.correlation_customer_revisit
            "contract_order_income" -> R.mipmap.correlation_contract_order_income
            "call_out" -> R.mipmap.correlation_call_out
            "agree_ment" -> R.mipmap.correlation_agree_ment
            "call_in" -> R.mipmap.correlation_call_in
            "customer" -> R.mipmap.correlation_customer
            "delivery" -> R.mipmap.correlation_delivery
            "fare_claims" -> R.mipmap.correlation_fare_claims
            "contact" -> R.mipmap.correlation_contact
            "customer_follow" -> R.mipmap.correlation_customer_follow
            "device_archive" -> R.mipmap.correlation_device_archive
            "sale_chance" -> R.mipmap.correlation_sale_chance
            "contract_order" -> R.mipmap.correlation_contract_order
            "repair_task" -> R.mipmap.correlation_repair_task
            "remaintain_order" -> R.mipmap.correlation_remaintain_order
            "invoice" -> R.mipmap.correlation_invoice
            "install_task" -> R.mipmap.correlation_install_task
            else -> R.mipmap.correlation_default
        }
    }
}
