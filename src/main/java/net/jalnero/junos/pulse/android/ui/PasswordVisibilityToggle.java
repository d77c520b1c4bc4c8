/*
 * Click handler that shows or masks both password fields of a SecurityRegisterActivity. Each click
 * reads the activity's show-password checkbox and applies one of two transformation methods given
 * at construction to both fields, so the two fields always display alike.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.method.TransformationMethod;
import android.view.View;

final class PasswordVisibilityToggle implements View.OnClickListener 
{
	final TransformationMethod hideMethod;
	final SecurityRegisterActivity activity;
	final TransformationMethod showMethod;
	
	/**
	 * Argument order matters: the second argument is applied when the checkbox is checked, the
	 * third when it is unchecked.
	 */
	PasswordVisibilityToggle(SecurityRegisterActivity securityRegisterActivity, TransformationMethod transformationmethod, TransformationMethod transformationmethod1) 
	{
		activity = securityRegisterActivity;
		this.showMethod = transformationmethod;
		this.hideMethod = transformationmethod1;
		return;
	}
	
	@Override
	public final void onClick(View arg1){
		if (activity.showPasswordCheckBox.isChecked()) {
			activity.passwordField.setTransformationMethod(showMethod);
			activity.confirmPasswordField.setTransformationMethod(showMethod);
		} else {
			activity.passwordField.setTransformationMethod(hideMethod);
			activity.confirmPasswordField.setTransformationMethod(hideMethod);
		}

		return;
	}

}
