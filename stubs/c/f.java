// Stand-in for the in-app billing helper's purchase (c.f): its sku and purchase token.
package c;

public class f {
    private final String sku;
    private final String token;

    public f(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    /** The sku. */
    public String a() {
        return sku;
    }

    /** The purchase token. */
    public String b() {
        return token;
    }
}
