/*
 * Kinds of filter entry; the models branch on or fix their behaviour by this value.
 */
package com.talvidor.crmv.viewModels

enum class FilterItemDataType {
    CHOOSE, MULTI_CHOOSE, TOGGLE, DATE_RANGE, SELECT_LIST, TEXT, MARK
}
