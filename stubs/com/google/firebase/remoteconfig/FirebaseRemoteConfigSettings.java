// Stand-in for Firebase Remote Config's settings (+ Builder) (not served here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long seconds;

    FirebaseRemoteConfigSettings(long seconds) {
        this.seconds = seconds;
    }

    public static class Builder {
        private long seconds = 60;

        /** The fetch interval/timeout setter under its obfuscated name. */
        public Builder d(long seconds) {
            this.seconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(seconds);
        }
    }
}
