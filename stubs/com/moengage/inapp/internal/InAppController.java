// Stand-in for the engagement SDK's com.moengage.inapp.internal.InAppController, not the real
// thing: one plain instance per process with the members that the in-app tasks call, under the
// names they call. It hands on to the project's own code: campaigns come from the in-app
// repository, a shown campaign is a plain view built from its payload on the current activity
// (and recorded through UpdateCampaignStateTask), a self-handled payload goes to the listener in
// ListenerRegistry as a MoEInAppCampaign with its SelfHandledCampaign.
package com.moengage.inapp.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.campaign.MoEInAppCampaign;
import app.campaign.SelfHandledCampaign;

import campaign.CampaignMeta;

import enums.StateUpdateType;

import inapp.InAppUtils;
import inapp.RepositoryProvider;
import inapp.ViewCreationMeta;
import inapp.task.UpdateCampaignStateTask;

import inappmodel.CampaignPayload;

import listeners.InAppMessageListener;

import logger.Logger;

import model.InAppCampaign;

import registry.ListenerRegistry;

public class InAppController {
    private static final String TAG = "InAppController(stand-in) ";
    private static final InAppController instance = new InAppController();

    private volatile boolean isInAppSynced;
    private volatile String appId;
    private volatile Context appContext;
    private volatile Application trackedApplication;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile WeakReference<View> shownView = new WeakReference<>(null);
    private final Map<String, CampaignMeta> campaigns = new ConcurrentHashMap<>();
    private final Map<String, Integer> campaignStats = new ConcurrentHashMap<>();

    public static InAppController getInstance() {
        return instance;
    }

    /** Whether the meta sync has run in this process. */
    public boolean isInAppSynced() {
        return isInAppSynced;
    }

    public void onSyncComplete() {
        isInAppSynced = true;
    }

    public void resetCampaignStats(String appId) {
        this.appId = appId;
        campaignStats.clear();
        campaigns.clear();
    }

    /** The stored campaigns of the last app id that the sync named. */
    public List<CampaignMeta> getCampaigns() {
        if (appId == null) {
            return Collections.emptyList();
        }
        List<CampaignMeta> metas = new ArrayList<>();
        for (InAppCampaign campaign : RepositoryProvider.getInstance().getRepository(appId).cache.allCampaigns) {
            metas.add(campaign.campaignMeta);
        }
        return metas;
    }

    public void updateCampaign(String appId, CampaignMeta campaignMeta) {
        campaigns.put(campaignMeta.campaignId, campaignMeta);
        campaignStats.put(campaignMeta.campaignId, 0);
    }

    /** The campaigns registered since the last stats reset (for inspection). */
    public Map<String, CampaignMeta> getRegisteredCampaigns() {
        return Collections.unmodifiableMap(campaigns);
    }

    /** Is the in-app module enabled (always, here). Also starts following the app's activities. */
    public boolean t(Context context) {
        registerActivityTracker(context);
        return true;
    }

    /** Can an in-app be shown now: there are candidates and no in-app is on the current screen. */
    public boolean i(Context context, List<InAppCampaign> candidates) {
        View view = shownView.get();
        Activity activity = k();
        boolean showing = view != null && activity != null && view.getContext() == activity && view.getParent() != null;
        if (showing) {
            Logger.debug(TAG + "i() : an in-app is already showing");
        }
        return candidates != null && !candidates.isEmpty() && !showing;
    }

    /** The current screen's name: the resumed activity's class name, or null. */
    public String l() {
        Activity activity = k();
        return activity == null ? null : activity.getClass().getName();
    }

    /** The resumed activity, or null. */
    public Activity k() {
        return currentActivity.get();
    }

    /** Is this a tablet (a large screen or larger). */
    public boolean w(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Is the screen in landscape. */
    public boolean s(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Shows a selected campaign on the current activity and records it as shown. */
    public void f(Context context, InAppCampaign campaign, CampaignPayload payload) {
        registerActivityTracker(context);
        Activity activity = k();
        if (activity == null) {
            Logger.debug(TAG + "f() : no activity to show the in-app on");
            return;
        }
        View view = g(payload, new ViewCreationMeta(InAppUtils.getScreenDimensions(activity),
                InAppUtils.getStatusBarHeight(activity)));
        if (view == null) {
            return;
        }
        d(activity, view, payload);
        new UpdateCampaignStateTask(context, StateUpdateType.SHOWN, campaign.campaignMeta.campaignId).execute();
        InAppMessageListener listener = ListenerRegistry.getInstance().getInAppMessageListener();
        if (listener != null) {
            listener.onShown(new MoEInAppCampaign(payload.campaignId, payload.campaignName));
        }
    }

    /** Hands a self-handled payload to the app's listener. */
    public void D(CampaignPayload payload) {
        InAppMessageListener listener = ListenerRegistry.getInstance().getInAppMessageListener();
        if (listener == null) {
            Logger.warn(TAG + "D() : no InAppMessageListener set");
            return;
        }
        listener.onSelfHandledAvailable(new MoEInAppCampaign(payload.campaignId, payload.campaignName,
                new SelfHandledCampaign(payload.content, payload.dismissInterval, payload.isCancellable)));
    }

    /**
     * A plain view of the payload: its content as text, and a close button when it can be
     * dismissed. A click on it records the campaign as clicked. Null without a context to build on.
     */
    public View g(final CampaignPayload payload, ViewCreationMeta viewCreationMeta) {
        Context context = k() != null ? k() : appContext;
        if (context == null || payload == null) {
            return null;
        }
        final Context taskContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        container.setTag(payload.campaignId);
        int padding = viewCreationMeta.deviceDimensions.width / 20;
        container.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        text.setText(Html.fromHtml(payload.content == null ? "" : payload.content));
        container.addView(text);
        if (payload.isCancellable) {
            Button close = new Button(context);
            close.setText("Close");
            close.setOnClickListener(v -> removeView(container));
            container.addView(close);
        }
        container.setOnClickListener(v ->
                new UpdateCampaignStateTask(taskContext, StateUpdateType.CLICKED, payload.campaignId).execute());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.topMargin = viewCreationMeta.statusBarHeight;
        container.setLayoutParams(params);
        return container;
    }

    /** Adds the view on top of the activity's content, on the UI thread; dismissed after its interval. */
    public void d(final Activity activity, final View view, final CampaignPayload payload) {
        activity.runOnUiThread(() -> {
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) {
                return;
            }
            root.addView(view);
            shownView = new WeakReference<>(view);
            if (payload != null && payload.dismissInterval > 0) {
                view.postDelayed(() -> removeView(view), payload.dismissInterval * 1000L);
            }
        });
    }

    private static void removeView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private synchronized void registerActivityTracker(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        if (!(appContext instanceof Application) || appContext == trackedApplication) {
            return;
        }
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        trackedApplication = (Application) appContext;
    }
}
