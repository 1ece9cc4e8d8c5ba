// Stand-in for the in-app billing helper's result (c.e): a response code (0 = success) and a message.
package c;

public class e {
    private final int response;
    private final String message;

    public e(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The response code. */
    public int a() {
        return response;
    }

    /** Success. */
    public boolean c() {
        return response == 0;
    }

    /** Failure. */
    public boolean d() {
        return response != 0;
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
