/*
 * Shows a screen for a door that has none of its own: the title and note come from the launching
 * intent's extras, stacked above a line naming the assistant from JesStore, all built in code.
 */
package com.eldarix.littlejesse

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Placeholder door screen. Until a door has its own screen, it lands here,
 * labeled with its title and a note about what it will be.
 */
class DoorPlaceholderActivity : Activity() {

    /**
     * Extra keys shared with MainActivity, which fills them when a door button is tapped.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_NOTE = "note"
        const val EXTRA_KEY = "key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing title falls back to "Door"; a missing note leaves an empty, padded gap.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Door"
        val note = intent.getStringExtra(EXTRA_NOTE) ?: ""

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.gravity = Gravity.CENTER_HORIZONTAL
        // setPadding takes raw pixels, so spacing varies with screen density.
        col.setPadding(48, 96, 48, 48)
        // Height 0 with weight 1 makes the column fill the root's leftover height.
        col.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        )

        val h = TextView(this)
        h.text = title
        h.textSize = 26f
        col.addView(h)

        val n = TextView(this)
        n.text = note
        n.textSize = 16f
        n.setPadding(0, 24, 0, 24)
        col.addView(n)

        val s = TextView(this)
        // The name is read once here, so a rename shows only when this screen is opened again.
        s.text = "This door's own screen is being built natively — it is on the build list, and talking to ${JesStore.assistantName(this)} works right now from the room."
        col.addView(s)

        root.addView(col)
        setContentView(root)
    }
}
