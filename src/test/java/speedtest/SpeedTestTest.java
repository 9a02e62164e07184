/*
 * Runs speedtest.MainActivity against a local HTTP server whose /download handler returns as many
 * zero bytes as the bytes query asks for. The server's URL is stored under server_url in the
 * default shared preferences before the activity starts. The first run must show a speed such as
 * "48.0 Mbps" and request exactly 5000000 bytes. After the server stops, the retry button must end
 * in the failure text.
 */
package speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    @Test
    public void showsTheDownloadSpeedAndSaysSoWhenTheDownloadFails() throws Exception {
        final List<String> queries = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // The body length is the number after "bytes=": for example, bytes=5000000 gives a
            // 5,000,000-byte body of zeros.
            byte[] body = new byte[Integer.parseInt(exchange.getRequestURI().getQuery().substring("bytes=".length()))];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView result = activity.findViewById(R.id.speed_result);
        awaitChange(result, activity.getString(R.string.speed_test_running));
        assertTrue(result.getText().toString(), result.getText().toString().matches("\\d+\\.\\d Mbps"));
        assertEquals("[bytes=5000000]", queries.toString());

        // With the server stopped, the next download cannot connect, so the retry must report
        // failure.
        server.stop(0);
        activity.findViewById(R.id.btn_test_again).performClick();
        awaitChange(result, activity.getString(R.string.speed_test_running));
        assertEquals(activity.getString(R.string.speed_test_failed), result.getText().toString());
    }

    /**
     * Returns as soon as the text differs from the given string, or after ten seconds without
     * failing. The caller's own assertion then reports a timeout.
     */
    private static void awaitChange(TextView view, String from) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (view.getText().toString().equals(from) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
