// Stand-in for Firebase Authentication: signed out unless a test signs a user in with signInForTest.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() { return instance; }

    public FirebaseUser getCurrentUser() { return user; }

    public void signOut() { user = null; }

    /** Test hook: signs in a user as the sign-in screen would. */
    public void signInForTest(String uid, boolean emailVerified, String idToken) {
        user = new FirebaseUser(uid, emailVerified, idToken);
    }
}
