/*
 * Base class for popup screens, where subclasses supply the layout and left-icon ids. The icon
 * feature is requested before setContentView and its drawable is set after it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public abstract class PopupBaseActivity extends Activity {

    protected abstract int getLayoutResId();
    protected abstract int getFeatureIconResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(getLayoutResId());
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, getFeatureIconResId());
    }
}
