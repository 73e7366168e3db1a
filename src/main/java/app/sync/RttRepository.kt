/*
 * Chooses a trigger campaign for an event and keeps local campaign data in step with the server.
 * syncCampaigns stores fetched campaigns and settings, then refreshes the shared
 * TriggerEventCache; getCampaignToShow validates stored campaigns for an event and evaluates their
 * conditions; onCampaignShown records a display.
 */
package app.sync

import config.ConfigCache
import evaluator.ConditionEvaluator
import local.LocalRepository
import logger.Logger
import model.Event
import network.SyncRequest
import network.UisData
import network.UisRequest
import remote.RemoteRepository
import rtt.CampaignValidator
import rtt.SyncState
import time.TimeUtils
import trigger.TriggerCampaign
import utils.AttributeUtils
import utils.EventUtils
import java.util.TimeZone

/**
 * Unqualified calls such as getConfig, insertCampaign or requestSync are forwarded by interface
 * delegation to the remote or local instance.
 */
internal class RttRepository(
  private val remoteRepository: RemoteRepository,
  private val localRepository: LocalRepository,
  private val cache: TriggerEventCache,
  sdkConfig: com.moengage.core.b_2
) : RemoteRepository by remoteRepository, LocalRepository by localRepository {
  private val logTag = "RTT_1.0.03_RttRepository"

  /**
   * Any exception while converting or evaluating returns false, so the campaign counts as not
   * matching.
   */
  private fun isConditionSatisfied(dataPoint: Event, campaign: TriggerCampaign): Boolean {
    try {
      val properties = AttributeUtils.toJson(dataPoint.eventAttributes)
      Logger.verbose("$logTag hasConditionSatisfied() : condition: ${campaign.getTrigger().getCondition()} \n attributes: $properties")
      return ConditionEvaluator(campaign.getTrigger().getCondition(), properties).evaluate()
    } catch (e: Exception) {
      Logger.error("$logTag hasConditionSatisfied() : ", e)
    }
    return false
  }

  /**
   * State is updated before insertCampaign so the stored copy holds it; a show count of 2 is saved
   * as 3.
   */
  fun onCampaignShown(campaign: TriggerCampaign, time: Long) {
    setLastShownTime(time)
    campaign.getState().setLastShowTime(time)
    campaign.getState().setShowCount(campaign.getState().getShowCount() + 1)
    insertCampaign(campaign)
  }

  fun getTriggerEventCache() = cache

  fun requestUisForCampaign(campaign: TriggerCampaign, dataPoint: Event): UisData? {
    val config = getConfig()
    val campaignId = campaign.getCampaignId()
    val attributes = EventUtils.getDataPointJson(dataPoint.eventName, dataPoint.eventAttributes)
    val timeZone = TimeZone.getDefault().id

    // Sends the event as JSON with the default time zone id; failure yields null.
    val request = UisRequest(config, campaignId, attributes, timeZone)
    val response = fetchUisCampaign(request)
    if (response.isSuccessful()) {
      return response.getData()
    }
    return null
  }

  fun getCampaignToShow(dataPoint: Event): TriggerCampaign? {
    try {
      val campaigns = getCampaignsForEvent(dataPoint.eventName)
      if (campaigns.isEmpty()) {
        return null
      }
      Logger.verbose("$logTag getCampaignToShow() : Campaigns for event $campaigns")

      val validator = CampaignValidator()
      val syncInterval = getSyncInterval()
      val currentTime = TimeUtils.currentMillis()
      // Returns the first stored campaign that is valid and matches, all checks sharing one
      // currentTime; with A invalid, B valid but unmatched and C matching, C is returned.
      campaigns.forEach { campaign ->
        if (validator.isValid(campaign, syncInterval, currentTime)) {
          if (isConditionSatisfied(dataPoint, campaign)) {
            return campaign
          }
        }
      }
      Logger.verbose("$logTag getCampaignToShow() : Did not find a valid campaign.")
    } catch (e: Exception) {
      Logger.error("$logTag getCampaignToShow() : ", e)
    }
    return null
  }

  fun syncCampaigns() {
    val config = getConfig()
    val eventNames = getEventNames()
    val syncInterval = getSyncInterval()
    val timeZone = TimeZone.getDefault().id

    val syncRequest = SyncRequest(config, eventNames, syncInterval, timeZone)
    try {
      // Checks run after the request is built; while blocked or disabled no network call is made.
      if (!ConfigCache.getConfig().isAppEnabled() || !ConfigCache.getConfig().isRttEnabled()) {
        Logger.verbose("$logTag syncCampaigns() : Account or feature blocked will not make api call.")
        return
      }

      if (!getStats().isEnabled()) {
        Logger.verbose("$logTag syncCampaigns() : SDK disabled.")
        return
      }
      Logger.verbose("$logTag syncCampaigns() : Will sync campaigns")

      val syncResponse = requestSync(syncRequest)
      if (!syncResponse.isSuccessful()) {
        return
      }
      // A failed or empty response leaves stored settings and campaigns untouched.
      val response = syncResponse.getData() ?: return

      setSyncInterval(response.getSyncInterval())
      setDndTime(response.getDndTime())
      setLastSyncTime(TimeUtils.currentMillis())
      SyncState.setSyncCompleted(true)
      saveCampaigns(response.getCampaigns())
      removeExpiredCampaigns()

      // Shadows the earlier eventNames; the cache set is replaced with names read after saving.
      val eventNames = getTriggerEventNames()
      cache.triggerEvents = eventNames
      Logger.verbose("$logTag syncCampaigns() : Trigger Events: ${cache.triggerEvents}")
    } catch (e: Exception) {
      Logger.error("$logTag syncCampaigns() : ", e)
    }
  }
}
