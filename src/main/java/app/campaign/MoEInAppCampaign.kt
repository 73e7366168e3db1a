package app.campaign

import action.CustomAction
import action.NavigationAction

/**
 * This class contains information about the campaign. Additionally,
 * this class also contains extra information about the campaign that
 * needs to be handled by the app. Example: self-handled payloads and
 * custom actions.
 */
class MoEInAppCampaign @JvmOverloads constructor(
  val campaignId: String,
  val campaignName: String,
  val customAction: CustomAction? = null,
  val selfHandledCampaign: SelfHandledCampaign? = null,
  val navigationAction: NavigationAction? = null
) {
  /**
   * Lets Java callers pass only a self-handled campaign; the custom and navigation actions stay
   * null.
   */
  constructor(
    campaignId: String,
    campaignName: String,
    selfHandledCampaign: SelfHandledCampaign?
  ) : this(
    campaignId = campaignId,
    campaignName = campaignName,
    selfHandledCampaign = selfHandledCampaign,
    customAction = null,
    navigationAction = null
  )

  /**
   * Lets Java callers pass only a navigation action; the custom action and self-handled campaign
   * stay null.
   */
  constructor(
    campaignId: String,
    campaignName: String,
    navigationAction: NavigationAction?
  ) : this(
    campaignId = campaignId,
    campaignName = campaignName,
    selfHandledCampaign = null,
    customAction = null,
    navigationAction = navigationAction
  )

  override fun toString(): String {
    return "MoEInAppCampaign(campaignId='$campaignId', " +
      "campaignName='$campaignName', customAction=$customAction, " +
      "selfHandledCampaign=$selfHandledCampaign, navigationAction=$navigationAction)"
  }
}
