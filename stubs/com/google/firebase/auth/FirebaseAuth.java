// Stand-in for Firebase Authentication's client (com.google.firebase:firebase-auth), which no
// registry here serves. It signs in with a custom token that the Functions stand-in minted (kept in
// the Firestore stand-in's "customTokens" collection) and holds the signed-in user in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        DocumentSnapshot minted = token == null || token.isEmpty() || token.contains("/") ? null
                : FirebaseFirestore.getInstance().collection("customTokens").document(token).get().getResult();
        if (minted == null || !minted.exists()) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect or it was not issued here"));
        }
        FirebaseUser user = new FirebaseUser((String) minted.getData().get("uid"));
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public String toString() {
                return "AuthResult{uid=" + user.getUid() + "}";
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
