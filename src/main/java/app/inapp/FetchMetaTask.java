/*
 * Background task that syncs in-app campaign metadata for its app when SyncEvaluator says a sync
 * is due. A successful fetch wipes local data, rebuilds the repository cache and re-registers
 * every campaign with the shared InAppController. The controller is then told that the sync
 * finished.
 */
package app.inapp;

import android.content.Context;

import campaign.CampaignMeta;

import com.moengage.inapp.internal.InAppController;

import executor.SdkTask;
import executor.TaskResult;

import logger.Logger;

import repository.InAppRepository;

import inapp.RepositoryProvider;
import sync.SyncEvaluator;

import utils.CoreUtils;

public class FetchMetaTask extends SdkTask {

	public FetchMetaTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun() {
		// There is no precondition here; execute() decides through SyncEvaluator whether any work
		// happens.
		return true;
	}

	@Override
	public String getTag() {
		return "FETCH_IN_APP_META_TASK";
	}

	@Override
	public TaskResult execute() {
		try {
			Logger.info("InApp_5.0.02_FetchMetaTask execute() : Fetching InApp Meta");

			SyncEvaluator syncEvaluator = new SyncEvaluator();
			InAppRepository repository = RepositoryProvider.getInstance().getRepository(appId);

			final InAppController inAppController = InAppController.getInstance();

			if (!syncEvaluator.isSyncRequired(repository.localRepository.getLastSyncTime(), CoreUtils.currentMillis(), repository.localRepository.getSyncInterval(), inAppController.isInAppSynced())) {
				Logger.info("InApp_5.0.02_FetchMetaTask execute() : Serve sync not required. Next Sync will happen at: " + CoreUtils.getFormattedTime(repository.localRepository.getLastSyncTime()));
				return taskResult;
			}

			boolean result = repository.fetchMeta();

            if(result){
                repository.localRepository.clearData();

                repository.updateCache();

				// Stats are reset before the loop, so each campaign from getCampaigns() is passed
				// to updateCampaign only after the reset.
				inAppController.resetCampaignStats(appId);

				for (CampaignMeta campaignMeta : inAppController.getCampaigns()) {
					inAppController.updateCampaign(appId, campaignMeta);
				}
            }
			// Reached after both a failed and a successful fetch, but not after the early return
			// or an exception; the task's success mirrors fetchMeta()'s result.
			inAppController.onSyncComplete();
			taskResult.setSuccess(result);

			Logger.info("InApp_5.0.02_FetchMetaTask execute() : Task Complete");
		} catch (Exception e) {
			Logger.error("InApp_5.0.02_FetchMetaTask execute() : Exception ", e);
		}
		return taskResult;
	}
}
