/*
 * Keeps a name-keyed table of portal properties, each holding a default, a current value and help
 * text. Properties are added by defineProp or from a string map, and requestPropAction can write
 * all current values into a CBOR buffer.
 */
package pelvono.portal;

import java.util.HashMap;

import pelvono.sm.SmCborBuffer;

public class PelvonoPortalProps implements PelvonoPortalPropsInterface
{
    private class PortalInfo {
        String name;
        Object defaultValue;
        Object value;
        String help;
        Boolean visible = true;
        Boolean locked = false;
    }

    private PelvonoAppPortalInterface _portal;
    private HashMap<String,PortalInfo> _props = new HashMap<String,PortalInfo>();

    /**
     * Replaces any entry of the same name, so a repeated define drops the earlier value and help.
     */
    private PortalInfo addProp(final String name) {
        PortalInfo prop = new PortalInfo();
        prop.name = name;
        _props.put( name, prop );
        return prop;
    }

    @Override
    public void defineProp(final String propName, Object defaultValue, final String help) {
        PortalInfo prop = addProp(propName);
        prop.defaultValue = defaultValue;
        prop.value = defaultValue;
        prop.help = help;
    }

    @Override
    public void initPropFromArgs(final HashMap<String,String>args) {
        // Adds only keys not yet defined, as strings with no help text, so defined properties keep
        // their values.
        args.forEach( (k,v) -> {
            if (!_props.containsKey(k)) {
                PortalInfo prop = addProp(k);
                prop.defaultValue = v;
                prop.value = v;
            }
        });
    }

    @Override
    public Object requestPropAction( final String actionName, final String propName, Object value) {

        if (actionName.equals("query") || actionName.equals("set")) {
        } else if (actionName.equals("queryAllCbor")) {

            // The caller must pass an SmCborBuffer; each current value is written as a string
            // under its name.
            SmCborBuffer buf = (SmCborBuffer)value;
            _props.forEach( (k,v) -> {
                buf.put(k,v.value.toString());
            });
        } else if (actionName.equals("initDefaultSet")) {
        }
        return null;
    }
}
