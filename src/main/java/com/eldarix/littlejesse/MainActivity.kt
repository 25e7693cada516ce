package com.eldarix.littlejesse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.eldarix.littlejesse.safety.CrashDetectionService
import com.eldarix.littlejesse.setup.SetupActivity
import com.eldarix.littlejesse.wake.WakeService

/**
 * The room: the assistant's figure and name, a talk button, the door catalog,
 * and the way into setup.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until setup is done, the setup wizard opens first.
        if (!JesStore.setupDone(this)) startActivity(Intent(this, SetupActivity::class.java))
        // A switch that was left on brings its service back on.
        if (JesStore.wakeOn(this)) WakeService.start(this)
        // Runs on every creation of the room, so the crash service is started again whenever its
        // switch is stored on.
        if (JesStore.crashOn(this)) CrashDetectionService.start(this)
        // The room is built even right after the wizard is launched, so leaving the wizard lands
        // here.
        buildRoom()
    }

    /**
     * onResume also runs right after onCreate, so the room is built twice on first launch. Each
     * build replaces the whole view through setContentView.
     */
    override fun onResume() {
        super.onResume()
        buildRoom() // pick up a freshly set assistant name after setup
    }

    private fun buildRoom() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        val scroll = ScrollView(this)
        // Zero height with weight 1 gives the scroll view all of the root's height, so the column
        // scrolls inside it.
        scroll.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        )

        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.gravity = Gravity.CENTER_HORIZONTAL
        col.setPadding(32, 32, 32, 32)

        // Her figure at the top of the room.
        val figure = ImageView(this)
        figure.setImageResource(R.drawable.jes_figure)
        // Keeps the figure's aspect ratio while it stretches to full width.
        figure.adjustViewBounds = true
        figure.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        col.addView(figure)

        // Her name — the homeowner's choice, or her factory one.
        val name = TextView(this)
        name.text = JesStore.assistantName(this)
        name.textSize = 30f
        name.gravity = Gravity.CENTER
        col.addView(name)

        val greet = TextView(this)
        greet.text = "What can I help you with?"
        greet.textSize = 17f
        greet.gravity = Gravity.CENTER
        greet.setPadding(0, 8, 0, 24)
        col.addView(greet)

        val talk = Button(this)
        talk.text = "Talk"
        talk.textSize = 20f
        talk.setOnClickListener { startActivity(Intent(this, TalkActivity::class.java)) }
        col.addView(talk)

        // Each door opens a labeled placeholder screen for now.
        val doors = listOf(
            Triple("Video Chat", "VideoChat", "The camera door — rings like a call, camera only with your say-so."),
            Triple("Calling", "Calling", "Voice calls with your people, by name."),
            Triple("Nearby", "Nearby", "Who of your people is in your area — never a pinpoint."),
            Triple("Calendar", "Calendar", "Your day, in one place."),
            Triple("Money", "Money", "The coin — link a bank when YOU are ready to move money. Adding money is always optional."),
            Triple("My Keys", "MyKeys", "Your usernames and passwords, sealed behind your four-digit PIN."),
            Triple("Dashboard", "Dashboard", "Jesse's folders — owner only.")
        )
        // Each triple is (label, key, note) in that order, and adding a door means adding a
        // triple. The key is passed on as EXTRA_KEY.
        for ((label, key, note) in doors) {
            val b = Button(this)
            b.text = label
            b.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Each listener keeps its own door's label, key and note from this pass of the loop.
            b.setOnClickListener {
                val i = Intent(this, DoorPlaceholderActivity::class.java)
                i.putExtra(DoorPlaceholderActivity.EXTRA_TITLE, label)
                i.putExtra(DoorPlaceholderActivity.EXTRA_NOTE, note)
                i.putExtra(DoorPlaceholderActivity.EXTRA_KEY, key)
                startActivity(i)
            }
            col.addView(b)
        }

        // Switches and the setup wizard live in one place.
        val setup = Button(this)
        setup.text = "Setup & switches"
        // Opens the wizard even after setup is done, so the switches can still be changed.
        setup.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        col.addView(setup)

        scroll.addView(col)
        root.addView(scroll)
        setContentView(root)
    }
}
