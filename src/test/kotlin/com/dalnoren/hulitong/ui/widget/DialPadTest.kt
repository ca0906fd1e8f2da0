/*
 * Binds DialPad to a bare GridLayout and clicks every visible key in child order. It records the
 * string each click passes to the callback, so the lists compare key order and labels directly.
 * With the dot disabled, its cell must stay in the grid but be skipped.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DialPadTest {

    /**
     * Returns the grid and the key values in the order they were delivered.
     */
    private fun press(allowDot: Boolean): Pair<GridLayout, List<String>> {
        val grid = GridLayout(RuntimeEnvironment.getApplication())
        val pressed = mutableListOf<String>()
        DialPad.bind(grid, allowDot) { pressed += it }
        for (i in 0 until grid.childCount) {
            val key = grid.getChildAt(i)
            // Only visible keys are clicked, so a hidden dot produces no value.
            if (key.visibility == View.VISIBLE) key.performClick()
        }
        return grid to pressed
    }

    @Test
    fun keysWithAndWithoutTheDot() {
        val (grid, withDot) = press(allowDot = true)
        // Three columns of keys: 1–9, then the dot, 0 and the ⌫ erase key.
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "\u232b"), withDot)
        assertEquals(3, grid.columnCount)

        val (noDotGrid, noDot) = press(allowDot = false)
        // Removing the single "." leaves the no-dot list, so every other key keeps its order.
        assertEquals(withDot - ".", noDot)
        // The dot's cell stays in place, so 0 and ⌫ keep their columns.
        assertEquals(".", (noDotGrid.getChildAt(9) as TextView).text.toString())
        assertEquals(12, noDotGrid.childCount)
    }
}
