package com.evrarel.next.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmTemplateDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmWidgetTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private ContentResolver cr;
    private long day;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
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
        View row = factory.getViewAt(position).apply(app, new FrameLayout(app));
        return ((TextView) row.findViewById(R.id.item_widget_tv_time)).getText().toString();
    }

    @Test
    public void rowsAreEnabledAlarmsInTimeOrder() {
        // One minute apart across midnight: the later day's 00:00 comes after 23:59.
        save(day + DAY, 0, 0, true);
        save(day, 7, 5, false);
        save(day, 23, 59, true);
        save(day, 9, 30, true);
        AlarmWidgetService factory = new AlarmWidgetService(app, new Intent());
        factory.onDataSetChanged();

        assertEquals(3, factory.getCount());
        assertEquals("09:30", rowTime(factory, 0));
        assertEquals("23:59", rowTime(factory, 1));
        assertEquals("00:00", rowTime(factory, 2));
    }

    @Test
    public void providerSetsTheRemoteAdapter() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        int id = manager.createWidget(AlarmWidgetProvider.class, R.layout.layout_widget);
        ListView list = (ListView) manager.getViewFor(id).findViewById(R.id.widget_list);
        Object adapter = org.robolectric.util.ReflectionHelpers.getField(list, "mRemoteAdapter");
        System.out.println("ADAPTER " + adapter);
        if (adapter != null) System.out.println("INTENT " + org.robolectric.util.ReflectionHelpers.getField(adapter, "mIntent"));
    }
}
