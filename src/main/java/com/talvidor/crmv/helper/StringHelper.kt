/*
 * Declares StringHelper as an object with no members or state.
 */
package com.talvidor.crmv.helper

object StringHelper {
}
