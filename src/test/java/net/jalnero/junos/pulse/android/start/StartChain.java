package net.jalnero.junos.pulse.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the manifest's launcher the way Android does and follows each screen it opens, printing
 * the texts each screen shows. Run by {@link AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChain {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName());
        Intent next = new Intent(app, Class.forName(System.getProperty("start.launcher")));
        for (int screen = 0; next != null && screen < 8; screen++) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller =
                    Robolectric.buildActivity((Class<Activity>) cls, next).setup();
            Activity activity = controller.get();
            print(activity);
            // Screens may move on from their own timers, so real time passes as well.
            next = null;
            for (int waited = 0; next == null && waited < 8000; waited += 200) {
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(200);
                next = shadowOf(app).getNextStartedActivity();
            }
            // A screen that asks to accept terms is accepted the way a user taps it.
            int accept = activity.getResources().getIdentifier("terms_accept", "id", activity.getPackageName());
            if (next == null && accept != 0 && activity.findViewById(accept) != null) {
                System.out.println("[start] taps " + activity.getResources().getResourceEntryName(accept));
                activity.findViewById(accept).performClick();
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null && !activity.isFinishing()) {
                System.out.println("[start] stays on " + cls.getSimpleName());
            }
        }
    }

    static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        // Robolectric keeps a tab host's tabs aside, not in its tab bar, so they are read from there.
        if (activity instanceof android.app.TabActivity) {
            android.widget.TabHost host = ((android.app.TabActivity) activity).getTabHost();
            for (int tag = 1; tag < 10; tag++) {
                android.widget.TabHost.TabSpec spec = shadowOf(host).getSpecByTag(String.valueOf(tag));
                if (spec != null) {
                    texts.append(" tab");
                    collect(shadowOf(spec).getIndicatorAsView(), texts);
                }
            }
        }
        System.out.println("[start] screen " + activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
