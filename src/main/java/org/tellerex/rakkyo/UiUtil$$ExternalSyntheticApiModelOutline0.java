/*
 * Static wrappers that let a window lay out behind the system bars and set system bar appearance
 * flags under a fixed mask.
 */
package org.tellerex.rakkyo;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class UiUtil$$ExternalSyntheticApiModelOutline0 {
    public static void m(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void m(WindowInsetsController windowInsetsController, int appearance) {
        windowInsetsController.setSystemBarsAppearance(appearance, 24);
    }
}
