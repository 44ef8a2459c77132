/*
 * Wraps the library's SignatureView so that callers can ask, through isTouched, whether any touch
 * event has reached the pad.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.kyanogen.signatureview.SignatureView;

public class CustomSignature extends SignatureView {
    public CustomSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean touched=false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.wtf("signingtest", "touched");
        // The flag is set before delegating and nothing here resets it, so it stays true once set.
        touched = true;
        return super.onTouchEvent(event);
    }

    public boolean isTouched() {
        return touched;
    }
}
