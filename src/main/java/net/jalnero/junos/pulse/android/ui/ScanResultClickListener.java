/*
 * Click handler that finishes a ScanDialogActivity, using the clicked view's Integer tag as the
 * result code and the activity's own intent as result data.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class ScanResultClickListener implements View.OnClickListener 
{
	final ScanDialogActivity activity;
	
	ScanResultClickListener(ScanDialogActivity scanDialogActivity) 
	{
		this.activity = scanDialogActivity;
	}
	
	@Override
	public final void onClick(View view)
    {
        // A view without a tag makes the unboxing throw NullPointerException; a tag that is not an
        // Integer throws ClassCastException.
        int result = (Integer)view.getTag();
        activity.setResult(result, activity.getIntent());
        activity.finish();
    }
}
