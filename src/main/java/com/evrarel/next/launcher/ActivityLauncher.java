package com.evrarel.next.launcher;

import android.content.Context;
import android.content.Intent;

import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher {
    /**
     * The AlarmTemplate an editor intent carries (absent for a new note).
     */
    public static final String EXTRA_TEMPLATE = "_template";

    /**
     * Note rows copied or cut in the editor, waiting to be pasted.
     */
    public static List<NoteItem> clipboardItems = new ArrayList<>();

    /**
     * An intent opening the editor activity on template.
     */
    public static Intent buildIntent(Context context, Class<?> activityClass, AlarmTemplate template) {
        Intent intent = new Intent(context, activityClass);
        if (template != null) {
            intent.putExtra(EXTRA_TEMPLATE, template);
        }
        return intent;
    }

    public static void launch(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }
}
