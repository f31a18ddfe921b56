// Stand-in for Firebase Authentication (com.google.firebase.auth), not the real one. Phone
// verification: verifyPhoneNumber checks the number (E.164, e.g. +4915112345678), "sends" a
// six-digit code (the one in the system property firebase.auth.smsCode, else a random one; the
// SMS is written to the log) and answers onCodeSent with a new verification id; a malformed number
// gets onVerificationFailed with FirebaseAuthInvalidCredentialsException. Callbacks run on the
// main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Codes sent and not used yet, by verification id: {phone number, code}. */
    private static final Map<String, String[]> sent = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }

    /** Lets the caller ask for the code to be sent again. */
    public static class ForceResendingToken {
        final String phoneNumber;

        ForceResendingToken(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !E164.matcher(phoneNumber).matches()) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber)));
            return;
        }
        if (token != null) {
            // A resend replaces the codes sent to that number before.
            sent.values().removeIf(s -> s[0].equals(token.phoneNumber));
        }
        String code = System.getProperty("firebase.auth.smsCode");
        if (code == null || code.isEmpty()) code = String.format("%06d", RANDOM.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        sent.put(verificationId, new String[]{phoneNumber, code});
        Log.i(TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken(phoneNumber)));
    }

    /** The phone number the credential proves, or null when its code is not the one sent. */
    static String verify(PhoneAuthCredential credential) {
        String[] s = credential.verificationId == null ? null : sent.get(credential.verificationId);
        if (s == null || !s[1].equals(credential.smsCode)) return null;
        sent.remove(credential.verificationId);
        return s[0];
    }
}
