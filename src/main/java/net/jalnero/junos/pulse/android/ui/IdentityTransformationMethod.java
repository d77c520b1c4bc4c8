/*
 * Text transformation that returns its source unchanged, so a field using it shows its characters
 * exactly as typed, unlike a masking password transformation.
 */
package net.jalnero.junos.pulse.android.ui;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

final class IdentityTransformationMethod implements TransformationMethod {
    final RSAImportTokenActivity activity;
    IdentityTransformationMethod(RSAImportTokenActivity activity) {
        this.activity = activity;
    }
    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {return source;}
    @Override
    public final void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect) {
        // Focus changes need no handling because the displayed text does not depend on focus.
        return;
    }
}
