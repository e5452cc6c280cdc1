// Stand-in for Firebase's FirebaseMessaging (not served by Maven Central). The push service is not
// rebuilt: the registration token is one this stand-in makes, the same for its app until the
// process ends.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
