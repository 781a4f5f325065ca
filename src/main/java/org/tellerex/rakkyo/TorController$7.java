package org.tellerex.rakkyo;

import com.cyrolor.orchid.circuits.DormantController;

/**
 * Carries the generation captured at start, for the client's dormant listener list.
 * Calls carrying an older generation are dropped.
 */
public final class TorController$7 implements DormantController.Listener {
    public final TorController this$0;
    public final int val$gen;

    public TorController$7(TorController controller, int gen) {
        this.this$0 = controller;
        this.val$gen = gen;
    }

    @Override
    public final void onDormantChanged(boolean dormant) {
        TorController controller = this.this$0;
        TorController$Status s = controller.status;
        if (this.val$gen == controller.generation) {
            controller.setStatus(new TorController$Status(s.state, s.percent, dormant, s.failure, s.failedPort, s.settings));
        }
    }
}
