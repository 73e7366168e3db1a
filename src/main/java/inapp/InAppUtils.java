package inapp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import model.ViewDimension;

import repository.InAppRepository;

import utils.CoreUtils;

/** Screen measures and the refresh of the stored campaigns. */
public class InAppUtils {

    /** Drops the expired campaigns from the store and reloads the cache. */
    public static void refreshState(Context context) {
        InAppRepository repository = RepositoryProvider.getInstance().getRepository(context);
        repository.localRepository.deleteExpiredCampaigns(CoreUtils.currentMillis());
        repository.updateCache();
    }

    public static ViewDimension getScreenDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ViewDimension(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The view's measured size; one not yet laid out is measured within the screen's width and
     * free in height.
     */
    public static ViewDimension getViewDimensions(View view) {
        if (view.getMeasuredWidth() == 0 && view.getMeasuredHeight() == 0) {
            int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return new ViewDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static boolean exceedsDimensions(ViewDimension view, ViewDimension screen) {
        return view.width > screen.width || view.height > screen.height;
    }
}
