/*
 * A checkbox that wraps its context in a Material theme overlay, applies any buttonTint attribute
 * and reads a useMaterialThemeColors flag. The flag can be turned on from attributes at attach
 * time or through the setter. When it is on, the button gets a four-state tint list that is built
 * once from theme colors and cached.
 */
package app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/** CheckBox that can tint its button with colors taken from the Material theme. */
public class ThemedCheckBox extends AppCompatCheckBox {

    /**
     * Used both to wrap the context and as the default style when reading attributes.
     */
    private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    /**
     * Index i of this array pairs with colors[i] below. A negative attribute means the state must
     * be absent. The four rows cover enabled and checked, enabled and unchecked, disabled and
     * checked, and disabled and unchecked.
     */
    private static final int[][] tintStates =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    /**
     * Built on first use and reused afterwards, so theme colors are read only once per view.
     */
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle );
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // Wrapping happens before the superclass constructor, so getContext below returns the
        // overlay context whose theme the attributes are read from.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

        Context materialThemeContext = this.getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        materialThemeContext,
                        attrs,
                        R.styleable.MaterialCheckBox,
                        defStyleAttr,
                        defaultStyleRes );

        if (a.hasValue( R.styleable.MaterialCheckBox_buttonTint )) {
            ColorStateList buttonTintList =
                    MaterialResources.getColorStateList(materialThemeContext, a, R.styleable.MaterialCheckBox_buttonTint );

            CompoundButtonCompat.setButtonTintList(this, buttonTintList);
        }

        useMaterialThemeColors = a.getBoolean( R.styleable.MaterialCheckBox_useMaterialThemeColors, false );

        // Recycled only after both reads, since a TypedArray must not be used once recycled.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        if (tintList == null) {
            int[][] states = tintStates;
            int[] colors = new int[states.length];

            int primaryColor = MaterialColors.getColor( this, R.attr.colorControlActivated );
            int onSurfaceColor = MaterialColors.getColor( this, R.attr.colorOnSurface );
            int surfaceColor = MaterialColors.getColor( this, R.attr.colorSurface );

            // Layering the primary color at alpha 1 over the surface yields the primary color
            // itself.
            int colorControlActivated =
                    MaterialColors.layer( surfaceColor, primaryColor, 1f );

            colors[0] = colorControlActivated;

            // Unchecked enabled uses on-surface at 54% over surface. Both disabled states use 38%
            // whether checked or not, so a disabled box looks the same in either state.
            colors[1] =
                    MaterialColors.layer( surfaceColor, onSurfaceColor, 0.54f );

            colors[2] =
                    MaterialColors.layer( surfaceColor, onSurfaceColor, 0.38f );

            colors[3] =
                    MaterialColors.layer( surfaceColor, onSurfaceColor, 0.38f );

            tintList = new ColorStateList( states, colors );
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applies theme colors on attach only when the flag is set and getButtonTintList gives null. A
        // non-null result leaves the button as it is.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors( true );
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {

        // The flag is stored before tinting so onAttachedToWindow sees the latest value.
        this.useMaterialThemeColors = useMaterialThemeColors;

        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off passes null to setButtonTintList. The list read from attributes in the
            // constructor is not put back.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
