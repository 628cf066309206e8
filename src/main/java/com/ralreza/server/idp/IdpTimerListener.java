package com.ralreza.server.idp;

import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;

/**
 * Moves the time windows of the IDP manager (counts, alerts and traps) when the system clock is
 * changed, so they keep their length. When the time before the change cannot be used, the windows
 * start again.
 */
class IdpTimerListener implements TimeChangeListener {
    private final IdpManager idpManager;

    IdpTimerListener(IdpManager idpManager) {
        this.idpManager = idpManager;
    }

    @Override
    public void onTimeChange(TimeChangeEvent event) {
        long timeBase = System.currentTimeMillis() - event.getDate().getTime();
        boolean shift = event.isPreviousDateValid();
        idpManager.shiftCountWindows(timeBase, shift);
        idpManager.shiftTimeWindows(timeBase, shift);
        idpManager.shiftLogTimes(timeBase, shift);
        idpManager.shiftSnmpTrapTimes(timeBase, shift);
    }
}
