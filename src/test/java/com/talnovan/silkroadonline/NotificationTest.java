/*
 * Tests the game's local notifications. ShowNotification schedules an RTC_WAKEUP alarm that fires
 * after the given number of seconds, repeating once a day when the fourth argument is true and
 * firing once otherwise. Firing the alarm posts a notification under the same id with the given
 * title and text, and CancleNotification removes both the alarm and the notification. A negative
 * delay is rejected with IllegalArgumentException and schedules nothing.
 */
package com.talnovan.silkroadonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        controller = Game.start();
        activity = controller.get();
        // The shadow records every alarm scheduled, so tests can inspect and fire them.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        Game.stop(controller);
    }

    @Test
    public void dailyAlarmPostsTheNotificationAndCancelRemovesIt() {
        long before = System.currentTimeMillis();
        activity.ShowNotification(5, "Castle", "Your troops are ready", true, false, 3600);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A repeat interval of 24 × 3600 × 1000 = 86,400,000 ms, one day.
        assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
        // A delay of 3600 s means a trigger at least 3,600,000 ms after the time taken just before
        // the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600 * 1000L);

        // Firing sends the alarm's intent; idle lets the receiver run on the main looper and post
        // the notification.
        alarms.fireAlarm(alarm);
        Game.idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(5);
        assertEquals("Castle", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", posted.extras.getString(Notification.EXTRA_TEXT));

        activity.CancleNotification(5);
        // Both the scheduled alarm and the posted notification are gone after cancelling.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void oneShotAlarmAndNegativeDelay() {
        activity.ShowNotification(6, "t", "c", false, true, 0);
        // Interval 0 marks a one-shot alarm.
        assertEquals(0, alarms.peekNextScheduledAlarm().getIntervalMs());

        try {
            activity.ShowNotification(7, "t", "c", false, false, -1);
            fail("negative delay accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The rejected call added nothing; only the alarm for id 6 remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
