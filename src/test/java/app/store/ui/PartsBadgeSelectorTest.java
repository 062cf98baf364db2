/*
 * Checks BadgeSelector, which builds a color list and a badge image list, shows the chosen badge
 * in a preview image and reports the current picks. Both list initializers run before setup, and
 * the root view is attached to the activity before any selection is made.
 */
package app.store.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.talravo.buddypet.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartsBadgeSelectorTest {

    @Test
    public void selectingABadgeShowsItAndSingleSelectionDropsThePrevious() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        BadgeSelector selector = new BadgeSelector(activity);
        // The color list and the badge list are both initialized before setup is called.
        selector.initColorList(activity, R.drawable.char_badge_cat0, R.layout.contents_badge_color_list, R.layout.item_badge_color, 400, 40, 0, 0);
        selector.initBadgeList(activity, R.drawable.char_badge_dog0, R.layout.contents_badge_image_list, R.layout.item_badge_image, 400, 60, 0, 0);
        selector.setup();
        activity.setContentView(selector.getRootView());
        shadowOf(Looper.getMainLooper()).idle();

        // A color is picked by hex string and a badge by pet code; the preview then shows
        // char_badge_ followed by that code.
        selector.selectColor("#4CAF50");
        selector.selectBadge("rabbit0");
        ImageView preview = selector.getRootView().findViewById(R.id.badgeImage);
        assertEquals(R.drawable.char_badge_rabbit0, shadowOf(preview.getDrawable()).getCreatedFromResId());
        assertEquals("rabbit0", selector.getDefaultBadge());
        assertEquals("#4CAF50", selector.getDefaultColor());

        // Selecting another badge replaces the earlier one, both in the preview and in
        // getDefaultBadge.
        selector.selectBadge("dog0");
        assertEquals(R.drawable.char_badge_dog0, shadowOf(preview.getDrawable()).getCreatedFromResId());
        assertEquals("dog0", selector.getDefaultBadge());
    }
}
