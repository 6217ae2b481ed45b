/*
 * Checks a loaded required-field translation: %s0 is filled with the label, and the not-zero
 * message keeps its built-in text.
 */
package com.talvidor.crmv.helper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguagesHelperTest {
    /**
     * translateDictionary is shared across tests, so it is emptied after each one.
     */
    @After
    fun forgetTranslations() = LanguagesHelper.translateDictionary.clear()

    @Test
    fun aLoadedRequiredMessageDoesNotStandForTheNotZeroMessage() {
        LanguagesHelper.translateDictionary["hint_field_is_required"] = "%s0 is required"
        assertEquals("Qty is required", LanguagesHelper.hintFieldIsRequired("Qty"))
        assertEquals("Qty不能为0", LanguagesHelper.isNotZeroFieldIsRequired("Qty"))
    }
}
