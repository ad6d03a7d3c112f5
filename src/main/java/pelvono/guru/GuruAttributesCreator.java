/*
 * Builds a signed, CBOR-encoded attribute record for an object and reads such records back into
 * maps. Each create method hashes the object, fills required system attributes into the object
 * map, mirrors chosen values into the search map, then writes four tagged parts in order into one
 * buffer: the search map (129), the object map (130), a four-element signature array (134) and a
 * two-element trailer (135). The maps passed in are changed in place. The converters collect the
 * 129 and 130 maps back into one map, and getAttributeMaps splits a flat key/value map into
 * object, search and info maps by the shape of each key.
 */
package pelvono.guru;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import pelvono.history.RiCborBuffer;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class GuruAttributesCreator
{
    /**
     * Shared by every call; the pattern gives a second-precision timestamp with no zone suffix,
     * formatted in the JVM default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss");

    //  Takes the attribute maps provided and turns it into a set of CBOR encoded attribute
    //  maps similar to that used by the GURU.  The identity manager is required to provide the new CID.
    public static byte[] createGatBytes( GuruIdentityManager identity, HashMap<String, String> objAttrs,
                                         HashMap<String, String> searchAttrs, byte[] object)
    {
        // The same object hash is stored as hex in the attributes and also written raw into both
        // signature parts, so it must be computed from the exact bytes being described.
        byte[] objHash = GuruUtilities.guruHash( object);
        RiCborBuffer gatBytes = new RiCborBuffer();

        cleanAttributes( objAttrs, searchAttrs);

        // add  cid,revisionOf,owner,creationDate, hash, and sizes
        addRequiredAttributes( identity, objAttrs);
        // Set after addRequiredAttributes and before the search map is built, so ObjHash is
        // mirrored into the search map and also ends up in the object map.
        String oHash = GuruUtilities.hexIt(objHash);
        objAttrs.put("ri.sys.ObjHash", oHash);
        // Size is stored as a decimal string, e.g. a 1500-byte object gives "1500".
        objAttrs.put("ri.sys.ObjSize", Integer.valueOf( object.length).toString());

        //  add/fix searchable attributes
        addSearchAttributes( searchAttrs, objAttrs, gatBytes);

        //  add objAttributes to the CBOR buffer
        addObjectAttributes( objAttrs, gatBytes);

        //  Now add the signatures and object hash
        signAttributes( identity, objAttrs, gatBytes, objHash);

        // The returned bytes hold tags 129, 130, 134 and 135 in that order.
        return gatBytes.toBytes();
    }

    //  Takes the attribute maps provided and turns it into a set of CBOR encoded attribute
    //  maps similar to that used by the GURU.  The identity manager is required to provide the new CID.
    public static byte[] createGatBytesNew( GuruIdentityManager identity, HashMap<String, String> objAttrs,
                                         HashMap<String, String> searchAttrs, byte[] object)
    {
        byte[] objHash = GuruUtilities.guruHash( object);
        GuruCborBuffer gatBytes = new GuruCborBuffer( 2000);

        cleanAttributes( objAttrs, searchAttrs);

        // add  cid,revisionOf,owner,creationDate, hash, and sizes
        addRequiredAttributes( identity, objAttrs);
        String oHash = GuruUtilities.hexIt(objHash);
        objAttrs.put("ri.sys.ObjHash", oHash);
        objAttrs.put("ri.sys.ObjSize", Integer.valueOf( object.length).toString());

        //  add/fix searchable attributes
        addSearchAttributesNew( searchAttrs, objAttrs, gatBytes);

        //  add objAttributes to the CBOR buffer
        addObjectAttributesNew( objAttrs, gatBytes);

        //  Now add the signatures and object hash
        signAttributesNew( identity, objAttrs, gatBytes, objHash);

        return gatBytes.toBytes();
    }

    /**
     * Same steps as createGatBytesNew, except that the given signer string, not the identity's own
     * id, is written into the signature block and passed to signGat.
     */
    public static byte[] createGatBytes( String signer, GuruIdentityManager identity,
                                           HashMap<String, String> objAttrs, HashMap<String, String> searchAttrs,
                                           byte[] object)
    {
        byte[] objHash = GuruUtilities.guruHash( object);
        GuruCborBuffer gatBytes = new GuruCborBuffer( 2000);

        cleanAttributes( objAttrs, searchAttrs);

        // add  cid,revisionOf,owner,creationDate, hash, and sizes
        addRequiredAttributes( identity, objAttrs);
        String oHash = GuruUtilities.hexIt(objHash);
        objAttrs.put("ri.sys.ObjHash", oHash);
        objAttrs.put("ri.sys.ObjSize", Integer.valueOf( object.length).toString());

        //  add/fix searchable attributes
        addSearchAttributesNew( searchAttrs, objAttrs, gatBytes);

        //  add objAttributes to the CBOR buffer
        addObjectAttributesNew( objAttrs, gatBytes);

        //  Now add the signatures and object hash
        signAttributesNew( signer, identity, objAttrs, gatBytes, objHash);

        return gatBytes.toBytes();
    }

    private static void cleanAttributes( HashMap<String, String> objAttrs, HashMap<String, String> searchAttrs)
    {
        Iterator<String> iter = objAttrs.keySet().iterator();
        while( iter.hasNext())
        {
            String key = iter.next();
            String s = objAttrs.get( key);
        }
    }

    /**
     * Fills defaults the later steps rely on: a Cid of at least 16 characters for the
     * Creator/Sequence split, plus RevisionOf and CreationDate for the search map. A new Cid is
     * always issued; RevisionOf and PartOf default to it, so a first version refers to itself.
     * Owner is always overwritten, while Obsoleted ("false") and CreationDate are kept if already
     * set.
     */
    private static void addRequiredAttributes( GuruIdentityManager identity, HashMap<String, String> attributes)
    {
        // Stays 0 when there is no previous Cid, so newCID receives 0 for a new object.
        Long oldCid = 0L;
        if( attributes.containsKey( "ri.sys.Cid"))
        {
            try
            {
                // Only characters from index 8 on are parsed as base 36, which is the Sequence
                // part of a 16-character Cid; a Cid shorter than 8 characters throws
                // StringIndexOutOfBoundsException here.
                oldCid = GuruUtilities.convertBase36(
                         attributes.get( "ri.sys.Cid").substring( 8).getBytes( "US-ASCII"));
            }
            catch( UnsupportedEncodingException e)
            {
                // US-ASCII is a standard charset every JVM supports, so this is not expected to
                // run; if it did, oldCid would stay 0.
                e.printStackTrace();
            }
        }

        // Any Cid passed in is replaced by the value derived from its old sequence.
        String cid = identity.newCID( oldCid);
        attributes.put( "ri.sys.Cid", cid);

        if( !attributes.containsKey( "ri.sys.RevisionOf"))
        {
            attributes.put( "ri.sys.RevisionOf", cid);
        }
        else    //  DEBUG
        {
            // A RevisionOf that is not 16 characters long is only reported on standard output and
            // is still kept.
            if( attributes.get( "ri.sys.RevisionOf").length() != 16)
                System.out.println( "revision on not 16 char " + attributes.get( "ri.sys.RevisionOf"));
        }

        if( !attributes.containsKey( "ri.sys.PartOf"))
        {
            attributes.put( "ri.sys.PartOf", cid);
        }

        if( !attributes.containsKey( "ri.sys.Obsoleted"))
        {
            attributes.put( "ri.sys.Obsoleted", "false");
        }

        attributes.put( "ri.sys.Owner", identity.getGuruId());
        if( !attributes.containsKey( "ri.sys.CreationDate"))
        {
            Calendar cal = Calendar.getInstance();
            attributes.put( "ri.sys.CreationDate", dateFormat.format( cal.getTime()));
        }

    } // addRequiredAttributes()

    /**
     * Must run before addObjectAttributes, because Title and ObjClass may be copied from the
     * search map back into the object map, and that copy only reaches the output if it happens
     * before the object map is written. For both keys the object map wins when both maps have a
     * value.
     */
    private static void addSearchAttributes( HashMap<String, String> searchAttrs,
                                             HashMap<String, String> attributes, RiCborBuffer gatBytes)
    {
        // System values are mirrored into the search map under names without the "ri.sys." prefix.
        searchAttrs.put( "Cid", attributes.get( "ri.sys.Cid"));
        searchAttrs.put( "ObjHash", attributes.get( "ri.sys.ObjHash"));
        searchAttrs.put( "Obsoleted", attributes.get( "ri.sys.Obsoleted"));

        if( attributes.containsKey( "ri.sys.ObjClass"))
            searchAttrs.put( "ObjClass", attributes.get( "ri.sys.ObjClass"));
        else  if( searchAttrs.containsKey( "ObjClass"))
            attributes.put( "ri.sys.ObjClass", searchAttrs.get( "ObjClass"));

        if( attributes.containsKey( "ri.sys.Title"))
            searchAttrs.put( "Title", attributes.get( "ri.sys.Title"));
        else if( searchAttrs.containsKey( "Title"))
            attributes.put( "ri.sys.Title", searchAttrs.get( "Title"));

        searchAttrs.put( "RevisionOf", attributes.get( "ri.sys.RevisionOf"));

        // put CID parts
        searchAttrs.put( "Sequence", attributes.get( "ri.sys.Cid").substring( 8, 16));
        // Cid characters 0-8 become Creator and 8-16 become Sequence, e.g. "ABCDEFGH12345678"
        // gives Creator "ABCDEFGH" and Sequence "12345678"; a Cid shorter than 16 characters
        // throws here.
        searchAttrs.put( "Creator", attributes.get( "ri.sys.Cid").substring( 0, 8));

        if( attributes.containsKey( "ri.sys.Owner"))
            searchAttrs.put( "Owner", attributes.get( "ri.sys.Owner"));

        // Permission defaults to "ALL" when the object map has none.
        searchAttrs.put( "CreationDate", attributes.get( "ri.sys.CreationDate"));
        if( attributes.containsKey( "ri.sys.Permission"))
        {
            searchAttrs.put( "Permission", attributes.get( "ri.sys.Permission"));
        }
        else
        {
            searchAttrs.put( "Permission", "ALL");
            searchAttrs.put( "ri.sys.Permission", "ALL");
        }

        // Tag 129 marks the search map; readers use this tag to locate it.
        gatBytes.writeCborTag( 129);
        gatBytes.writeCborHashMap( searchAttrs);

    } // addSearchAttributes()

    /**
     * Same as addSearchAttributes but for GuruCborBuffer. Here ObjClass is only copied from the
     * object map into the search map, never back, while Title is still copied in both directions.
     */
    private static void addSearchAttributesNew( HashMap<String, String> searchAttrs,
                                             HashMap<String, String> attributes, GuruCborBuffer gatBytes)
    {
        searchAttrs.put( "Cid", attributes.get( "ri.sys.Cid"));
        searchAttrs.put( "ObjHash", attributes.get( "ri.sys.ObjHash"));
        searchAttrs.put( "Obsoleted", attributes.get( "ri.sys.Obsoleted"));

        if( attributes.containsKey( "ri.sys.ObjClass"))
            searchAttrs.put( "ObjClass", attributes.get( "ri.sys.ObjClass"));

        if( attributes.containsKey( "ri.sys.Title"))
            searchAttrs.put( "Title", attributes.get( "ri.sys.Title"));
        else if( searchAttrs.containsKey( "Title"))
            attributes.put( "ri.sys.Title", searchAttrs.get( "Title"));

        searchAttrs.put( "RevisionOf", attributes.get( "ri.sys.RevisionOf"));

        // put CID parts
        searchAttrs.put( "Sequence", attributes.get( "ri.sys.Cid").substring( 8, 16));
        searchAttrs.put( "Creator", attributes.get( "ri.sys.Cid").substring( 0, 8));

        if( attributes.containsKey( "ri.sys.Owner"))
            searchAttrs.put( "Owner", attributes.get( "ri.sys.Owner"));

        searchAttrs.put( "CreationDate", attributes.get( "ri.sys.CreationDate"));
        if( attributes.containsKey( "ri.sys.Permission"))
        {
            searchAttrs.put( "Permission", attributes.get( "ri.sys.Permission"));
        }
        else
        {
            searchAttrs.put( "Permission", "ALL");
            searchAttrs.put( "ri.sys.Permission", "ALL");
        }

        gatBytes.putTag( 129);
        gatBytes.put( searchAttrs);

    }


    /**
     * Tag 130 marks the object map; it is written after the search map so values copied into it by
     * the search step are included.
     */
    private static void addObjectAttributes( HashMap<String, String> attributes, RiCborBuffer gatBytes)
    {
        gatBytes.writeCborTag( 130);
        gatBytes.writeCborHashMap( attributes);

    } // addObjectAttributes()

    private static void addObjectAttributesNew( HashMap<String, String> attributes, GuruCborBuffer gatBytes)
    {
        gatBytes.putTag( 130);
        gatBytes.put( attributes);

    }

    /**
     * The first digest is taken right after the 134 tag and array header are written, so it covers
     * both maps plus that header. The array then holds that digest, the object hash, the signer id
     * and a signature over the two hashes joined. A second digest over the whole buffer, signature
     * block included, goes into the 135 trailer with the object hash again. The returned map is
     * the unchanged argument.
     */
    private static HashMap<String, String> signAttributes( GuruIdentityManager identity,
                                                           HashMap<String, String> attributes, RiCborBuffer gatBytes,
                                                           byte[] objHash)
    {
        gatBytes.writeCborTag( 134);
        gatBytes.writeCborArraySize( 4);
        // The written prefix is what this digest covers, so any code that recomputes it must hash
        // exactly the bytes up to and including the array header.
        byte[] attrHash = GuruUtilities.guruHash( gatBytes.toBytes());
        gatBytes.writeCborBytes( attrHash);
        gatBytes.writeCborBytes( objHash);

        gatBytes.writeCborString( identity.getGuruId());
        // The signed input is the 32-plus-32-or-whatever-length concatenation attrHash followed by
        // objHash, in that order; swapping them would give a different signature.
        RtByteBuffer tBuf = new RtByteBuffer();
        tBuf.append( attrHash);
        tBuf.append( objHash);
        gatBytes.writeCborBytes( identity.signGat( tBuf.toBytes()));

        // Reassigned to the digest of everything written so far, so the trailer binds the
        // signature block as well as both maps.
        attrHash = GuruUtilities.guruHash( gatBytes.toBytes());

        // Now create the outer map and the hashes
        gatBytes.writeCborTag( 135);
        gatBytes.writeCborArraySize( 2);
        gatBytes.writeCborBytes( attrHash);
        gatBytes.writeCborBytes( objHash);
        return attributes;
}

    /**
     * GuruCborBuffer counterpart of signAttributes with the same layout and hashing order; the
     * signer recorded is the identity's own id.
     */
    private static HashMap<String, String> signAttributesNew( GuruIdentityManager identity,
                                                           HashMap<String, String> attributes, GuruCborBuffer gatBytes,
                                                           byte[] objHash)
    {
        gatBytes.putTag( 134);
        gatBytes.startArray( 4);
        byte[] attrHash = GuruUtilities.guruHash( gatBytes.toBytes());
        gatBytes.put( attrHash);
        gatBytes.put( objHash);

        gatBytes.put( identity.getGuruId());
        RtByteBuffer tBuf = new RtByteBuffer();
        tBuf.append( attrHash);
        tBuf.append( objHash);
        gatBytes.put( identity.signGat( tBuf.toBytes()));

        attrHash = GuruUtilities.guruHash( gatBytes.toBytes());

        // Now create the outer map and the hashes
        gatBytes.putTag( 135);
        gatBytes.startArray( 2);
        gatBytes.put( attrHash);
        gatBytes.put( objHash);
        return attributes;
    }

    /**
     * Like the other signAttributesNew, but the caller's signer string is both written into the
     * array and passed to signGat to choose the signing key.
     */
    private static HashMap<String, String> signAttributesNew( String signer, GuruIdentityManager identity,
                                                              HashMap<String, String> attributes, GuruCborBuffer gatBytes,
                                                              byte[] objHash)
    {
        gatBytes.putTag( 134);
        gatBytes.startArray( 4);
        byte[] attrHash = GuruUtilities.guruHash( gatBytes.toBytes());
        gatBytes.put( attrHash);
        gatBytes.put( objHash);

        gatBytes.put( signer);
        RtByteBuffer tBuf = new RtByteBuffer();
        tBuf.append( attrHash);
        tBuf.append( objHash);
        gatBytes.put( identity.signGat( signer, tBuf.toBytes()));

        attrHash = GuruUtilities.guruHash( gatBytes.toBytes());

        // Now create the outer map and the hashes
        gatBytes.putTag( 135);
        gatBytes.startArray( 2);
        gatBytes.put( attrHash);
        gatBytes.put( objHash);
        return attributes;
    }


    /**
     * Walks the buffer tag by tag and merges both the search map (129) and the object map (130)
     * into one result; content under any other tag is not copied.
     */
    public static HashMap<String, String>  convertGatCborToMap( byte[] attribs)
    {
        HashMap<String, String> guruKeys = new HashMap<String, String> ( 32, 0.9f);
        RiCborBuffer buffer = new RiCborBuffer( attribs);
        while( !buffer.atEnd())
        {
            int tag = buffer.nextCborTag();
            if( tag == 129 ||  tag == 130)
            {
                buffer.fillCborMap( guruKeys);
            }
        }
        return guruKeys;
    }

    public static HashMap<String, String>  convertGatCborToMapNew( byte[] attribs)
    {
        HashMap<String, String> guruKeys = new HashMap<String, String> ( 32, 0.9f);
        // Same walk as convertGatCborToMap, reading through GuruCborBuffer instead of
        // RiCborBuffer.
        GuruCborBuffer buffer = new GuruCborBuffer( attribs);
        while( !buffer.atEnd())
        {
            int tag = buffer.nextCborTag();
            if( tag == 129 ||  tag == 130)
            {
                buffer.fillCborMap( guruKeys);
            }
        }
        return guruKeys;
    }

    /**
     * Fills only the first map whose tag equals target and then stops, e.g. target 130 returns
     * just the object attributes; if no such tag is found the map comes back empty.
     */
    public static HashMap<String, String>  convertGatCborToMap( int target, byte[] attribs)
    {
        HashMap<String, String> guruKeys = new HashMap<String, String> ( 32, 0.9f);
        RiCborBuffer buffer = new RiCborBuffer( attribs);
        while( !buffer.atEnd())
        {
            int tag = buffer.nextCborTag();
            if( tag == target)
            {
                buffer.fillCborMap( guruKeys);
                break;
            }
        }
        return guruKeys;
    }

    // Take a full list of keys and values and separate them out into
    // the object attributes, the searchable attributes, and the informational attributes

    public static ArrayList<HashMap<String, String>> getAttributeMaps( HashMap<String, String> map)
    {
        HashMap<String, String> objAttrs = new HashMap<String, String>();
        HashMap<String, String> searchAttrs = new HashMap<String, String>();
        HashMap<String, String> infoAttrs = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> rtn = new ArrayList<HashMap<String, String>>();
        // Callers read the maps by position: 0 object, 1 search, 2 info.
        rtn.add( 0, objAttrs);
        rtn.add( 1, searchAttrs);
        rtn.add( 2, infoAttrs);

        Iterator<String> iter = map.keySet().iterator();
        while( iter.hasNext())
        {
            String key = iter.next();
            if( Character.isUpperCase( key.charAt( 0)))
            {
                searchAttrs.put( key, map.get( key));
            }
            else if( key.contains( "."))
            {
                // Keys shorter than five characters are compared whole, so they never match
                // "local" or "info." and fall to the object map.
                String lead = key.length() >= 5 ? key.substring( 0, 5) : key;
                if( lead.equalsIgnoreCase( "local") || lead.equalsIgnoreCase( "info."))
                {
                    infoAttrs.put( key, map.get( key));
                }
                else
                {
                    objAttrs.put( key, map.get( key));
                }
            }
            else
            {
                //  if expireInDays or expireInSecs then convert it to ExpireOn
                if( key.equals( "expireInDays"))
                {
                    // Days are turned into seconds at 86400 per day, e.g. "2" adds 172800; a value
                    // that is not a number throws NumberFormatException.
                    Long delta = Long.parseLong( map.get( key)) * 86400;
                    Long time = GuruUtilities.guruTime();
                    time += delta;
                    // The sum is multiplied by 1296 before the base-36 conversion; the result is
                    // stored in the object map as ri.sys.ExpireOn.
                    objAttrs.put( "ri.sys.ExpireOn",
                            GuruUtilities.asString(GuruUtilities.convertBase36( time * 1296)));
                }

                if( key.equals( "expireInSecs"))
                {
                    // Here the value is already in seconds and is added as it is; if both expire
                    // keys are present, whichever the iterator reaches last sets ExpireOn.
                    Long delta = Long.parseLong( map.get( key));
                    Long time = GuruUtilities.guruTime();
                    time += delta;
                    objAttrs.put( "ri.sys.ExpireOn",
                            GuruUtilities.asString(GuruUtilities.convertBase36( time * 1296)));
                }
                // Every key without a dot, including the two expire keys, is also kept in the info
                // map.
                infoAttrs.put( key, map.get( key));
            }
        }
        return rtn;
    }

    public static void main( String[] args) {}
} // end class
