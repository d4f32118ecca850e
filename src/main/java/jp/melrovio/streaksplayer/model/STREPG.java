/*
 * Parses an EPG JSON string into an id and a read-only list of events, and finds the event on air
 * at a given time.
 */
package jp.melrovio.streaksplayer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

/**
 * 番組表（EPG）。events配列の番組を持つ。
 */
public class STREPG extends STRApiObject {
    private final String id;
    private final List<STREPGEvent> events;

    STREPG(String id, List<STREPGEvent> events) {
        this.id = id;
        // The caller's list is wrapped rather than copied, and getEvents returns a view that
        // rejects changes.
        this.events = Collections.unmodifiableList(events);
    }

    public static STREPG parse(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);
        List<STREPGEvent> events = new ArrayList<>();
        // A missing events array gives an empty list, while a non-object entry makes getJSONObject
        // throw and fails the whole parse.
        JSONArray array = json.optJSONArray("events");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                events.add(STREPGEvent.parse(array.getJSONObject(i)));
            }
        }
        return new STREPG(STRJSONUtil.optString(json, "id"), events);
    }

    public String getId() {
        return id;
    }

    public List<STREPGEvent> getEvents() {
        return events;
    }

    /**
     * 指定時刻に放送中の番組。なければnull。
     */
    public STREPGEvent getEventAt(long timeMs) {
        // Events are checked in array order, so when events overlap the first one listed wins.
        for (STREPGEvent event : events) {
            if (event.isOnAir(timeMs)) return event;
        }
        return null;
    }
}
