/*
 * Inflates a MaterialRadioButton under the MaterialComponents light theme inside a Robolectric
 * activity, then checks its button tint list state by state against colours resolved from that
 * same theme.
 */
package app.material.radio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The radio button inflates under a MaterialComponents theme and takes its colours. */
@RunWith(RobolectricTestRunner.class)
public class MaterialRadioButtonTest {

    @Test
    public void inflatesWithMaterialThemeColours() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light);
        // The view is built with an empty attribute set, so every tint it shows comes from the
        // theme and the widget's own defaults rather than from layout attributes.
        MaterialRadioButton button = (MaterialRadioButton) LayoutInflater.from(themed)
                .createView(MaterialRadioButton.class.getName(), null, Robolectric.buildAttributeSet().build());
        activity.setContentView(button);

        ColorStateList tint = CompoundButtonCompat.getButtonTintList(button);
        int surface = color(themed, R.attr.colorSurface);
        int onSurface = color(themed, R.attr.colorOnSurface);
        // Checked and enabled expects colorControlActivated; enabled alone expects onSurface
        // layered over surface at 0.54 alpha, and the empty state (disabled) at 0.38.
        assertEquals(color(themed, R.attr.colorControlActivated), tint.getColorForState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertEquals(MaterialColors.layer(surface, onSurface, 0.54f),
                tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        assertEquals(MaterialColors.layer(surface, onSurface, 0.38f), tint.getColorForState(new int[0], 0));
    }

    /**
     * resolveAttribute with resolveRefs true follows attribute references, so data holds the final
     * colour int rather than a resource id.
     */
    private static int color(ContextThemeWrapper context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
