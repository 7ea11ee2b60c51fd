/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here:
   conferences are kept in memory; media and the service's events are not made here. */
package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMConferenceManager {
    static final int CONFERENCE_NOT_FOUND = 801;
    static final int NOT_IN_CONFERENCE = 802;

    private static final String TAG = "EMConferenceManager";

    private final EMClient client;
    private final Map<String, String> conferencePasswords = new HashMap<>();
    private EMConference current;

    EMConferenceManager(EMClient client) {
        this.client = client;
    }

    /**
     * No listener is kept, so no conference event reaches the app from this stub; Hyphenate's
     * manager calls registered listeners.
     */
    public void addConferenceListener(EMConferenceListener listener) {
    }

    public void removeConferenceListener(EMConferenceListener listener) {
    }

    public void setConferenceMode(EMConferenceListener.ConferenceMode mode) {
        Log.i(TAG, "conference mode " + mode);
    }

    /**
     * Calls back before returning and keeps the conference only in memory; Hyphenate's create and
     * join run asynchronously through its service.
     */
    public synchronized void createAndJoinConference(String password, EMStreamParam param,
                                                     EMValueCallBack<EMConference> callback) {
        if (client.getCurrentUser() == null) {
            callback.onError(EMClient.USER_NOT_LOGIN, "not logged in");
            return;
        }
        String conferenceId = UUID.randomUUID().toString();
        conferencePasswords.put(conferenceId, password);
        joinConference(conferenceId, password, param, callback);
    }

    public synchronized void joinConference(String confId, String password, EMStreamParam param,
                                            EMValueCallBack<EMConference> callback) {
        if (client.getCurrentUser() == null) {
            callback.onError(EMClient.USER_NOT_LOGIN, "not logged in");
        } else if (!password.equals(conferencePasswords.get(confId))) {
            callback.onError(CONFERENCE_NOT_FOUND, "no conference " + confId + " with this password");
        } else {
            current = new EMConference(confId, password, UUID.randomUUID().toString());
            callback.onSuccess(current);
        }
    }

    public synchronized void inviteUserToJoinConference(String confId, String password, String username,
                                                        String extension, EMValueCallBack callback) {
        if (client.getCurrentUser() == null) {
            callback.onError(EMClient.USER_NOT_LOGIN, "not logged in");
        } else if (!password.equals(conferencePasswords.get(confId))) {
            callback.onError(CONFERENCE_NOT_FOUND, "no conference " + confId + " with this password");
        } else if (!client.hasAccount(username)) {
            callback.onError(EMClient.USER_NOT_FOUND, "user " + username + " not found");
        } else {
            Log.i(TAG, "invited " + username + " to " + confId);
            callback.onSuccess(null);
        }
    }

    public synchronized void exitConference(EMValueCallBack callback) {
        if (current == null) {
            callback.onError(NOT_IN_CONFERENCE, "not in a conference");
        } else {
            leave();
            callback.onSuccess(null);
        }
    }

    synchronized void leave() {
        current = null;
    }

    public synchronized void subscribe(EMConferenceStream stream, Object surfaceView, EMValueCallBack<String> callback) {
        if (current == null) {
            callback.onError(NOT_IN_CONFERENCE, "not in a conference");
        } else {
            Log.i(TAG, "subscribed to " + stream.getStreamId());
            callback.onSuccess(stream.getStreamId());
        }
    }

    /**
     * Only logs; Hyphenate's speaker monitor reports speakers to the listeners.
     */
    public void startMonitorSpeaker(int interval) {
        Log.i(TAG, "speaker monitor on, every " + interval + " ms");
    }

    public void stopMonitorSpeaker() {
        Log.i(TAG, "speaker monitor off");
    }

    public void openVoiceTransfer() {
        Log.i(TAG, "voice transfer open");
    }

    public void closeVoiceTransfer() {
        Log.i(TAG, "voice transfer closed");
    }
}
