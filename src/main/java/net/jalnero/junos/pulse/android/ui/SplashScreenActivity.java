/*
 * Shows the splash layout and, 5000 ms after onCreate, runs a SplashTimerTask; the timer and task
 * are created in the constructor and scheduled once.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SplashScreenActivity extends Activity {

    private static final int SPLASH_DELAY_MS = 5000;

    private Timer splashTimer;
    private TimerTask splashTask;

    public SplashScreenActivity() 
    {
        splashTimer = new Timer();
        splashTask = new SplashTimerTask(this);
    }

    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        setContentView(R.layout.splash_screen);

        // java.util.Timer runs the task on its own background thread, not on the UI thread.
        splashTimer.schedule(splashTask, SPLASH_DELAY_MS);
    }
}
