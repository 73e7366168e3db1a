/*
 * Runs one pass that picks a campaign from the cache's generalCampaigns list and hands it to the
 * controller for display, together with its fetched payload. execute() passes through a chain of
 * gates in order: the controller's t check, the sync flag, a non-null cached list and the
 * controller's i check on that list. After the gates it asks CampaignSelector for one campaign,
 * builds a CampaignRequest for it, fetches the payload and calls the controller's f. A failed gate
 * logs and returns early, and any exception is logged before taskResult is returned.
 */
package inapp.task;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.inapp.internal.InAppController;

import executor.BaseTask;
import executor.TaskResult;

import inapp.CampaignSelector;
import inapp.InAppUtils;
import inapp.RepositoryProvider;

import java.util.List;

import logger.Logger;

import model.InAppCampaign;

import inappmodel.CampaignPayload;

import repository.InAppRepository;

import inappmodel.CampaignRequest;

public class CheckAndShowInAppTask extends BaseTask {
    /**
     * Created once in the constructor and reused by each call to execute().
     */
    private CampaignSelector campaignSelector;

    public CheckAndShowInAppTask(Context context) {
        super(context);
        this.campaignSelector = new CampaignSelector();
    }

    @Override
    public boolean isImmediate() {
        // Returns true, as ShowSelfHandledInAppTask and ShowTestInAppTask do, while
        // ShowTriggerInAppTask and UpdateCampaignStateTask return false.
        return true;
    }

    @Override
    public String getTaskName() {
        return "CHECK_AND_SHOW_IN_APP_TASK";
    }

    @Override
    public TaskResult execute() {
        try {
            InAppController controller = InAppController.getInstance();
            Logger.debug("InApp_5.0.02_ShowInAppTask execute() : started execution");
            if (!controller.t(context)) {
                Logger.debug("InApp_5.0.02_ShowInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            } else if (!controller.isInAppSynced()) {
                Logger.debug("InApp_5.0.02_ShowInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // This exit returns null instead of taskResult, so a caller that reads the result
                // must allow for null when sync is pending.
                return null;
            } else {
                InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
                // Runs after the repository is obtained and before the cached campaign list is
                // read, so the list and the selection below come after the refresh.
                InAppUtils.refreshState(context);
                List<InAppCampaign> campaigns = repository.cache.generalCampaigns;
                // Only null is rejected here. An empty list still goes on to the i check and the
                // selector.
                if (campaigns == null) {
                    Logger.debug("InApp_5.0.02_ShowInAppTask execute() : No active campaigns to show");
                    return taskResult;
                } else if (!controller.i(context, campaigns)) {
                    return taskResult;
                } else {
                    // The selector gets the candidate list, the global state from the local
                    // repository and the value of MoEHelper.b(context).a(). A null return means no
                    // candidate qualified.
                    InAppCampaign campaign = campaignSelector.selectCampaign(campaigns, repository.localRepository.getGlobalState(), MoEHelper.b(context).a());
                    if (campaign == null) {
                        Logger.debug("InApp_5.0.02_ShowInAppTask execute() : Did not find any suitable campaign to show");
                        return taskResult;
                    } else {
                        // The request carries the base request, the chosen campaign id, the
                        // controller's l() and the same MoEHelper value. The campaign's
                        // payloadContext is passed as a separate second argument.
                        CampaignPayload payload = repository.fetchCampaignPayload(new CampaignRequest(repository.localRepository.getBaseRequest(), campaign.campaignMeta.campaignId, controller.l(), MoEHelper.b(context).a()), campaign.campaignMeta.deliveryInfo.payloadContext);
                        if (payload == null) {
                            Logger.debug("InApp_5.0.02_ShowInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
                            return taskResult;
                        } else {
                            // This task never calls setSuccess, so every exit returns taskResult
                            // exactly as BaseTask holds it.
                            controller.f(context, campaign, payload);
                            Logger.debug("InApp_5.0.02_ShowInAppTask execute() : execution complete");
                            return taskResult;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_ShowInAppTask execute() : Exception ", e);
        }
        return taskResult;
    }
}
