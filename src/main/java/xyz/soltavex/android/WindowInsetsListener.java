package xyz.soltavex.android;

import android.view.View;
import android.view.WindowInsets;

/** Pads the root by the system bars, so the page is not drawn under them. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @SuppressWarnings("deprecation")
    @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }
}
