/*
 * Runs one download test when the screen opens and again on each button press, doing the network
 * work in an AsyncTask and showing either the rate or a failure message when it ends. The button
 * stays disabled from the start of a test until its result is shown, so a press cannot start a
 * second test while one runs.
 */
package speedtest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.android.shuttlevpn.free.proxy.gaming.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed by timing one download of a fixed size from the server, and shows
 * it in Mbps.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Five million bytes, asked of the server through the bytes query parameter.
     */
    private static final int DOWNLOAD_BYTES = 5 * 1000 * 1000;

    private TextView result;
    private Button again;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        result = findViewById(R.id.speed_result);
        again = findViewById(R.id.btn_test_again);
        again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runTest();
            }
        });
        runTest();
    }

    private void runTest() {
        again.setEnabled(false);
        result.setText(R.string.speed_test_running);
        new AsyncTask<Void, Void, Double>() {
            /**
             * Returns the speed in Mbps, or null when the download fails.
             */
            @Override
            protected Double doInBackground(Void... voids) {
                try {
                    // Timing starts before the connection opens, so connect time and server
                    // latency count against the rate.
                    long start = System.nanoTime();
                    HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + "/download?bytes=" + DOWNLOAD_BYTES).openConnection();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    // Counts the bytes actually received, so a shorter answer still yields a rate
                    // for what arrived.
                    for (int n; (n = in.read(buffer)) != -1; ) total += n;
                    in.close();
                    connection.disconnect();
                    // Bits over seconds, scaled to megabits: 5,000,000 bytes in 2 s gives
                    // 40,000,000 bits / 2 / 1e6 = 20 Mbps.
                    return total * 8 / ((System.nanoTime() - start) / 1e9) / 1e6;
                } catch (Exception e) {
                    // Any failure, from connecting to reading, becomes null, which onPostExecute
                    // shows as the failed message.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Double mbps) {
                again.setEnabled(true);
                if (mbps == null) {
                    result.setText(R.string.speed_test_failed);
                } else {
                    result.setText(getString(R.string.speed_test_result, mbps));
                }
            }
        }.execute();
    }
}
