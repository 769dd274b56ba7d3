// Stand-in for Cloud Firestore's Query (firebase-firestore, not served here): reads a collection of
// the in-memory store, its documents ordered by id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String path;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<QuerySnapshot> get(Source source) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.readCollection(path).entrySet()) {
            documents.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
