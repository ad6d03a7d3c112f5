/*
 * Wraps one raw byte buffer for a database image: createNewDb replaces it with a fresh 1024-byte
 * array, and toBytes hands back that array.
 */
package pelvono.ritdb.edit;

import java.util.ArrayList;
import java.util.Arrays;

import pelvono.ritdb.RitdbEvent;
import pelvono.ritdb.RitdbRow;

public class RITdbLowLevelAccessor {
	private static String _firstPageHeaderhex = "";
	private static byte[] _firstPageHeader;

	private static String _firstPageTablehex = "";
	private static byte[] _firstPageTable;

	private byte[] _buffer;

	public void createNewDb() {
		_buffer = new byte[1024];

		Arrays.copyOfRange(_firstPageHeader, 0, 110);
		Arrays.copyOfRange(_firstPageTable, 340, 512);
	}

	public byte[] toBytes() {
		// Returns the buffer itself, not a copy, so later writes show through; it is null before
		// createNewDb runs.
		return _buffer;
	}

	public void addRow(Long seq, Long eid, Long iid, String name, Object value, String val2) {
	}

	public void addRow(RitdbRow row) {
	}

	public void addEvent(RitdbEvent event) {
	}

	public ArrayList<RitdbRow> readAllRows() {
		var rtn = new ArrayList<RitdbRow>();
		return rtn;
	}
}
