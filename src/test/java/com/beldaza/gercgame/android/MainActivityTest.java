/*
 * Robolectric tests that drive MainActivity through the JavaScript bridge it registers as
 * "android" and check what reaches the page. Each test gets a fresh activity from start(). A call
 * goes in as a JSON string to page.call. The activity's answers are read back from the
 * "doNativeCallback" log, and the newest entry must equal the URL the web view loaded last.
 * answers keeps a running count in answered, so each read takes only new answers, in order. The
 * SDK stubs log what they are told, and logged checks those side effects by tag and message.
 */
package com.beldaza.gercgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;

import alioss.UploadServer;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMStreamParam;

import org.json.JSONArray;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Plays the page: calls the bridge that MainActivity registers as "android" and reads what the web view is told. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;
    /**
     * The bridge object the page's script calls; tests call it directly with the same JSON text.
     */
    MainActivity.MyJs page;
    /**
     * Count of doNativeCallback entries already consumed; answers reads only the entries past it.
     */
    int answered;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the page is loaded, the
        // bridge registered and permissions requested before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast needs getView() to yield an android.webkit.WebView, since only that has a
        // Robolectric shadow.
        web = shadowOf((WebView) activity.mWebView.getView());
        page = (MainActivity.MyJs) web.getJavascriptInterface("android");
    }

    /** The next n answers to the page, in order, once the web view has loaded the last of them (at most 10 s). */
    List<JSONObject> answers(int n) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("doNativeCallback");
        // Polls at most 200 times, 50 ms apart (10 s), until answered + n entries exist. Each pass
        // idles the main looper so answers posted to it get run.
        for (int i = 0; i < 200 && logs.size() < answered + n; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            logs = ShadowLog.getLogsForTag("doNativeCallback");
        }
        // A last idle runs anything still queued before the counts are checked.
        ShadowLooper.idleMainLooper();
        // Exactly n new entries must exist, so an extra answer fails the test as surely as a
        // missing one.
        assertEquals(answered + n, logs.size());
        // The newest entry must be the very URL the web view loaded, tying the log to real page
        // loads.
        assertEquals(logs.get(logs.size() - 1).msg, web.getLastLoadedUrl());
        List<JSONObject> answers = new ArrayList<>();
        for (ShadowLog.LogItem log : logs.subList(answered, logs.size())) {
            // the page's script reads the quoted literal's backslash escapes as a properties file reads them
            Properties literal = new Properties();
            // Strips the "javascript:NativeCallback('" prefix and the last three characters that
            // close the call. Loading "json=" plus the rest decodes the backslash escapes, so a
            // literal text of {\"result\":\"OK\"} becomes {"result":"OK"}.
            literal.load(new StringReader("json=" + log.msg.substring("javascript:NativeCallback('".length(), log.msg.length() - 3)));
            answers.add(new JSONObject(literal.getProperty("json")));
        }
        // Marks these entries consumed, so the next read starts after them.
        answered = logs.size();
        return answers;
    }

    JSONObject answer() throws Exception {
        // Exactly one new answer is expected; answers fails if more arrived.
        return answers(1).get(0);
    }

    /**
     * The tests expect result "OK" on success and the SDK's error text on failure, e.g. "user
     * sign-ann already exists".
     */
    static void assertAnswer(String method, String result, JSONObject answer) throws Exception {
        assertEquals(method, answer.getString("method"));
        assertEquals(result, answer.getString("result"));
    }

    /**
     * Searches every entry under the tag since the test began, so an earlier matching message also
     * counts.
     */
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
        // containsAll: the activity may request more than these three permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // The speakerphone is on from startup, before any setSpeaker call.
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void shareOpensTheShareSheet() {
        // Two rounds with different values show that each call builds its own share intent.
        for (String item : new String[] {"one", "two"}) {
            page.call("{\"method\":\"share\",\"title\":\"t-" + item + "\",\"titleUrl\":\"u\",\"text\":\"x-" + item
                    + "\",\"imageUrl\":\"i\",\"url\":\"http://game.example/" + item + "\"}");
            // getNextStartedActivity removes the intent it returns, so the second round sees its
            // own chooser.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("t-" + item, send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The share stub joins text and url with a newline; titleUrl and imageUrl do not
            // appear.
            assertEquals("x-" + item + "\nhttp://game.example/" + item, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void backKeyTellsThePage() throws Exception {
        // Back yields exactly one answer, backPressed with result OK.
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
        // The stats stub logs the activity's simple class name; setup's resume must already have
        // reported it.
        assertTrue(logged("StatSDKService", "onResume MainActivity"));
        controller.pause();
        assertTrue(logged("StatSDKService", "onPause MainActivity"));
    }

    @Test
    public void malformedCallsAnswerNothing() throws Exception {
        // Bad JSON, a login with no password, and members given as a string rather than an array
        // must each produce no answer.
        page.call("{not json");
        page.call("{\"method\":\"logInHx\",\"userName\":\"ann\"}");
        page.call("{\"method\":\"startConference\",\"members\":\"ann\"}");
        // Idling runs anything these calls posted, so a queued answer would show up in the log.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("doNativeCallback").isEmpty());
        // No new page load either: the start page is still the last URL loaded.
        assertEquals("https://game.example/app", web.getLastLoadedUrl());
    }

    /** Makes an account for each name (the password is the name) through the page. */
    void signUp(String... names) throws Exception {
        for (String name : names) {
            page.call("{\"method\":\"signUpHx\",\"account\":\"" + name + "\",\"password\":\"" + name + "\"}");
            assertAnswer("signUpHx", "OK", answer());
        }
    }

    void logIn(String name, String password) {
        // Does not read the answer, so callers can check both a right and a wrong password.
        page.call("{\"method\":\"logInHx\",\"userName\":\"" + name + "\",\"password\":\"" + password + "\"}");
    }

    /** Signs up and logs in as user and starts a conference inviting the members: the page's answers to it. */
    List<JSONObject> startConference(String user, String... members) throws Exception {
        // user must not have an account yet, or the sign-up's OK assertion fails.
        signUp(user);
        logIn(user, user);
        assertAnswer("logInHx", "OK", answer());
        page.call("{\"method\":\"startConference\",\"members\":" + new JSONArray(Arrays.asList(members)) + "}");
        // The start answer comes first, then one inviteUser answer per member, in order; two
        // members give three answers.
        List<JSONObject> answers = answers(1 + members.length);
        assertAnswer("startConference", "OK", answers.get(0));
        return answers;
    }

    @Test
    public void signUpMakesAccountsOnce() throws Exception {
        signUp("sign-ann", "sign-bob");
        // A different password does not help; the name alone decides that the account exists.
        page.call("{\"method\":\"signUpHx\",\"account\":\"sign-ann\",\"password\":\"other\"}");
        assertAnswer("signUpHx", "user sign-ann already exists", answer());
    }

    @Test
    public void logInSetsTheStatsAccountAndLogOutEndsIt() throws Exception {
        signUp("login-ann", "login-bob");
        // Both accounts exist, so only the wrong password is reported.
        logIn("login-bob", "wrong");
        assertAnswer("logInHx", "wrong password for login-bob", answer());
        logIn("login-ann", "login-ann");
        assertAnswer("logInHx", "OK", answer());
        // A successful login passes the account name on to the game stats.
        assertTrue(logged("BDGameSDK", "account login-ann"));
        page.call("{\"method\":\"logoutHx\"}");
        assertAnswer("logoutHx", "OK", answer());
    }

    @Test
    public void startConferenceInvitesEachMember() throws Exception {
        signUp("start-bob");
        // start-bob has an account; start-nobody and the name with a quote and a backslash do not.
        // Their error texts also show that quotes and backslashes survive the JSON and the
        // literal's escaping.
        List<JSONObject> answers = startConference("start-ann", "start-bob", "start-nobody", "start-\"quoted\"\\backslash");
        // The id answered to the page is the one the activity holds.
        assertEquals(activity.mConference.getConferenceId(), answers.get(0).getString("conferenceId"));
        assertAnswer("inviteUser", "OK", answers.get(1));
        assertEquals("start-bob", answers.get(1).getString("userName"));
        assertAnswer("inviteUser", "user start-nobody not found", answers.get(2));
        assertEquals("start-nobody", answers.get(2).getString("userName"));
        assertAnswer("inviteUser", "user start-\"quoted\"\\backslash not found", answers.get(3));
    }

    @Test
    public void receivedInviteJoinsTheConference() throws Exception {
        String conferenceId = startConference("invite-ann").get(0).getString("conferenceId");
        // The test plays the service and calls the activity's listener directly.
        activity.mConferenceListener.onReceiveInvite(conferenceId, "", "");
        // An invite gives two answers: recvJoinConference with the id, then the outcome of
        // joining.
        List<JSONObject> joined = answers(2);
        assertAnswer("recvJoinConference", "OK", joined.get(0));
        assertEquals(conferenceId, joined.get(0).getString("conferenceId"));
        assertAnswer("joinConference", "OK", joined.get(1));
        // An unknown id makes the join fail, and the SDK's error text reaches the page.
        activity.mConferenceListener.onReceiveInvite("no-such-id", "", "");
        joined = answers(2);
        assertEquals("no-such-id", joined.get(0).getString("conferenceId"));
        assertAnswer("joinConference", "no conference no-such-id with this password", joined.get(1));
        EMConference[] locked = new EMConference[1];
        // The stub calls back before this call returns, so locked[0] is set by the next line.
        EMClient.getInstance().conferenceManager().createAndJoinConference("pw", new EMStreamParam(), new EMValueCallBack<EMConference>() {
            public void onSuccess(EMConference conference) {
                locked[0] = conference;
            }

            public void onError(int error, String message) {
            }
        });
        // Joining this conference succeeds only if the password from the invite is passed on to
        // the join.
        activity.mConferenceListener.onReceiveInvite(locked[0].getConferenceId(), "pw", "");
        assertAnswer("joinConference", "OK", answers(2).get(1));
    }

    @Test
    public void leaveConferenceOnlyWhileInOne() throws Exception {
        startConference("leave-ann");
        page.call("{\"method\":\"leaveConference\"}");
        assertAnswer("leaveConference", "OK", answer());
        // The second leave finds no current conference.
        page.call("{\"method\":\"leaveConference\"}");
        assertAnswer("leaveConference", "not in a conference", answer());
    }

    @Test
    public void membersJoiningAndLeavingReachThePage() throws Exception {
        // No conference is started: member events reach the page anyway, one memberStatus answer
        // each, in call order.
        activity.mConferenceListener.onMemberJoined("x");
        activity.mConferenceListener.onMemberExited("x");
        List<JSONObject> status = answers(2);
        assertEquals("memberStatus x joined", status.get(0).getString("method") + " "
                + status.get(0).getString("userName") + " " + status.get(0).getString("status"));
        assertEquals("memberStatus x exited", status.get(1).getString("method") + " "
                + status.get(1).getString("userName") + " " + status.get(1).getString("status"));
    }

    @Test
    public void speakersAreNamedByTheirStreams() throws Exception {
        startConference("talk-ann");
        // Each added stream is subscribed. The stream's user name is what the page later sees for
        // that stream id.
        activity.mConferenceListener.onStreamAdded(new EMConferenceStream("s-bob", "talk-bob"));
        activity.mConferenceListener.onStreamAdded(new EMConferenceStream("s-carl", "talk-carl"));
        assertTrue(logged("EMConferenceManager", "subscribed to s-carl"));
        // Speakers arrive as stream ids: carl's stream and the user's own publish stream, which
        // must map to talk-ann.
        activity.mConferenceListener.onSpeakers(Arrays.asList("s-carl",
                activity.mConference.getPubStreamId(EMConferenceStream.StreamType.NORMAL)));
        JSONObject talking = answer();
        assertEquals("talkingMembers", talking.getString("method"));
        // Names keep the order of the speaker list.
        assertEquals("[\"talk-carl\",\"talk-ann\"]", talking.getJSONArray("talkingMembers").toString());
    }

    @Test
    public void micAndSpeakerSwitch() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The mic switch shows only in the SDK's log; the speaker switch changes the AudioManager
        // state.
        page.call("{\"method\":\"setMic\",\"status\":\"off\"}");
        assertTrue(logged("EMConferenceManager", "voice transfer closed"));
        page.call("{\"method\":\"setMic\",\"status\":\"on\"}");
        assertTrue(logged("EMConferenceManager", "voice transfer open"));
        page.call("{\"method\":\"setSpeaker\",\"status\":\"off\"}");
        assertFalse(audio.isSpeakerphoneOn());
        page.call("{\"method\":\"setSpeaker\",\"status\":\"on\"}");
        assertTrue(audio.isSpeakerphoneOn());
    }

    /** Takes a 2560x2560 picture with the camera as user through the page, the camera answering with result: the page's answer. */
    JSONObject takePhoto(String user, Intent result) throws Exception {
        page.call("{\"method\":\"photo\",\"userName\":\"" + user + "\"}");
        // The photo call starts a chooser for a result; the app's output file is where the picture
        // is expected.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(activity.outputFileUri.getPath());
        // The test writes the 2560x2560 JPEG itself to the app's output file.
        assertTrue(ImageIO.write(new BufferedImage(2560, 2560, BufferedImage.TYPE_INT_RGB), "jpg", picture));
        // result is the returned data. The tests pass null and an empty intent, and both lead to
        // the picture in the output file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        // The app deletes its picture file once it has handled it.
        assertFalse(picture.exists());
        return answer();
    }

    @Test
    public void photoIsCompressedAndUploaded() throws Exception {
        File store = Files.createTempDirectory("uploads").toFile();
        // Port 0 picks a free port, and uploads are kept in the temp folder.
        UploadServer server = new UploadServer(0, store);
        server.start();
        try {
            // The property tells the app where to ask for the upload signature.
            System.setProperty("gercgame.uploadUrl", "http://127.0.0.1:" + server.getListeningPort() + "/alioss.jsp");
            List<String> urls = new ArrayList<>();
            for (String user : new String[] {"photo-ann", "photo-bob"}) {
                // photo-bob's camera answers with an empty intent (no action, no data)
                JSONObject photo = takePhoto(user, user.equals("photo-ann") ? null : new Intent());
                assertAnswer("photo", "OK", photo);
                String url = photo.getString("imgUrl");
                // Each url starts with the image host followed by the user name.
                assertTrue(url, url.startsWith("http://images.example/" + user));
                BufferedImage uploaded = ImageIO.read(new File(store, url.substring("http://images.example/".length())));
                // The 2560 picture comes back halved to 1280 on each side.
                assertEquals(1280, uploaded.getWidth());
                assertEquals(1280, uploaded.getHeight());
                urls.add(url);
            }
            // Two users get two different urls.
            assertNotEquals(urls.get(0), urls.get(1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void photoUploadErrorReachesThePage() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // upload cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("gercgame.uploadUrl", "http://127.0.0.1:" + closedPort + "/alioss.jsp");
        JSONObject photo = takePhoto("photo-carl", null);
        assertEquals("photo", photo.getString("method"));
        // Any result but OK passes; the error text is not fixed.
        assertNotEquals("OK", photo.getString("result"));
    }
}
