package org.tellerex.rakkyo;

import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorInitializationListener;

/**
 * Reports start-up progress for one client. Calls carrying an older generation are dropped.
 */
public final class TorController$6 implements TorInitializationListener {
    public final TorController this$0;
    public final int val$gen;
    public final Prefs$Snapshot val$settings;
    public final TorClient val$c;

    public TorController$6(TorController controller, int gen, Prefs$Snapshot settings, TorClient client) {
        this.this$0 = controller;
        this.val$gen = gen;
        this.val$settings = settings;
        this.val$c = client;
    }

    @Override
    public final void initializationCompleted() {
        TorController controller = this.this$0;
        if (this.val$gen == controller.generation) {
            controller.setStatus(new TorController$Status(3, 100, this.val$c.circuitManager.dormantController.dormant, 0, 0, this.val$settings));
        }
    }

    @Override
    public final void initializationProgress(int percent) {
        TorController controller = this.this$0;
        // Progress counts only in state 2, so a late progress call cannot pull a completed status
        // back to starting.
        if (this.val$gen == controller.generation && controller.status.state == 2) {
            controller.setStatus(new TorController$Status(2, percent, false, 0, 0, this.val$settings));
        }
    }
}
