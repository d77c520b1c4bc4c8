package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.EventQueue;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.FooterItem;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Rotates status items from EventQueue through the footer of DetectionsActivity, one item per run,
 * rescheduling through the activity's toastHandler and footerRunnable. It records the shown item
 * in displayedItem. It also stores the footer views in updateIcon, updateText and
 * updateProgressBar, which UpdateFinishedRunnable later reads. A set updateClicked flag stops the
 * rotation at the next run.
 */
final class FooterRotator implements Runnable {
    final DetectionsActivity activity;


    FooterRotator(DetectionsActivity activity) {
        this.activity = activity;
    }


    public final void run() {
        if (activity.updateClicked)
        {
            FileLogger.logDebug("Footer Toast: Break rotation display");
            return;
        }

        // When the queue has no next item, the first item is shown instead and the rotation hands
        // off to showNextFooterItem.
        boolean nextAvailable = true;
        FooterItem item = EventQueue.next();
        if (item == null) 
        {
            // no next item available, display first item
            FileLogger.logDebug("FooterToast: No more items, display first item");
            item = EventQueue.peek();
            nextAvailable = false;
        }
        else
        {
            FileLogger.logDebug("FooterToast: Next item is availabe");
        }


        activity.displayedItem = item;
        if (item != null) {
            FileLogger.logDebug("FooterToast: Display item");
            View updateView = activity.findViewById(R.id.settings_update);
            updateView.setTag(Integer.valueOf(4));
            activity.updateIcon = (ImageView) activity.findViewById(R.id.update_virus_list_icon);
            activity.updateText = (TextView) activity.findViewById(R.id.update_virus_list_text);
            activity.updateProgressBar = (ProgressBar) activity.findViewById(R.id.virus_update_progress);
            updateView.setVisibility(View.VISIBLE);
            activity.updateIcon.setImageResource(item.iconResId);
            activity.updateText.setText(item.text);

            // Only items with an action make the footer clickable. The view's tag 4 is set for the
            // click handler.
            if(item.action != null) {
                updateView.setClickable(true);

            } else {
                updateView.setClickable(false);

            }

            if (nextAvailable == true)
            {
                // A timed item, for example displayTime 3000, is removed from the queue at once,
                // and the next run comes after 3000 ms. An item with 0 stays queued and is
                // reposted after 5000 ms.
                if (item.displayTime != 0)
                {
                    FileLogger.logDebug("FooterToast: Wait for predefined time");
                    activity.toastHandler.postDelayed(activity.footerRunnable,item.displayTime);
                    EventQueue.removeById(item.id);
                }
                else
                {
                    FileLogger.logDebug("FooterToast: Wait for 5 seconds");
                    activity.toastHandler.postDelayed(activity.footerRunnable,5000);
                }
            }
            else
            {
                // no more items
                // display the first item only
                DetectionsActivity.showNextFooterItem(activity);
            }
        } else {
            FileLogger.logDebug("FooterToast: No tiem to display");
            // With nothing queued at all, the footer view is hidden.
            activity.settingsUpdateView.setVisibility(View.GONE);
        }
    }

}
