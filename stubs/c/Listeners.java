// Part of the in-app billing helper stand-in (c.d): holds the setup listener c.d.d, which Java cannot declare inside
// a class that is itself named d; c.d inherits it from here.
package c;

public interface Listeners {
    /** Setup finished. */
    interface d {
        void a(e result);
    }
}
