package org.tellerex.rakkyo;

import android.view.View;
import android.widget.TextView;

/** One tab of MainActivity: its view, inflated into the page container, and its hooks. */
public abstract class MainActivity$Page {
    public final MainActivity activity;
    public final View view;

    public MainActivity$Page(MainActivity activity, int layoutRes) {
        this.activity = activity;
        this.view = activity.getLayoutInflater().inflate(layoutRes, activity.container, false);
    }

    /** Fills the page header's title and subtitle. */
    public final void header(int titleRes, int subtitleRes) {
        ((TextView) view.findViewById(R.id.header_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.header_subtitle)).setText(subtitleRes);
    }

    /** The page became the visible tab of a resumed activity. */
    public void onShown() {
    }

    public void onHidden() {
    }

    public void onStatus(TorController$Status status) {
    }
}
