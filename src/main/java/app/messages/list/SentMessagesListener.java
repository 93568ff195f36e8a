/*
 * Callback that passes every string it receives unchanged to ActivitySent's setTotal, for showing
 * a total.
 */
package app.messages.list;

import pt.galmelia.MainActivity;
import pt.galmelia.tools.ActivitySent;

public final class SentMessagesListener implements MainActivity.StringCallback {
    public final ActivitySent activity;

    public SentMessagesListener(ActivitySent activity) {
        this.activity = activity;
    }

    @Override public final void onResult(String text) {
        activity.setTotal(text);
    }
}
