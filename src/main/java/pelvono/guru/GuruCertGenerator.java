package pelvono.guru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JOptionPane;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class GuruCertGenerator {
	private static String defaultNameCert = "4000E55D3700058D848F56344C7B83F960A4AA9ADC85813296F923EF78C31D4F86B51D8B034B260D8DE0C662AF079559D1AD2E3A396AA89D67835C185A96DEE40EB9605A872C9293F72FA07521AB58C3E42F19782D96B6AE0E7E4C16C9442071ADB2E592C484DD08A62427D563B925DBEA810005FD9C1F4CC1DE1AF68780754DB59B020001000100";
	private static String defaultNameKey = "PRIVATE_KEY_PLACEHOLDER";
	
	private String _signer = null;
	private String _certName = null;
	private String _certTitle = null;
	private String _passPhrase = null;
	private RtByteBuffer _guruKey = null;
	private RtByteBuffer _guruCert = null;
	private BigInteger _privateKeyInt = null;
	private BigInteger _publicKeyInt = null;
	private BigInteger _keyModulasInt = null;
	
	public GuruCertGenerator(){
		// Every instance starts with a fresh 2048-bit RSA key pair. main then replaces it with a
		// 1024-bit pair.
		this.getRSA(2048);
	}

	public GuruCertGenerator(String signer){
		this.getRSA(2048);
	}
	
// create a key cert, write the key to gurukey.dat in the given directory and save the cert and the encrypted key in the guru portal
	public void createGuruKey(String dir){
		_signer = "RINAME";
		_certName = generateGuruId();
		_certTitle = "guru";
		_passPhrase = "PASS_PHRASE_PLACEHOLDER";
		byte[] pp = null;
		pp = GuruUtilities.guruHash(GuruUtilities.asBytes(this._passPhrase));
		// Fills _guruKey and _guruCert, so it must run before the key file is written and before
		// either portal save.
		this.createKeyCert();
//		write the key to file
		FileOutputStream fout = null;
        try {
        	fout = new FileOutputStream(dir + File.separator + "gurukey.dat");
			fout.write(this._guruKey.toBytes());
        } catch (IOException ex)
        {
            // Without its key file the cert and the key are not saved either.
            ex.printStackTrace();
            return;
        } finally
        {
            // If the file could not be opened, fout is still null, and the exception from close is
            // absorbed here.
            try { fout.close(); } catch (Exception ex) {/*ignore*/}
        }
//		token as HashMap<attribute, value> for ObjClass, Name, Title, ObjFormat
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("ri.sys.ObjClass", "RiCert");
		map.put("ri.sys.Name", _certName);
		map.put("ri.sys.ObjFormat", "cff");
		map.put("ri.sys.Title", _certTitle);
		GuruKeysPortal.guruPortal.objectSave(map, this._guruCert.toBytes());
		// The map is reused, so the key object is saved under the same Name, Title and ObjFormat
		// as the cert, and only ObjClass differs.
		map.put("ri.sys.ObjClass", "RiGuruKey");
// truncate or pad the hash to 16 bytes for the AES key
		byte [] eBody = GuruUtilities.encryptAes(this._guruKey.toBytes(), Arrays.copyOf(pp, 16));
		GuruKeysPortal.guruPortal.objectSave(map, eBody);
	}

	public void renameGuruKey(String oldName, String oldPass, String newName, String newPass){
		
	}
	
	public void createKey(String signer){
		_signer = signer;
		this.saveCertToGuru();
	}
	
	// generate a 7 character base36 ID from the current nano time in milliseconds, with the first character set to 'X'
	private String generateGuruId(){
		String rtn = "0000000";
		// Divides nanoseconds down to milliseconds and keeps the low 35 bits. That caps the value
		// at 34,359,738,367, which fits in 7 base-36 digits because 36^7 = 78,364,164,096.
		Long rawTime = (System.nanoTime())/1000000L & 0x07ffffffffL;	
		byte[] tmp = GuruUtilities.convertBase36(rawTime);
		tmp[0] = 'X';
		try {
			rtn = new String(tmp, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// This should NEVER happen
		}
	    return rtn;		
	}
	
// save the key and the cert as CFF files
	private void createKeyCert(){
		// Builds two CFF bodies from the same fields. The key body adds the KEY line with the
		// private exponent, and the cert body leaves it out.
		RtByteBuffer bb = new RtByteBuffer();
		bb.appendLine(":INFO");
		bb.appendLine("serialNumber=" + _certName);
		// Modulus hex, public exponent hex and signer are joined with no separator, so a reader
		// must split them by the layout toModPowHex produces.
		bb.appendLine("CERT=" + GuruUtilities.toModPowHex(_keyModulasInt) + GuruUtilities.toModPowHex(_publicKeyInt)	+ _signer);
		bb.appendLine("KEY=" + GuruUtilities.toModPowHex(_privateKeyInt));
		if(_certName != null) bb.appendLine("NAME=" + _certName);
		if(_certTitle != null) bb.appendLine("TITLE=" + _certTitle);
		// Each writeCff call takes its own timestamp, so the key and the cert are stamped
		// separately.
		_guruKey = GuruUtilities.writeCff(bb, GuruKeysPortal.guruPortal.getIdentity().nextGuruTimeStamp());
		bb = new RtByteBuffer();
		bb.appendLine(":INFO");
		bb.appendLine("serialNumber=" + _certName);
		bb.appendLine("CERT=" + GuruUtilities.toModPowHex(_keyModulasInt) + GuruUtilities.toModPowHex(_publicKeyInt)	+ _signer);
		if(_certName != null) bb.appendLine("NAME=" + _certName);
		if(_certTitle != null) bb.appendLine("TITLE=" + _certTitle);
		_guruCert = GuruUtilities.writeCff(bb, GuruKeysPortal.guruPortal.getIdentity().nextGuruTimeStamp());
	}
	
	private boolean saveCertToGuru(){
		while(true) {
			while (true){
				if (_certName != null && _certName.length() >= 1) break;
				_certName = JOptionPane.showInputDialog(null, "Please Enter a Name for your Cert", "Enter", JOptionPane.PLAIN_MESSAGE);
				// Cancelling the name dialog returns false before anything is generated or saved.
				if (_certName == null){
					return false;
				}
			}
			while (true){
				// Cancelling this dialog yields null and the loop asks again, so no pass phrase
				// can be skipped.
				if (_passPhrase != null && _passPhrase.length() >= 1) break;
				_passPhrase = JOptionPane.showInputDialog(null, "Please Enter a Pass Phrase for your Cert", "Enter", JOptionPane.PLAIN_MESSAGE);
			}
// generate the key and cert as CFF, save the cert and the key encrypted with the hash of the passPhrase to guru's portal
			byte[] pp = null;
			pp = GuruUtilities.guruHash(GuruUtilities.asBytes(_passPhrase));
			this.createKeyCert();
//			token as HashMap<attribute, value> for ObjClass, Name, Title, ObjFormat
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("ri.sys.ObjClass", "RiCert");
			map.put("ri.sys.Name", _certName);
			// Here the Title is the cert name, not a fixed title.
			map.put("ri.sys.Title", _certName);
			map.put("ri.sys.ObjFormat", "cff");
			GuruKeysPortal.guruPortal.objectSave(map, this._guruCert.toBytes());
// truncate or pad the hash to 16 bytes for the AES key
			byte [] eBody = GuruUtilities.encryptAes(this._guruKey.toBytes(), Arrays.copyOf(pp, 16));
			// The encrypted key is stored as RiKey here, while createGuruKey stores it as
			// RiGuruKey.
			map.put("ri.sys.ObjClass", "RiKey");
			GuruKeysPortal.guruPortal.objectSave(map, eBody);
			return true;
		}
	}
	
	private void getRSA(int size) {
		KeyPairGenerator kpg = null;
		try {
			// Every Java platform must provide an RSA KeyPairGenerator, so the catch is not
			// expected to run.
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {}
		kpg.initialize(size);
		KeyPair kp = kpg.genKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
		// Only the private exponent, public exponent and modulus are kept. The other private key
		// values are dropped.
		_privateKeyInt = privateKey.getPrivateExponent();
		_publicKeyInt = publicKey.getPublicExponent();
		_keyModulasInt = publicKey.getModulus();
	}

	public void printCert() {
		System.out.println("CERT=" + GuruUtilities.toModPowHex(_keyModulasInt)+ GuruUtilities.toModPowHex(_publicKeyInt) + _signer);
		System.out.println("KEY=" + GuruUtilities.toModPowHex(_privateKeyInt));
	}

	private boolean recoverGuruKey(){
		String name = null;
		byte[][] file = GuruKeysPortal.guruPortal.readObjectAll("~ObjClass=RiGuruKey");
		if (file == null) return false;
		while (_passPhrase == null || _passPhrase.length() < 1){
			_passPhrase = JOptionPane.showInputDialog(null, "Please Enter a Pass Phrase for " + name , "Enter", JOptionPane.PLAIN_MESSAGE);
		}
		
		return false;
	}
	
	public static void main(String[] args) {
		GuruCertGenerator gen = new GuruCertGenerator();
		// Replaces the 2048-bit pair made by the constructor before printing.
		gen.getRSA(1024);
		gen.printCert();
		
	}
}
