/*
 * Groups consecutive rows read from an SmArray into one entity. readNextEvent decodes rows until
 * the entity id changes, then rewinds the array's cursor so the next call starts at the row that
 * ended the group.
 */
package pelvono.ritdb;

import java.util.ArrayList;

import pelvono.sm.SmArray;

public class RITdbEntity {

    private ArrayList<RitdbRow> _rows;

    public RITdbEntity() {
        _rows = new ArrayList<RitdbRow>();
    }

    public static RITdbEntity readNextEvent(SmArray srcArray) {
        if (srcArray.atEnd()) return null;
        RITdbEntity rtn = new RITdbEntity();
        RitdbRow nextRow = new RitdbRow(srcArray);
        rtn.addRow(nextRow);
        long   eid  = nextRow._entityId;
        int    cursor;
        for (;;) {
            cursor = srcArray._contents.getCursor();
            if (srcArray.atEnd()) break;
            nextRow = new RitdbRow(srcArray);
            if (nextRow._entityId == eid)  {
                rtn.addRow(nextRow);
                continue;
            }
            // Restores the cursor saved before the unmatched row was decoded, so that row is read
            // again by the next call.
            srcArray._contents.setCursor(cursor);  // slide back
            break;
        }
        return rtn;
    }

    public void addRow(RitdbRow row) {
        _rows.add(row);
    }
}
