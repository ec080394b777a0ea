// Stand-in for Firebase Authentication's FirebaseUser: a signed-in account with its uid and id token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid, idToken;
    private final boolean emailVerified;

    FirebaseUser(String uid, boolean emailVerified, String idToken) {
        this.uid = uid; this.emailVerified = emailVerified; this.idToken = idToken;
    }

    public String getUid() { return uid; }

    public boolean isEmailVerified() { return emailVerified; }

    /**
     * Ignores forceRefresh, unlike Firebase, which then refreshes.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) { return Tasks.forResult(new GetTokenResult(idToken)); }
}
