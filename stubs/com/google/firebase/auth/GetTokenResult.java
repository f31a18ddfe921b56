// Stand-in for Firebase Authentication (com.google.firebase.auth), not the real one: a signed-in
// user's ID token, which proves that user's phone number to a server.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
