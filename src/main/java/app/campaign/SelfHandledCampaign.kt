/*
 * Holds a self-handled campaign's payload, dismiss interval and cancellable flag, with value
 * equality over all three fields.
 */
package app.campaign

/**
 * Represents the data related to a self handled campaign.
 */
class SelfHandledCampaign(
  val payload: String,
  val dismissInterval: Long,
  val isCancellable: Boolean
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SelfHandledCampaign) return false

    if (payload != other.payload) return false
    if (dismissInterval != other.dismissInterval) return false
    if (isCancellable != other.isCancellable) return false

    return true
  }

  /**
   * Combines the fields with the usual multiply-by-31 scheme, mapping true to 1 and false to 0, so
   * objects equal under equals always hash alike.
   */
  override fun hashCode(): Int {
    var result = payload.hashCode()
    result = 31 * result + dismissInterval.hashCode()
    result = 31 * result + (if (isCancellable) 1 else 0)
    return result
  }

  override fun toString(): String {
    return "SelfHandledCampaign(payload=$payload, dismissInterval=$dismissInterval, " +
      "isCancellable=$isCancellable)"
  }
}
