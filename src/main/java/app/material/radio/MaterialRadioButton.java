/*
 * Radio button that applies Material theming on top of the AppCompat one. The constructor wraps
 * the context in a theme overlay, applies an explicit buttonTint from XML at once and records the
 * useMaterialThemeColors flag. The theme-colored tint is applied only when attached to a window,
 * and only while no tint is set, or whenever setUseMaterialThemeColors(true) is called. That tint
 * list is built from three theme colors on first use and then cached.
 */
package app.material.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * 单选按钮，就是根据{@link AppCompatRadioButton}做样式方面的改造
 */
public class MaterialRadioButton extends AppCompatRadioButton {

    /**
     * Fallback style, used both for the theme overlay and when reading attributes.
     */
    private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Row order matters: a ColorStateList takes the first matching row, and each row lines up with
     * the same index in the colors array built below; a negative attribute means that state must
     * be absent.
     */
    private static final int[][] stateList = new int[][] {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    /**
     * Built once and reused, so a later theme change does not rebuild it.
     */
    private ColorStateList tintList;
    /**
     * Read from XML in the constructor but acted on in onAttachedToWindow.
     */
    private boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are resolved only once attached; an explicit buttonTint from XML has
        // already set a tint list, so it is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing null drops any tint, including one that came from XML.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrapped context must reach super so the overlay theme is in effect for this view.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

        // Reassigned so the attribute lookups below resolve against the overlay theme.
        context = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialRadioButton,
                defStyleAttr, defaultStyleRes);

        if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this,
                    MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialRadioButton_buttonTint));
        }

        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

        // The TypedArray must be recycled once its values are read.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Returns the cached list, so the colors below are resolved only on the first call.
        if (tintList != null) {
            return tintList;
        }
        // colorControlActivated 是选中时的颜色
        int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
        // 未选中及禁用时的颜色
        int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
        // 背景表面颜色
        int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

        int[] colors = new int[stateList.length];
        // colors[0] 表示启用且选中时的颜色，colorControlActivated 不透明地叠加在 colorSurface 上
        colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);

        // 其余状态用不同透明度叠加 colorOnSurface，colors[2] 和 colors[3] 是禁用时的样子
        colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
        // Checked and unchecked disabled states share the same 38% overlay, so the checked state
        // is not visible while disabled; enabled unchecked uses 54%.
        colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
        colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

        tintList = new ColorStateList(stateList, colors);
        return tintList;
    }
}
