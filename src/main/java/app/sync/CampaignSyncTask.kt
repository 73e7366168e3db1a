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
      // Completion is reported only if no exception escaped the sync; after a failure the listener
      // is never called.
      jobParameters?.let { it.jobCompleteListener.jobComplete(it) }
      Logger.verbose("$logTag execute() : Completed Task")
    } catch (e: Exception) {
      Logger.error("$logTag execute() : ", e)
    }

    // Returned whether the sync succeeded or failed.
    return taskResult
  }
}
