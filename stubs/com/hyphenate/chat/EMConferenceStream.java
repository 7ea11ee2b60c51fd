/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here.
   A member's stream, as the service announces it. */
package com.hyphenate.chat;

public class EMConferenceStream {
    public enum StreamType { NORMAL }

    private final String streamId;
    private final String username;

    public EMConferenceStream(String streamId, String username) {
        this.streamId = streamId;
        this.username = username;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getUsername() {
        return username;
    }
}
