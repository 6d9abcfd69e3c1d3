// Stand-in for Play Billing's ConsumeParams (+ Builder as a_2) under its obfuscated name.
package g1;

public class c_2 {
    public final String purchaseToken;

    c_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder. */
    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private String purchaseToken;

        /** setPurchaseToken. */
        public a_2 b(String token) {
            purchaseToken = token;
            return this;
        }

        /** build. */
        public c_2 a() {
            return new c_2(purchaseToken);
        }
    }
}
