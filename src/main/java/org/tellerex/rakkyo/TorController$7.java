package org.tellerex.rakkyo;

/**
 * Carries the generation captured at start, for the client's dormant listener list.
 */
public final class TorController$7 {
    public final TorController this$0;
    public final int val$gen;

    public TorController$7(TorController controller, int gen) {
        this.this$0 = controller;
        this.val$gen = gen;
    }
}
