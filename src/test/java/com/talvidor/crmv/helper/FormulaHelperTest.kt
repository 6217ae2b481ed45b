/*
 * Checks FormulaHelper. Formulas name their parameters in formulaParams; values are filled from
 * form JSON and the text is run by a script engine. A calculation reports each formulaTargetField
 * through a callback, and a condition returns "true" or "false" as text. Summaries reduce detail
 * rows into main form fields.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormulaHelperTest {
    @Test
    fun formulaIsEvaluatedByTheScriptEngineAndFillsItsTargets() {
        // Parameters starting with $ read from the extra JSON passed after the module, not from
        // the form.
        val formula = JSONObject()
            .put("formula", "(price)*(count)+(\$fee)")
            .put("formulaParams", "price,count,\$fee")
            .put("formulaTargetField", """[{"formulaTargetField":"amount"},{"formulaTargetField":"amountText","isCapital":true}]""")
        val results = mutableMapOf<String, String>()
        var completed = false
        // The arguments are the formula, the form values, the module, the extra values, two nulls,
        // a callback for each target field, and a completion callback.
        FormulaHelper.formulaOfCalculateValue(formula, """{"price":2.5,"count":4}""".toJSONObject(),
            ModuleModel("order", JSONObject()), """{"fee":1}""".toJSONObject(), null, null,
            { field, value -> results[field] = value }, { completed = true })
        // 2.5 * 4 + 1 = 11, with fee taken from the extra JSON.
        assertEquals(11.0, results["amount"]!!.toDouble(), 0.0)
        // A target with isCapital gets the same amount written as Chinese capital numerals.
        assertEquals(results["amount"]!!.toChineseCapital(), results["amountText"])
        assertEquals(true, completed)
    }

    @Test
    fun capitalAmountSpellsTheCentsAsWritten() {
        // The last four characters spell the .99 part: nine jiao and nine fen.
        assertEquals("玖角玖分", "19.99".toChineseCapital().takeLast(4))
    }

    @Test
    fun hiddenFieldConditionReadsEachParameterFromTheForm() {
        val condition = JSONObject().put("formula", "amount>100&&level<3").put("formulaParams", "amount,level")
        assertEquals("true", FormulaHelper.formulaOfCalculateValueJudgeCondition(condition, """{"amount":150,"level":2}""".toJSONObject()))
        assertEquals("false", FormulaHelper.formulaOfCalculateValueJudgeCondition(condition, """{"amount":50,"level":2}""".toJSONObject()))
    }

    @Test
    fun hiddenFieldConditionReplacesEachParameterByItsWholeName() {
        val condition = JSONObject().put("formula", "price_tax-price>1").put("formulaParams", "price,price_tax")
        // 12 - 10 = 2 > 1, which holds only if price_tax is replaced as a whole name.
        assertEquals("true", FormulaHelper.formulaOfCalculateValueJudgeCondition(condition, """{"price":10,"price_tax":12}""".toJSONObject()))
    }

    @Test
    fun textParametersEnterTheFormulaAsText() {
        val condition = JSONObject().put("formula", "level==\"VIP\"").put("formulaParams", "level")
        // A text value enters the formula quoted, so it compares as a string with "VIP".
        assertEquals("true", FormulaHelper.formulaOfCalculateValueJudgeCondition(condition, """{"level":"VIP"}""".toJSONObject()))
        val formula = JSONObject().put("formula", "(count)+(unit)").put("formulaParams", "count,unit")
            .put("formulaTargetField", """[{"formulaTargetField":"label"}]""")
        val results = mutableMapOf<String, String>()
        FormulaHelper.formulaOfCalculateValue(formula, """{"count":4,"unit":"boxes"}""".toJSONObject(),
            ModuleModel("order", JSONObject()), null, null, null, { field, value -> results[field] = value })
        // With a text parameter, + joins instead of adding, which gives 4boxes.
        assertEquals("4boxes", results["label"])
    }

    @Test
    fun detailRowsAreSummedOrPickedIntoTheMainForm() {
        val rows = listOf("""{"qty":2}""".toJSONObject(), """{"qty":5}""".toJSONObject(), """{"qty":3}""".toJSONObject())
        // Each target reads qty from every row and writes the result under afterSumTargetField.
        // isSum adds the values, and targetFieldDealMethod picks max, min or avg.
        val targets = """[{"formulaTargetField":"qty","isSum":true,"afterSumTargetField":"total"},
            {"formulaTargetField":"qty","targetFieldDealMethod":"max","afterSumTargetField":"most"},
            {"formulaTargetField":"qty","targetFieldDealMethod":"min","afterSumTargetField":"least"},
            {"formulaTargetField":"qty","targetFieldDealMethod":"avg","afterSumTargetField":"mean"}]"""
        val results = mutableMapOf<String, String>()
        FormulaHelper.formulaOfSummaryValue(JSONObject().put("formulaTargetField", targets), rows) { f, v -> results[f] = v }
        // 2 + 5 + 3 = 10, written as "10.0"; the average 10/3 is written in Double's own text
        // form.
        assertEquals(mapOf("total" to "10.0", "most" to "5.0", "least" to "2.0", "mean" to (10.0 / 3).toString()), results)
    }
}
