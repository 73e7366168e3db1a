/*
 * Runs the sync task against the server and then takes the repository through one event's life:
 * which campaign is picked for it, what content the server fills in, and how a recorded show
 * changes the next pick. The task reports completion by passing its JobParameters to the callback
 * given to that object's constructor. The second test passes null instead and checks that a sync
 * still adds events when some campaigns are already stored.
 */
package app.sync

import model.Event
import model.JobParameters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rtt.RepositoryProvider
import trigger.TriggerCampaign

/** Runs against the engagement backend stand-in (stubs/backend, device_trigger in campaigns.json). */
@RunWith(RobolectricTestRunner::class)
class CampaignSyncTaskTest {

  @Test
  fun syncsThenFindsShowsAndFetchesTheCampaignForAnEvent() {
    val context = RuntimeEnvironment.getApplication()
    var completed: JobParameters? = null
    // The callback stores whatever the task hands back, so the assertSame below proves that the
    // task finished and returned this very job object.
    val job = JobParameters(null) { completed = it }
    CampaignSyncTask(context, job).execute()
    assertSame(job, completed)

    val repository = RepositoryProvider.getRepository(context)
    // The server's expired campaign (flu_info_viewed) is dropped.
    assertEquals(setOf("cart_added", "appointment_booked"), repository.getTriggerEventCache().triggerEvents)

    val bigCart = Event("cart_added", mapOf("amount" to 800))
    // The same event name picks rtt_cart_big at amount 800 and rtt_cart_help at amount 100, so the
    // choice depends on the event's attributes and not only on its name.
    val campaign = repository.getCampaignToShow(bigCart)!!
    assertEquals("rtt_cart_big", campaign.campaignId)
    assertEquals("rtt_cart_help", repository.getCampaignToShow(Event("cart_added", mapOf("amount" to 100)))!!.campaignId)
    // An event with no synced campaign gives null.
    assertNull(repository.getCampaignToShow(Event("app_opened", null)))

    val content = repository.requestUisForCampaign(campaign, bigCart)!!
    assertEquals("Your cart of 800 qualifies for free delivery.", content.payload.getString("message"))
    // With an event that the campaign does not trigger on, no content comes back.
    assertNull(repository.requestUisForCampaign(campaign, Event("app_opened", null)))

    // Its one show is used up, so the next campaign for the event comes up.
    repository.onCampaignShown(campaign, System.currentTimeMillis())
    assertEquals("rtt_cart_help", repository.getCampaignToShow(bigCart)!!.campaignId)
  }

  @Test
  fun aSyncWithCampaignsForOneEventStoredBringsTheOtherEventsToo() {
    val context = RuntimeEnvironment.getApplication()
    val repository = RepositoryProvider.getRepository(context)
    // One campaign is stored before any sync, so the event name set starts with a single entry,
    // and the sync below must still add the server's other events.
    repository.insertCampaign(TriggerCampaign.fromJson(JSONObject(
      """{"campaign_id":"rtt_cart_big","trigger":{"event_name":"cart_added"},"expiry_time":"2099-12-31T23:59:59.000Z"}""")))
    assertEquals(setOf("cart_added"), repository.getEventNames())

    // Null job parameters: the task runs with no completion callback.
    CampaignSyncTask(context, null).execute()
    assertEquals(setOf("cart_added", "appointment_booked"), repository.getTriggerEventCache().triggerEvents)
    assertEquals("rtt_booking_reminder", repository.getCampaignToShow(Event("appointment_booked", null))!!.campaignId)
  }
}
