package com.obvitra

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * The seed places today's races minutes before and after the backend stand-in starts, and the tests expect them
 * on today's race cards; near midnight some would fall on the day before or after. Before any test, the run takes
 * the fixed-offset time zone where it is now about noon (surefire's listener).
 */
class MiddayTimeZone : RunListener() {
    override fun testRunStarted(description: Description?) {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)))
    }
}
