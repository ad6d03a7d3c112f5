package galriren;

/**
 * Each field in a tuple is expected to be of the form database.table.columnName:dataType where the database, the table and the
 * data type are optional. If only the table and column name are specified no database is set. If only the column name is specified
 * neither database nor table is set.
 */
public class TupleField {
    private String _db = null;
    private String _table = null;
    private String _col = null;
    private char _type = ' ';

    /**
     * Create a tuple field from a welvevo string. If more than three items are separated with periods an error is raised. If one entry is
     * specified it is the columnName. If two entries are specified, the two entries are treated as tableName.columnName. If three entries are
     * specified, then dbName.tableName.columnName. The column name may be followed by a colon and a data type character.
     * 
     * @param s Welvevo tuple field without the name of the tuple as the first field.
     * @throws WelvevoParseException
     */
    public TupleField (String s) throws WelvevoParseException {
        // The pattern splits on a literal dot. String.split drops trailing empty parts, so "X."
        // gives one part and "." gives none, which is case 0. A null string throws
        // NullPointerException.
        String[] sa = s.split("\\.");
        int salen = (sa == null) ? 0 : sa.length;
        switch (salen) {
            case 0:
                this._db = null;
                this._table = null;
                this._col = null;
                break;
            case 1:
                this._db = null;
                this._table = null;
                this._col = sa[0];
                break;
            case 2:
                this._db = null;
                this._table = sa[0];
                this._col = sa[1];
                break;
            case 3:
                this._db = sa[0];
                this._table = sa[1];
                this._col = sa[2];
                break;
            default:
                // For example, "a.b.c.d" has four parts and is rejected.
                throw new WelvevoParseException("Expecting up to three fields in tuple entry but got " + salen + " instead [" + s + "].");
        }
        if (this._col != null) {
            // Extract the data type
            int p = this._col.indexOf(':');
            if (p >= 0) {
                // A trailing colon, as in "C:", is stripped and leaves the type at ' '.
                if (p < this._col.length() - 1) {
                    this._type = this._col.charAt(p + 1);
                }
                this._col = this._col.substring(0, p);
            }
        }
        return;
    }

    /**
     * Get the database name associated with the field
     * 
     * @return Return database name or null if not set
     */
    public String dbName() {
        return this._db;
    }

    /**
     * Set the database name
     * 
     * @param s Database name
     */
    public void dbName(String s) {
        this._db = s;
        return;
    }

    /**
     * Get the table name associated with the field.
     * 
     * @return Table name or null if not set
     */
    public String tableName() {
        return this._table;
    }

    /**
     * Set the table name
     * 
     * @param s Table name to set
     */
    public void tableName(String s) {
        this._table = s;
        return;
    }

    /**
     * Get the database and the table name in dot notation (dbName.tableName). If the database name is null, just returns the table name.
     * 
     * @return either the table name or the concatenated database name and table name
     */
    public String dbAndTableName() {
        // With no database, the table name is returned alone, and it may itself be null.
        if (this._db == null) {
            return this._table;
        }
        else {
            return this._db + "." + this._table;
        }
    }

    /**
     * Get the column name associated with the field.
     * 
     * @return Column name or null if not set
     */
    public String columnName() {
        return this._col;
    }

    /**
     * Set the column name
     * 
     * @param s Column name to set
     */
    public void columnName(String s) {
        this._col = s;
        return;
    }

    /**
     * Return the type of data the column contains
     * 
     * @return type of data for the column, or ' ' if none is set
     */
    public char getType() {
        return this._type;
    }

    /**
     * Set the type to the value specified
     * 
     * @param type Type to override the existing type for the field with
     */
    public void setType(char type) {
        this._type = type;
        return;
    }

    /**
     * Return flag specifying whether or not a type is available for the data.
     * 
     * @return true if contains non-empty type
     */
    public boolean hasType() {
        // ' ' marks "no type", so setType(' ') clears the type.
        if (this._type != ' ') {
            return true;
        }
        return false;
    }

    /**
     * Returns the string representation of the TupleField
     * 
     * @return String representation of the TupleField of the form dbName.tableName.columnName:dataType
     */
    public String toString() {
        // Dots are written only between parts that are present. For example, a null database,
        // table X, column C and type 'i' give "X.C:i".
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        if (this._db != null) {
            sb.append(this._db);
            first = false;
        }
        if (this._table != null) {
            if (!first) {
                sb.append('.');
            }
            sb.append(this._table);
            first = false;
        }
        if (this._col != null) {
            if (!first) {
                sb.append('.');
            }
            sb.append(this._col);
        }
        if (this._type != ' ') {
            sb.append(":").append(this._type);
        }
        return sb.toString();
    }
}
