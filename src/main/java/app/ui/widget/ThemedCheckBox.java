package app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.m_2;

import f2.c_2;

import r1.b_2;
import r1.j_2;
import r1.k_2;

/** CheckBox that can tint its button with colors taken from the Material theme. */
public class ThemedCheckBox extends v_2 {

    private static final int defaultStyleRes = j_2.n;

    /**
     * Row order matters. The color list takes the first row that matches, and colors[i] belongs to
     * row i.
     */
    private static final int[][] tintStates =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.y );
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // defaultStyleRes is used both here and when reading attributes below, so both read the
        // same defaults.
        super(k2.a_2.c(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

        Context materialThemeContext = this.getContext();

        TypedArray a =
                m_2.h(
                        materialThemeContext,
                        attrs,
                        k_2.Z2,
                        defStyleAttr,
                        defaultStyleRes );

        if (a.hasValue( k_2.a3 )) {
            ColorStateList buttonTintList =
                    c_2.a(materialThemeContext, a, k_2.a3 );

            d_2.c(this, buttonTintList);
        }

        // Defaults to false when the attribute is absent.
        useMaterialThemeColors = a.getBoolean( k_2.b3, false );

        // The typed array must be recycled once every attribute has been read.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Built once and cached, so later calls return the same list even if theme colors change.
        if (tintList == null) {
            int[][] states = tintStates;
            int[] colors = new int[states.length];

            int primaryColor = x1.a_2.d( this, b_2.f );
            int onSurfaceColor = x1.a_2.d( this, b_2.h );
            int surfaceColor = x1.a_2.d( this, b_2.k );

            int colorControlActivated =
                    x1.a_2.h( surfaceColor, primaryColor, 1f );

            colors[0] = colorControlActivated;

            colors[1] =
                    x1.a_2.h( surfaceColor, onSurfaceColor, 0.54f );

            // Both disabled rows use the 0.38 factor, so checked and unchecked look the same when
            // disabled.
            colors[2] =
                    x1.a_2.h( surfaceColor, onSurfaceColor, 0.38f );

            colors[3] =
                    x1.a_2.h( surfaceColor, onSurfaceColor, 0.38f );

            tintList = new ColorStateList( states, colors );
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applies theme colors on attach only when the flag is set and d_2.b gives null. A
        // non-null result leaves the button as it is.
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors( true );
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {

        this.useMaterialThemeColors = useMaterialThemeColors;

        if (useMaterialThemeColors) {
            d_2.c(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off passes null to d_2.c. The list read from attributes in the
            // constructor is not put back.
            d_2.c(this, null);
        }
    }
}
