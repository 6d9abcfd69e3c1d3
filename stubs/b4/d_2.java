// Stand-in for the consent SDK's ConsentRequestParameters (+ Builder as a_2) under obfuscated names.
package b4;

public class d_2 {
    final boolean underAgeOfConsent;

    d_2(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static class a_2 {
        private boolean underAgeOfConsent;

        /** setTagForUnderAgeOfConsent. */
        public a_2 b(boolean underAge) {
            underAgeOfConsent = underAge;
            return this;
        }

        /** build. */
        public d_2 a() {
            return new d_2(underAgeOfConsent);
        }
    }
}
