package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app under Robolectric as Android would: binding AudioService gives the real service, intents
 * that the app starts services with are delivered to real service instances, and the main looper runs.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost()
    {
        this(AudioService.class);
    }

    /** Hosts a player service of the given class, which also gets the intents started for that class. */
    AppHost(Class<? extends AudioService> playerClass)
    {
        // Every data source given to any MediaPlayer is taken as 3000 ms long, with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The player is created once here, so binding and the intents started for this class reach
        // the same instance.
        ServiceController<? extends AudioService> controller = Robolectric.buildService(playerClass).create();
        services.put(playerClass.getName(), controller);
        player = controller.get();
        // Binding to the player class then hands back this player's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, playerClass), player.onBind(new Intent()));
    }

    /** Delivers the started services' intents and runs the main looper until done holds (at most 10 s). */
    void runUntil(BooleanSupplier done)
    {
        // The deadline is 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Idling first runs posted work that may start services. Idling again after delivery
            // runs what those starts posted.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Checked only after done fails, so a condition that is already met never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                // Sleeping gives work on other threads time to progress between rounds.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    void run()
    {
        // Done once no started service is left waiting to be delivered.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    private void deliver(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A service seen for the first time is created with its first intent and then kept, so
        // later intents reach the same instance.
        if (controller == null)
        {
            try
            {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Each start gets the next id, 1, 2, 3 and so on, shared by all services.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The list that a screen's RecyclerView shows. */
    static ListView list(Activity screen)
    {
        // The view under R.id.recycler holds the ListView as its first child.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row of track i, as the list shows it. */
    static View row(Activity screen, int i)
    {
        ListView list = list(screen);
        // Builds a new row from the adapter, with no old view to reuse.
        return list.getAdapter().getView(i, null, list);
    }

    /** The titles shown in the rows of a screen's track list. */
    static List<String> rowTitles(Activity screen)
    {
        List<String> titles = new ArrayList<>();
        ListView list = list(screen);
        // A list with no adapter yet gives no titles.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
