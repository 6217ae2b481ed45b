/*
 * Names the kind of value that parseOpt reads at the end of a path.
 */
package com.talvidor.crmv.extents

internal enum class ParseType {
    STRING, INT, LONG, DOUBLE, BOOLEAN, JSON_OBJECT, JSON_ARRAY, ANY
}
