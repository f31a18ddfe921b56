// Stand-in for Firebase Authentication (com.google.firebase.auth), not the real one: the user a
// phone sign-in signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** An ID token for this user, which a server checks with FirebaseAuth.verifyIdToken. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.issueIdToken(phoneNumber)));
    }
}
