/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here.
   The conference as one member is in it, with that member's publish stream. */
package com.hyphenate.chat;

public class EMConference {
    private final String conferenceId;
    private final String password;
    private final String pubStreamId;

    EMConference(String conferenceId, String password, String pubStreamId) {
        this.conferenceId = conferenceId;
        this.password = password;
        this.pubStreamId = pubStreamId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getPassword() {
        return password;
    }

    public String getPubStreamId(EMConferenceStream.StreamType type) {
        return pubStreamId;
    }
}
