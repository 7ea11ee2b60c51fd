/*
 * Hosts the game's web page in an X5 web view and connects it to native voice conferencing, photo
 * upload and sharing. The page calls android.call with a JSON command, MyJs dispatches it to a
 * method of this activity, and results come back asynchronously as JSON objects with method and
 * result keys, passed to the page's NativeCallback function through doNativeCallback. The user
 * name, current conference and remote stream list live in activity fields shared by the command
 * methods and the conference listener, which is registered in onCreate and removed in onDestroy.
 * Photo upload is split between photo, which only opens a chooser, and onActivityResult, which
 * compresses the image and uploads it in two HTTP steps.
 */
package com.beldaza.gercgame.android;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.mtjstatsdk.game.BDGameSDK;
import com.beldaza.gercgame.android.runtimepermissions.PermissionsManager;
import com.beldaza.gercgame.android.runtimepermissions.PermissionsResultAction;
import com.beldaza.gercgame.android.utils.X5WebView;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMStreamParam;
import com.hyphenate.exceptions.HyphenateException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebChromeClient;

import cz.msebera.android.httpclient.Header;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	/**
	 * Assigned in onCreate; doNativeCallback posts every reply to this view, so no reply can be
	 * sent before onCreate has run.
	 */
	X5WebView mWebView = null;
	String url = "http://www.iqiyi.com";

	static final String JoinConferencePrefix = "joinConference:";

    /**
     * Local user name, set when a login succeeds and again by photo; onSpeakers uses it for the
     * local published stream and the upload request sends it as idus.
     */
    String mUserName;
    /**
     * Current conference, assigned only in the success callbacks of startConference and
     * joinConference; onSpeakers reads its local published stream id.
     */
    EMConference mConference;
    /**
     * Remote streams of the current conference, appended by onStreamAdded and created or cleared
     * at the start of startConference and joinConference so ids from an earlier conference are not
     * matched.
     */
    List<EMConferenceStream> mStreams;

    /**
     * Conference events from the SDK: member changes, speaker lists and invitations are forwarded
     * to the page as JSON, while the other events are only logged.
     */
    EMConferenceListener mConferenceListener = new EMConferenceListener() {

        @Override
        public void onMemberJoined(String username) {
            Log.i("Conference", "onMemberJoined " + username);
            // The page receives method memberStatus, result OK, the userName and status joined;
            // onMemberExited sends the same shape with status exited.
            JsonMemberStatus status = new JsonMemberStatus();
            status.userName = username;
            status.status = "joined";
            Gson gs = new Gson();
            doNativeCallback(gs.toJson(status));
        }

        @Override
        public void onMemberExited(String username) {
            Log.i("Conference", "onMemberExited " + username);
            JsonMemberStatus status = new JsonMemberStatus();
            status.userName = username;
            status.status = "exited";
            Gson gs = new Gson();
            doNativeCallback(gs.toJson(status));
        }

        @Override
        public void onStreamAdded(EMConferenceStream stream) {
            Log.i("Conference", "onStreamAdded " + stream.getStreamId());
            Log.i("Conference", "onStreamAdded " + stream.getUsername());
            // The stream is recorded before the subscribe call so onSpeakers can map its id to a
            // user name even while the subscription is pending; subscribe results are only logged.
            mStreams.add(stream);
            EMClient.getInstance().conferenceManager().subscribe(stream, null, new EMValueCallBack<String>() {

                @Override
                public void onSuccess(String s) {
                    Log.i("Conference", "subscribe " + s);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("Conference", "subscribe " + s);
                }
            });
        }

        @Override
        public void onStreamRemoved(EMConferenceStream stream) {
            Log.i("Conference", "onStreamRemoved " + stream.getStreamId());
        }

        @Override
        public void onStreamUpdate(EMConferenceStream stream) {
            Log.i("Conference", "onStreamUpdate " + stream.getStreamId());
        }

        @Override
        public void onPassiveLeave(int error, String message) {
            Log.i("Conference", "onPassiveLeave " + message);
        }

        @Override
        public void onConferenceState(ConferenceState state) {
            Log.i("Conference", "onConferenceState " + state.toString());
        }

        @Override
        public void onStreamSetup(String streamId) {
            Log.i("Conference", "onStreamSetup " + streamId);
        }

        @Override
        public void onSpeakers(List<String> speakers) {
            Log.i("Conference", "onSpeakers " + speakers.toString());

            // Builds one name per speaker id, in the same order. Each id is looked up in mStreams;
            // the local published stream is never in that list, so the initial value covers it,
            // and an id matching neither becomes an empty string. Example: speakers [s7, local id]
            // with mStreams holding s7 for ann and mUserName bob gives [ann, bob].
            String[] talkingMemberNames = new String[speakers.size()];
            for(int j = 0; j < speakers.size(); j++) {
                String userName = speakers.get(j).equals(mConference.getPubStreamId(EMConferenceStream.StreamType.NORMAL)) ? mUserName : "";
                for(int i = 0; i < mStreams.size(); i++) {
                    EMConferenceStream stream = mStreams.get(i);
                    if (speakers.get(j).equals(stream.getStreamId())) {
                        userName = stream.getUsername();
                        break;
                    }else if (speakers.get(j).equals(mConference.getPubStreamId(EMConferenceStream.StreamType.NORMAL))) {
                        userName = mUserName;
                    }
                }
                talkingMemberNames[j] = userName;
            }

            JsonTalkingMembers talkingMembers = new JsonTalkingMembers();
            talkingMembers.talkingMembers = talkingMemberNames;
            Gson gs = new Gson();
            doNativeCallback(gs.toJson(talkingMembers));
        }

        @Override
        public void onReceiveInvite(String confId, String password, String extension) {
            Log.i("Conference", "onReceiveInvite " + confId + " " + extension);
            // The page is told about the invitation first, then the activity joins on its own with
            // the given password; the join outcome arrives later as a separate joinConference
            // reply. The extension string is only logged.
            JsonRecvJoinConference recvJoinConference = new JsonRecvJoinConference();
            recvJoinConference.conferenceId = confId;
            Gson gs = new Gson();
            doNativeCallback(gs.toJson(recvJoinConference));

            joinConference(confId, password);
        }
    };

    /**
     * Order matters here: the web view must exist before anything calls doNativeCallback, and
     * mAudioManager must be assigned before openSpeaker dereferences it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webview);
        // The bridge added below is visible to this page as window.android.
        mWebView.loadUrl("https://game.example/app");
        getWindow()
                .setFormat(PixelFormat.TRANSLUCENT);
        mWebView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mWebView.addJavascriptInterface(new MyJs(this),"android");
        mWebView.setWebChromeClient(new WebChromeClient());
		
		// Asks for every permission listed in the manifest; both result callbacks are empty, so
		// startup goes on the same way whether they are granted or denied.
		requestPermissions();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Call audio starts on the loudspeaker in communication mode; the page can switch it later
        // with setSpeaker.
        openSpeaker();
        EMClient.getInstance().conferenceManager().addConferenceListener(mConferenceListener);
	}

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the SDK stops delivering events that would post to
        // this activity's web view.
        EMClient.getInstance().conferenceManager().removeConferenceListener(mConferenceListener);
        super.onDestroy();
    }

	@TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {

            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(String permission) {
            }
        });
    }
	
	public void doNativeCallback(final String ret) {
		final String doCallback = "javascript:NativeCallback('" + ret.replace("\\", "\\\\") + "');";
		Log.i("doNativeCallback", doCallback);
		// Callers include SDK callbacks and the JavaScript bridge thread, so the load is posted to
		// the view's own thread instead of being run directly.
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.loadUrl(doCallback);
			}
		});
	}

    /**
     * Gson serializes these classes by their private field names, so those names are the JSON keys
     * the page reads; every reply carries method, naming the command it answers, and result, which
     * is OK or an error message.
     */
    public class JsonOnlyResult {
        private String method;
        private String result;
    }

    /**
     * Reply for commands with nothing more to report, for example method logInHx with result OK.
     */
    public void nativeCallbackOnlyResult(String method, String result) {
        JsonOnlyResult jsonResult = new JsonOnlyResult();
        jsonResult.method = method;
        jsonResult.result = result;
        Gson gs = new Gson();
        doNativeCallback(gs.toJson(jsonResult));
    }

    /**
     * Calls logout before login so a second logInHx switches accounts, records the account with
     * the statistics SDK, then logs in asynchronously.
     */
    public void logInHx(final String userName, String passwd) {
        EMClient.getInstance().logout(true);

        Log.i("logInHx", userName);

        BDGameSDK.setAccount(MainActivity.this, userName, "YOUR_BAIDU_MTJ_APP_KEY");

        EMClient.getInstance().login(userName,passwd,new EMCallBack() {
            @Override
            public void onSuccess() {
                // mUserName is set only on success, so a failed login leaves the earlier name in
                // place for onSpeakers and uploads.
                mUserName = userName;
                nativeCallbackOnlyResult("logInHx", "OK");
            }
            @Override
            public void onError(int code, String message) {
                Log.e("main", "登录聊天服务器失败！");
                // The SDK message is sent as result in place of OK.
                nativeCallbackOnlyResult("logInHx", message);
            }
            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * inviteUser replies carry the invited userName along with OK or the SDK error, so the page
     * can tell the replies for several members apart.
     */
    public class JsonInviteUser {
        private String method = "inviteUser";
        private String result = "";
        private String userName;
    }

    public class JsonStartConference {
        private String method = "startConference";
        private String result = "OK";
        private String conferenceId;
    }

    public class JsonTalkingMembers {
        private String method = "talkingMembers";
        private String result = "OK";
        private String[] talkingMembers;
    }

    public class JsonRecvJoinConference {
        private String method = "recvJoinConference";
        private String result = "OK";
        private String conferenceId;
    }

    public class JsonMemberStatus {
        private String method = "memberStatus";
        private String result = "OK";
        private String userName;
        private String status;
    }

    /**
     * createAccount returns or throws before the reply is sent, so it runs on the caller's thread,
     * which for page commands is the bridge thread; the exception's description becomes the
     * result.
     */
    public void signUpHx(String userName, String passwd) {
        try {
            EMClient.getInstance().createAccount(userName, passwd);
            nativeCallbackOnlyResult("signUpHx", "OK");
        } catch (HyphenateException e) {
            nativeCallbackOnlyResult("signUpHx", e.getDescription());
        }
    }

    /**
     * Creates an audio-only conference in normal mode, joins it and invites each listed member.
     * Replies: one startConference carrying the id, or the error, then one inviteUser per member.
     */
    public void startConference(final String[] members) {
        Log.i("startConference", members.toString());
        // Reset before the asynchronous create so streams added for this conference are not mixed
        // with an earlier one's.
        if (mStreams == null) {
            mStreams = new ArrayList<>();
        } else {
            mStreams.clear();
        }
        EMClient.getInstance().conferenceManager().setConferenceMode(EMConferenceListener.ConferenceMode.NORMAL);
        EMStreamParam param = new EMStreamParam();
        param.setVideoOff(true);
        EMClient.getInstance().conferenceManager().createAndJoinConference("", param, new EMValueCallBack<EMConference>() {
            @Override
            public void onSuccess(EMConference conference) {
                mConference = conference;
                // Speaker monitoring is what makes the SDK call onSpeakers; it starts only after a
                // create or join succeeds, and mConference is assigned first because the
                // invitations below read its id and password.
                startAudioTalkingMonitor();
                Log.i("getPubStreamId", mConference.getPubStreamId(EMConferenceStream.StreamType.NORMAL));
                JsonStartConference startConference = new JsonStartConference();
                startConference.conferenceId = conference.getConferenceId();
                Gson gs = new Gson();
                doNativeCallback(gs.toJson(startConference));
                // Each invitation is its own asynchronous call, so inviteUser replies may arrive
                // in any order; an empty members array sends none.
                for (int i = 0; i < members.length; i++) {
                    final String userName = members[i];
                    EMClient.getInstance().conferenceManager().inviteUserToJoinConference(mConference.getConferenceId(), mConference.getPassword(), userName, "", new EMValueCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            Log.e("inviteUser", userName);
                            JsonInviteUser fb = new JsonInviteUser();
                            fb.result = "OK";
                            fb.userName = userName;
                            Gson gs = new Gson();
                            doNativeCallback(gs.toJson(fb));
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e("inviteUser", s);
                            JsonInviteUser fb = new JsonInviteUser();
                            fb.result = s;
                            fb.userName = userName;
                            Gson gs = new Gson();
                            doNativeCallback(gs.toJson(fb));
                        }
                    });
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e("EMConference", s);
                nativeCallbackOnlyResult("startConference", s);
            }
        });
    }

    /**
     * Joins an existing conference with video off, from the page or from onReceiveInvite. Unlike
     * startConference it does not set the conference mode, and it replies only with OK or the
     * error under joinConference.
     */
    public void joinConference(String conferenceId, String password) {
        if (mStreams == null) {
            mStreams = new ArrayList<>();
        } else {
            mStreams.clear();
        }
        EMStreamParam param = new EMStreamParam();
        param.setVideoOff(true);

        EMClient.getInstance().conferenceManager().joinConference(conferenceId, password, param, new EMValueCallBack<EMConference>() {
            @Override
            public void onSuccess(EMConference conference) {
                mConference = conference;
                startAudioTalkingMonitor();
                Log.i("getPubStreamId", mConference.getPubStreamId(EMConferenceStream.StreamType.NORMAL));
                nativeCallbackOnlyResult("joinConference", "OK");
            }

            @Override
            public void onError(int i, String s) {
                Log.e("joinConference", "join conference failed error " + i + ", msg " + s);
                nativeCallbackOnlyResult("joinConference", s);
            }
        });
    }

    /**
     * Sends the exit outcome to the page under leaveConference.
     */
    public void leaveConference() {
        EMClient.getInstance().conferenceManager().exitConference(new EMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                nativeCallbackOnlyResult("leaveConference", "OK");
            }

            @Override
            public void onError(int i, String s) {
                nativeCallbackOnlyResult("leaveConference", s);
            }
        });
    }

    /**
     * Uses the callback form of logout so the page learns the outcome under logoutHx.
     */
    public void logoutHx() {
        EMClient.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                nativeCallbackOnlyResult("logoutHx", "OK");
            }

            @Override
            public void onError(int code, String message) {
                nativeCallbackOnlyResult("logoutHx", message);
            }

            @Override
            public void onProgress(int progress, String status) {

            }

        });
    }

    /**
     * Upload reply; imgUrl is the public address built from the stored file key.
     */
    public class JsonPhoto {
        private String method = "photo";
        private String result = "OK";
        private String imgUrl;
    }

    /**
     * Camera target chosen by photo and read back in onActivityResult, because a camera app that
     * writes to EXTRA_OUTPUT may return no data with its result.
     */
    Uri outputFileUri;

    /**
     * Only opens a chooser and returns; compression, upload and the photo reply all happen in
     * onActivityResult under request code 1. The user name is stored here because the upload sends
     * it.
     */
    public void photo(final String userName) {
        mUserName = userName;

        File path = new File(
                Environment.getExternalStorageDirectory() +
                        File.separator + "gercgame" + File.separator);
        path.mkdirs();
        // A timestamped file in the external gercgame folder receives the camera image; mkdirs
        // creates the folder when it is absent.
        String curDate =
                DateFormat.format("yyyyMMddhhmmss.jpg", new Date()).toString();
        outputFileUri = Uri.fromFile(new File(path,curDate));

        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per installed camera app, each told to write to outputFileUri; they
        // appear as extra entries beside the gallery picker.
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(
                galleryIntent, "拍照或选取图片");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, so the page gets no photo reply for
        // them.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // No intent, or an intent with neither action nor data URI, means the camera wrote to
            // outputFileUri; an intent whose action is ACTION_IMAGE_CAPTURE also counts as camera;
            // anything else is a gallery pick whose URI is in the data.
            final boolean isCamera;
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = data.getData() == null;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            final Uri selectedImageUri;
            if (isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                selectedImageUri = data == null ? null : data.getData();
            }
            Log.i("isCamera", (isCamera?"YES":"NO"));
            Log.i("selectedImageUri", selectedImageUri.getPath());

            try {
                File path = new File(
                        Environment.getExternalStorageDirectory() +
                                File.separator + "gerccompress" + File.separator);
                path.mkdirs();
                // Camera images are read straight from the file path; gallery content URIs are
                // first resolved to a file path through the media store.
                File fSource = new File((isCamera)?selectedImageUri.getPath():getRealPathFromURI(selectedImageUri));
                // Scales down to fit 1280 by 1280 and re-encodes as JPEG at quality 75 into a
                // separate gerccompress folder, so the upload uses this copy and the camera
                // original can be deleted below.
                File compressedImageFile = new Compressor(this)
                        .setMaxWidth(1280)
                        .setMaxHeight(1280)
                        .setQuality(75)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(path.getAbsolutePath())
                        .compressToFile(fSource);
                Log.i("Compressor", compressedImageFile.getAbsolutePath());
                final String curDate =
                        DateFormat.format("yyyyMMddhhmmss.jpg", new Date()).toString();
                // First upload step: a GET to the signing endpoint, whose address can be
                // overridden by the gercgame.uploadUrl system property. The fixed form fields are
                // sent as they stand; fullName is a fresh timestamp and idus is the user name
                // stored by photo.
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("idpg", "-4");
                params.put("idfl", "-1");
                params.put("iddhm", "-1");
                params.put("csx", "-1");
                params.put("fullName", curDate);
                params.put("idcm", "-4");
                params.put("idus", mUserName);
                params.put("ifSavefi", "0");
                params.put("x", "0");
                params.put("sh", "null");
                params.put("sw", "null");
                client.get(System.getProperty("gercgame.uploadUrl", "https://upload.example/alioss.jsp"), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Trimming comes first so trailing whitespace does not shift the last
                        // character; the substring then drops the first four characters and the
                        // final one, and a body of five or fewer characters fails in either
                        // substring or JSON parsing and lands in the catch below.
                        String retJson = new String(responseBody).trim();
                        // strip the wrapper around the JSON payload
                        retJson = retJson.substring(4,retJson.length()-1);
                        Log.i("AsyncHttpClient", retJson);
                        try {
                            JSONObject jStatus = new JSONObject(retJson);
                            String OSSAccessKeyId = jStatus.getString("OSSAccessKeyId");
                            String policy = jStatus.getString("policy");
                            String Signature = jStatus.getString("Signature");
                            String host = jStatus.getString("host");
                            final String savefname = jStatus.getString("savefname");

                            // Second step: a multipart POST of the compressed file straight to the
                            // returned host, with the signed policy fields and savefname as the
                            // object key; a missing field in the first reply throws before this is
                            // sent.
                            AsyncHttpClient client2 = new AsyncHttpClient();
                            RequestParams params2 = new RequestParams();
                            params2.put("OSSAccessKeyId", OSSAccessKeyId);
                            params2.put("policy", policy);
                            params2.put("Signature", Signature);
                            params2.put("key", savefname);
                            params2.put("file", compressedImageFile);
                            client2.post(host, params2, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    JsonPhoto fb = new JsonPhoto();
                                    // Only this path sends a photo reply with OK; every failure in
                                    // either step sends method photo with the exception message
                                    // instead.
                                    fb.imgUrl = "http://images.example/" + savefname;
                                    Gson gs = new Gson();
                                    doNativeCallback(gs.toJson(fb));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    nativeCallbackOnlyResult("photo", error.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("JSONObject", e.getMessage());
                            nativeCallbackOnlyResult("photo", e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        nativeCallbackOnlyResult("photo", error.getMessage());
                    }
                });
            } catch (Exception e) {
                // Failures before the first request is sent, such as path lookup or compression,
                // end here.
                Log.e("Compressor", e.getMessage());
                nativeCallbackOnlyResult("photo", e.getMessage());
            }
            // The camera original is deleted once the upload has been started or has failed; the
            // upload reads only the compressed copy, so the deletion does not affect it.
            if (isCamera) {
                File file = new File(selectedImageUri.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row the media store gives for the URI; the cursor is
     * closed in the finally block even when the lookup throws.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String realPath = null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            realPath = cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return realPath;
    }

    /**
     * Opens the share dialog filled from the page's share command, with single sign-on disabled;
     * no reply is sent to the page.
     */
    public void share(String title, String titleUrl,
                      String text, String imageUrl, String url) {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl跳转链接
        oks.setTitleUrl(titleUrl);
        // text是分享文本
        oks.setText(text);
        //imageUrl的url地址
        oks.setImageUrl(imageUrl);
        // url链接
        oks.setUrl(url);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Makes the SDK report current speakers to onSpeakers; called after each successful create or
     * join.
     */
    private void startAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().startMonitorSpeaker(300);
    }

    private void stopAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().stopMonitorSpeaker();
    }

    AudioManager mAudioManager;

    /**
     * Both speaker methods keep MODE_IN_COMMUNICATION and only toggle the speakerphone, so
     * switching the speaker never changes the audio mode.
     */
    public void openSpeaker() {
        if(!mAudioManager.isSpeakerphoneOn()){
            mAudioManager.setSpeakerphoneOn(true);
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    }
    public void closeSpeaker(){
        if(mAudioManager.isSpeakerphoneOn()){
            mAudioManager.setSpeakerphoneOn(false);
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Backs the page's setMic command by turning the sending of local audio in the conference on
     * or off.
     */
    private void openVoice() {
        EMClient.getInstance().conferenceManager().openVoiceTransfer();
    }

    private void closeVoice() {
        EMClient.getInstance().conferenceManager().closeVoiceTransfer();
    }

	/**
	 * Bridge exposed to the page as window.android. The page sends one JSON string holding a
	 * method key and that method's arguments, such as method logInHx with userName and password;
	 * answers come back later through NativeCallback, not as return values.
	 */
	public class MyJs{
        	private MainActivity mContext = null;
        	public MyJs(MainActivity mContext) {
            	 	this.mContext = mContext;
        	}
        	@JavascriptInterface
        	public void call (String jsonCall) {
        		try {
            		JSONObject jObj = new JSONObject(jsonCall);
            		String method = jObj.getString("method");
            		Log.i("call", method);
            		if (method.equals("logInHx")) {
                        mContext.logInHx(
                    		jObj.getString("userName"), jObj.getString("password")
                    	);
            		} else if (method.equals("startConference")) {
                        // The members array is copied in order into a String array; an empty array
                        // starts a conference with no invitations.
                        JSONArray jsonMembers = jObj.getJSONArray("members");
                        String[] members = new String[jsonMembers.length()];
                        for(int i=0;i<jsonMembers.length();i++) {
                            members[i] = jsonMembers.getString(i);
                        }
                        Log.i("startConference members", members.toString());
                        mContext.startConference(members);
                    } else if (method.equals("setMic")) {
                        String status = jObj.getString("status");
                        if (status.equals("on")) {
                            mContext.openVoice();
                        } else {
                            mContext.closeVoice();
                        }
                    } else if (method.equals("setSpeaker")) {
                        String status = jObj.getString("status");
                        if (status.equals("on")) {
                            mContext.openSpeaker();
                        } else {
                            mContext.closeSpeaker();
                        }
                    } else if (method.equals("leaveConference")) {
                        mContext.leaveConference();
                    } else if (method.equals("logoutHx")) {
                        mContext.logoutHx();
                    } else if(method.equals("photo")) {
                        mContext.photo(jObj.getString("userName"));
                    } else if(method.equals("share")) {
                        mContext.share(jObj.getString("title"),
                                       jObj.getString("titleUrl"),
                                       jObj.getString("text"),
                                       jObj.getString("imageUrl"),
                                       jObj.getString("url"));
                    } else if(method.equals("signUpHx")) {
                        mContext.signUpHx(jObj.getString("account"), jObj.getString("password"));
                    } else if(method.equals("finishActivity")) {
                        // This is how the page closes the activity, since the back key is handed
                        // to the page instead.
                        mContext.finish();
                    }

        		} catch(JSONException e) {
        			Log.e("ERROR!", e.getMessage());
        		}
       	 	}
	}
	
	/**
	 * super is not called, so the back key never closes the activity by itself; the page is sent
	 * backPressed and decides, for example by sending finishActivity.
	 */
	@Override
	 public void onBackPressed() {
        nativeCallbackOnlyResult("backPressed", "OK");
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {

            } else if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Each of the four video helpers does nothing unless the X5 extension is available, then shows
     * a toast and passes a setVideoParams bundle; they differ only in standardFullScreen,
     * supportLiteWnd and DefaultVideoScreen.
     */
    private void enableX5FullscreenFunc() {

        if (mWebView.getX5WebViewExtension() != null) {
            Toast.makeText(this, "开启X5全屏播放模式", Toast.LENGTH_LONG).show();
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", false);
            //VideoPlayer播放时，控制条的方案
            data.putInt("DefaultVideoScreen", 2);
            //把以上设置好的数据，传给mWebView
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    private void disableX5FullscreenFunc() {

        if (mWebView.getX5WebViewExtension() != null) {
            Toast.makeText(this, "恢复webkit初始状态", Toast.LENGTH_LONG).show();
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", true);
            data.putBoolean("supportLiteWnd", false);
            //VideoPlayer播放时，控制条的方案
            data.putInt("DefaultVideoScreen", 2);
            //把以上设置好的数据，传给mWebView
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    private void enableLiteWndFunc() {

        if (mWebView.getX5WebViewExtension() != null) {
            Toast.makeText(this, "开启小窗模式", Toast.LENGTH_LONG).show();
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            //支持小窗
            data.putBoolean("supportLiteWnd", true);
            //VideoPlayer播放时，控制条的方案
            data.putInt("DefaultVideoScreen", 2);
            //把以上设置好的数据，传给mWebView
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    private void enablePageVideoFunc() {

        if (mWebView.getX5WebViewExtension() != null) {
            Toast.makeText(this, "页面内全屏播放模式", Toast.LENGTH_LONG).show();
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", false);
            //VideoPlayer播放时，控制条的方案
            data.putInt("DefaultVideoScreen", 1);
            //把以上设置好的数据，传给mWebView
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    /**
     * Session timing for the statistics SDK: every onResume call here is paired with an onPause
     * call using the same key.
     */
    @Override
    protected void onResume(){
        super.onResume();
        StatSDKService.onResume(this, "YOUR_BAIDU_MTJ_APP_KEY");
    }

    @Override
    protected void onPause(){
        super.onPause();
        StatSDKService.onPause(this, "YOUR_BAIDU_MTJ_APP_KEY");
    }
}
