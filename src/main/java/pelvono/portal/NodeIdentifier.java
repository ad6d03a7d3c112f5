/*
 * Gives a node its identity: an ID, a name and an RSA key kept in a key file under a home
 * directory. The constructor first puts a default home into the caller's map. If the key file is
 * missing, it generates a new ID and a 2048-bit key pair and writes them. In both cases it then
 * reads the file back to set cellID, publicKey and privateKeyInt. saveKeyFile replaces the file
 * and reloadKeyFile repeats the read; guruTimeMillis is a separate clock helper.
 */
package pelvono.portal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import pelvono.cff.CffInfo;
import pelvono.cff.CffReader;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class NodeIdentifier
    {

    public String homeDirPath = null;
    public String cellID = null;
    public String cellName = null;
    /**
     * Private exponent decoded from the KEY entry of the key file.
     */
    public BigInteger privateKeyInt = null;
    /**
     * Set only while a new key is created; they supply the modulus and public exponent written
     * into CERT.
     */
    private BigInteger publicKeyInt = null, keyModulasInt = null;
    public String publicKey = null;
    private HashMap<String, String> identAttrs = new HashMap<> ();
    /**
     * File name inside homeDirPath; a keyFile argument replaces it.
     */
    private String keyFile = "nodeKey.dat";
  
    public NodeIdentifier (HashMap<String,String> args)
        {
        // Must run before initialize, which reads the home entry this call guarantees.
        getHomeDirectory(args);
        initialize(args);
        }

    public HashMap<String, String> getIdentityAttributes ()
    {
        return identAttrs;
        }

    /**
     * Writes into the caller's map: with no home entry it adds the JVM working directory, so the
     * map handed to initialize always has one.
     */
    private void getHomeDirectory(HashMap<String,String> map)
        {
        if (map.containsKey("home") == false)
            {
            map.put("home", System.getProperty("user.dir"));
            }
        }

    private void initialize(HashMap<String,String> map)
        {

        homeDirPath = map.get("home");
        if (map.containsKey("keyFile"))
            {
            keyFile = map.get("keyFile");
            }
        // The fields createCellID sets are overwritten by the read below, so the object ends up
        // holding what the file contains.
        if (new File (homeDirPath + File.separator + keyFile).exists () == false)
            {
            //
            // If the key file does not exist, then create it along with a NODE ID
            //
            System.out.println ("Creating new ID ");
            createCellID ();
            }
        //
        // read in the ID structure
        //
        File file = new File (homeDirPath + File.separator + keyFile);
        CffReader inCi = new CffReader (new ByteArrayInputStream (GuruUtilities.getFile(file)));
        CffInfo info = inCi.getInfo ();
        try
            {
            inCi.close ();
            } catch (IOException ex)
            {
            }
        cellID = info.getAsString ("CERT_ID");
        publicKey = info.getAsString ("CERT");
        String key = info.getAsString ("KEY");
        // The first two characters are read as a hex count n, and n*4+4 characters of KEY are
        // decoded; for example a prefix of 80 gives 128, so the first 516 characters are used and
        // any rest is ignored.
        int len = Integer.parseInt (key.substring (0, 2),16);
        len = len * 4 + 4;
        privateKeyInt = GuruUtilities.fromHexString (key.substring (0, len));
        // A cellname argument takes priority; otherwise the name is "cell-" followed by the ID.
        cellName = map.get("cellname");
        if (cellName == null)
            {
            cellName = "cell-" + cellID;
            }
        }

    /**
     * Re-reads the node's keyfile.
     */
    public void reloadKeyFile ()
        {
        //
        // read in the ID structure
        //
        File file = new File (homeDirPath + File.separator + keyFile);
        // Same read as in initialize; use it after saveKeyFile, which changes only the file.
        CffReader inCi = new CffReader (new ByteArrayInputStream (GuruUtilities.getFile(file)));
        CffInfo info = inCi.getInfo ();
        try
            {
            inCi.close ();
            } catch (IOException ex)
            {
            }
        cellID = info.getAsString ("CERT_ID");
        publicKey = info.getAsString ("CERT");
        String key = info.getAsString ("KEY");
        int len = Integer.parseInt (key.substring (0, 2),16);
        len = len * 4 + 4;
        privateKeyInt = GuruUtilities.fromHexString (key.substring (0, len));
        // Unlike initialize, the name is always rebuilt from the ID, so a cellname given at
        // construction is replaced.
        cellName = "cell-" + cellID;

        }


    private void createCellID ()
        {
        // Milliseconds from the nanosecond timer, kept to the low 35 bits and made even by adding
        // one when odd; for example 12345 becomes 12346.
        Long rawTime = ((System.nanoTime () / 1000000L) & 0x7ffffffffL);
        if ((rawTime & 1L) != 0)
            {
            rawTime++;
            }


        byte[] idBytes = GuruUtilities.convertBase36 (rawTime);
        // The first character of the base-36 form is replaced by X, so an ID made here starts with
        // X.
        idBytes[0] = (byte) 'X';
        cellID = GuruUtilities.asString(idBytes);
        KeyPairGenerator kpg = null;
        try
            {
            kpg = KeyPairGenerator.getInstance ("RSA");
            } catch (NoSuchAlgorithmException ex)
            {

            }
        kpg.initialize (2048);
        KeyPair kp = kpg.genKeyPair ();
        RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic ();
        RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate ();
        // Only the private exponent is kept for KEY; the modulus goes into CERT instead.
        privateKeyInt = privateKey.getPrivateExponent ();
        publicKeyInt = publicKey.getPublicExponent ();
        keyModulasInt = publicKey.getModulus ();
        RtByteBuffer bb = new RtByteBuffer ();
        bb.appendLine (":INFO");
        bb.appendLine ("serialNumber=" + cellID);
        bb.appendLine ("CERT_ID=" + cellID);
        bb.appendLine ("PELVONO_ID=" + cellID);
        bb.appendLine ("CERT_TYPE=pelvono");
        // CERT joins the modulus hex, the public exponent hex and the ID with no separator; KEY
        // below uses the same hex form for the private exponent.
        bb.appendLine ("CERT="
                + GuruUtilities.toModPowHex (keyModulasInt)
                + GuruUtilities.toModPowHex (publicKeyInt) + cellID);
        bb.appendLine ("KEY=" + GuruUtilities.toModPowHex (privateKeyInt));
        bb.appendLine ("NAME=" + cellID);
        bb.appendLine ("TITLE=" + cellID);
        FileOutputStream fout = null;
        try
            {
            // If opening fails, fout stays null and the close in finally throws, which the catch
            // of Exception absorbs.
            fout = new FileOutputStream (homeDirPath + File.separator + keyFile);
            fout.write (GuruUtilities.writeCff(bb, null).toBytes());

            } catch (IOException ex)
            {
            } finally
            {
            try
                {
                fout.close ();
                } catch (Exception ex)
                {
                }
            }

        }

    /**
     * Write out the key file for this node.
     */
    public void saveKeyFile (byte[] file)
        {
        // Overwrites the whole key file with the given bytes but leaves the fields as they are;
        // write errors are rethrown as UncheckedIOException.
        FileOutputStream fout = null;
        try
            {
            fout = new FileOutputStream (homeDirPath + File.separator + keyFile);
            fout.write (file);

            } catch (IOException ex)
            {
            throw new UncheckedIOException (ex);
            } finally
            {
            try
                {
                fout.close ();
                } catch (Exception ex)
                {
                }

            }

        }


    /**
     * Milliseconds elapsed from the GMT epoch set below until now, computed by subtracting the two
     * calendars' times.
     */
    public static Long guruTimeMillis ()
        {
        Calendar cal = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
        Calendar epoch = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
        epoch.set (Calendar.YEAR, 1990);
        epoch.set (Calendar.MONTH, 0);
        epoch.set (Calendar.DAY_OF_MONTH, 1);
        epoch.set (Calendar.HOUR_OF_DAY, 0);
        epoch.set (Calendar.MINUTE, 0);
        epoch.set (Calendar.SECOND, 0);
        long delta = cal.getTimeInMillis () - epoch.getTimeInMillis ();
        return delta;
        }

    /**
     * Prints one ID made the same way as in createCellID, without generating keys or touching the
     * key file.
     */
    public static void main (String[] args)
        {

        Long rawTime = ((System.nanoTime () / 1000000L) & 0x7ffffffffL);
        if ((rawTime & 1L) != 0)
            {
            rawTime++;
            }

        byte[] idBytes = GuruUtilities.convertBase36 (rawTime);
        idBytes[0] = (byte) 'X';
        System.out.println (GuruUtilities.asString(idBytes));
        }
    }
