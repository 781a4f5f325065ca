/*
 * Places a moment, given in seconds, into a numbered time period and flags whether it lies outside
 * the span from a rounded boundary to the next period start.
 */
package com.cyrolor.orchid.circuits.hs;

public final class HSV3TimePeriod {
    public final long periodNumber;
    public final long periodLengthMinutes;
    public final boolean betweenTpAndSrv;

    public HSV3TimePeriod(long timeSeconds, long periodLengthMinutes, long srvStartTimeHours) {
        this.periodLengthMinutes = periodLengthMinutes;

        long periodStartOffsetMinutes = 12L * srvStartTimeHours / 60L;

        // Example: timeSeconds 3600, length 60 and offset 12 give (60 - 12) / 60 = 0.
        this.periodNumber = (timeSeconds / 60 - periodStartOffsetMinutes) / periodLengthMinutes;

        // A zero srvStartTimeHours or periodLengthMinutes throws ArithmeticException.
        long roundedToSRV = (timeSeconds / (srvStartTimeHours * 24)) * (srvStartTimeHours * 24);
        long nextSRV = ((((roundedToSRV / 60) - periodStartOffsetMinutes) / periodLengthMinutes + 1) * periodLengthMinutes + periodStartOffsetMinutes) * 60;

        this.betweenTpAndSrv = timeSeconds < roundedToSRV || timeSeconds >= nextSRV;
    }

    @Override
    public String toString() {
        return "TP#" + periodNumber + " (" + periodLengthMinutes + " min)";
    }
}
