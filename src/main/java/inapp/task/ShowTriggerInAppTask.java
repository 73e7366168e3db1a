/*
 * Decides whether a tracked event should show an in-app and, if so, which campaign. execute()
 * checks the controller's t and the sync flag, refreshes state and confirms that the event name is
 * in the cache's triggerEvents set. It then loads that event's campaigns from the local repository
 * and keeps those whose trigger filters match the event attributes through evaluateCondition. The
 * matches go through the controller's i check and CampaignSelector, and the payload is fetched
 * with trigger metadata attached. A self-handled payload goes to the controller's D, and any other
 * goes to f.
 */
package inapp.task;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.inapp.internal.InAppController;

import converters.JsonConverter;

import evaluator.ConditionEvaluator;

import events.Event;

import executor.BaseTask;
import executor.TaskResult;

import inapp.CampaignSelector;
import inapp.InAppUtils;
import inapp.RepositoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import logger.Logger;

import model.InAppCampaign;
import model.Trigger;

import inappmodel.CampaignPayload;
import payload.TriggerRequestMeta;

import repository.InAppRepository;

import inappmodel.CampaignRequest;

import utils.CoreUtils;

public class ShowTriggerInAppTask extends BaseTask {
    /**
     * The event that was tracked; its name selects the candidate campaigns and its attributes feed
     * both the filters and the payload request.
     */
    private Event event;
    /**
     * Read once at construction; execute() uses this reference, except for the self-handled
     * dispatch, which looks the instance up again.
     */
    private InAppController controller;

    public ShowTriggerInAppTask(Context context, Event event) {
        super(context);
        this.event = event;
        this.controller = InAppController.getInstance();
    }

    /**
     * Returns true when the trigger has no filters or when ConditionEvaluator accepts the
     * attributes. Any exception, such as a null trigger or null attributes, leaves retval false,
     * so that campaign is dropped rather than aborting the whole task.
     */
    private boolean evaluateCondition(Trigger filter, JSONObject attributes) {
        boolean retval = false;
        try {
            Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : Attribute JSON for evaluation" + attributes.toString());
            JSONObject filterAttributes = filter.condition.filters;
            // A campaign without filters matches every event.
            if (filterAttributes == null || filterAttributes.length() == 0) {
                return true;
            }
            ConditionEvaluator evaluator = new ConditionEvaluator(filter.condition.filters, attributes);
            retval = evaluator.evaluate();
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_ShowTriggerInAppTask evaluateCondition() : ", e);
        }
        Logger.debug("InApp_5.0.02_ShowTriggerInAppTask evaluateCondition() : Evaluation result: " + retval);
        return retval;
    }

    @Override
    public boolean isImmediate() {
        // Returns false, unlike the other show tasks, which return true.
        return false;
    }

    @Override
    public String getTaskName() {
        return "CHECK_AND_SHOW_TRIGGER_BASED_IN_APP_TASK";
    }

    @Override
    public TaskResult execute() {
        Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : started execution");
        try {
            if (!controller.t(context)) {
                Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            } else if (!controller.isInAppSynced()) {
                Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // Null is returned for a pending sync, for a non-trigger event and for a missing
                // campaign list; the remaining exits return taskResult.
                return null;
            } else {
                InAppUtils.refreshState(context);
                InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
                CampaignSelector selector = new CampaignSelector();
                Set<String> triggerEvents = repository.cache.triggerEvents;
                // A null triggerEvents set is treated the same as an event name that is not in the
                // set.
                if (triggerEvents == null || !triggerEvents.contains(event.name)) {
                    Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : Given event is not a trigger event, event name: " + event.name);
                    return null;
                }

                // Only null stops the task here; an empty list falls through to the filter loop
                // and then exits as having no match.
                List<InAppCampaign> campaigns = repository.localRepository.getCampaignsForEvent(event.name);
                if (campaigns == null) {
                    Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : No campaign for given event, This is strange.");
                    return null;
                }

                List<InAppCampaign> matched = new ArrayList<>();
                for (InAppCampaign candidate : campaigns) {
                    // The event attributes are converted to JSON again for each candidate, and
                    // each evaluator receives its own copy.
                    JSONObject attributes = JsonConverter.toJson(event.attributes);
                    if (evaluateCondition(candidate.campaignMeta.trigger, attributes)) {
                        matched.add(candidate);
                    }
                }
                if (matched.size() == 0) {
                    Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : No campaign satisfies the filter condition.");
                    return taskResult;
                }

                // The i check sees only the campaigns whose filters matched, not every campaign
                // for the event.
                if (!controller.i(context, matched)) {
                    return taskResult;
                }

                InAppCampaign campaign = selector.selectCampaign(matched, repository.localRepository.getGlobalState(), MoEHelper.b(context).a());
                if (campaign == null) {
                    Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : Did not find any suitable in-app");
                    return taskResult;
                }
                // Unlike the general task, this request also carries a TriggerRequestMeta with the
                // event name, its attributes as JSON and the current time.
                CampaignPayload payload = repository.fetchCampaignPayload(new CampaignRequest(repository.localRepository.getBaseRequest(), campaign.campaignMeta.campaignId, controller.l(), MoEHelper.b(context).a(),
                                new TriggerRequestMeta(event.name, JsonConverter.toJson(event.attributes), CoreUtils.currentTime())),
                        campaign.campaignMeta.deliveryInfo.payloadContext);

                if (payload == null) {
                    Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
                    return taskResult;
                }
                // Success is set before dispatch, so an exception thrown from D, from f or from a
                // null templateType on the next line still leaves success true.
                taskResult.setSuccess(true);
                if (payload.templateType.equals("SELF_HANDLED")) {
                    InAppController.getInstance().D(payload);
                } else {
                    controller.f(context, campaign, payload);
                }
                Logger.debug("InApp_5.0.02_ShowTriggerInAppTask execute() : execution completed");
                return taskResult;
            }
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_ShowTriggerInAppTask execute() : ", e);
        }
        return taskResult;
    }
}
