// Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics SDK's agent.
// Not the real library: nothing is sent anywhere; the session state, session properties and logged events are kept
// in memory so that they can be read back. As with the real agent, a session starts when the agent is built and again
// when an activity starts after the session has ended, and the listener is told each time.
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** One logged event: its name and its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static boolean sessionActive;
    private static FlurryAgentListener sessionListener;
    private static final List<Event> events = new ArrayList<Event>();
    private static final Map<String, String> sessionProperties = new LinkedHashMap<String, String>();

    private FlurryAgent() { }

    /** FlurryAgent.Builder().withListener(listener).build(context, apiKey), without a key: starts a session, and a new
     *  one whenever an activity starts while none is active; the listener's onSessionStarted is called at each start. */
    public static void init(Context context, FlurryAgentListener listener) {
        synchronized (FlurryAgent.class) {
            sessionListener = listener;
        }
        startSession();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (!isSessionActive()) {
                            startSession();
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

                    @Override
                    public void onActivityResumed(Activity activity) { }

                    @Override
                    public void onActivityPaused(Activity activity) { }

                    @Override
                    public void onActivityStopped(Activity activity) { }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

                    @Override
                    public void onActivityDestroyed(Activity activity) { }
                });
    }

    private static void startSession() {
        FlurryAgentListener listener;
        synchronized (FlurryAgent.class) {
            sessionActive = true;
            listener = sessionListener;
        }
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * The real logEvent returns a FlurryEventRecordStatus. This stub returns nothing and only
     * records the event.
     */
    public static synchronized void logEvent(String event, Map<String, String> params) {
        events.add(new Event(event, params == null ? null : new HashMap<String, String>(params)));
    }

    public static synchronized void addSessionProperty(String name, String value) {
        sessionProperties.put(name, value);
    }

    /** Ends the current session; the real agent's onEndSession also takes a Context. */
    public static synchronized void onEndSession() {
        sessionActive = false;
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<Event>(events));
    }

    /** The session properties set so far. */
    public static synchronized Map<String, String> getSessionProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(sessionProperties));
    }
}
