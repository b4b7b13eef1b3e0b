package com.valsadex.javascript.valueexplorer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsadex.javascript.session.ExpressionNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A range request sends the array with only the nodes on the way to the requested range.
 */
class RequestDataTest {
    @Test
    void rangeRequestSerializesOnlyThePathToTheRange() {
        ExpressionNode array = new Gson().fromJson("{name: 'list', value: 'Array(250)', type: 'array', hasProps: true, props: ["
                + "{name: '[0..99]', range: true, start: 0, end: 99, props: [{name: '0', value: '1'}]},"
                + "{name: '[100..199]', range: true, start: 100, end: 199},"
                + "{name: 'length', value: '250'}]}", ExpressionNode.class);
        // The [100..199] range, the one the request asks for.
        ExpressionNode requested = array.getProps()[1];

        RequestData data = new RequestData();
        data.setStartIndex(100);
        data.setEndIndex(199);
        data.setRangeRequest(new RangeRequest(array, requested));

        JsonObject range = data.getSerializedRange();
        assertEquals("list", range.get("name").getAsString());
        JsonArray props = range.getAsJsonArray("props");
        // All three props of the array stay: the range already sent, the requested range and
        // length.
        assertEquals(3, props.size());
        // a range whose items were sent and the requested range are cut off, their props only marked
        assertTrue(props.get(0).getAsJsonObject().get("props").getAsBoolean());
        assertTrue(props.get(1).getAsJsonObject().get("props").getAsBoolean());
        // The cut keeps the range's own fields, such as start.
        assertEquals(100, props.get(1).getAsJsonObject().get("start").getAsInt());
        // a node without props on the way keeps an empty props list
        assertEquals(0, props.get(2).getAsJsonObject().getAsJsonArray("props").size());

        RequestData same = new RequestData();
        same.setStartIndex(100);
        same.setEndIndex(199);
        same.setRangeRequest(new RangeRequest(array, requested));
        // Two requests with the same indices and the same range request are equal and hash alike;
        // an empty one is not.
        assertEquals(data, same);
        assertEquals(data.hashCode(), same.hashCode());
        assertNotEquals(new RequestData(), data);
    }
}
