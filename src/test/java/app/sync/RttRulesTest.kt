/*
 * Tests RttRepository's sync gating and storage, and CampaignValidator's rules. A hand-written
 * RemoteRepository counts sync calls and returns whatever result the test sets. The repository is
 * built from that remote, a LocalRepositoryImpl on the Robolectric application, a fresh
 * TriggerEventCache and the config from b_2.a(). The assertions read back both the local store and
 * the cache to see what a sync changed. Tests turn config switches off, and all of them are set
 * back on after each test.
 */
package app.sync

import com.moengage.core.b_2
import local.LocalRepositoryImpl
import network.NetworkResult
import network.SyncRequest
import network.SyncResponse
import network.UisData
import network.UisRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.RemoteRepository
import rtt.CampaignValidator
import rtt.DndTime
import trigger.CampaignState
import trigger.TriggerCampaign

@RunWith(RobolectricTestRunner::class)
class RttRulesTest {
  /**
   * Captured once, so every expiry, last-show and update time below is an offset from the same
   * instant that the validator is given.
   */
  private val now = System.currentTimeMillis()
  private val config = b_2.a()
  private val local = LocalRepositoryImpl(RuntimeEnvironment.getApplication(), config)
  /**
   * Each sync request increments calls before returning the preset result, and every UIS fetch
   * fails.
   */
  private val remote = object : RemoteRepository {
    var calls = 0
    var result: NetworkResult<SyncResponse> = NetworkResult.failure()
    override fun requestSync(request: SyncRequest) = result.also { calls++ }
    override fun fetchUisCampaign(request: UisRequest) = NetworkResult.failure<UisData>()
  }
  private val repository = RttRepository(remote, local, TriggerEventCache(), config)

  /**
   * Every campaign allows 2 shows, a 60-second minimum delay and a 60-second max sync delay, so
   * tests vary only the id, the event and the expiry.
   */
  private fun campaign(id: String, event: String, expiry: Long) = TriggerCampaign.fromJson(JSONObject(
    """{"campaign_id":"$id","trigger":{"event_name":"$event"},"expiry_time":$expiry,
       "delivery_controls":{"max_count":2,"minimum_delay":60,"max_sync_delay_time":60}}"""))

  /**
   * A successful sync with a 30,000 ms interval and a do-not-disturb window from 22:00 to 07:00.
   */
  private fun goodSync(vararg campaigns: TriggerCampaign) =
    NetworkResult.success(SyncResponse(30_000, DndTime("22:00", "07:00"), campaigns.toList()))

  @After
  fun enableAll() {
    config.setAppEnabled(true); config.setRttEnabled(true); config.setSdkEnabled(true)
  }

  @Test
  fun syncAsksTheServerOnlyWhenAppFeatureAndSdkAreOn() {
    remote.result = goodSync(campaign("a", "ADDED", now + 100_000))
    // Each switch is turned off on its own, a sync is attempted, and the switch is turned back on,
    // so any one of the three is enough to block the server call.
    listOf<(Boolean) -> Unit>(config::setAppEnabled, config::setRttEnabled, config::setSdkEnabled).forEach {
      it(false)
      repository.syncCampaigns()
      it(true)
    }
    // Zero calls and no stored events prove that every blocked sync stopped before the remote.
    assertEquals(0, remote.calls)
    assertTrue(local.getEventNames().isEmpty())
    repository.syncCampaigns()
    assertEquals(1, remote.calls)
    assertEquals(setOf("ADDED"), local.getEventNames())
  }

  @Test
  fun syncPrunesExpiredCampaignsAndAFailedSyncLeavesStoredStateAlone() {
    // An already stored expired campaign is pruned by a successful sync too, not only expired
    // entries in the response.
    local.insertCampaign(campaign("stored-old", "OLD", now - 1))
    remote.result = goodSync(campaign("a", "ADDED", now + 100_000), campaign("b", "GONE", now - 1))
    repository.syncCampaigns()
    assertEquals(setOf("ADDED"), local.getEventNames())
    assertEquals(setOf("ADDED"), repository.getTriggerEventCache().triggerEvents)
    // The sync interval and do-not-disturb window are taken from the response and stored.
    assertEquals(30_000L, local.getSyncInterval())
    assertEquals(DndTime("22:00", "07:00"), local.getDndTime())
    val syncedAt = local.getLastSyncTime()

    remote.result = NetworkResult.failure()
    repository.syncCampaigns()
    // The count of 2 shows the failed sync did reach the remote, yet the events, cache, interval
    // and last sync time all stay as the good sync left them.
    assertEquals(2, remote.calls)
    assertEquals(setOf("ADDED"), local.getEventNames())
    assertEquals(setOf("ADDED"), repository.getTriggerEventCache().triggerEvents)
    assertEquals(30_000L, local.getSyncInterval())
    assertEquals(syncedAt, local.getLastSyncTime())
  }

  @Test
  fun validatorChecksExpiryShowLimitMinimumDelayAndSyncAge() {
    val validator = CampaignValidator()
    // The defaults describe a campaign expiring in a second, never shown, updated now, and each
    // assertion below changes one field from them.
    fun valid(expiry: Long = now + 1000, count: Int = 0, lastShow: Long = 0, updated: Long = now) =
      validator.isValid(campaign("c", "E", expiry).apply {
        state = CampaignState(lastShow, count); lastUpdatedTime = updated
      }, 10_000, now)
    // Passing 10,000 as the second argument makes the sync-age limit 60,000 + 10,000 = 70,000 ms.
    assertTrue(valid())
    // Every limit is met exactly: expiry equals now, 1 of 2 shows used, last show exactly 60,000
    // ms ago, and the update exactly 70,000 ms ago. All pass, so each bound is inclusive.
    assertTrue(valid(expiry = now, count = 1, lastShow = now - 60_000, updated = now - 70_000))
    assertFalse(valid(expiry = now - 1))
    // Two shows reach max_count 2.
    assertFalse(valid(count = 2))
    // One millisecond short of the 60-second minimum delay.
    assertFalse(valid(lastShow = now - 59_999))
    // One millisecond past the 70,000 ms sync-age limit.
    assertFalse(valid(updated = now - 70_001))
  }
}
