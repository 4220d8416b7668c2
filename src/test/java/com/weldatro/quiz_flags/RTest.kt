/*
 * Checks that each int field of every class nested in R resolves, through the app's Resources, to
 * the resource whose type and entry name match the nested class and field name.
 */
package com.weldatro.quiz_flags

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RTest {
    /** Every number of R.java names the packaged resource of the field's name and type. */
    @Test
    fun everyfieldnamesitsresource() {
        val res = RuntimeEnvironment.getApplication().resources
        var count = 0
        for (cls in R::class.java.classes) {
            for (f in cls.fields) {
                val id = f.getInt(null)
                val name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id)
                assertEquals(cls.simpleName + "/" + f.name, name)
                count++
            }
        }
        // The total of fields checked across all nested classes, so adding or removing any
        // resource changes this number.
        assertEquals(1262, count)
    }
}
