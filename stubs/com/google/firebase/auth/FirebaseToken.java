// Stand-in for the Firebase Admin SDK (com.google.firebase.auth), not the real one: the claims of an
// ID token that a server verified.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.Map;

public class FirebaseToken {
    private final Map<String, Object> claims;

    FirebaseToken(String phoneNumber) {
        claims = Collections.singletonMap("phone_number", phoneNumber);
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
