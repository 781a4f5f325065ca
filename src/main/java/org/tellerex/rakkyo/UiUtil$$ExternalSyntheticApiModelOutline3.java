/*
 * Static wrappers: one stops the navigation bar from enforcing contrast, the other starts
 * TorService in the foreground under notification id 1.
 */
package org.tellerex.rakkyo;

import android.app.Notification;
import android.view.Window;

public abstract class UiUtil$$ExternalSyntheticApiModelOutline3 {
    public static void m(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void m(TorService torService, Notification notification) {
        torService.startForeground(1, notification, 1073741824);
    }
}
