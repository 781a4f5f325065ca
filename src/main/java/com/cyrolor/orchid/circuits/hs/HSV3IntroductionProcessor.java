/*
 * Bundles the hidden service, the internal circuit to an introduction point and that introduction
 * point into public final fields set once in the constructor; the class does no processing and
 * only stores what it is given.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.circuits.InternalCircuitImpl;
import com.cyrolor.orchid.logging.Logger;

public final class HSV3IntroductionProcessor {
    public static final Logger logger = new Logger(HSV3IntroductionProcessor.class);
    public final HiddenService hiddenService;
    public final InternalCircuitImpl introductionCircuit;
    public final HSV3IntroductionPoint introductionPoint;

    public HSV3IntroductionProcessor(HiddenService hiddenService, InternalCircuitImpl introductionCircuit, HSV3IntroductionPoint introductionPoint) {
        this.hiddenService = hiddenService;
        this.introductionCircuit = introductionCircuit;
        this.introductionPoint = introductionPoint;
    }
}
