/*
 * Remote-views service for the app widget. Each factory request gets a new AlarmWidgetService
 * built on the application context and the request intent.
 */
package com.evrarel.next.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.evrarel.next.widget.AlarmWidgetService;

public class WidgetService extends RemoteViewsService {
    public WidgetService() {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AlarmWidgetService(getApplicationContext(), intent);
    }
}
