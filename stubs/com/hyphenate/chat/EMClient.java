/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here:
   the accounts and the logged-in user are kept in memory. */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMClient {
    static final int USER_NOT_LOGIN = 201;
    static final int USER_AUTHENTICATION_FAILED = 202;
    static final int USER_NOT_FOUND = 204;

    private static final EMClient INSTANCE = new EMClient();

    private final Map<String, String> accounts = new HashMap<>();
    private final EMConferenceManager conferenceManager = new EMConferenceManager(this);
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public EMConferenceManager conferenceManager() {
        return conferenceManager;
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new HyphenateException("user name and password must not be empty");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException("user " + username + " already exists");
        }
        accounts.put(username, password);
    }

    /**
     * Calls back at once on the caller's thread, unlike Hyphenate's login, which runs
     * asynchronously.
     */
    public synchronized void login(String username, String password, EMCallBack callback) {
        if (!accounts.containsKey(username)) {
            callback.onError(USER_NOT_FOUND, "user " + username + " not found");
        } else if (!accounts.get(username).equals(password)) {
            callback.onError(USER_AUTHENTICATION_FAILED, "wrong password for " + username);
        } else {
            currentUser = username;
            callback.onSuccess();
        }
    }

    public synchronized int logout(boolean unbindToken) {
        conferenceManager.leave();
        currentUser = null;
        return 0;
    }

    /**
     * Also calls back synchronously here; Hyphenate's logout with a callback runs asynchronously.
     */
    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        callback.onSuccess();
    }

    synchronized String getCurrentUser() {
        return currentUser;
    }

    synchronized boolean hasAccount(String username) {
        return accounts.containsKey(username);
    }
}
