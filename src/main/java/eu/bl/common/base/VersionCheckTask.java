/*
 * Fetches a version string from the owner's versionUrl on a background thread and stores it in
 * default shared preferences under preference_version_new. Parsing runs in the background, while
 * the store runs in onPostExecute on the main thread. A missing URL, a non-200 status, text
 * without the key or quotes, or any exception yields null, and then nothing is stored.
 */
package eu.bl.common.base;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class VersionCheckTask extends AsyncTask<Void, Void, String> {
    final App owner;

    VersionCheckTask(App owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchRemoteVersion(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onVersionFetched(result);
    }


    protected String fetchRemoteVersion(Void... params) {
        String result = null;
        // With no URL configured, no request is made and the result stays null.
        if (owner.versionUrl != null) {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(owner.versionUrl);

            try {
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    byte[] buffer = new byte[512];
                    InputStream stream = response.getEntity().getContent();
                    // Only this single read of at most 512 bytes is parsed, decoded with the
                    // platform default charset.
                    int bytesRead = stream.read(buffer);
                    String text = new String(buffer, 0, bytesRead);

                    // the version is the first quoted value after the "version" key
                    int i1 = text.indexOf("version"), i2 = -1, i3 = -1;
                    // For example, with version="1.2": i1 is 0, i2 is 8, i3 is 12, and the
                    // substring from 9 to 12 gives 1.2.
                    if (i1 != -1) {
                        i2 = text.indexOf('"', i1);
                    }
                    if (i2 != -1) {
                        i3 = text.indexOf('"', i2 + 1);
                    }
                    if (i3 != -1) {
                        result = text.substring(i2 + 1, i3);
                    }
                }
            } catch (Throwable e) {
                // Aborting releases the request; result keeps whatever it held, which is null
                // unless parsing had finished.
                request.abort();
            } finally {
                // closes the connection and the response stream with it
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    protected void onVersionFetched(String newVer) {
        // Removal happens before the null check, so a failed fetch also drops the task from
        // retainedObjects.
        owner.retainedObjects.remove(this);
        if (newVer != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
            prefs.edit().putString("preference_version_new", newVer).commit();
        }
    }
}
