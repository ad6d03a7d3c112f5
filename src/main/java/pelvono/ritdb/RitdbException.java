/*
 * Checked exception for this package, with an optional message.
 */
package pelvono.ritdb;

public class RitdbException extends Exception {

    public RitdbException() {
        super();
    }

    public RitdbException(String s) {
        super(s);
    }
}
