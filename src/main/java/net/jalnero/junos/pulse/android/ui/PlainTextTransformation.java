/*
 * TransformationMethod that passes text through untouched, so a field using it displays its
 * characters exactly as typed. Focus changes are ignored, and the stored activity reference is
 * never read.
 */
package net.jalnero.junos.pulse.android.ui;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

final class PlainTextTransformation implements TransformationMethod 
{
	final SecurityRegisterActivity activity;
	
	PlainTextTransformation(SecurityRegisterActivity securityRegisterActivity) 
	{
		super();
		this.activity = securityRegisterActivity;
	}
	
	@Override
	public final CharSequence getTransformation(CharSequence source, View view)
	{
	    // Returning the source itself means no masking or copying takes place.
	    return source;
	}

	/* (non-Javadoc)
	 * @see android.text.method.TransformationMethod#onFocusChanged(android.view.View, java.lang.CharSequence, boolean, int, android.graphics.Rect)
	 */
	@Override
	public final void onFocusChanged(View view, CharSequence sourceText, boolean hasFocus, int direction, Rect previouslyFocusRect) 
	{
		
	}
}
