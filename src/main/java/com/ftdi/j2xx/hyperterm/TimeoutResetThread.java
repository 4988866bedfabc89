/*
 * Runs a one-shot background delay that clears the terminal's timeoutPending flag when it ends.
 */
package com.ftdi.j2xx.hyperterm;

/**
 * timeout reset thread. After 3.5s, hyperTerm.timeoutPending is cleared.
 */
class TimeoutResetThread extends Thread {
    final J2xxHyperTerm hyperTerm;

    TimeoutResetThread(J2xxHyperTerm hyperTerm)
    {
        this.hyperTerm = hyperTerm;
    }

    @Override
    public void run()
    {
        try {
            // An interrupt cuts the wait short, but the flag is still cleared afterwards.
            Thread.sleep(3500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        hyperTerm.timeoutPending = false;
    }
}
