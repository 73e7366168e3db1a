/*
 * Checks the floating call bubble end to end. Minimising a direct video call starts the bubble
 * service. The service adds an image view to the window manager, and tapping it reopens the call
 * screen. Reopening that screen stops the service, and destroying the service removes the bubble.
 */
package dh.health.digital.hospital.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingCallServiceTest {

    @Test
    public void floatingViewReopensTheCallAndGoesAwayWithTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the overlay permission the service could not add its window.
        ShadowSettings.setCanDrawOverlays(true);
        CallPopActivity call = Robolectric.buildActivity(CallPopActivity.class,
                new Intent(app, CallPopActivity.class).putExtra("direct_call_ui", true)).setup().get();
        // The started service intent is captured and then used to build the service by hand.
        call.showFloatingView();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCallService.class.getName(), start.getComponent().getClassName());

        ServiceController<FloatingCallService> service =
                Robolectric.buildService(FloatingCallService.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> views = windows.getViews();
        // The bubble is taken as the last view added to the window manager.
        View bubble = views.get(views.size() - 1);
        assertTrue(bubble instanceof ImageView);

        bubble.performClick();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPopActivity.class.getName(), reopen.getComponent().getClassName());
        // The from_floating_view extra tells the reopened screen that it came from the bubble.
        assertTrue(reopen.getBooleanExtra("from_floating_view", false));

        // Only creating the reopened screen is enough for it to ask the bubble service to stop.
        Robolectric.buildActivity(CallPopActivity.class, reopen).create();
        assertEquals(FloatingCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(windows.getViews().contains(bubble));
    }
}
