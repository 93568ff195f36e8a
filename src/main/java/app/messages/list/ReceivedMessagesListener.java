/*
 * Callback that forwards every string it receives unchanged to ActivityReceived's setTotalText.
 */
package app.messages.list;

import pt.galmelia.MainActivity;
import pt.galmelia.tools.ActivityReceived;

public final class ReceivedMessagesListener implements MainActivity.StringCallback {
    public final ActivityReceived activity;

    public ReceivedMessagesListener(ActivityReceived activity) {
        this.activity = activity;
    }

    @Override public final void onResult(String text) {
        activity.setTotalText(text);
    }
}
