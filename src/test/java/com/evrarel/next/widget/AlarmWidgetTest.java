/*
 * Robolectric tests of the alarm home-screen widget. They cover the factory that builds the list
 * rows, the provider that binds the widget's ListView to a remote adapter, and the provider's
 * handling of row clicks. Each test inserts AlarmTemplate rows through AlarmTemplateDao via
 * `save`, drives the widget classes directly, and reads back the database, the row views or the
 * started activity.
 */
package com.evrarel.next.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.service.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmWidgetTest {

    /**
     * Milliseconds in a day. The long factor makes 86400 × 1000 a long product.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private ContentResolver cr;
    private long day;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Midnight at the start of the day after tomorrow, so every hour a test saves lies ahead
        // of now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        day = c.getTimeInMillis();
    }

    private AlarmTemplate save(long date, int hour, int minutes, boolean enabled) {
        AlarmTemplate t = new AlarmTemplate();
        t.alarmDate = date;
        t.hour = hour;
        t.minutes = minutes;
        t.enabled = enabled;
        t.content = "{\"content\":[]}";
        AlarmTemplateDao.insert(cr, t);
        return t;
    }

    private String rowTime(AlarmWidgetService factory, int position) {
        // Applying the RemoteViews inflates a real row view, with a FrameLayout as its parent.
        View row = factory.getViewAt(position).apply(app, new FrameLayout(app));
        return ((TextView) row.findViewById(R.id.item_widget_tv_time)).getText().toString();
    }

    /** The row's click as the widget host sends it: the provider's template filled in by the row. */
    private void click(String action, AlarmTemplate template) {
        Intent intent = new Intent(app, AlarmWidgetProvider.class);
        // With flags 0, fillIn copies the row's action only because the provider intent has none,
        // and it also adds the template extra.
        intent.fillIn(new Intent(action).putExtra("extra_position", template), 0);
        // Calls onReceive directly rather than sending a broadcast.
        new AlarmWidgetProvider().onReceive(app, intent);
    }

    @Test
    public void rowsAreEnabledAlarmsInTimeOrder() {
        // One minute apart across midnight: the later day's 00:00 comes after 23:59.
        save(day + DAY, 0, 0, true);
        save(day, 7, 5, false);
        save(day, 23, 59, true);
        save(day, 9, 30, true);
        AlarmWidgetService factory = new AlarmWidgetService(app, new Intent());
        // Rows are loaded here; getCount and getViewAt read what this call loaded.
        factory.onDataSetChanged();

        assertEquals(3, factory.getCount());
        assertEquals("09:30", rowTime(factory, 0));
        assertEquals("23:59", rowTime(factory, 1));
        assertEquals("00:00", rowTime(factory, 2));
    }

    @Test
    public void providerSetsTheRemoteAdapter() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // Makes each widget update build a fresh view, so getViewFor shows the provider's latest
        // RemoteViews.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        int id = manager.createWidget(AlarmWidgetProvider.class, R.layout.layout_widget);
        View widget = manager.getViewFor(id);
        ListView list = (ListView) widget.findViewById(R.id.widget_list);

        Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
        // The service intent must carry this widget's id, so each widget instance gets its own
        // list.
        assertEquals(id, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertSame(widget.findViewById(R.id.widget_empty), list.getEmptyView());
    }

    @Test
    public void unRemindTurnsTheAlarmOffAndCancelsItsRinging() {
        AlarmTemplate alarm = save(day, 8, 0, true);
        AlarmTemplate other = save(day, 9, 0, true);
        // Registering both alarms creates their AlarmInstance rows, giving the click something to
        // cancel.
        AlarmStateManager.registerAlarm(app, alarm);
        AlarmStateManager.registerAlarm(app, other);

        click("com.evrarel.alarm.UN_REMIND", alarm);

        assertFalse(AlarmTemplateDao.findById(cr, alarm.id).enabled);
        assertTrue(AlarmTemplateDao.findById(cr, other.id).enabled);
        // Only the clicked alarm loses its instances; the other keeps its single one.
        assertEquals(0, AlarmInstanceDao.query(cr, "alarm_id = ?", new String[]{String.valueOf(alarm.id)}).size());
        assertEquals(1, AlarmInstanceDao.query(cr, "alarm_id = ?", new String[]{String.valueOf(other.id)}).size());
    }

    @Test
    public void addItemOpensTheEditorOnIt() {
        AlarmTemplate alarm = save(day, 8, 0, true);

        click("com.evrarel.alarm.ADD_ITEM", alarm);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
        AlarmTemplate opened = started.getParcelableExtra(ActivityLauncher.EXTRA_TEMPLATE);
        // The editor must receive the clicked template itself, checked by its id.
        assertEquals(alarm.id, opened.id);
    }
}
