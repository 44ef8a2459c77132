/*
 * Looks up the documents in the Firestore "vehicles" collection whose loadingAreaId equals 0 and
 * gathers their document ids into a list. The query is asynchronous: the method returns the list
 * without waiting for it, and ids are added to that same list only when the success listener runs
 * later. A failure is only logged and leaves the list as it is.
 */
package fi.dallatra.ape.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class FirebaseService {

    public static List<String> getLoadersAvailable() {
        final List<String> loaders = new ArrayList<>();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("vehicles")
                .whereEqualTo("loadingAreaId", 0)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for(DocumentSnapshot d : queryDocumentSnapshots.getDocuments()) {
                            Log.wtf("apitest", "loader: " + d.getId());
                            loaders.add(d.getId());
                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.wtf("apitest", "FAIL "+e);
            }
        });

        return loaders;
    }
}
