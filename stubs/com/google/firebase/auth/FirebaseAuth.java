// Stand-in for Firebase Authentication (com.google.firebase.auth), not the real one. Sign-in with a
// phone credential: succeeds with the signed-in user when the credential's code is the one
// PhoneAuthProvider sent for its verification id, else fails with
// FirebaseAuthInvalidCredentialsException. On a server (as the Admin SDK): verifyIdToken checks a
// signed-in user's ID token and gives the phone number it proves.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** ID tokens given to signed-in users, with the phone number each proves. */
    private static final Map<String, String> idTokens = new ConcurrentHashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verify(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        FirebaseUser user = new FirebaseUser(phoneNumber);
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    static String issueIdToken(String phoneNumber) {
        String token = UUID.randomUUID().toString();
        idTokens.put(token, phoneNumber);
        return token;
    }

    /**
     * The token's claims ("phone_number"); a token not given to a signed-in user is refused with an
     * IllegalArgumentException, which needs no Android classes on a server.
     */
    public FirebaseToken verifyIdToken(String idToken) {
        String phoneNumber = idToken == null ? null : idTokens.get(idToken);
        if (phoneNumber == null) {
            throw new IllegalArgumentException("The ID token is invalid.");
        }
        return new FirebaseToken(phoneNumber);
    }
}
