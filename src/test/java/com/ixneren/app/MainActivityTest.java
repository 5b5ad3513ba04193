package com.ixneren.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.ixneren.app.widgets.WidgetLaunch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void coldStartRegistersThePluginAndKeepsTheOpenToolEventUntilTheWebSideListens() {
        Intent start = WidgetLaunch.openIntent(RuntimeEnvironment.getApplication(),
                "https://schedules.portal.example/", "Schedules", "/brand/mark-schedules.svg");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        List<JSObject> events = new ArrayList<>();
        a.getBridge().addListener("NavoWidgets", "openTool", events::add);
        assertEquals(1, events.size());
        assertEquals("https://schedules.portal.example/", events.get(0).getString("url", null));
        assertEquals("Schedules", events.get(0).getString("name", null));
    }
}
