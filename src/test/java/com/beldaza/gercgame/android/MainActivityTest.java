package com.beldaza.gercgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the page: calls the bridge that MainActivity registers as "android" and reads what the web view is told. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;
    MainActivity.MyJs page;
    int answered;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.mWebView.getView());
        page = (MainActivity.MyJs) web.getJavascriptInterface("android");
    }

    /** The next n answers to the page, in order, once the web view has loaded the last of them (at most 10 s). */
    List<JSONObject> answers(int n) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("doNativeCallback");
        for (int i = 0; i < 200 && logs.size() < answered + n; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            logs = ShadowLog.getLogsForTag("doNativeCallback");
        }
        ShadowLooper.idleMainLooper();
        assertEquals(answered + n, logs.size());
        assertEquals(logs.get(logs.size() - 1).msg, web.getLastLoadedUrl());
        List<JSONObject> answers = new ArrayList<>();
        for (ShadowLog.LogItem log : logs.subList(answered, logs.size())) {
            answers.add(new JSONObject(log.msg.substring("javascript:NativeCallback('".length(), log.msg.length() - 3)));
        }
        answered = logs.size();
        return answers;
    }

    JSONObject answer() throws Exception {
        return answers(1).get(0);
    }

    static void assertAnswer(String method, String result, JSONObject answer) throws Exception {
        assertEquals(method, answer.getString("method"));
        assertEquals(result, answer.getString("result"));
    }

    boolean logged(String tag, String message) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag)) {
            if (log.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsThePageAndRegistersTheBridge() {
        assertEquals("https://game.example/app", web.getLastLoadedUrl());
        assertTrue(((WebView) activity.mWebView.getView()).getSettings().getJavaScriptEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void shareOpensTheShareSheet() {
        for (String item : new String[] {"one", "two"}) {
            page.call("{\"method\":\"share\",\"title\":\"t-" + item + "\",\"titleUrl\":\"u\",\"text\":\"x-" + item
                    + "\",\"imageUrl\":\"i\",\"url\":\"http://game.example/" + item + "\"}");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("t-" + item, send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("x-" + item + "\nhttp://game.example/" + item, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void backKeyTellsThePage() throws Exception {
        activity.onBackPressed();
        assertAnswer("backPressed", "OK", answer());
    }

    @Test
    public void finishActivityCloses() {
        page.call("{\"method\":\"finishActivity\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAndPauseReachTheStats() {
        assertTrue(logged("StatSDKService", "onResume MainActivity"));
        controller.pause();
        assertTrue(logged("StatSDKService", "onPause MainActivity"));
    }

    @Test
    public void malformedCallsAnswerNothing() throws Exception {
        page.call("{not json");
        page.call("{\"method\":\"logInHx\",\"userName\":\"ann\"}");
        page.call("{\"method\":\"startConference\",\"members\":\"ann\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("doNativeCallback").isEmpty());
        assertEquals("https://game.example/app", web.getLastLoadedUrl());
    }
}
