/*
 * Switches the activity's second input field between two transformation methods according to a
 * checkbox, so checking it applies the show method and unchecking it applies the hide method.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.CheckBox;

final class PasswordVisibilityListener implements View.OnClickListener {
    final RSAImportTokenActivity activity;
    final CheckBox checkBox;
    final TransformationMethod showPasswordMethod;
    final TransformationMethod hidePasswordMethod;
    PasswordVisibilityListener(RSAImportTokenActivity activity,
                        CheckBox checkBox,
                        TransformationMethod showPasswordMethod,
                        TransformationMethod hidePasswordMethod) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.showPasswordMethod = showPasswordMethod;
        this.hidePasswordMethod = hidePasswordMethod;
    }
    @Override
    public final void onClick(View v) {
        // When this listener is set on the checkbox itself, the click has already toggled it by
        // the time onClick runs, so the branch taken matches the tick the user now sees.
        if (checkBox.isChecked()){
            activity.secondInputField.setTransformationMethod(showPasswordMethod);
        } else{
            activity.secondInputField.setTransformationMethod(hidePasswordMethod);
        }
    }
}
