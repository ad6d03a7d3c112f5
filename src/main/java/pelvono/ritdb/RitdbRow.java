/*
 * Holds one row of entity data: sequence, entity id, array index, name, value and a second string
 * value. These six fields keep the same order everywhere: when decoded from CBOR buffers or
 * SmArray contents, when encoded by copyTo, when read from JDBC result columns 1 to 6, and when
 * bound as parameters 1 to 6 of a prepared-statement batch. Changing one of these orders means
 * changing them all. The fields are public and are overwritten in place, as event row iteration
 * does.
 */
package pelvono.ritdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;

public class RitdbRow {

    public long   _sequence = 0;
    public long   _entityId = 0;
    /**
     * Zero for a scalar attribute; event iteration sets it to the 1-based position of an array
     * element.
     */
    public long   _indexId = 0;
    public String _name;
    public Object _value;
    /**
     * Second string value; rows produced by event iteration leave it null.
     */
    public String _value2;

    public RitdbRow() {
    }

    /**
     * Decodes from the array's underlying buffer and advances its cursor, which readNextEvent
     * saves and restores to step back over a row.
     */
    public RitdbRow(SmArray array) {
        fillFrom(array.getContents());
    }

    public RitdbRow(SmCborBuffer buffer) {
        fillFrom(buffer);
    }

    public RitdbRow(ResultSet results) throws SQLException {
        _sequence = results.getLong(1);
        _entityId = results.getLong(2);
        _indexId = results.getLong(3);
        _name = results.getString(4);
        _value = results.getObject(5);
        _value2 = results.getString(6);
    }

    /**
     * Reads the six values in the order copyTo writes them; it returns true in every case.
     */
    private boolean fillFrom(SmCborBuffer buffer) {
        _sequence = buffer.getLong();
        _entityId = buffer.getLong();
        _indexId = buffer.getLong();
        _name = buffer.getString();
        _value = buffer.getObject();
        _value2 = buffer.getString();
        return true;
    }

    public void copyTo(SmCborBuffer buffer) {
        buffer.put(_sequence);
        buffer.put(_entityId);
        buffer.put(_indexId);
        buffer.put(_name);
        buffer.put(_value);
        buffer.put(_value2);
    }

    /**
     * Parameter 5 is bound for every row, SQL NULL for a null value, since a batch keeps the
     * previous row's value in an unbound parameter. A SQLException is printed, not thrown, and
     * the row may then be missing from the batch.
     */
    public void insert(PreparedStatement prep) {
        try {
            prep.setLong(1, _sequence);
            prep.setLong(2, _entityId);
            prep.setLong(3, _indexId);
            prep.setString(4, _name);
            prep.setString(6, _value2);
            // Boxed String, Long, Integer, Double and Float values use typed setters; any other
            // type goes to setObject, leaving its conversion to the driver.
            if (_value != null) {
                Class clazz = _value.getClass();
                if (clazz == String.class) {
                    prep.setString(5, (String)_value);
                }
                else if (clazz == Long.class) {
                    prep.setLong(5, (Long)_value);
                }
                else if (clazz == Integer.class) {
                    prep.setInt(5, (Integer)_value);
                }
                else if (clazz == Double.class) {
                    prep.setDouble(5, (Double)_value);
                }
                else if (clazz == Float.class) {
                    prep.setFloat(5, (Float)_value);
                }
                else {
                    prep.setObject(5, _value);
                }
            }
            else {
                prep.setNull(5, Types.NULL);
            }
            prep.addBatch();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds like the single-argument insert, but puts newEid in column 2 in place of this row's
     * entity id, which stays unchanged.
     */
    public void insert(long newEid, PreparedStatement prep) {
        try {
            prep.setLong(1, _sequence);
            prep.setLong(2, newEid);
            prep.setLong(3, _indexId);
            prep.setString(4, _name);
            prep.setString(6, _value2);
            if (_value != null) {
                Class clazz = _value.getClass();
                if (clazz == String.class) {
                    prep.setString(5, (String) _value);
                } else if (clazz == Long.class) {
                    prep.setLong(5, (Long) _value);
                } else if (clazz == Integer.class) {
                    prep.setInt(5, (Integer) _value);
                } else if (clazz == Double.class) {
                    prep.setDouble(5, (Double) _value);
                } else if (clazz == Float.class) {
                    prep.setFloat(5, (Float) _value);
                } else {
                    prep.setObject(5, _value);
                }
            } else {
                prep.setNull(5, Types.NULL);
            }
            prep.addBatch();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Produces the six fields bracketed and comma-separated, with null fields printed as null,
        // for example [5000,34,0,mark,4.2,null].
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(_sequence);
        buffer.append(",");
        buffer.append(_entityId);
        buffer.append(",");
        buffer.append(_indexId);
        buffer.append(",");
        buffer.append(_name);
        buffer.append(",");
        buffer.append(_value);
        buffer.append(",");
        buffer.append(_value2);
        buffer.append("]");
        return buffer.toString();
    }
}
