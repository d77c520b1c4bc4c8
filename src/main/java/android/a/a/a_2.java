/*
 * Every constructor and method throws a RuntimeException with the message "Stub!" as soon as it is
 * entered, so none of them can run; the only usable member is a null static field.
 */
package android.a.a;

import android.os.Parcelable;

import java.security.cert.Certificate;

public final class a_2 {

    /**
     * Always null, so any code that reads this creator gets null.
     */
    public static final Parcelable.Creator a = null;

    public a_2() { throw new RuntimeException("Stub!"); }

    private a_2(byte b) { throw new RuntimeException("Stub!"); }

    public static void a() { throw new RuntimeException("Stub!"); }

    private static void b() { throw new RuntimeException("Stub!"); }

    private static Certificate c() { throw new RuntimeException("Stub!"); }
}
