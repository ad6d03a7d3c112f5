/*
 * Creates a Pelvono identity: a fresh 2048-bit RSA key pair, a text certificate carrying the
 * public modulus, exponent and ID, and a key file that adds the private exponent. The certificate
 * is saved as an RiCert object and the key file, AES-encrypted under a passphrase hash, as an
 * RiKey object, each linked to any earlier revision with the same name. The public fields keep the
 * ID, key strings and private exponent from the latest call; the two static helpers are
 * independent of that flow.
 */
package pelvono;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class PelvonoIdentityGenerator
   {
   /**
    * Starts as a random X-prefixed ID and becomes the certId option when one is given.
    */
   public String certID        = null;
   public BigInteger privateKeyInt  = null;
   private BigInteger publicKeyInt   = null;
   private BigInteger keyModulasInt   = null;
   public String key = null;
   public String publicKeyCert = null;

   public byte [] createPelvonoCert (HashMap<String, String> options           ,
                                   String                 principal         , // not yet used.
                                   PelvonoAppPortalInterface app)
      {
      // The random non-negative value is rendered in base 36, and its first byte is then
      // overwritten with 'X' so generated IDs share that first character.
      int i = Math.abs (new SecureRandom().nextInt ());
      byte [] certIdBytes = GuruUtilities.convertBase36 (Long.valueOf(i));
      certIdBytes [0] = 'X';
      certID = GuruUtilities.asString (certIdBytes);
      // Keeps the random ID even after certID is replaced by the certId option, so serialNumber,
      // PELVONO_ID and ri.sys.PelvonoID always carry the generated value.
      String pelvonoID = certID;
      // A requested certId already stored as an RiCert returns null before any key is generated or
      // anything is saved.
      if (options.containsKey ("certId"))
         {
         HashMap<String,String> lookup = new HashMap<> ();
         lookup.put ("ri.sys.Name"              , options.get ("certId"));
         lookup.put ("ri.sys.ObjClass"          , "RiCert");
         GuruObject existing = GuruUtilities.guruObjectKeys (lookup, app);
         if (!existing.isNull ())
            {
            System.out.println ("duplicate Cert request " + options.get ("certId"));
            return null;
            }
         }
      KeyPairGenerator kpg = null;
      try
         {
         kpg = KeyPairGenerator.getInstance ("RSA");
         } catch (NoSuchAlgorithmException ex) {}
      kpg.initialize (2048);
      KeyPair kp = kpg.genKeyPair ();
      RSAPublicKey publicKey = (RSAPublicKey)kp.getPublic ();
      RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate ();
      privateKeyInt = privateKey.getPrivateExponent ();
      publicKeyInt = publicKey.getPublicExponent ();
      keyModulasInt =  publicKey.getModulus ();
      // The private exponent's hex form is held here and written into the key file only, never
      // into the certificate.
      key = GuruUtilities.toModPowHex (privateKeyInt);
      RtByteBuffer bb = new RtByteBuffer ();
      bb.appendLine (":INFO");
      bb.appendLine ("CERT_TYPE=pelvono");
      bb.appendLine ("serialNumber=" + pelvonoID);
      bb.appendLine ("PELVONO_ID=" + pelvonoID);
      String signerID = certID;
      if (options.containsKey ("certId"))
         {
         bb.appendLine ("CERT_ID=" + options.get ("certId"));
         certID = options.get ("certId");
         }
      else
         bb.appendLine ("CERT_ID=" + certID);

      // The public certificate string is modulus hex, then exponent hex, then the final certID,
      // joined with no separator.
      publicKeyCert = GuruUtilities.toModPowHex (keyModulasInt) + GuruUtilities.toModPowHex (publicKeyInt) + certID;
      bb.appendLine ("CERT=" + publicKeyCert);
      // NAME and TITLE get defaults only when absent; supplied values reach the buffer through the
      // options loop below, because their keys start with an uppercase letter.
      if (!options.containsKey ("NAME"))
         bb.appendLine ("NAME=" + certID);
      if (!options.containsKey ("TITLE"))
         bb.appendLine ("TITLE=" + certID);
      HashMap<String, String> attrs = new HashMap<> ();
      attrs.put ("ri.sys.ObjClass"   , "RiCert");
      attrs.put ("ri.sys.Name"       , certID);
      attrs.put ("ri.sys.PelvonoID"    , pelvonoID);
      if (options.containsKey ("nodeType"))
         attrs.put ("ri.sys.Type"       , options.get ("nodeType"));
      else
         attrs.put ("ri.sys.Type"       , "cell");
      if (options.containsKey ("TITLE"))
         attrs.put ("ri.sys.Title"      , options.get ("TITLE"));
      else
         attrs.put ("ri.sys.Title"      , certID);
      attrs.put ("ri.sys.ObjFormat"  , "cff");
      if (options.containsKey ("testerSn"))
         attrs.put ("ri.hw.TesterSn"    , options.get ("testerSn"));
      attrs.put ("ri.sys.SystemID"   , certID);
      // Uppercase-initial keys become certificate lines and keys containing a dot become stored
      // attributes, overriding the defaults above; "A.b" goes to both, "x" to neither.
      options.forEach ((k,v)->
         {
         if (Character.isUpperCase (k.charAt (0)))
            {
            bb.appendLine (k + "=" + v);
            }
         if (k.contains ("."))
            attrs.put (k, v);
         });
      // The certificate is serialised before the KEY line is appended, so the saved RiCert holds
      // no private key.
      byte [] cert = GuruUtilities.writeCff (bb, null).toBytes ();
      HashMap<String,String> lookup = new HashMap<> ();
      lookup.put ("ri.sys.Name"              , certID);
      lookup.put ("ri.sys.ObjClass"          , "RiCert");
      // Looks up an existing RiCert under the final name so the new save carries that object's
      // RevisionOf value.
      GuruObject existing = GuruUtilities.guruObjectKeys (lookup, app);    
      if (!existing.isNull ())
         {
         attrs.put ("ri.sys.RevisionOf", existing._attributes.get ("ri.sys.RevisionOf"));
         }
      GuruUtilities.guruObjectSave (attrs, cert, app);    
      // The key file reuses the certificate buffer, so it is the certificate content plus the KEY
      // line.
      bb.appendLine ("KEY=" + key);
      attrs.put ("ri.sys.ObjClass"  , "RiKey");
      attrs.put ("ri.sys.ObjFormat" , "bin");
      byte [] passPhraseHash;
      if (options.containsKey ("passPhrase"))
         passPhraseHash = GuruUtilities.guruHash (GuruUtilities.asBytes (options.get ("passPhrase")));
      else
         passPhraseHash = GuruUtilities.guruHash (GuruUtilities.asBytes (certID));
      // The same lookup map is reused: the name stays, only the class changes to RiKey.
      lookup.put ("ri.sys.ObjClass" , "RiKey");
      existing = GuruUtilities.guruObjectKeys (lookup, app);
      if (!existing.isNull ())
         {
         attrs.put ("ri.sys.RevisionOf", existing._attributes.get ("ri.sys.RevisionOf"));
         }
      else
         {
         // Drops any RevisionOf copied from the RiCert lookup when no earlier RiKey exists.
         attrs.remove ("ri.sys.RevisionOf");
         }
      byte [] keyFile = GuruUtilities.writeCff (bb, GuruUtilities.convertBase36 (GuruUtilities.guruTime ())).toBytes ();
      // The AES key is the first 16 bytes of the hash, a 128-bit key; the caller gets the
      // unencrypted key file.
      GuruUtilities.guruObjectSave (attrs, GuruUtilities.encryptAes (keyFile, Arrays.copyOf(passPhraseHash,16)), app);    
      return keyFile;
      }

   /**
    * Builds an RSA key pair of the given size, letting NoSuchAlgorithmException reach the caller.
    */
   private static KeyPair generateRSAKeyPair (int keySize) throws NoSuchAlgorithmException
      {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance ("RSA");
      kpg.initialize (keySize);
      KeyPair kp = kpg.genKeyPair ();
      return kp;
      }

   /**
    * Uses the standard Base64 alphabet with padding and no line breaks.
    */
   private static String byteArraytoBase64String (byte [] data)
      {
      Base64.Encoder enc = Base64.getEncoder ();
      return enc.encodeToString (data);
      }
   }
