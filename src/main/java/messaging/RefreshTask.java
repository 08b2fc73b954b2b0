/*
 * Timer callback that releases the MIDlet's resources once the disclaimer is accepted and applies
 * branding until then.
 */
package messaging;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private MsnMIDlet midlet;

    public RefreshTask(MsnMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        if (MsnUtils.disclaimerAccepted) {
            midlet.releaseResources();
        } else {
            midlet.applyBrand();
        }
    }
}
