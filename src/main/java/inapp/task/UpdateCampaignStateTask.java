/*
 * Records a shown or clicked outcome for one stored campaign and reports success when at least one
 * stored row changed. execute() loads the campaign by id and, when selfHandledOnly is set, skips
 * any campaign that is not SELF_HANDLED. It derives a new CampaignState from the current one and
 * the requested StateUpdateType, writes it through the local repository and then calls updateCache
 * on the repository.
 */
package inapp.task;

import android.content.Context;

import enums.StateUpdateType;

import executor.BaseTask;
import executor.TaskResult;

import inapp.RepositoryProvider;

import logger.Logger;

import model.CampaignState;
import model.InAppCampaign;

import repository.InAppRepository;

import utils.CoreUtils;

public class UpdateCampaignStateTask extends BaseTask {
    private String campaignId;

    private StateUpdateType state;

    /**
     * When true, the update applies only to campaigns whose stored template type is SELF_HANDLED;
     * other campaigns are left unchanged.
     */
    private boolean selfHandledOnly;

    public UpdateCampaignStateTask(Context context, String campaignId, StateUpdateType state, boolean selfHandledOnly) {
        super(context);
        this.campaignId = campaignId;
        this.state = state;
        this.selfHandledOnly = selfHandledOnly;
    }

    /**
     * Takes the state before the id, the reverse of the main constructor, and always passes false
     * for selfHandledOnly.
     */
    public UpdateCampaignStateTask(Context context, StateUpdateType state, String campaignId) {
        this(context, campaignId, state, false);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public String getTaskName() {
        return "UPDATE_CAMPAIGN_STATE_TASK";
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.debug("InApp_5.0.02_UpdateCampaignStateTask execute() : Will log updated in-app state "
                    + state + " for campaign id " + campaignId);
            // Read once so that the campaign's lastShowTime and the repository-wide last show time
            // get the same value.
            long timestamp = CoreUtils.currentMillis();
            InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
            InAppCampaign campaign = repository.localRepository.getCampaignById(campaignId);
            if (campaign == null) {
                Logger.debug("InApp_5.0.02_UpdateCampaignStateTask execute() : " +
                        "Campaign not found. Cannot update stats.");
                return taskResult;
            }

            // This check reads templateType only when selfHandledOnly is true, so with the flag
            // off a null templateType is never read here.
            if (selfHandledOnly && !campaign.campaignMeta.templateType.equals("SELF_HANDLED")) {
                Logger.debug("InApp_5.0.02_UpdateCampaignStateTask execute() : Expected template" +
                        " type was self-handled. Not a self handled campaign will ignore update.");
                return taskResult;
            }
            CampaignState stats = campaign.campaignState;
            CampaignState newStats = null;
            switch (state) {
                case SHOWN:
                    // Adds one show and stamps the time while keeping the clicked flag: a count of
                    // 2 becomes 3, and lastShowTime becomes this task's timestamp.
                    newStats = new CampaignState(stats.showCount + 1L, timestamp, stats.isClicked);
                    // Only SHOWN updates the global last show time; CLICKED leaves it untouched.
                    repository.localRepository.updateLastShowTime(timestamp);
                    break;

                case CLICKED:
                    // Marks the campaign as clicked while leaving its show count and last show
                    // time as they were.
                    newStats = new CampaignState(stats.showCount, stats.lastShowTime, true);
                    break;

                default:
                    // Any other state leaves newStats null, and that null is still passed to
                    // updateCampaignState below.
                    break;
            }

            // The row is matched by the id stored in the loaded campaign, which is not necessarily
            // the same string as the constructor argument.
            int updatedCount = repository.localRepository.updateCampaignState(newStats, campaign.campaignMeta.campaignId);
            // Called after the write whether or not any row changed.
            repository.updateCache();
            if (updatedCount > 0) {
                taskResult.setSuccess(true);
            }
            Logger.debug("InApp_5.0.02_UpdateCampaignStateTask execute() : Updated in-app state for campaign id: "
                    + campaignId + "updated campaign: " + updatedCount);
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_UpdateCampaignStateTask execute() : ", e);
        }
        return taskResult;
    }
}
