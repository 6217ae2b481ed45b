/*
 * Checks how OperationModel reads one operation's config for the customer module: its id and type,
 * the disable conditions, the row popup conditions, and the update and init parameters. The Before
 * hook signs in an account with token t1 and employee id 7, which the code reads wherever a value
 * is "me" or "authToken". The After hook puts back an empty account so the shared LoginHelper
 * state does not leak into other tests.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LoginHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationModelTest {
    @Before
    fun signIn() {
        // The token and the employee id sit under data, the same nesting as a login response.
        LoginHelper.accountModel = LoginAccountModel("""{"data":{"authToken":"t1","employee":{"id":7}}}""".toJSONObject())
    }

    @After
    fun signOut() {
        LoginHelper.accountModel = LoginAccountModel(JSONObject())
    }

    private fun operation(json: String) = OperationModel("customer", json.toJSONObject())

    @Test
    fun idAndTypeAreToldFromTheConfig() {
        val op = operation("""{"id":"customer_share_1","optType":"none"}""")
        // The id customer_share_1 yields the operation id share1, and an optType of "none" falls
        // back to OTHER.
        assertEquals("share1", op.operationId)
        assertEquals(OperationModel.OperationType.OTHER, op.optType)
        // With no optType, the type is taken from the id, so customer_share gives SHARE.
        assertEquals(OperationModel.OperationType.SHARE, operation("""{"id":"customer_share"}""").optType)
        // An optType of "del" gives DELETE even though the id says nothing about it.
        assertEquals(OperationModel.OperationType.DELETE, operation("""{"id":"x","optType":"del"}""").optType)
    }

    @Test
    fun disableConditionGroupsAreOredAndTheirDetailsAnded() {
        // A row is forbidden when any group matches, and a group matches only when all its details
        // hold. The value "me" stands for the signed-in employee id, "in" matches any item of the
        // comma list, and emptyType 2 matches a filled-in value.
        val op = operation("""{"id":"customer_update","userOptConditions":[
            {"userOptConditionDetail":[{"fieldName":"status","operator":"==","value":"closed"},{"fieldName":"owner","operator":"==","value":"me"}]},
            {"userOptConditionDetail":[{"fieldName":"level","operator":"in","value":"A,B"}]},
            {"userOptConditionDetail":[{"fieldName":"remark","operator":"==","emptyType":2}]}]}""")
        // Both details of the first group hold: the status is closed and owner.id 7 equals the
        // signed-in employee 7.
        assertTrue(op.isForbidden("""{"status":"closed","owner":{"id":7}}""".toJSONObject()))
        // Owner 8 fails the second detail, so the first group fails, and nothing else matches.
        assertFalse(op.isForbidden("""{"status":"closed","owner":{"id":8}}""".toJSONObject()))
        assertTrue(op.isForbidden("""{"level":"B"}""".toJSONObject()))
        assertFalse(op.isForbidden("""{"level":"C"}""".toJSONObject()))
        assertTrue(op.isForbidden("""{"remark":"x"}""".toJSONObject()))
        // With no conditions at all, no row is forbidden.
        assertFalse(operation("""{"id":"customer_update"}""").isForbidden(JSONObject()))
    }

    @Test
    fun rowPopupConditionsCompareValuesAndRunScripts() {
        // popupCondition is a JSON string inside the JSON, so its quotes are escaped, and the
        // formula inside it is escaped once more. Type 1 compares a field with paramValue, and
        // type 3 runs a formula with its parameters taken from the row.
        val op = operation("""{"id":"customer_edit","popupCondition":"[
            {\"viewId\":\"bigView\",\"condition\":[{\"type\":\"1\",\"fieldName\":\"amount\",\"paramValue\":\"100\",\"opt\":\">\"}]},
            {\"viewId\":\"scriptView\",\"condition\":[{\"type\":\"3\",\"formula\":\"{\\\"formula\\\":\\\"qty*price>=50 && name=='x'\\\",\\\"formulaParams\\\":\\\"qty,price,name\\\"}\"}]}]"}""")
        // 150 > 100, so the first view, bigView, is chosen.
        assertEquals("bigView", op.calculateRowEditViewId("""{"amount":"150"}""".toJSONObject()))
        // An amount of 20 fails the first view; 5*10 = 50 >= 50 and the name is x, so scriptView
        // is chosen.
        assertEquals("scriptView", op.calculateRowEditViewId("""{"amount":"20","qty":5,"price":10,"name":"x"}""".toJSONObject()))
        // 5*9 = 45 < 50, and with no view matched the result is an empty string.
        assertEquals("", op.calculateRowEditViewId("""{"amount":"20","qty":5,"price":9,"name":"x"}""".toJSONObject()))
    }

    @Test
    fun rowFormulaReplacesEachParameterByItsWholeName() {
        val op = operation("""{"id":"customer_edit","popupCondition":"[
            {\"viewId\":\"taxView\",\"condition\":[{\"type\":\"3\",\"formula\":\"{\\\"formula\\\":\\\"price_tax-price>1\\\",\\\"formulaParams\\\":\\\"price,price_tax\\\"}\"}]}]"}""")
        // Here 12 - 10 = 2 > 1, which only holds if price_tax is substituted as a whole name
        // rather than having its price part replaced.
        assertEquals("taxView", op.calculateRowEditViewId("""{"price":10,"price_tax":12}""".toJSONObject()))
    }

    @Test
    fun rowDateDifferenceOfADayAndAHalfBackCountsAsOneDayBack() {
        val op = operation("""{"id":"customer_edit","popupCondition":"[
            {\"viewId\":\"earlyView\",\"condition\":[{\"type\":\"2\",\"fieldName\":\"deliveredAt\",\"paramField\":\"promisedAt\",\"dbType\":\"java.util.Date\",\"isDiff\":true,\"dateKind\":\"day\",\"diffValue\":\"-1\",\"opt\":\"==\"}]}]"}""")
        // deliveredAt is a day and a half before promisedAt, and that difference is counted as -1
        // day, which matches diffValue -1.
        assertEquals("earlyView", op.calculateRowEditViewId("""{"deliveredAt":"2024-03-01T00:00:00Z","promisedAt":"2024-03-02T12:00:00Z"}""".toJSONObject()))
    }

    @Test
    fun updateFieldsAndInitConditionsBecomeParameters() {
        // updateField is a JSON string. initConditions is a semicolon list of name:source pairs,
        // and the entry "bad" has no colon.
        val op = operation("""{"id":"customer_assign","updateField":"[{\"fieldName\":\"owner.id\",\"fieldValue\":\"me\"},{\"fieldName\":\"state\",\"fieldValue\":\"2\"},{\"fieldName\":\"note\",\"fieldValue\":\"\"}]",
            "initConditions":"customer:id;kind:3;token:authToken;bad"}""")
        // owner.id with the value "me" becomes owner mapped to the employee id "7". The note
        // entry, whose value is empty, is left out.
        assertEquals(mapOf("owner" to "7", "state" to "2"), op.parseUpdateFieldParameters())
        val init = op.parseInitConditionsToInitValues("""{"id":42}""".toJSONObject())!!
        // In the init values, customer becomes a nested object holding the id 42 read from the
        // row.
        assertEquals(42, init.getJSONObject("customer").getInt("id"))
        assertEquals(3, init.getInt("kind"))
        // In the parameters, kind 3 is a literal, token is read from the signed-in account's
        // authToken, and the entry "bad" yields nothing.
        assertEquals(mapOf("customer" to 42, "kind" to 3, "token" to "t1"), op.parseInitConditionsToParameters("""{"id":42}""".toJSONObject()))
        // With no initConditions the init values are null rather than an empty object.
        assertNull(operation("""{"id":"x"}""").parseInitConditionsToInitValues(JSONObject()))
    }
}
