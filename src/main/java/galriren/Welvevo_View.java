package galriren;

import java.util.ArrayList;

/**
 * A Welvevo View specifies the active view. To clear the value set the value to the empty string.
 * 
 */
public class Welvevo_View extends Welvevo_ {
    /** The current view name */
    private String _viewName = null;

    /**
     * View to become
     * 
     * @param msg Array containing the name of the View
     */
    public Welvevo_View (ArrayList<String> msg) {
        super("view");
        String[] entries = null;
        // A parse failure is ignored. The view is then left cleared, with a null name.
        try {
            entries = initialParse(this.type(), msg);
        }
        catch (WelvevoParseException e) {
            // Intentionally empty
        }
        int entryCnt = (entries == null) ? 0 : entries.length;
        // Only the first entry is used, and any further entries are ignored.
        if (entryCnt > 0) {
            this.viewName(entries[0]);
        }
        return;
    }

    /**
     * Set the View's name. Converts to a null View if the empty string is specified.
     * 
     * @param nm Name of the View
     */
    private void viewName(String nm) {
        // Surrounding whitespace is trimmed, so a name of "  " clears the view just as "" does.
        if (nm != null) {
            nm = nm.trim();
            if (nm.length() == 0) {
                nm = null;
            }
        }
        this._name = nm;
        return;
    }

    /**
     * Get the View's name
     * 
     * @return the name or null if not set
     */
    public String viewName() {
        return this._name;
    }

    /**
     * Copy constructor
     * 
     * @param item Welvevo View to copy
     */
    public Welvevo_View (Welvevo_View item) {
        // Only the state kept by the base class is copied. The view name is held in _name.
        super(item);
    }

    /**
     * Return the welvevo string value of this welvevo view
     * 
     * @param ascii indicates that the string should only use ascii characters
     * @return {@link String} representating the Welvevo without newlines
     */
    public String getWelvevo(boolean ascii) {
        char sep = '~';
        String nm = this._name;
        // A cleared view is written as "view=~" with nothing after the separator.
        if (nm == null) {
            nm = "";
        }
        StringBuilder sb = new StringBuilder("view=");
        sb.append(sep).append(nm);
        return sb.toString();
    }

    /** {@inheritDoc} */
    public String toString() {
        return this.getWelvevo(true);
    }

}
