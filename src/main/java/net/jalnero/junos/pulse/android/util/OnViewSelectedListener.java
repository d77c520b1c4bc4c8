package net.jalnero.junos.pulse.android.util;

import android.view.View;

/**
 * Told which entry of a list of views was chosen.
 */
public interface OnViewSelectedListener {

    void onViewSelected(View view, int position);
}
