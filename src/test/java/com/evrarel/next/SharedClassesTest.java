/*
 * Checks helpers used by several screens, each test on its own. It covers a main-list card's
 * count-down, DateUtils2's count-down, remaining-time, interval and day rules, and ContentJson's
 * parsing of a note without an item array. It also checks CommonUtils.copyFile's overwrite flag
 * and the difference between NoteItem's duplicate and copy methods. Robolectric supplies
 * resources, an application context and a files directory. The tests share only the millisecond
 * constants.
 */
package com.evrarel.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.viewholder.CountDownViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedClassesTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * 86 400 000 ms.
     */
    private static final long DAY = 24 * HOUR;

    /** An alarm card bound to an alarm 3 h 30 min away counts down in hours. */
    @Test
    public void alarmCardCountsDownInHours() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applies AppTheme to the activity whose context inflates the card layout below.
        activity.setTheme(R.style.AppTheme);
        CountDownViewHolder holder = new CountDownViewHolder(activity, new FrameLayout(activity), R.layout.item_main);
        Calendar at = Calendar.getInstance();
        // 3 h 30 min ahead, so the card is expected to read 3 with the hours unit, the half hour
        // dropped.
        at.setTimeInMillis(System.currentTimeMillis() + 3 * HOUR + 30 * MINUTE);
        AlarmTemplate template = new AlarmTemplate();
        // alarmDate holds the start of the alarm's day, hour and minutes hold the time of day, and
        // time holds the full instant.
        template.alarmDate = DateUtils2.toDayCalendar(at.getTimeInMillis()).getTimeInMillis();
        template.hour = at.get(Calendar.HOUR_OF_DAY);
        template.minutes = at.get(Calendar.MINUTE);
        template.time = at.getTimeInMillis();
        template.enabled = true;
        template.content = "{\"content\":[{\"text\":\"Call home\"}]}";
        holder.bind(template);
        assertEquals("3", ((TextView) holder.itemView.findViewById(R.id.item_main_tv_count_down)).getText().toString());
        assertEquals(activity.getString(R.string.count_down_hours),
                ((TextView) holder.itemView.findViewById(R.id.item_main_tv_format)).getText().toString());
    }

    @Test
    public void countDownUnitsAndLevels() {
        Context context = RuntimeEnvironment.getApplication();
        // Negative spans format as empty strings in both count-down forms.
        assertEquals("", DateUtils2.formatCountDown(-1));
        assertEquals("", DateUtils2.formatRemaining(context, -MINUTE));
        // Minutes are rounded up, so the last seconds still read 1 minute.
        assertEquals("1", DateUtils2.formatCountDown(20 * 1000L));
        // 44 min plus 1 ms rounds up to 45.
        assertEquals("45", DateUtils2.formatCountDown(44 * MINUTE + 1));
        // Levels at the tested points: 44 min gives 2, exactly one hour gives 1, exactly one day
        // gives 0.
        assertEquals(2, DateUtils2.getCountDownLevel(44 * MINUTE));
        assertEquals("1", DateUtils2.formatCountDown(HOUR));
        assertEquals(1, DateUtils2.getCountDownLevel(HOUR));
        // 23 h 59 min 59.999 s reads 23, so hours are cut down rather than rounded, and a day has
        // not yet been reached.
        assertEquals("23", DateUtils2.formatCountDown(DAY - 1));
        // 2 d 5 h reads 2, whole days cut down.
        assertEquals("2", DateUtils2.formatCountDown(2 * DAY + 5 * HOUR));
        assertEquals(0, DateUtils2.getCountDownLevel(DAY));
        // formatRemaining joins the number and the days unit with one space.
        assertEquals("2 " + context.getString(R.string.count_down_days),
                DateUtils2.formatRemaining(context, 2 * DAY + HOUR));
    }

    /** The alarm list groups alarms by toDayCalendar and finds them by getDayStart. */
    @Test
    public void dayRules() {
        Calendar morning = Calendar.getInstance();
        // 9 March 2024, 08:15:30; Calendar.set leaves MILLISECOND at its current value, and night
        // shares it through clone.
        morning.set(2024, Calendar.MARCH, 9, 8, 15, 30);
        Calendar night = (Calendar) morning.clone();
        night.set(Calendar.HOUR_OF_DAY, 23);
        List<Calendar> eventDates = new ArrayList<>();
        eventDates.add(DateUtils2.toDayCalendar(morning.getTimeInMillis()));
        // contains uses Calendar.equals, which compares both the instant and the calendar's
        // settings such as time zone, so the day calendars built from 08:15 and 23:15 must match
        // fully.
        assertTrue(eventDates.contains(DateUtils2.toDayCalendar(night.getTimeInMillis())));
        // A clone is passed, so night stays at 23:15 for the checks below whatever getDayStart
        // does with its argument.
        assertEquals(eventDates.get(0).getTimeInMillis(),
                DateUtils2.getDayStart((Calendar) night.clone()).getTimeInMillis());

        Calendar nextDayEarly = (Calendar) night.clone();
        // 23:15 plus 2 h is 01:15 on 10 March, one calendar day later though only two hours apart.
        nextDayEarly.add(Calendar.HOUR_OF_DAY, 2);
        assertEquals(1, DateUtils2.daysBetween(night, nextDayEarly));
        // The reversed order, 10 March 01:15 back to 9 March 08:15, gives a negative count.
        assertEquals(-1, DateUtils2.daysBetween(nextDayEarly, morning));
        assertEquals(0, DateUtils2.daysBetween(morning, night));
        Calendar later = (Calendar) morning.clone();
        // Thirty day-of-month steps reach 8 April at the same wall time; where a daylight-saving
        // switch falls in between, the span is not exactly 30 × 24 h.
        later.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(30, DateUtils2.daysBetween(morning, later));
    }

    @Test
    public void intervalAndExpiry() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // One second in the past counts as expired, one minute ahead does not.
        assertTrue(DateUtils2.isExpired(now - 1000));
        assertFalse(DateUtils2.isExpired(now + MINUTE));
        // Taking off 30 s leaves 1 d 2 h 4 min 30 s, less the moments until the call, and this is
        // expected to read 5 min.
        assertEquals("1 d 2 h 5 min", DateUtils2.formatInterval(context, now + DAY + 2 * HOUR + 5 * MINUTE - 30 * 1000));
        // 2 h 59 min 30 s reads "3 h", with the zero days and zero minutes left out.
        assertEquals("3 h", DateUtils2.formatInterval(context, now + 3 * HOUR - 30 * 1000));
    }

    @Test
    public void noteWithoutItemListHasNoItems() {
        // "content" holding a plain string instead of an array yields an empty list.
        assertTrue(ContentJson.parseContent("{\"content\":\"Buy milk\"}").isEmpty());
    }

    @Test
    public void copyFileKeepsAnExistingFileUnlessToOverwrite() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File source = new File(dir, "new.txt");
        File dest = new File(dir, "old.txt");
        Files.write(source.toPath(), "new".getBytes());
        Files.write(dest.toPath(), "old".getBytes());
        // With the overwrite flag false and the destination present, the call returns false and
        // the old bytes stay.
        assertFalse(CommonUtils.copyFile(source.getPath(), dest.getPath(), false));
        assertEquals("old", new String(Files.readAllBytes(dest.toPath())));
        assertTrue(CommonUtils.copyFile(source.getPath(), dest.getPath(), true));
        assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
    }

    /** The editor's clipboard keeps duplicates without selection; pasting makes full copies. */
    @Test
    public void noteItemCopiesAreIndependent() {
        NoteItem item = new NoteItem();
        // Type 1 is the type the editor test expects for picture rows.
        item.type = 1;
        item.content = "/data/pic.jpg";
        item.path = "/sdcard/pic.jpg";
        item.width = 300;
        item.height = 200;
        item.selected = true;
        item.selectionRange.set(2, 5);

        // duplicateItem carries content, path and size but not the selection: selected is false
        // and the range's y is 0.
        NoteItem clip = NoteItem.duplicateItem(item);
        assertEquals(item.content, clip.content);
        assertEquals(item.path, clip.path);
        assertEquals(200, clip.height);
        assertFalse(clip.selected);
        assertEquals(0, clip.selectionRange.y);

        // copyItem keeps the selection and gives the copy its own range object, so the changes
        // below leave the original untouched.
        NoteItem pasted = NoteItem.copyItem(item);
        assertTrue(pasted.selected);
        assertNotSame(item.selectionRange, pasted.selectionRange);
        pasted.selectionRange.set(0, 1);
        pasted.content = "other";
        assertEquals(5, item.selectionRange.y);
        assertEquals("/data/pic.jpg", item.content);
        // A fresh item starts with a range at 0.
        assertEquals(0, new NoteItem().selectionRange.x);
    }
}
