/*
 * Shows the titles from SCREEN_TITLES in a ListView and opens the screen class at the same
 * position in SCREENS when a row is tapped. The MivorioActivity hooks give no parent to go up to,
 * use the window title for analytics and mark the screen type as "Main".
 */
package com.mivorio.dev711926.app765024;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one chosen.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
    /**
     * Parallel to SCREEN_TITLES: the row at position 1 shows the Audio279669 title and opens
     * Audio279669, so both arrays must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {Audio279667.class, Audio279669.class, Audio279670.class};
    private static final int[] SCREEN_TITLES = {
        R.string.Audio279667_activity_title,
        R.string.Audio279669_activity_title,
        R.string.Audio279670_activity_title};

    @Override
    protected void setContentView()
    {
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(SCREEN_TITLES[i]);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter holds the titles in array order, so the row position is a valid index into
        // SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    @Override
    protected boolean isParentReachable()
    {
        // With false, onCreate leaves home-as-up off, and the base class ignores the home button,
        // so no parent screen is opened from here.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Main";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarControlColor, int toolbarTitleColor)
    {
    }
}
