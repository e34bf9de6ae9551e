/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is served only as
 * androidx builds that cannot live beside the support library. It has no Firebase project to
 * register with: the token is a random instance id made once per process, which is what
 * tools/Log puts into the support mail so a request can be told apart.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }
}
