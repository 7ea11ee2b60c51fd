/* Stand-in for the game's upload server (alioss.jsp) and the file store behind it, which can't be reached here.
   GET: answers an upload signature for the user and file named, wrapped as the app strips it.
   POST: takes a multipart upload signed with a policy it issued and keeps the file under its key in a folder.
   Start: java alioss.UploadServer PORT FOLDER (on 127.0.0.1), then point -Dgercgame.uploadUrl at http://127.0.0.1:PORT/alioss.jsp */
package alioss;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer extends NanoHTTPD {
    private static final String ACCESS_KEY_ID = "stand-in";

    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final File store;

    public UploadServer(int port, File store) {
        super("127.0.0.1", port);
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        new UploadServer(Integer.parseInt(args[0]), new File(args[1])).start(SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, String> params = session.getParms();
            if (session.getMethod() == Method.GET) {
                String savefname = params.get("idus") + "_" + params.get("fullName");
                String policy = Base64.getEncoder().encodeToString(savefname.getBytes(StandardCharsets.UTF_8));
                Map<String, String> answer = new HashMap<>();
                answer.put("OSSAccessKeyId", ACCESS_KEY_ID);
                answer.put("policy", policy);
                answer.put("Signature", sign(policy));
                answer.put("host", "http://127.0.0.1:" + getListeningPort() + "/");
                answer.put("savefname", savefname);
                return newFixedLengthResponse("cbk(" + new Gson().toJson(answer) + ")");
            }
            String policy = field("policy", params, files);
            if (!sign(policy).equals(field("Signature", params, files)) || files.get("file") == null) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "signature does not match");
            }
            store.mkdirs();
            Files.copy(Paths.get(files.get("file")), new File(store, field("key", params, files)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "");
        } catch (IOException | ResponseException | GeneralSecurityException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    /** A form field: NanoHTTPD keeps the parts that name a content type, as the app's client sends them, in files. */
    private static String field(String name, Map<String, String> params, Map<String, String> files) throws IOException {
        return files.containsKey(name) ? new String(Files.readAllBytes(Paths.get(files.get(name))), StandardCharsets.UTF_8)
                : params.get(name);
    }

    private String sign(String policy) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
    }
}
