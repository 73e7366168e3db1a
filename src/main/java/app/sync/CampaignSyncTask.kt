/*
 * Runs a campaign sync as a scheduled task: execute asks the repository for the context to sync
 * campaigns, logs any exception instead of rethrowing it, then signals job completion when job
 * parameters were given.
 */
package app.sync

import android.content.Context
import logger.Logger
import model.JobParameters
import rtt.RepositoryProvider
import task.SdkTask
import task.TaskResult

internal class CampaignSyncTask(context: Context, private val jobParameters: JobParameters?) :
  SdkTask(context) {

  private val logTag = "RTT_1.0.03_CampaignSyncTask"

  /**
   * No precondition gates this task; it is always runnable.
   */
  override fun isRunnable(): Boolean {
    return true
  }

  override fun getTaskName(): String {
    return "RTT_CAMPAIGN_SYNC"
  }

  override fun execute(): TaskResult {
    try {
      Logger.verbose("$logTag execute() : Executing Task")
      RepositoryProvider.getRepository(context).syncCampaigns()
      Logger.verbose("$logTag execute() : Completed Task")
    } catch (e: Exception) {
      Logger.error("$logTag execute() : ", e)
    }
    // Completion is reported after a failure too, so the scheduled job finishes.
    jobParameters?.let { it.jobCompleteListener.jobComplete(it) }

    return taskResult
  }
}
