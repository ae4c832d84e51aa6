package com.mivirel.assistant

import android.os.Looper
import com.mivirel.standin.NetStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (`mvn -q -Pstart test`): Robolectric is the app's host here. Points the app at the
 * network stand-in, creates and resumes MainActivity so its real PhoneServer runs, prints the
 * page's address and keeps serving until stopped, or for `-Dstart.seconds=N` seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun serve() {
        NetStandIn.start()
        println("Orlon is at ${Hosted().url}")
        val seconds = System.getProperty("orlon.start.seconds", "0").toLong()
        val stop = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (System.currentTimeMillis() < stop) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
