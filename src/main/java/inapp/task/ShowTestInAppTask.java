/*
 * Fetches a draft campaign by id and shows it on the device so it can be checked, reporting each
 * failure to the person testing through an alert dialog. execute() checks in order the
 * controller's t, a non-empty campaignId and the controller's w, and then fetches a
 * TestCampaignResponse from the repository. A self-handled payload goes to the controller's D. Any
 * other payload is turned into a View by the controller's g, checked against screen size and the
 * controller's s, and passed to d with the Activity from k(). showErrorDialog needs that same
 * Activity, and with no Activity it only logs.
 */
package inapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.moengage.inapp.internal.InAppController;

import executor.BaseTask;
import executor.TaskResult;

import inapp.InAppUtils;
import inapp.RepositoryProvider;
import inapp.ViewCreationMeta;

import logger.Logger;

import inappmodel.CampaignPayload;

import inappmodel.TestCampaignResponse;

import utils.CoreUtils;

public class ShowTestInAppTask extends BaseTask {
    /**
     * The draft id to fetch; it is also appended to most error messages as the Draft-id line.
     */
    private String campaignId;

    public ShowTestInAppTask(Context context, String campaignId) {
        super(context);
        this.campaignId = campaignId;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public String getTaskName() {
        return "TEST_INAPP_TASK";
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Executing ShowTestInAppTask.");
            if (!InAppController.getInstance().t(context)) {
                Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            } else if (CoreUtils.isEmptyString(campaignId)) {
                Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Empty campaign id. Cannot show test in-app.");
                taskResult.setSuccess(false);
                return taskResult;
            } else if (InAppController.getInstance().w(context)) {
                Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Cannot show in-app on tablet.");
                showErrorDialog("Cannot show in-app on Tablet devices.");
                return taskResult;
            } else {
                TestCampaignResponse draft = RepositoryProvider.getInstance().getRepository(context).fetchTestCampaign(campaignId);
                // A null response and an unsuccessful one are reported separately. The null case
                // always uses the generic text followed by the draft id.
                if (draft == null) {
                    showErrorDialog("Something went wrong. Could not show in-app.\n Try again or Contact MoEngage Support.\n Draft-id: "
                            + campaignId);
                    return taskResult;
                } else if (!draft.isSuccessful) {
                    String errorMessage = draft.errorMessage;
                    // An empty server message falls back to the generic text. For id abc with no
                    // message, the dialog reads the generic text, a newline and " Draft-id: abc".
                    showErrorDialog((CoreUtils.isEmptyString(errorMessage)
                            ? "Something went wrong. Could not show in-app.\n Try again or Contact MoEngage Support." : errorMessage)
                            + "\n Draft-id: " + campaignId);
                    return taskResult;
                } else {
                    CampaignPayload payload = draft.payload;
                    // A missing payload is only logged; no dialog is shown for this case.
                    if (payload == null) {
                        Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Campaign payload empty.");
                        return taskResult;
                    }
                    // The constant comes first in the comparison, so a null templateType yields
                    // false and goes on to view creation instead of throwing.
                    if ("SELF_HANDLED".equals(payload.templateType)) {
                        InAppController.getInstance().D(draft.payload);
                        taskResult.setSuccess(true);
                        return taskResult;
                    }
                    // The view is sized with the current screen dimensions and the status bar
                    // height; the screen dimensions are measured again for the size check below.
                    ViewCreationMeta dimens = new ViewCreationMeta(InAppUtils.getScreenDimensions(context), InAppUtils.getStatusBarHeight(context));
                    View view = InAppController.getInstance().g(draft.payload, dimens);
                    if (view == null) {
                        Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Cannot show in-app. View creation failed.");
                        showErrorDialog("Something went wrong in creating the in-app view. Cannot show in-app.\nTry again or Contact MoEngage Support.\nDraft-id: "
                                + campaignId);
                        return taskResult;
                    } else if (InAppUtils.exceedsDimensions(InAppUtils.getViewDimensions(view), InAppUtils.getScreenDimensions(context))) {
                        showErrorDialog("Created in-app exceeds screen dimensions.\n Cannot show in-app, please check and edit the in-app template on MoEngage Dashboard.");
                        return taskResult;
                    } else if (InAppController.getInstance().s(context)) {
                        Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Cannot show in-app in landscape mode.");
                        showErrorDialog("Cannot show in-app in landscape mode.");
                        return taskResult;
                    } else {
                        // The Activity from k() is read again here, right when the view is handed
                        // to d.
                        InAppController.getInstance().d(InAppController.getInstance().k(), view, draft.payload);
                        taskResult.setSuccess(true);
                        Logger.debug("InApp_5.0.02_ShowTestInAppTask execute() : Completed executing ShowTestInAppTask.");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_ShowTestInAppTask execute() : ", e);
        }
        return taskResult;
    }

    /**
     * Shows a one-button alert titled Test in-app error over the Activity that k() returns. Every
     * dialog-based failure path in execute() goes through this method.
     */
    private void showErrorDialog(String message) {
        final AlertDialog.Builder builder;
        Activity activity = InAppController.getInstance().k();
        // With no Activity there is nowhere to attach the dialog, so the message is dropped and
        // only logged.
        if (activity == null) {
            Logger.debug("InApp_5.0.02_ShowTestInAppTask showErrorDialog() : Cannot show error dialog. Activity instance is null.");
            return;
        }
        // The builder is prepared on the calling thread; only create and show are posted to the
        // Activity.
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle("Test in-app error")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // The dialog has to be shown from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }
}
