/*
 * Keeps one process-wide stack of live activities: getInstance creates the shared instance on
 * first use, addActivity pushes an activity and removeActivity drops that same object wherever it
 * sits.
 */
package com.dratara.app.xgapp;

import android.app.Activity;

import java.util.Stack;

/**
 * 页面栈: the activities that are alive, in the order they were created.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final Stack<Activity> activities = new Stack<>();

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
