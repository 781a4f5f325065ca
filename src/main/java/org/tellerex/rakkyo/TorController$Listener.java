package org.tellerex.rakkyo;

/**
 * Called on the main thread for each status that is still the current one when it arrives.
 */
public interface TorController$Listener {
    void onStatusChanged(TorController$Status status);
}
