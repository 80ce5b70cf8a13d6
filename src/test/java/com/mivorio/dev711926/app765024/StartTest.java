/*
 * Launches MainActivity and opens each entry of its list as a tap does. It builds the activity
 * class named in the started intent and waits for that screen's rows. It then checks the screen's
 * title against the launcher row and its track titles against the expected lists, prints both, and
 * ends that screen's lifecycle before opening the next one.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: launches MainActivity, opens each screen from its row as a user does, and prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherOpensEachScreenWithItsTracks() throws Exception
    {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(main.getTitle());
        List<List<String>> expected = Arrays.asList(
            Arrays.asList("Tone 1", "Tone 2", "Tone 3", "Bell"),
            Arrays.asList("Beep", "Chirp", "Buzz"),
            Arrays.asList("Ding", "Dong", "Blip"));
        // One launcher row per expected screen, so three rows.
        assertEquals(expected.size(), screens.getCount());

        for (int i = 0; i < screens.getCount(); i++)
        {
            // The item click makes MainActivity start the screen's intent, which is read back on
            // the next line.
            shadowOf(screens).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity screen = controller.get();
            host.runUntil(() -> !AppHost.rowTitles(screen).isEmpty());

            List<String> tracks = AppHost.rowTitles(screen);
            System.out.println("  " + screen.getTitle() + ": " + tracks);
            assertEquals(screens.getItemAtPosition(i), screen.getTitle().toString());
            assertEquals(expected.get(i), tracks);
            // Ends each screen's lifecycle before the next screen is built.
            controller.pause().stop().destroy();
        }
    }
}
