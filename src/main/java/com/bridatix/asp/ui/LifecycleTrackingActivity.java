package com.bridatix.asp.ui;

import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle tracking for an Activity.  Allows any class to determine the lifecycle state of an
 * activity, what configuration was last applied, etc.
 * <p/>
 * Note that just because you call getLifecycleState() and get some state doesn't mean the state isn't changing out from
 * underneath you before you act on it.
 */
public abstract class LifecycleTrackingActivity extends PasswordCheckActivity {

    /**
     * Activity has been destroyed.
     */
    public static final int LIFECYCLE_DESTROYED = 0;

    /**
     * Activity has been created.
     */
    public static final int LIFECYCLE_CREATED = 1;

    /**
     * Activity has been made visible
     */
    public static final int LIFECYCLE_VISIBLE = 2;

    /**
     * Activity is active (resumed), but may not have focus.
     */
    public static final int LIFECYCLE_ACTIVE = 3;

    /**
     * The states are ordered by their int values, so the teardown callbacks compare with >= and
     * only ever lower the state. Example: onPause while CREATED leaves it CREATED.
     */
    private int mLifecycleState = LIFECYCLE_DESTROYED;

    private boolean mWindowFocused = false;

    private Configuration mConfiguration = null;

    private boolean mHasSavedInstanceState = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mLifecycleState = LIFECYCLE_CREATED;
        // A copy is stored, so getCurrentOrientation reports only configurations recorded by this
        // class.
        mConfiguration = new Configuration(getResources().getConfiguration());
        mHasSavedInstanceState = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard keeps the destroy step downward-only, matching onStop and onPause.
        if (mLifecycleState >= LIFECYCLE_CREATED) {
            mLifecycleState = LIFECYCLE_DESTROYED;
        }
        mWindowFocused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleState = LIFECYCLE_VISIBLE;
        mHasSavedInstanceState = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLifecycleState >= LIFECYCLE_VISIBLE) {
            mLifecycleState = LIFECYCLE_CREATED;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHasSavedInstanceState = false;
        mLifecycleState = LIFECYCLE_ACTIVE;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLifecycleState >= LIFECYCLE_ACTIVE) {
            mLifecycleState = LIFECYCLE_VISIBLE;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mWindowFocused = hasFocus;
    }

    /**
     * @return true if the activity window has focus. Does not mean the activity window is active.
     */
    public boolean windowHasFocus() {
        return mWindowFocused;
    }

    /**
     * Get the current lifecycle state of the activity.
     *
     * @return LIFECYCLE_*
     */
    public final int getLifecycleState() {
        return mLifecycleState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This is called only for changes the activity declares it handles itself. Otherwise the
        // activity is recreated and onCreate records the new configuration.
        mConfiguration = new Configuration(newConfig);
    }

    /**
     * @return the current orientation being displayed.
     */
    public final int getCurrentOrientation() {
        // mConfiguration starts null, so calling this before onCreate throws NullPointerException.
        return mConfiguration.orientation;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set true here and cleared in onCreate, onStart and onResume.
        mHasSavedInstanceState = true;
    }

    /**
     * @return true if the instance state has been saved since the activity was last created, started or resumed.
     */
    public final boolean hasSavedInstanceState() {
        return mHasSavedInstanceState;
    }

}
