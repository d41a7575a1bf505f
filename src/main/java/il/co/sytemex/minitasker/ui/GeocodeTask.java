/*
 * Fetches a street address for a location condition in the background and applies it on the UI
 * thread. doInBackground passes the request URL to fetchAddress, which issues an HTTP GET, reads
 * the body as UTF-8 JSON and returns the first "formatted_address" found in its "results" array,
 * or null. onPostExecute hands that result to applyAddress, which stores it on the owning activity
 * and, for an already saved condition, writes it to the condition and refreshes the task's
 * description.
 */
package il.co.sytemex.minitasker.ui;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.conditions.LocationCondition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GeocodeTask extends AsyncTask<String, Integer, String> {
    final NewTaskWhenLocationActivity activity;

    GeocodeTask(NewTaskWhenLocationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchAddress(params);
    }

    @Override
    protected void onPostExecute(String address) {
        applyAddress(address);
    }

    protected String fetchAddress(String... params) {
        // params[0] must be the full request URL; any further parameters are not read.
        HttpGet gMapRequest = new HttpGet(params[0]);
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
        String address = null;

        try {
            HttpParams httpParams = httpClient.getParams();
            // Connection and read timeouts are both 2000 ms, so a slow server yields a null
            // address rather than a long wait.
            HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
            HttpConnectionParams.setSoTimeout(httpParams, 2000);
            HttpResponse geoCodeResponse = httpClient.execute(gMapRequest);
            HttpEntity geoCodeEntity = geoCodeResponse.getEntity();
            InputStream inStream = geoCodeEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            inStream.close();
            // The whole body is read before parsing, since JSONObject needs the complete text.
            JSONObject jObject = new JSONObject(sb.toString());
            JSONArray jPlacemarks = jObject.getJSONArray("results");

            // Results are scanned in order and the first entry that has a formatted address wins;
            // if none has one, the result stays null.
            for (int i = 0; i < jPlacemarks.length(); i++) {
                JSONObject jPlacemark = jPlacemarks.getJSONObject(i);

                if (jPlacemark.has("formatted_address")) {
                    address = jPlacemark.getString("formatted_address");
                    break;
                }
            }
        } catch (IOException | JSONException ignored) {
        } finally {
            // The client is closed in finally so it is released after both success and failure.
            httpClient.close();
        }
        return address;
    }

    protected void applyAddress(String address) {
        // A cancelled task leaves the activity and the condition untouched.
        if (isCancelled()) {
            return;
        }

        if (address != null) {
            activity.address = address;
            LocationCondition locationCondition = activity.getLocationCondition();
            // An id of 0 means the condition has not been saved yet, so only the activity field is
            // set; a saved condition is updated, saved and its task's description refreshed.
            if (locationCondition.getId() != 0) {
                locationCondition.setAddress(activity.address);
                locationCondition.save();
                AppContainer.INSTANCE.database.refreshDescription(activity.taskId);
            }
        }
    }
}
