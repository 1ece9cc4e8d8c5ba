package ir.weldetor;

import ir.weldetor.objects.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the game server: a POST to GameData.baseUrl + path with the signed-in player's
 * token; the reply is encrypted and is returned decrypted, as NewQuestionActivity.uploadImage
 * reads its own.
 */
public class ApiClient {

    /**
     * Returns the reply's JSON text, or null when it does not decrypt. jsonOrNull is sent as the
     * body; null sends none.
     */
    public static String postWithToken(String path, String jsonOrNull) throws IOException {
        URL url;
        try {
            // User input in the path (names, codes) is percent-encoded; "/" is kept.
            url = new URL(GameData.baseUrl + new URI(null, null, path, null).toASCIIString());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        if (jsonOrNull != null)
            con.setRequestProperty("Content-Type", "application/json");
        con.addRequestProperty("Authorization", "Bearer " + createToken(null));
        con.addRequestProperty("token", CredentialStore.getToken());

        OutputStream request = con.getOutputStream();
        if (jsonOrNull != null)
            request.write(jsonOrNull.getBytes("UTF-8"));
        request.close();

        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = responseStreamReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        responseStreamReader.close();
        con.disconnect();

        return AesDecryptor.decryptBase64(stringBuilder.toString(), "RESPONSE_KEY_PLACEHOLDER");
    }

    /**
     * The bearer token of a request: the text (by default the player's id and the current time)
     * encrypted with CryptoUtil under the app's fixed secret, so the server can read it back.
     */
    public static String createToken(String text) {
        if (text == null)
            text = CredentialStore.getUserId() + ":" + System.currentTimeMillis();
        try {
            return CryptoUtil.encryptWithIv(CryptoUtil.firstSecret, text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the server does not answer ok.
     */
    public static Player getPlayerProfile(int id) throws IOException {
        try {
            JSONObject root = new JSONObject(postWithToken("player/getprofile/" + id, null));
            if (!root.getString("main_result").toLowerCase().contentEquals("ok"))
                return null;
            return Player.fromJson(root.getJSONObject("main_message"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
