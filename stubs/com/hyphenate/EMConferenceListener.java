/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here.
   The service side calls these; in a test, the test plays the service. */
package com.hyphenate;

import com.hyphenate.chat.EMConferenceStream;

import java.util.List;

public interface EMConferenceListener {
    enum ConferenceState {}

    enum ConferenceMode { NORMAL }

    void onMemberJoined(String username);

    void onMemberExited(String username);

    void onStreamAdded(EMConferenceStream stream);

    void onStreamRemoved(EMConferenceStream stream);

    void onStreamUpdate(EMConferenceStream stream);

    void onPassiveLeave(int error, String message);

    void onConferenceState(ConferenceState state);

    void onStreamSetup(String streamId);

    void onSpeakers(List<String> speakers);

    void onReceiveInvite(String confId, String password, String extension);
}
