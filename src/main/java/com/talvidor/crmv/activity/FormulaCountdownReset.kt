package com.talvidor.crmv.activity

import com.talvidor.crmv.viewModels.FormFieldViewModel
import kotlin.jvm.internal.Ref

/**
 * Counts down the remaining formula calculations and clears the previous formula field when all are done
 */
internal class FormulaCountdownReset(private val formulaNum: Ref.IntRef, private val model: FormFieldViewModel) : () -> Unit {
    override fun invoke() {
        // The counter is shared across calculations. previousFieldOfFormula is cleared only when
        // the last one brings it to zero.
        formulaNum.element--
        if (formulaNum.element == 0) {
            model.previousFieldOfFormula = ""
        }
    }
}
