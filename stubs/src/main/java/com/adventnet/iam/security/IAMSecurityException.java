// Stands in for the host's security refusal.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    public IAMSecurityException(String errorCode) {
        super(errorCode);
    }
}
