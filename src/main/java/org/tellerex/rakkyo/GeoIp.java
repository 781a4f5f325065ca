/*
 * Static helpers shared by the app's screens and service. They cover X25519 key agreement as a
 * Montgomery ladder built on the Failures field routines, clipboard copying that clears sensitive
 * text after a delay, edge-to-edge window setup that pads views by the system-bar insets,
 * byte-count formatting, pending intents for TorService, and array comparison. crypto_scalarmult
 * checks the buffers and then hands off to scalarMult, which checks them again with
 * validateSegment and reads or writes exactly the first 32 bytes of each. No method keeps state;
 * each works only on its arguments.
 */
package org.tellerex.rakkyo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Toast;

import java.util.Locale;

public abstract class GeoIp {

    /**
     * Rejects an output buffer or private key shorter than 32 bytes. Longer arrays pass, and only
     * their first 32 bytes are used. A null out fails with a NullPointerException on the length
     * read, not with this message.
     */
    public static void checkLengths(byte[] out, byte[] privateKey) {

        if (out.length < 32) {
            throw new IllegalArgumentException("X25519 output must be 32 bytes");
        }

        if (privateKey == null || privateKey.length < 32) {
            throw new IllegalArgumentException("X25519 private key must be 32 bytes");
        }
    }

    /**
     * Puts plain text on the clipboard. When sensitive, it marks the clip as sensitive and
     * schedules a clear one minute later.
     */
    public static void copy(Context ctx, String label, String text, boolean sensitive) {

        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText(label, text);
        if (sensitive) {
            PersistableBundle extra = new PersistableBundle();
            extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extra);
        }
        cm.setPrimaryClip(clip);
        if (sensitive) {
            // The clear runs on the main thread 60000 ms (60 s) after the copy, even if the
            // caller's context is gone by then.
            new Handler(Looper.getMainLooper()).postDelayed(new UiUtil.DeferredAction(cm, text, 0), DateUtils.MINUTE_IN_MILLIS);
        }
        // Below API 33 a toast confirms the copy. From 33 on, the system shows its own
        // confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(ctx, R.string.copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also requires a non-null public key of at least 32 bytes before running the ladder.
     */
    public static void crypto_scalarmult(byte[] out, byte[] privateKey, byte[] publicKey) {

        checkLengths(out, privateKey);
        if (publicKey == null || publicKey.length < 32) {
            throw new IllegalArgumentException("X25519 public key must be 32 bytes");
        }
        scalarMult(privateKey, publicKey, out);
    }

    // X25519 Montgomery ladder: k is the scalar, u the point, r receives the result.
    public static void scalarMult(byte[] k, byte[] u, byte[] r) {

        // scalarMult is public, so it checks its buffers itself when called directly.
        validateSegment(k);
        validateSegment(u);
        validateSegment(r);

        // The scalar is read as eight 32-bit words, word i coming from bytes 4i to 4i+3.
        int[] n = new int[8];
        for (int i = 0; i < 8; i++) {
            n[i] = Failures.decode32(4 * i, k);
        }
        // Clamp the scalar
        n[0] &= 0xfffffff8;
        // Clearing the low three bits makes the scalar a multiple of 8. The top word clears bit
        // 255 and sets bit 254, so the highest set bit is always 254.
        n[7] &= 0x7fffffff;
        n[7] |= 0x40000000;

        int[] x1 = new int[10];
        // The point is split into ten limbs: bytes 0 to 15 go to limbs 0 to 4, bytes 16 to 31 to
        // limbs 5 to 9. Masking limb 9 drops the input's top bit.
        Failures.decode128(0, 0, u, x1);
        Failures.decode128(16, 5, u, x1);
        x1[9] &= 0xffffff;
        int[] x2 = new int[10];
        for (int i = 0; i < 10; i++) {
            x2[i] = x1[i];
        }
        int[] z2 = new int[10];
        z2[0] = 1;
        int[] x3 = new int[10];
        x3[0] = 1;
        int[] z3 = new int[10];

        int[] t1 = new int[10];
        int[] t2 = new int[10];

        // The pairs start pre-swapped: (x2,z2)=(u,1) and (x3,z3)=(1,0) with swap=1. Because bit
        // 254 is always set, this stands in for that bit's swap.
        int bit = 254, swap = 1;
        for (; ; ) {
            // Each pass does one combined doubling and differential addition of the two projective
            // points, with t1 and t2 as scratch.
            Failures.apm(x3, z3, t1, x3);
            Failures.apm(x2, z2, z3, x2);
            Failures.mul(t1, x2, t1);
            Failures.mul(x3, z3, x3);
            Failures.sqr(z3, z3);
            Failures.sqr(x2, x2);
            for (int i = 0; i < 10; i++) {
                t2[i] = z3[i] - x2[i];
            }
            Failures.mul121666(t2, z2);
            for (int i = 0; i < 10; i++) {
                z2[i] += x2[i];
            }
            Failures.mul(z2, t2, z2);
            Failures.mul(x2, z3, x2);
            Failures.apm(t1, x3, x3, z3);
            Failures.sqr(x3, x3);
            Failures.sqr(z3, z3);
            Failures.mul(z3, x1, z3);
            // Steps to the next bit. The pairs are swapped only when this bit differs from the
            // previous one, so every pass performs the same operations whatever the bit.
            --bit;

            int kt = (n[bit >>> 5] >>> (bit & 0x1f)) & 1;
            swap ^= kt;
            Failures.cswap(swap, x2, x3);
            Failures.cswap(swap, z2, z3);
            swap = kt;
            // After clamping, bits 2 to 0 are zero. Once bit 2's swap is done, only doublings of
            // (x2,z2) remain.
            if (bit < 3) {
                // Clear the cofactor with three doublings
                for (int i = 0; i < 3; ++i) {
                    int[] t5 = new int[10];
                    int[] t6 = new int[10];
                    Failures.apm(x2, z2, t5, t6);
                    Failures.sqr(t5, t5);
                    Failures.sqr(t6, t6);
                    Failures.mul(t5, t6, x2);
                    for (int j = 0; j < 10; j++) {
                        t5[j] -= t6[j];
                    }
                    Failures.mul121666(t5, z2);
                    for (int j = 0; j < 10; j++) {
                        z2[j] += t6[j];
                    }
                    Failures.mul(z2, t5, z2);
                }
                break;
            }
        }

        // Invert z2 and compute x2 / z2
        int[] t3 = new int[10];
        int[] t7 = new int[10];
        // A fixed chain of squarings and multiplications of z2, the same for every input, builds
        // the inverse used at the end.
        Failures.sqr(z2, t3);
        Failures.mul(z2, t3, t3);
        int[] t4 = new int[10];
        Failures.sqr(t3, t4);
        Failures.mul(z2, t4, t4);
        Failures.sqr(2, t4, t4);
        Failures.mul(t3, t4, t4);
        int[] t5 = new int[10];
        Failures.sqr(5, t4, t5);
        Failures.mul(t4, t5, t5);
        int[] t6 = new int[10];
        Failures.sqr(5, t5, t6);
        Failures.mul(t4, t6, t6);
        Failures.sqr(10, t6, t4);
        Failures.mul(t5, t4, t4);
        Failures.sqr(25, t4, t5);
        Failures.mul(t4, t5, t5);
        Failures.sqr(25, t5, t6);
        Failures.mul(t4, t6, t6);
        Failures.sqr(50, t6, t4);
        Failures.mul(t5, t4, t4);
        Failures.sqr(125, t4, t5);
        Failures.mul(t4, t5, t5);
        Failures.sqr(2, t5, t4);
        Failures.mul(t4, z2, t7);
        Failures.sqr(3, t7, t7);
        Failures.mul(t7, t3, z2);
        Failures.mul(x2, z2, x2);
        // Two reduce calls keyed on the top bit of limb 9 bring x2 into its final range before
        // encoding.
        int sign = x2[9] >>> 23 & 1;
        Failures.reduce(x2, sign);
        Failures.reduce(x2, -sign);
        // Writes the result in two 16-byte halves, mirroring how u was decoded.
        Failures.encode128(0, 0, r, x2);
        Failures.encode128(5, 16, r, x2);
    }

    /**
     * Throws for a null buffer or one shorter than 32 bytes. Longer buffers pass.
     */
    public static void validateSegment(byte[] buf) {
        if (buf == null) {
            throw new NullPointerException("'buf' cannot be null");
        } else if (buf.length - 32 < 0) {
            throw new IndexOutOfBoundsException("segment out of range");
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest integer. For example,
     * 16 dp at density 2.625 gives 42.
     */
    public static int dp(Context ctx, int dp) {

        return Math.round(
                dp * ctx.getResources().getDisplayMetrics().density
        );
    }

    /**
     * Draws the window behind transparent system bars. root then receives the top inset as padding
     * and pad the bottom inset. Bar icons are light-styled only outside night mode.
     */
    public static void edgeToEdge(Activity act, View root, View pad) {

        Window w = act.getWindow();
        boolean night = (act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        boolean api26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController wic = w.getInsetsController();
            if (wic != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The second argument limits the change to the two light-bar flags. Day mode sets
                // them for dark icons, and night mode clears them.
                wic.setSystemBarsAppearance(night ? 0 : mask, mask);
            }
        } else {
            // Before API 30 the same layout comes from visibility flags. The navigation flags are
            // added only from API 26.
            int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!night) {
                f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (api26) {
                f |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                if (!night) {
                    f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            w.getDecorView().setSystemUiVisibility(f);
        }
        w.setStatusBarColor(Color.TRANSPARENT);
        if (api26) {
            w.setNavigationBarColor(Color.TRANSPARENT);
        }
        // From API 29 this stops the system from adding a contrast scrim behind the transparent
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false);
        }

        // The starting paddings are captured once, so repeated inset dispatches add the insets to
        // the same base instead of piling them up.
        final int rl = root.getPaddingStart(), rt = root.getPaddingTop(), rr = root.getPaddingEnd();
        final int pl = pad.getPaddingStart(), pr = pad.getPaddingEnd(), pb = pad.getPaddingBottom();
        w.getDecorView().setOnApplyWindowInsetsListener((dv, wi) -> {
            int top = api26 ? wi.getStableInsetTop() : wi.getSystemWindowInsetTop();
            int bottom = api26 ? wi.getStableInsetBottom() : wi.getSystemWindowInsetBottom();
            // With a 24 px top inset and a root top padding of 8, the root gets 32 and its bottom
            // padding becomes 0. pad keeps whatever top padding it has at that moment.
            root.setPaddingRelative(rl, rt + top, rr, 0);
            pad.setPaddingRelative(pl, pad.getPaddingTop(), pr, pb + bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return wi;
        });
    }

    /**
     * Formats a byte count with decimal units. 500 gives "500 B", 1500 gives "1.5 kB" and 12345
     * gives "12 kB".
     */
    public static String bytes(long n, Locale lc) {

        if (n < 1000) {
            return n + " B";
        }
        String[] u = new String[]{"kB", "MB", "GB", "TB"};
        double v = n;
        int i = -1;
        // Divides by 1000 per unit up to TB, so very large counts stay in TB, such as "5000 TB".
        while (v >= 1000 && i < 3) {
            v /= 1000;
            i++;
        }
        // Moves up a unit when the value would round to 1000. 999600 gives v=999.6 kB, becomes
        // 0.9996 MB and prints "1.0 MB".
        if (v >= 999.5 && i < 3) {
            v /= 1000;
            i++;
        }
        // One decimal is shown below 9.95 and none from there up, so 9.96 prints "10", not "10.0".
        return (
                v < 9.95
                        ?
                        String.format(lc, "%.1f", v)
                        :
                        String.format(lc, "%.0f", v)
        ) + " " + u[i];
    }

    /**
     * Builds a pending intent that delivers action to TorService. From API 26 it starts the
     * service as a foreground service.
     */
    public static PendingIntent service(
            TorService torService, String action, int requestCode
    ) {

        Intent i = new Intent(torService, TorService.class).setAction(action);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                PendingIntent.getForegroundService(torService, requestCode, i, PendingIntent.FLAG_IMMUTABLE)
                :
                PendingIntent.getService(torService, requestCode, i, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void show(View v, boolean visible) {

        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false at once on differing lengths. Otherwise it adds the XOR of every byte pair
     * without stopping early, so the sum is zero only when all bytes match.
     */
    public static boolean constantTimeArrayEquals(byte[] x, byte[] y) {

        if (x.length != y.length) {
            return false;
        }

        int diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff += (x[i] & 0xFF) ^ (y[i] & 0xFF);
        }
        return diff == 0;
    }
}
