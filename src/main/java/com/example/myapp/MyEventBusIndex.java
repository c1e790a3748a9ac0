/*
 * Precomputed subscriber index for EventBus. It maps each screen or view class to its
 * event-handler methods, giving each method's name, event type and thread mode. EventBus can then
 * find subscribers without scanning their methods by reflection. App passes an instance to
 * EventBus.builder().addIndex before installing the default bus. Every entry delivers on
 * ThreadMode.MAIN. Most classes listen for DataEvent, some also for TabEvent, and PlannerScreen
 * also for Plan objects.
 */
package com.example.myapp;

import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.action.ActionDashScreen;
import com.dravarix.android.ui.audit.chapters.MainChapterListScreen;
import com.dravarix.android.ui.audit.chapters.ReqDetailView;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.audit.detail.BookmarkActionView;
import com.dravarix.android.ui.company.CompanyListScreen;
import com.dravarix.android.ui.documents.DocumentSectionScreen;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.planner.PlanActionDetailScreen;
import com.dravarix.android.ui.planner.PlanDetailScreen;
import com.dravarix.android.ui.planner.PlannerScreen;
import com.dravarix.android.ui.reporting.ReportingScreen;
import com.dravarix.android.ui.settings.SettingsScreen;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by exact subscriber class; filled once in the static initializer and only read
     * afterwards.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Each method name and event type must match a method declared in that class, because
        // EventBus resolves them by reflection when the class registers and fails if none matches.
        putIndex(new SimpleSubscriberInfo(SettingsScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTabEvent", TabEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ReportingScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(AuditDetailScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(AuditDashScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTabEvent", TabEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ReqDetailView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(BookmarkActionView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ActionDashScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(MainChapterListScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PlanDetailScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DocumentSectionScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTabEvent", TabEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PlanActionDetailScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

        // PlannerScreen also receives Plan objects posted directly as events, through
        // onPlanCreated.
        putIndex(new SimpleSubscriberInfo(PlannerScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlanCreated", Plan.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NotesScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTabEvent", TabEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CompanyListScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDataEvent", DataEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * A second entry for the same class replaces the first, so each class needs all its methods in
     * one SimpleSubscriberInfo.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for any class not listed, including subclasses of listed ones, and EventBus
        // then finds that class's handlers by reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
