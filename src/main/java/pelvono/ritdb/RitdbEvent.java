/*
 * Represents an event as an ordered attribute map plus an optional metadata map, with an entity id
 * and a sequence equal to event time in milliseconds times 1000. Events are built from field
 * values, from a CBOR payload, from given maps, or row by row. copyToMessage writes metadata
 * before attributes so the payload constructor can split them again by map name. forEachRow
 * flattens attributes into RitdbRow records with consecutive sequence numbers, and static helpers
 * convert between event milliseconds and time strings.
 */
package pelvono.ritdb;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;

public class RitdbEvent {

    private SmOmap _metadata;
    private SmOmap _attributes;

    /**
     * Zero means unset: addRow(RitdbRow) fills each of these fields only while it is still zero.
     */
    private long   _entityId = 0;
    private long   _sequence = 0;

    /**
     * Offset added when turning event milliseconds into epoch time and subtracted the other way;
     * it is zero, so event times equal epoch milliseconds.
     */
    public static Long getEventTimeReferenceMs() {
        return 0L;
    }

    public static Long currentEventSeq() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return (cal.getTimeInMillis() - getEventTimeReferenceMs()) * 1000;
    }

    /**
     * A null zone means UTC, and a null pattern gives seconds precision, which drops the
     * milliseconds from the output.
     */
    public static String eventTimeToPattern(Long time, String timeZone, String pattern) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time + getEventTimeReferenceMs()), ZoneId.of((timeZone != null) ? timeZone : "UTC"))
                .format(DateTimeFormatter.ofPattern((pattern != null) ? pattern : "yyyy-MM-dd'T'HH:mm:ss"));
    }

    /**
     * Trims the pattern to fit the input. A string of up to 10 characters gets T00 appended and is
     * parsed to the hour, giving midnight. A longer one uses the first length+2 pattern
     * characters, the extra two covering the quotes around T. A 22-character time ending in .01
     * therefore uses yyyy-MM-dd'T'HH:mm:ss.SS and reads as 10 ms. Input longer than the pattern
     * minus two throws StringIndexOutOfBoundsException.
     */
    public static Long eventTimeOfPattern(String time, String timeZone, String pattern) {
        String pat = (pattern != null) ? pattern : "yyyy-MM-dd'T'HH:mm:ss.SSS";
        String ctime;
        String cpat;
        if (time.length() <= 10) {
            cpat = "yyyy-MM-dd'T'HH";
            ctime = time + "T00";
        } else {
            ctime = time;
            cpat = pat.substring(0, time.length() + 2);
        }
        DateTimeFormatter inFor = DateTimeFormatter.ofPattern(cpat);
        LocalDateTime inDate = LocalDateTime.parse(ctime, inFor);
        ZonedDateTime inTz = ZonedDateTime.of(inDate, ZoneId.of((timeZone != null) ? timeZone : "UTC"));
        return inTz.toInstant().toEpochMilli() - getEventTimeReferenceMs();
    }

    /**
     * Reads up to two ordered maps from the payload. A first map named metadata is kept as
     * metadata, and the next map becomes the attributes. With no map at all, the attributes stay
     * null and isValid returns false.
     */
    public RitdbEvent(SmCborBuffer payload) {
        SmOmap omap = payload.getOmap();
        if (omap == null) return;
        if (omap.getName().equals("metadata")) {
            _metadata = omap;
            omap = payload.getOmap();
        }
        _attributes = omap;
        String utcTime = (String) omap.get("EVENT_DTTM_UTC");
        if (utcTime != null) {
            // The four-digit fraction pattern accepts times of up to 24 characters; without
            // EVENT_DTTM_UTC the sequence stays zero.
            _sequence = eventTimeOfPattern(utcTime, null, "yyyy-MM-dd'T'HH:mm:ss.SSSS") * 1000;
        }
    }

    public RitdbEvent(SmOmap meta, SmOmap attribs) {
        _metadata = meta;
        _attributes = attribs;
        String utcTime = (String) attribs.get("EVENT_DTTM_UTC");
        if (utcTime != null) {
            _sequence = eventTimeOfPattern(utcTime, null, "yyyy-MM-dd'T'HH:mm:ss.SSSS") * 1000;
        }
    }

    /**
     * A zero sequence takes the current clock; a zero entity id leaves the id unset.
     */
    public RitdbEvent(long sequence, long eid) {
        _attributes = new SmOmap("event");
        if (sequence != 0) {
            _sequence = sequence;
        } else {
            _sequence = currentEventSeq();
        }
        if (eid != 0) {
            _entityId = eid;
        }
    }

    /**
     * Passes each given value to addRow under its EVENT_ name. Without utcTime, the clock supplies
     * the sequence and EVENT_DTTM_UTC is formatted back from it with millisecond precision.
     */
    public RitdbEvent(String eventClass, String activity, String action,
                      String state, String utcTime, String localTime,
                      String cell, String source, long eid)
    {
        _attributes = new SmOmap("event");
        if (utcTime != null) {
            _sequence = eventTimeOfPattern(utcTime, null,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS") * 1000;
        } else {
            _sequence = currentEventSeq();
        }
        _entityId = eid;
        addRow("EVENT_CLASS", eventClass);
        addRow("EVENT_ACTIVITY", activity);
        addRow("EVENT_ACTION", action);
        addRow("EVENT_STATE", state);
        addRow("EVENT_DTTM", localTime);
        addRow("EVENT_CELL_ID", cell);
        addRow("EVENT_SRC_ID", source);
        if (utcTime != null) {
            addRow("EVENT_DTTM_UTC", utcTime);
        } else {
            addRow("EVENT_DTTM_UTC", eventTimeToPattern(_sequence / 1000,
                    null, "yyyy-MM-dd'T'HH:mm:ss.SSS"));
        }
        if (eid != 0) {
            addRow("EVENT_EID", Long.toString(eid));
        }
    }

    /**
     * False only after the payload constructor found no map, the one path here that leaves the
     * attributes unset.
     */
    public boolean isValid() {
        if (_attributes != null) {
            return true;
        }
        return false;
    }

    public void setEntityId(long id) {
        _entityId = id;
    }

    public long getLastSequence() {
        return _sequence;
    }

    public HashMap<String, String> getMetadata() {
        if (_metadata == null) return null;
        return _metadata.toMap();
    }

    public Object getMetadataValue(String name) {
        if (_metadata == null) return null;
        return _metadata.get(name);
    }

    public void addMetadata(String key, Object value) {
        if (_metadata == null) {
            _metadata = new SmOmap("metadata");
        }
        _metadata.add(key, value);
    }

    public Long getEventTimeMs() {
        return _sequence / 1000;
    }

    public Long getEventEid() {
        return _entityId;
    }

    public Object get(String name) {
        return _attributes.get(name);
    }

    /**
     * Returns String values as they are and Long or Double values as text; any other type, such as
     * an array, yields null.
     */
    public String getString(String name) {
        Object r = _attributes.get(name);
        if (r == null) return null;
        Class clazz = r.getClass();
        if (clazz == String.class)  return (String) r;
        if (clazz == Long.class)    return r.toString();
        if (clazz == Double.class)  return r.toString();
        return null;
    }

    /**
     * Strings are parsed, and unparsable text is caught and returned as null; Double values are
     * truncated toward zero, so 4.7 gives 4.
     */
    public Long getLong(String name) {
        Object r = _attributes.get(name);
        if (r == null) return null;
        try {
            Class clazz = r.getClass();
            if (clazz == String.class)  return Long.parseLong((String) r);
            if (clazz == Long.class)    return (Long) r;
            if (clazz == Double.class)  return ((Double) r).longValue();
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The text 4.2 gives 4.2 and the Long 3 gives 3.0; unparsable text yields null.
     */
    public Double getDouble(String name) {
        Object r = _attributes.get(name);
        if (r == null) return null;
        try {
            Class clazz = r.getClass();
            if (clazz == String.class)  return Double.parseDouble((String) r);
            if (clazz == Long.class)    return ((Long) r) * 1.0;
            if (clazz == Double.class)  return (Double) r;
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    public void addRow(String name, Object value) {
        _attributes.add(name, value);
    }

    /**
     * Only the row's name and value are stored, and its index and second value are dropped. The
     * row's sequence and entity id seed the event only while the event's own are still zero.
     */
    public void addRow(RitdbRow row) {
        if (_sequence == 0) {
            _sequence = row._sequence;
        }
        if (_entityId == 0) {
            _entityId = row._entityId;
        }
        _attributes.add(row._name, row._value);
    }

    /**
     * Passes one reused RitdbRow to the consumer and overwrites it for each attribute, so a
     * consumer that keeps rows must copy them. The sequence starts at the event's and rises by one
     * per row. For example, with sequence 5000, a scalar followed by a two-element array gives
     * 5000 at index 0, then 5001 and 5002 at indexes 1 and 2. _value2 stays null.
     */
    public void forEachRow(Consumer<RitdbRow> consumer) {
        RitdbRow row = new RitdbRow();
        row._entityId = _entityId;
        row._sequence = _sequence;
        _attributes.forEach((k,v) -> {
            if (v instanceof SmArray) {
                // array values become one row per element, indexed from 1
                row._name = k;
                ArrayList<Object> objs = new ArrayList<Object>();
                ((SmArray)v).forEach(item -> objs.add(item));
                int size = objs.size();
                for (int i = 0; i < size; i++) {
                    row._indexId = i + 1;
                    row._value = objs.get(i);
                    consumer.accept(row);
                    row._sequence += 1;
                }
                // Resets the index so a later scalar attribute is not reported with this array's
                // last index.
                row._indexId = 0;
            } else {
                row._name    = k;
                row._value   = v;
                consumer.accept(row);
                row._sequence += 1;
            }
        });
    }

    public void forEach(BiConsumer<String, Object> action) {
        _attributes.forEach(action);
    }

    /**
     * Metadata goes first to match the payload constructor, which takes a leading map named
     * metadata as metadata and the next map as attributes.
     */
    public void copyToMessage(SmCborBuffer buffer) {
        if (_metadata != null) {
            buffer.put(_metadata);
        }
        buffer.put(_attributes);
    }

    /**
     * Round-trips a sample event through a CBOR buffer and prints its values, rows and time
     * conversions.
     */
    public static void main(String[] args) {
        RitdbEvent send = new RitdbEvent("FLOOR_STATUS", "Application", "execution",
                "begin", "2017-09-16T07:37:02.010",
                "2017-09-16T07:37:02.01",
                "tflex12", "tester", 34);
        send.addMetadata("foo", "3");
        send.addMetadata("bar", "4");
        send.addRow("mark", "4.2");
        send.addRow("cathy", "female");
        ArrayList<String> list = new ArrayList<>();
        list.add("e1");
        list.add("e2");
        send.addRow("list", list);
        send.addRow("mark2", "4.2");

        SmCborBuffer buffer = new SmCborBuffer();
        send.copyToMessage(buffer);
        buffer.rewind();

        RitdbEvent rcv = new RitdbEvent(buffer);
        System.out.println(rcv.getDouble("mark"));

        HashMap map;
        map = rcv.getMetadata();
        System.out.println("metadata");
        map.forEach((k,v) -> System.out.println(k.toString() + "=" + v.toString()));

        System.out.println("attributes");
        rcv.forEachRow((row) -> System.out.println(row.toString()));
        rcv.forEach((k,v) -> System.out.println(k.toString() + "=" + v.toString()));

        // With a null pattern, the 22-character time is parsed with the default pattern trimmed to
        // 24 characters, so .01 reads as 10 ms.
        Long time = RitdbEvent.eventTimeOfPattern("2017-09-16T07:37:02.01", "UTC", null);
        System.out.println(time);
        System.out.println(RitdbEvent.currentEventSeq());
        System.out.println("2017-09-16T07:37:02 -> " + RitdbEvent.eventTimeToPattern(time, null, null));
        time = 1606253244000L;
        System.out.println("1606253244000 -> " + RitdbEvent.eventTimeToPattern(time, null, null));
    }
}
