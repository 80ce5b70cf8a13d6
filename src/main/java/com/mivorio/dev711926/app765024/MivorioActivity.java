package com.mivorio.dev711926.app765024;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content through the screen's setContentView() hook, reports the
 * page view, and takes the home button up to the parent screen named in activity_000_classes.
 */
public abstract class MivorioActivity extends FragmentActivity
{
    /**
     * Tells whether an activity has a parent screen to go up to: the first entry of activity_000_classes,
     * when that is not the activity itself.
     */
    public static class ActivityHelper
    {
        public boolean canReachParent(Activity activity, String style)
        {
            String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
            return classNames.length > 0 && !classNames[0].equals(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTitleForAnalytics());
    }

    /**
     * The analytics session is the application's: it ends when the task's root activity finishes.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (isFinishing() && isTaskRoot())
            AnalyticsTracker.endSession();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes a screen's options menu, which the screen has inflated into menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean spinMenu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    // Hooks each screen fills in.

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's content view; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarControlColor, int toolbarTitleColor);
}
