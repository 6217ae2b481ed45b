/*
 * Checks the JSONObject helpers that read and write nested values through dotted paths. Reads give
 * empty defaults such as "", 0 or an empty object, while the Opt variants give null. Writes build
 * the objects along the path, except putAnyOfCrude, which keeps the key whole.
 */
package com.talvidor.crmv.extents

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonExtentTest {
    @Test
    fun pathReadsFollowObjectsAndGiveEmptyDefaults() {
        val json = """{"a":{"b":{"c":7,"s":"x","n":null,"d":"abc"}},"l":[1,2],"t":"true"}""".toJSONObject()
        assertEquals(7, json.parseInt("a.b.c"))
        assertEquals("x", json.parseString("a.b.s"))
        // A JSON null reads as "" through parseString but as null through parseOptString.
        assertEquals("", json.parseString("a.b.n"))
        assertNull(json.parseOptString("a.b.n"))
        // The text "abc" is not a number, so it gives 0.0, or null from the Opt variant.
        assertEquals(0.0, json.parseDouble("a.b.d"), 0.0)
        assertNull(json.parseOptDouble("a.b.d"))
        // A path does not index into arrays, so l.0 gives the default 0.
        assertEquals(0, json.parseInt("l.0"))
        assertEquals("", json.parseString("a.x.c"))
        // The string "true" is read as the boolean true.
        assertEquals(true, json.parseBoolean("t"))
        assertEquals(2, json.parseJSONArray("l").length())
        assertEquals(0, json.parseJSONObject("missing").length())
    }

    @Test
    fun pathWritesBuildNestedObjectsAndLiteralKeysStayWhole() {
        val json = JSONObject().put("a", 5)
        // The existing number at a is replaced by a nested object that holds b.c.
        json.putAny("a.b.c", "v")
        json.putAny("top", 1)
        assertEquals("v", json.parseString("a.b.c"))
        assertEquals(1, json.parseInt("top"))
        json.putAnyOfCrude("x.y", 2)
        // putAnyOfCrude stores x.y as a single literal key, so plain getInt finds it.
        assertEquals(2, json.getInt("x.y"))
        json.addAll(JSONObject().put("top", 9))
        assertEquals(9, json.parseInt("top"))
        // Entries whose value is null are dropped when a map becomes JSON.
        assertEquals(mapOf("k" to 3), mapOf("k" to 3, "gone" to null).toJSONObject().toMap())
    }
}
