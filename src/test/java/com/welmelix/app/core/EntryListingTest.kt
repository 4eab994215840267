/*
 * Checks that Listing.from reads null or missing fields as empty strings or zero, skips crumbs and
 * entries that are not objects, and keeps an empty object as an all-default entry.
 */
package com.welmelix.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class EntryListingTest {
    @Test fun missingKeysAndNullsReadAsEmpty() {
        val l = Listing.from(JSONObject("""{
            "root": null, "cursor": null,
            "crumbs": [{"id": 3, "name": null}, "junk"],
            "entries": [{"id": 7, "name": "a.TXT", "hash": null, "dir": "1"}, 5, {}]
        }"""))
        assertEquals(Root("", "", "", 0, 0, "", ""), l.root)
        assertEquals(0L, l.parent)
        assertEquals("", l.cursor)
        assertEquals(listOf(Crumb(3, "")), l.crumbs)
        // The dir value given as the string "1" still reads as true, and the name keeps its case.
        assertEquals(listOf(
            Entry(7, 0, "a.TXT", true, 0, "", 0, 0, 0),
            Entry(0, 0, "", false, 0, "", 0, 0, 0),
        ), l.entries)
    }
}
