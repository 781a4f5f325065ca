/*
 * Shows guard information. The window is marked secure, the layout goes edge to edge with a back
 * button, and the body text is rebuilt on every resume from the TorController guard state.
 */
package org.tellerex.rakkyo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class GuardsActivity extends Activity {

    @Override
    public final void onCreate(Bundle b) {

        super.onCreate(b);

        // FLAG_SECURE blocks screenshots and screen recording of this screen and hides its content
        // in the recents preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_guards);

        GeoIp.edgeToEdge(this, findViewById(R.id.root), findViewById(R.id.scroll));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.guards_title);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
    }

    @Override
    public final void onResume() {

        super.onResume();

        // Runs on each resume, so the text reflects the current state. The body becomes the fixed
        // explanation, a blank line, then the reported state string.
        TorController.get(this).guardsState(s -> {
            ((TextView) findViewById(R.id.guards_body)).setText(getString(R.string.guards_body) + "\n\n" + s);
        });
        // The guard rows: query kind 2 lists the entry guards.
        TorController c = TorController.get(this);
        c.query.execute(new TorController.QueryTask(c, new HomePage.QueryResult(this, 1), 2));
    }
}
