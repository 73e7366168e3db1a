/*
 * Runs FetchMetaTask against the configured backend and checks what a successful sync stores and
 * caches. It then checks that a skipped sync and a failed sync both report no success and leave
 * the stored campaigns in place. A second test traces SyncEvaluator's due rule.
 */
package app.inapp;

import static org.junit.Assert.*;

import android.content.Context;


import com.moengage.inapp.internal.InAppController;

import inapp.RepositoryProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import repository.InAppRepository;
import sync.SyncEvaluator;

/** The in-app meta sync against the backend stand-in, and the sync-due rule. */
@RunWith(RobolectricTestRunner.class)
public class FetchMetaTaskTest {

    @Test
    public void syncsWhenDueAndKeepsCampaignsAfterAFailedFetch() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new FetchMetaTask(context).execute().isSuccess());
        InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
        assertEquals(4, repository.localRepository.getAllCampaigns().size());
        assertEquals(2, repository.cache.generalCampaigns.size());
        assertTrue(repository.cache.triggerEvents.contains("cart_added"));
        assertTrue(InAppController.getInstance().isInAppSynced());
        assertEquals(4, InAppController.getInstance().getRegisteredCampaigns().size());
        long lastSync = repository.localRepository.getLastSyncTime();
        assertTrue(lastSync > 0);

        // RestUtils.getBaseUrl reads the system property before the env var and the default, so
        // each fetch now goes to port 1 on the loopback address and is expected to fail.
        System.setProperty("moe.base.url", "http://127.0.0.1:1");
        try {
            // Not due: nothing is fetched, the result stays unsuccessful.
            assertFalse(new FetchMetaTask(context).execute().isSuccess());
            // Due (interval passed) but the fetch fails: the stored campaigns stay.
            context.getSharedPreferences("moe_inapp_" + context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putLong("last_sync_time", 1).commit();
            assertFalse(new FetchMetaTask(context).execute().isSuccess());
            assertEquals(4, repository.localRepository.getAllCampaigns().size());
        } finally {
            // Cleared in finally so that later tests fall back to the env var or the default URL.
            System.clearProperty("moe.base.url");
        }
    }

    @Test
    public void syncDueRule() {
        SyncEvaluator evaluator = new SyncEvaluator();
        // Not yet synced in this process, so a sync is due whatever the times are.
        assertTrue(evaluator.isSyncRequired(1000, 1500, 900, false));
        assertFalse(evaluator.isSyncRequired(1000, 1500, 900, true));
        // 1000 + 900 = 1900 is not strictly less than 1900, so no sync is due; at 1901 one is.
        assertFalse(evaluator.isSyncRequired(1000, 1900, 900, true));
        assertTrue(evaluator.isSyncRequired(1000, 1901, 900, true));
    }
}
