// CustomRequest against the stub server: what it sends, and how it reads the replies.
package mn.btgt.manager.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import mn.btgt.manager.TestSupport;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test registers an action on the stub server, sends one CustomRequest through a real Volley
 * queue and waits until the reply or error field is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomRequestTest {
    /**
     * The fixed IMEI goes out both as a header and as a param, and feeds the secret code checked
     * below.
     */
    private static final String IMEI = "356938035643809";
    private StubServer server;
    private RequestQueue queue;
    /**
     * reply and error are set by the listeners on the main looper, which waitFor idles; a test
     * reads whichever is not null.
     */
    private JSONArray reply;
    private VolleyError error;

    @Before
    public void setUp() {
        server = TestSupport.server();
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    /**
     * Posts to the action's path with the fixed IMEI, device id and password, then waits up to 20
     * s; the fields are never cleared, so each test sends once.
     */
    private void send(String action, String devId, String password, Map<String, String> params) {
        queue.add(new CustomRequest(Request.Method.POST, "https://api.service.example/mercury.php/" + action,
                IMEI, devId, password, params, r -> reply = r, e -> error = e));
        TestSupport.waitFor(() -> reply != null || error != null, 20000);
    }

    @Test
    public void sendsHeadersAndParamsAndReadsTheArray() throws Exception {
        // The echo action returns the name param, so the reply shows that Cyrillic text, "&" and
        // "=" survive the form encoding.
        server.actions.put("test_echo", r -> new JSONArray().put(new JSONObject().put("name", r.param("name"))));
        Map<String, String> params = new HashMap<>();
        params.put("name", "Дэлгүүр & co=1");
        send("test_echo", "dev7", "pw", params);

        assertEquals("Дэлгүүр & co=1", reply.getJSONObject(0).getString("name"));
        StubServer.Req r = server.last("test_echo");
        assertEquals("manager", r.header("app"));
        assertEquals("" + StaticLib.appV, r.header("appV"));
        assertEquals(IMEI, r.header("Imei"));
        assertEquals("dev7", r.header("devId"));
        assertEquals("pw", r.header("Code"));
        // The Time header is the input to both the nuuts header and the time param; the test
        // recomputes getSecretCode(IMEI, time) to match.
        String time = r.header("Time");
        assertNotNull(time);
        assertEquals(StaticLib.getSecretCode(IMEI, time), r.header("nuuts"));
        assertEquals(IMEI, r.param("imei"));
        assertEquals(time, r.param("time"));
    }

    @Test
    public void bareNumberBecomesErrorRow() throws Exception {
        // server.auth answers the unknown device with a bare number, which CustomRequest turns
        // into one row with success 0 and error -11.
        server.actions.put("test_auth", r -> new JSONArray().put(server.auth(r)));
        send("test_auth", "unknown", "pw", new HashMap<>());

        assertEquals(1, reply.length());
        assertEquals(0, reply.getJSONObject(0).getInt("success"));
        assertEquals(-11, reply.getJSONObject(0).getInt("error"));
    }

    @Test
    public void objectBodyIsParseError() throws Exception {
        // A JSON object where an array is expected reaches the error listener as a ParseError, not
        // the reply listener.
        server.actions.put("test_object", r -> new JSONObject().put("success", 1));
        send("test_object", "dev7", "pw", new HashMap<>());

        assertTrue(error instanceof ParseError);
    }
}
