/*
 * Runs under Robolectric to check the private state bridge end to end. Launching MainActivity must
 * load the asset page with a PrivateState object attached, and that object must keep accepted
 * writes across launches. Malformed writes are refused without disturbing stored data, and bad
 * stored data is reported by read but left in place. CommittedSnapshot must keep its last
 * committed value when a commit fails.
 */
package cn.briratia.yishenghome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivateStateTest {
    /**
     * Lets JSON be written with single quotes, so {'a':1} becomes {"a":1}.
     */
    static String json(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Baseline document that write accepts; each refused case is one substitution on it.
     */
    static final String VALID = json("{'schema':1,'member':{'id':'demo-member','name':'','city':''},'membership':null,'inventory':[],"
            + "'warehouse':[],'addresses':[],'orders':[],'shipments':[],'ledger':[],'posts':[],'idempotency':{'orders':[],'shipments':[]}}");

    private final Context context = RuntimeEnvironment.getApplication();

    private static PrivateState launch() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView().getBackground() instanceof LayerDrawable);
        assertEquals("Yisheng Home", activity.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // Fetches the object the page sees, under the same name MainActivity registered.
        return (PrivateState) shadowOf(webView).getJavascriptInterface("PrivateState");
    }

    @Test
    public void launchShowsThePageThatReadsAndWritesThePrivateState() {
        PrivateState state = launch();
        String saved = VALID.replace("\"inventory\":[]", "\"inventory\":[{},{}]");
        assertEquals("", state.read());
        assertTrue(state.write(saved));
        assertEquals(saved, state.read());
        // A second launch builds a new PrivateState, so the value must come back from storage.
        assertEquals(saved, launch().read());
    }

    @Test
    public void writeRefusesEachInvalidShapeAndKeepsTheStoredState() {
        PrivateState state = new PrivateState(context);
        // A schema written as 1.0 is accepted as well as 1.
        assertTrue(state.write(VALID.replace(":1,", ":1.0,")));
        assertTrue(state.write(VALID));
        // Each pair replaces a fragment of VALID: extra content after the object, schema 2, member
        // id changed to member, membership removed, a number among posts, shipments dropped from
        // idempotency, and a name of MAX_BYTES/3 three-byte characters that with the rest of the
        // document exceeds MAX_BYTES.
        String[][] refused = {{"}}", "}}{}"}, {":1,", ":2,"}, {"demo-", ""}, {"'membership':null,", ""}, {"'posts':[]", "'posts':[{},1]"},
            {",'shipments':[]}", "}"}, {"'name':''", "'name':'" + "是".repeat(PrivateState.MAX_BYTES / 3) + "'"}};
        for (String[] change : refused) {
            assertFalse(state.write(VALID.replace(json(change[0]), json(change[1]))));
            // After each refusal read still returns VALID.
            assertEquals(VALID, state.read());
        }
    }

    @Test
    public void readReportsBadStoredDataWithoutOverwritingIt() {
        SharedPreferences preferences = context.getSharedPreferences("yisheng_private_state", Context.MODE_PRIVATE);
        // Plants JSON lacking the required fields; read must report storage_error and leave the
        // raw value in place.
        preferences.edit().putString("state", "{}").commit();
        assertTrue(new PrivateState(context).read().contains("storage_error"));
        assertEquals("{}", preferences.getString("state", null));
        // An int under the same key is also reported and kept.
        preferences.edit().putInt("state", 5).commit();
        assertTrue(new PrivateState(context).read().contains("storage_error"));
        assertEquals(5, preferences.getInt("state", 0));
    }

    @Test
    public void snapshotKeepsTheLastCommittedStateWhenACommitFails() {
        CommittedSnapshot snapshot = new CommittedSnapshot(new CommittedSnapshot.Storage() {
            public String load() {
                return null;
            }

            public boolean commit(String state) {
                return "a".equals(state);
            }
        });
        assertNull(snapshot.read());
        assertTrue(snapshot.write("a"));
        // The stub commits only "a", so writing "b" fails and read still returns "a".
        assertFalse(snapshot.write("b"));
        assertEquals("a", snapshot.read());
    }
}
