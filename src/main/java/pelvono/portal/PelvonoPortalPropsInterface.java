/*
 * Declares how portal properties are defined, seeded from a string map, and acted on by action
 * name.
 */
package pelvono.portal;

import java.util.HashMap;

public interface PelvonoPortalPropsInterface {
    void defineProp(String propName, Object defaultValue, String help);
    void initPropFromArgs(final HashMap<String,String>args);
    Object requestPropAction( final String actionName, final String propName, Object value);
}
