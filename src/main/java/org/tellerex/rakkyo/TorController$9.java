package org.tellerex.rakkyo;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Only a switch to a different default network, or its return after being lost, queues a
 * network-change step. The first network seen does not count.
 */
public final class TorController$9 extends ConnectivityManager.NetworkCallback {
    public final TorController this$0;
    public Network current;
    public boolean lost;

    public TorController$9(TorController controller) {
        this.this$0 = controller;
    }

    @Override
    public final void onAvailable(Network network) {
        boolean changed;
        Network previous = this.current;
        if ((previous == null || previous.equals(network)) && !this.lost) {
            changed = false;
        } else {
            changed = true;
        }
        this.current = network;
        this.lost = false;
        if (changed) {
            this.this$0.control.execute(new TorController$2(this.this$0, 1));
        }
    }

    @Override
    public final void onLost(Network network) {
        // Losing a network other than the current one is ignored.
        if (network.equals(this.current)) {
            this.lost = true;
        }
    }
}
