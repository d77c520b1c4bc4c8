/*
 * A Spinner that keeps its own selection listener and calls it directly from setSelection, with a
 * null parent and view and an id of 0. selectPosition changes the selection without that callback.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class AuthTypeSpinner extends Spinner {

    OnItemSelectedListener itemSelectedListener;

    public AuthTypeSpinner(Context context) {
        super(context);
    }

    public AuthTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void selectPosition(int position)
    {
        super.setSelection(position);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The listener is held here and not passed to Spinner, so Spinner's own selection events
        // do not reach it.
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position)
    {
        super.setSelection(position);
        if(itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }
}
