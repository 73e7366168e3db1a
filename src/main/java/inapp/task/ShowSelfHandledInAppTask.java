/*
 * Finds one self-handled campaign and passes its fetched payload to the controller's D instead of
 * building a view. execute() reads the controller, the repository and the registered
 * InAppMessageListener up front. It then checks in order the controller's t, the sync flag and a
 * non-null listener, and reads the cache's selfHandledCampaigns list. It selects a campaign with
 * CampaignSelector and fetches the payload through fetchSelfHandledPayload. Success is set only
 * after the payload has been handed on.
 */
package inapp.task;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.inapp.internal.InAppController;

import executor.BaseTask;
import executor.TaskResult;

import inapp.CampaignSelector;
import inapp.RepositoryProvider;

import java.util.List;

import listeners.InAppMessageListener;

import logger.Logger;

import model.InAppCampaign;

import inappmodel.CampaignPayload;

import registry.ListenerRegistry;

import repository.InAppRepository;

import inappmodel.CampaignRequest;

public class ShowSelfHandledInAppTask extends BaseTask {
    private CampaignSelector campaignSelector;

    public ShowSelfHandledInAppTask(Context context) {
        super(context);
        this.campaignSelector = new CampaignSelector();
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public String getTaskName() {
        return "CHECK_AND_SHOW_SELF_HANDLED_IN_APP_TASK";
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.debug("ShowSelfHandledInAppTask execute() : started execution");
            InAppController controller = InAppController.getInstance();
            InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
            // The listener is read before any gate runs, but it is checked only after the t and
            // sync checks pass.
            InAppMessageListener listener = ListenerRegistry.getInstance().getInAppMessageListener();
            if (!controller.t(context)) {
                Logger.debug("ShowSelfHandledInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            } else if (!controller.isInAppSynced()) {
                Logger.debug("ShowSelfHandledInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // Returns null rather than taskResult while sync is pending, as
                // CheckAndShowInAppTask does.
                return null;
            } else if (listener == null) {
                Logger.warn("ShowSelfHandledInAppTask execute() : InAppMessageListener not set. Cannot pass self-handled callback, ignoring request.");
                return taskResult;
            } else {
                // Unlike CheckAndShowInAppTask, this path calls neither refreshState nor the
                // controller's i check before selecting.
                List<InAppCampaign> campaigns = repository.cache.selfHandledCampaigns;
                if (campaigns == null) {
                    Logger.debug("ShowSelfHandledInAppTask execute() : No active campaigns to show");
                    return taskResult;
                }
                // Selection uses the same three inputs as the general task: the candidate list,
                // the global state and the MoEHelper value.
                InAppCampaign campaign = campaignSelector.selectCampaign(campaigns, repository.localRepository.getGlobalState(), MoEHelper.b(context).a());
                if (campaign == null) {
                    Logger.debug("ShowSelfHandledInAppTask execute() : Did not find any suitable campaign to show");
                    return taskResult;
                }
                // The self-handled fetch takes only the request; no payloadContext is passed,
                // unlike fetchCampaignPayload.
                CampaignPayload payload = repository.fetchSelfHandledPayload(new CampaignRequest(repository.localRepository.getBaseRequest(), campaign.campaignMeta.campaignId, controller.l(), MoEHelper.b(context).a()));
                if (payload == null) {
                    Logger.debug("ShowSelfHandledInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
                    return taskResult;
                }
                controller.D(payload);
                // Runs only after D returns; if D throws, the catch logs the error and success is
                // not set.
                taskResult.setSuccess(true);
                Logger.debug("ShowSelfHandledInAppTask execute() : execution completion");
                return taskResult;
            }
        } catch (Exception e) {
            Logger.error("ShowSelfHandledInAppTask execute() : ", e);
        }
        return taskResult;
    }
}
