// Stands in for the host's authenticator: the kinds of sign-in a request is marked with.
package com.adventnet.iam.security;

public class Authenticator {

    public enum AUTH_TYPE {
        PASSWORD("password");

        private final String value;

        AUTH_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
