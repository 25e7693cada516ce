package com.eldarix.littlejesse

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: what a tap on the launcher icon does, under Robolectric. Left out of the default
 * test run; run it with  mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
        println("Launcher activity: $name")
        val figure = screen.window.decorView.all().filterIsInstance<ImageView>().any { it.drawable != null }
        println(if (figure) "[her figure]" else "[no figure]")
        screen.texts().filter { it.isNotBlank() }.forEach { println(it) }
        println("Opened: ${shadowOf(screen).nextStartedActivity?.component?.className ?: "nothing"}")
    }
}
