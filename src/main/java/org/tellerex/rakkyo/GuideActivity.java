/*
 * Shows a usage guide whose proxy details come from Prefs on every resume. The settings button
 * hands off to MainActivity's tab 2 and closes the guide. The password notes appear only when at
 * least one profile exists.
 */
package org.tellerex.rakkyo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public final class GuideActivity extends Activity {

    @Override
    public final void onCreate(Bundle b) {

        super.onCreate(b);

        setContentView(R.layout.activity_guide);

        GeoIp.edgeToEdge(this, findViewById(R.id.root), findViewById(R.id.scroll));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.guide_title);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, drops activities
        // above it and delivers the tab extra to it. The guide then finishes so it is not left on
        // the stack.
        findViewById(R.id.guide_settings).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("org.tellerex.rakkyo.extra.TAB", 2)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            );
            finish();
        });
    }

    @Override
    public final void onResume() {

        super.onResume();

        // Preferences are read again on every resume, so changes made in settings show when the
        // user returns.
        Prefs p = new Prefs(this);
        boolean hasProfiles = !p.getProfiles().isEmpty();

        ((TextView)
                findViewById(R.id.guide_socks_body)
        ).setText(
                getString(R.string.guide_socks_body,
                        "127.0.0.1", p.sp.getInt("socks_port", 9150)
                )
        );
        GeoIp.show(findViewById(R.id.guide_socks_password), hasProfiles);

        TextView ht = findViewById(R.id.guide_http_body);
        // Three cases: HTTP disabled shows the off text; enabled with profiles adds the password
        // note; enabled without profiles shows only host and port.
        if (!p.sp.getBoolean("http_enabled", false)) {
            ht.setText(R.string.guide_http_off);
        } else if (hasProfiles) {
            ht.setText(getString(R.string.guide_http_body, "127.0.0.1", p.getHttpPort())
                    + "\n\n" + getString(R.string.guide_http_password));
        } else {
            ht.setText(getString(R.string.guide_http_body, "127.0.0.1", p.getHttpPort()));
        }
    }
}
