/*
 * Writes three vehicle documents to the Firestore vehicles collection with different loadingAreaId
 * values, asks the service for available loaders and expects the ids whose loading area is zero,
 * whether stored as a long or an int. The returned list fills asynchronously, so the test polls it
 * before comparing, and the documents are deleted afterwards so they do not stay in the collection
 * for later tests.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;

import com.google.firebase.firestore.FirebaseFirestore;

import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.firebase.FirebaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** FirebaseService.getLoadersAvailable(), vehicles without a loading area from the Firestore stand-in. */
public class FirebaseServiceTest extends AppTestBase {

    private static void vehicle(String id, Object loadingAreaId) throws Exception {
        Map<String, Object> v = new HashMap<>();
        v.put("name", "CAR-" + id);
        v.put("state", "Free");
        v.put("companyId", "2");
        v.put("loadingAreaId", loadingAreaId);
        // The write is not waited on; the query in the test relies on seeing it by the time it is
        // answered.
        FirebaseFirestore.getInstance().collection("vehicles").document(id).set(v);
    }

    @Test
    public void vehiclesWithoutLoadingAreaAreListed() throws Exception {
        vehicle("901", 0L);
        // A nonzero loading area, so vehicle 902 must stay out of the list.
        vehicle("902", 3);
        vehicle("903", 0);
        try {
            List<String> loaders = FirebaseService.getLoadersAvailable();
            // Waits only until two entries have arrived; sorting before the comparison removes any
            // dependence on result order.
            waitFor("query answered", () -> loaders.size() >= 2);
            assertEquals(List.of("901", "903"), loaders.stream().sorted().toList());
        } finally {
            for (String id : new String[] {"901", "902", "903"}) {
                FirebaseFirestore.getInstance().collection("vehicles").document(id).delete();
            }
        }
    }
}
