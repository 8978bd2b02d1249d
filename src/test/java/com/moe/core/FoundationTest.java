/*
 * Robolectric tests of small shared helpers: Command's JSON round trip and typed getters, MapUtils
 * on present and absent keys, hex and MD5 encoding, DateUtils formats, UIKits' link between a text
 * field and its clear button, and LiveDataBus delivery. Each test builds its own inputs and checks
 * exact outputs.
 */
package com.moe.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.moe.core.utils.DateUtils;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.moe.network.utils.Md5;
import com.moe.widget.UIKits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Target type for getParam, which turns the nested upload map back into an object with its
     * path field.
     */
    public static class Upload {
        String path;
    }

    @Test
    public void commandJsonBothWaysWithTypedParams() {
        Map<String, Object> upload = new java.util.HashMap<>();
        upload.put("path", "u/1.jpg");
        String json = new Command("auth").setParam("code", 100).setParam("result", true)
                .setParam("balance", 2900L).setParam("uid", "10001").setParam("upload", upload).toJSON();
        Command back = Command.parse(json);
        assertEquals("auth", back.getAction());
        assertEquals(100, back.getIntParam("code"));
        assertTrue(back.getBooleanParam("result"));
        assertEquals(2900L, back.getLongParam("balance"));
        assertEquals("10001", back.getStringParam("uid"));
        // An int param read as a string gives its digits, "100".
        assertEquals("100", back.getStringParam("code"));
        assertEquals("u/1.jpg", back.getParam("upload", Upload.class).path);
        assertNull(back.getStringParam("missing"));
        assertFalse(back.getBooleanParam("missing"));
        // Serializing the parsed command again gives the same JSON text, so the round trip keeps
        // field order and number forms.
        assertEquals(json, back.toJSON());
    }

    @Test
    public void mapUtilsOnAbsentKeys() {
        // n is a JSON number and s is a string, and the getters convert across both: 3.0 becomes
        // int 3 and string "3", and "7" becomes Integer 7.
        Map<String, Object> map = Command.parse("{\"action\":\"x\",\"params\":{\"n\":3.0,\"s\":\"7\"}}").getParams();
        assertEquals(3, MapUtils.getIntValue(map, "n"));
        assertEquals(Integer.valueOf(7), MapUtils.getInteger(map, "s"));
        assertEquals("3", MapUtils.getString(map, "n"));
        assertNull(MapUtils.getInteger(map, "none"));
        assertNull(MapUtils.getString(map, "none"));
        // Absent keys give null from the boxed getters and 0 from the primitive ones, even for a
        // null map.
        assertEquals(0, MapUtils.getIntValue(map, "none"));
        assertEquals(0L, MapUtils.getLongValue(null, "none"));
    }

    @Test
    public void hexAndMd5() {
        String body = "{\"a\":\"萌\"}";
        // Converting bytes to hex and back restores the original bytes, including the multibyte
        // character.
        assertEquals(body, new String(ByteUtils.hex2byte(ByteUtils.byte2hex(body.getBytes()))));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5.md5("123456"));
    }

    @Test
    public void dateFormats() {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 4, 5, 6);
        assertEquals("05:06", DateUtils.format("HH:mm", c.getTimeInMillis()));
        // Without a pattern, the format is year-month-day hours:minutes.
        assertEquals("2020-03-04 05:06", DateUtils.format(c.getTimeInMillis()));
        assertFalse(DateUtils.isNow(c.getTime()));
        assertTrue(DateUtils.isNow(new Date()));
    }

    @Test
    public void editFieldAndItsClearButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        View del = new View(activity);
        UIKits.linkEditAndDel(edit, del);
        edit.requestFocus();
        // Whitespace-only text counts as empty, so the clear button stays invisible.
        edit.setText("  ");
        assertEquals(View.INVISIBLE, del.getVisibility());
        edit.setText("abc");
        assertEquals(View.VISIBLE, del.getVisibility());
        // Clicking the clear button empties the field, which hides the button again.
        del.performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.INVISIBLE, del.getVisibility());
    }

    @Test
    public void busIsNotSticky() {
        Activity activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // A value posted before anyone observes must not reach an observer added later.
        LiveDataBus.get().with("t").postValue("old");
        ShadowLooper.idleMainLooper();
        List<String> got = new ArrayList<>();
        LiveDataBus.get().with("t", String.class).observe((android.arch.lifecycle.LifecycleOwner) activity, got::add);
        ShadowLooper.idleMainLooper();
        assertTrue(got.isEmpty());
        // The value posted after observe arrives exactly once, as the only item received.
        new Thread(() -> LiveDataBus.get().with("t").postValue("new")).run();
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        assertEquals("new", got.get(0));
    }
}
