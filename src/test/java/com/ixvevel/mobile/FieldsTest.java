/*
 * Robolectric tests of the form-field plugins the page calls through the bridge: the many2one
 * search dialog, the date and datetime pickers, and the plugin that shows pages on secondary
 * displays. Each test signs in on a stub server and opens the web client. Dialogs are fetched with
 * ShadowDialog.getLatestDialog and driven by clicks. Answers are read back with lastAnswer, after
 * idling the main looper wherever a dialog answers only once it has closed.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.answer;
import static com.ixvevel.mobile.TestSupport.call;
import static com.ixvevel.mobile.TestSupport.lastAnswer;
import static com.ixvevel.mobile.TestSupport.signIn;
import static com.ixvevel.mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvevel.mobile.plugins.displays.ui.ODisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FieldsTest {
    private StubServer server;
    private WebViewActivity activity;

    @Before
    public void openWebClient() throws Exception {
        server = TestSupport.startServer();
        signIn(server, "admin", "secret");
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens a many2one dialog listing one record with id 7 and one row with only a label, and
     * returns it as the latest dialog.
     */
    private Dialog many2one() {
        call(activity, "many2one", "many2oneDialog", "{\"label\":\"Customer\",\"records\":["
                + "{\"id\":7,\"label\":\"Azure Interior\"},{\"label\":\"Create and edit...\"}]}");
        return ShadowDialog.getLatestDialog();
    }

    private static void clickRow(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.searchTermsList);
        // Builds the view for position from the list's adapter and clicks it.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void many2oneListsSearchesAndSelects() {
        Dialog dialog = many2one();
        assertEquals(2, dialog.<ListView>findViewById(R.id.searchTermsList).getAdapter().getCount());
        dialog.<EditText>findViewById(R.id.edtSearchInput).setText("azu");
        String search = answer(true, "{\"action\":\"search\",\"term\":\"azu\"}");
        // Typing is answered later with a search action for the term, so the test waits for that
        // answer.
        waitFor(() -> search.equals(lastAnswer(activity)));

        clickRow(dialog, 0);
        assertEquals(answer(true, "{\"action\":\"select\",\"value\":{\"id\":7,\"label\":\"Azure Interior\"}}"), lastAnswer(activity));
        ShadowLooper.idleMainLooper();
        // Once the looper runs, the closing dialog sends answer(false, "true") after the
        // selection.
        assertEquals(answer(false, "true"), lastAnswer(activity));

        clickRow(many2one(), 1);
        // A row without an id is answered as an action, not a select.
        assertEquals(answer(true, "{\"action\":\"action\",\"value\":{\"label\":\"Create and edit...\"}}"), lastAnswer(activity));
    }

    @Test
    public void many2oneClearAndBack() {
        many2one().findViewById(R.id.clearDialog).performClick();
        // Clear answers a select whose value has id false.
        assertEquals(answer(true, "{\"action\":\"select\",\"value\":{\"id\":false}}"), lastAnswer(activity));
        ShadowLooper.idleMainLooper();

        many2one().findViewById(R.id.backDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(answer(false, "true"), lastAnswer(activity));
    }

    /**
     * Opens the picker with args and checks that it starts on day 4, taken from the given value.
     * It then picks day 6 of month index 2 (months count from 0, so the answer shows 03). If a
     * time picker follows, it sets hour:30. Returns the last answer.
     */
    private String pick(String args, int hour) {
        call(activity, "datetime", "requestDateTimePicker", args);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, date.getDatePicker().getDayOfMonth());
        date.updateDate(2024, 2, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() instanceof TimePickerDialog) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
        return lastAnswer(activity);
    }

    @Test
    public void dateAndDatetimeArePicked() {
        TimeZone device = TimeZone.getDefault();
        // Fixes the default zone so the datetime answer is predictable: the 14:30 pick is answered
        // as 13:30, one hour earlier. With ignore_timezone it is answered as the local 14:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"));
        assertEquals(answer(true, "\"2024-03-06\""), pick("{\"type\":\"date\",\"value\":\"2024-03-04\"}", 0));
        assertEquals(answer(true, "\"2024-03-06 13:30:00\""),
                pick("{\"type\":\"datetime\",\"value\":\"2024-03-04 09:00:00\"}", 14));
        assertEquals(answer(true, "\"2024-03-06 14:30:00\""),
                pick("{\"type\":\"datetime\",\"value\":\"2024-03-04 09:00:00\",\"ignore_timezone\":true}", 14));
        TimeZone.setDefault(device);
    }

    @Test
    public void displaysAreListedAndShowTheAccountsPages() {
        // Adds a secondary display built from the given qualifiers; getDisplays must list it under
        // its id.
        int displayId = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        assertTrue(call(activity, "displays", "getDisplays", "{}").contains("{\"displayId\":" + displayId + ","));

        String page = server.getUrl() + "/web#action=pos";
        assertEquals(answer(true, "true"), call(activity, "displays", "showDisplayAndGoToUrl",
                "{\"displayId\":" + displayId + ",\"url\":\"" + page + "\"}"));
        ODisplay display = (ODisplay) ShadowDialog.getLatestDialog();
        assertTrue(display.isShowing());
        // The display dialog's content view holds, as its first child, the WebView that loaded the
        // page.
        WebView shown = (WebView) ((ViewGroup) display.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page, shadowOf(shown).getLastLoadedUrl());

        // A URL on a host other than the server's is answered with failure.
        assertEquals(answer(false, "true"), call(activity, "displays", "showDisplayAndGoToUrl",
                "{\"displayId\":" + displayId + ",\"url\":\"https://example.com/web\"}"));
    }
}
