/*
 * Declares an empty public class in package pelvono, with no members.
 */
package pelvono;

public class PelvonoAppBootLoader {

}
