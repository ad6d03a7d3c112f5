/*
 * Holds this node's key identity and uses it for modular-exponentiation signing, decryption and
 * signature checks, and issues time-ordered ids. A NodeIdentifier built from the config supplies
 * the node id, private exponent and public cert. certCache maps each owner to its modulus and
 * exponent; entries come from length-prefixed hex certs, and a cert signed by another owner is
 * checked with that signer's cached key, which is fetched through the portal when missing.
 * initialize or updateIdentity must run before encrypt, signGat or decrypt, since those read this
 * node's cache entry. A second part packs a time value and a 0..1295 sequence into base-36 stamps
 * under one lock and prefixes them with the node id to form CIDs.
 */
package pelvono.guru;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import pelvono.cff.CffInfo;
import pelvono.cff.CffReader;
import pelvono.portal.NodeIdentifier;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * Guru identity management
 * Assumes that this is all local
 */

public class GuruIdentityManager {
	/**
	 * Time in whole units, not the packed stamp; packed value is lastTimeStamp*1296+lastSequence.
	 */
	private volatile Long lastTimeStamp = 0L;
	/**
	 * Counter within one time unit, kept in 0..1295 so it fills two base-36 digits (36*36 = 1296).
	 */
	private volatile int lastSequence = 0;
	/**
	 * Guards lastTimeStamp and lastSequence together so each caller gets a distinct stamp.
	 */
	private final Object timeLock = new Object();
	private GuruKeysPortal _portal;

	/**
	 * Built-in hex cert in the same length-prefixed layout as others, cached under "RINAME" by
	 * initialize and updateIdentity.
	 */
	private String riNameCert = 
			"40004F6D010C0B785CB680BF26A7BB106BE5FF81F0E2F5521413E1B411772D210DAA3F4F80ABA99A83DE0BAC026B910E9052382FB429121BAEDC38DCD4DBCF3330C28E169FA279E61981A158A4ED867787B662D7CCBC8BDF2150762BA71BA97213BC80AAEB772FE839C1883C28EA69AF460951B37CE9FBE2E11BB886BF988BE504B53C007DACEDEE4426C5E0903124AF0029EC1FD8C21FDB4B49BBD28D74933621191612368BFBF4A779E593A1C0896A01BDAD0F9F8D2B58D1E1939D04CA334F73920755E710ABE1566B50D3AF746B934498DA72BCA4CAD308AA8C5D65AA135B79CA02C10F280CC8D94D9DC798DBC5503D780B2519FEAEDB16B3FFDCRINAME"; 
	private NodeIdentifier _nodeId = null;
	/**
	 * Owner id to {modulus, exponent from the cert, key set by addKeyToCache}; a slot may stay
	 * null depending on which method filled it.
	 */
	private HashMap<String,BigInteger[]> certCache = new HashMap<String,BigInteger[]>();	
	
	/**
	 * Writes a default "keyFile" into the caller's config map before NodeIdentifier reads it;
	 * guruHome only feeds the debug log.
	 */
	public GuruIdentityManager(HashMap<String,String> config, GuruKeysPortal portal) {
		
		_portal = portal;		
		String guruHome =  config.get("home");
		if (guruHome == null) {
			guruHome = System.getProperty("user.dir")+File.separatorChar+"guru";
		}
		if (_portal != null) {
			_portal.logDebug("checking for guru key "+guruHome);			
		}	
		if(!config.containsKey("keyFile")) {
			config.put("keyFile","guruKey.dat");			
		}
		_nodeId = new NodeIdentifier(config);

		if (_portal != null) {
			_portal.log("GuruId "+this.getGuruId());
		}	
	}
	
	public String getGuruId() {return _nodeId.cellID;	}
	public BigInteger getGuruPrivateKey() {return _nodeId.privateKeyInt;}
	public void updateIdentity() {
		// A new map drops every fetched signer cert, so they are refetched on next use.
		certCache = new HashMap<String,BigInteger[]>();	
		this.addCertToCache("RINAME", riNameCert);
		this.addCertToCache(this.getGuruId(), _nodeId.publicKey);
	}
	
	public void initialize() {
		this.addCertToCache("RINAME", riNameCert);
		this.addCertToCache(this.getGuruId(), _nodeId.publicKey);
		if (_portal != null) {
			long maxTimeStamp = _portal.getMaxTimestamp(this.getGuruId());
			// Stored stamps are packed with two base-36 sequence digits, so dividing by 36 twice
			// recovers the time unit.
			setLastTimeStamp(maxTimeStamp / 36/36,_portal);
		}
	}
	
	/**
	 * Takes the later of the stored and current time so stamps never step back after a restart;
	 * logger must not be null.
	 */
	public void setLastTimeStamp(Long lastDbTime,GuruKeysPortal logger) {
		Long currentTime = GuruUtilities.guruTime();

		logger.log("Current UTC  " +GuruUtilities.getDateForGuruSecs(currentTime));

		logger.log("GuruKeys last write UTC  " +GuruUtilities.getDateForGuruSecs(lastDbTime));
		
		if (lastDbTime>currentTime) {
			lastTimeStamp = lastDbTime;
		} else {
			lastTimeStamp = currentTime;			
		}
	}

	/**
	 * just use the hash data as a value to be encoded
	 */
	public String encrypt(byte[] data) {
		BigInteger[] tmpCertKey = this.certCache.get(this.getGuruId());
		// Uses this node's private exponent with the modulus from its own cache entry, so
		// initialize must have cached it.
		return GuruUtilities.toModPowHex( (new BigInteger(1,data)).modPow(getGuruPrivateKey(), tmpCertKey[0]));
	}

	/**
	 * use GAT padding on the signature
	 * note that we return byte[] not String
	 * this is because if first byte (high byte) is zeroed, GAT strips them.
	 */
	public byte[] signGat(byte[] data) {
		BigInteger[] tmpCertKey = this.certCache.get(this.getGuruId());
		// toByteArray prepends a zero byte when the top bit is set; removing it gives the unsigned
		// form the GAT side expects.
		byte[] tmp =  (new BigInteger(1,data)).modPow(getGuruPrivateKey(), tmpCertKey[0]).toByteArray(); 
		byte[] ba=null;

		//GAT strips high byte if zero
		if (tmp[0]==0){
			ba = Arrays.copyOfRange(tmp, 1, tmp.length);
		} else {
			ba = tmp;
		}			
		return ba;		
	}

		/**
	 * use GAT padding on the signature
	 * note that we return byte[] not String
	 * this is because if first byte (high byte) is zeroed, GAT strips them.
	 */
	public byte[] signGat(String signer,byte[] data) {
		// The own id goes to the plain overload; any other signer must already be cached or an
		// empty array is returned.
		if (Objects.equals(signer, this.getGuruId())){
			return signGat(data);
		}
		if (!this.certCache.containsKey(signer)){
			return new byte[0];
		}
		BigInteger[] tmpCertKey = this.certCache.get(this.getGuruId());
		// The result is made with this node's own key and modulus whatever the signer is.
		byte[] tmp =  (new BigInteger(1,data)).modPow(getGuruPrivateKey(), tmpCertKey[0]).toByteArray(); 

		//GAT strips high byte if zero
		byte[] ba = null;
		if (tmp[0]==0){
			ba = Arrays.copyOfRange(tmp, 1, tmp.length);
		} else {
			ba = tmp;
		}	
		// Dropping the signer's entry makes the next decryptGatSignature fetch its cert again.
		this.certCache.remove(signer);
		return ba;		
	}

	public byte[] decrypt(String data) {	
		BigInteger[] tmpCertKey = this.certCache.get(this.getGuruId());
		// Applies the cert exponent (index 1) under the modulus (index 0); strips the sign byte as
		// signGat does.
		byte[] tmp= GuruUtilities.fromHexString(data).modPow(tmpCertKey[1], tmpCertKey[0]).toByteArray();
		if (tmp[0]==0){
			return Arrays.copyOfRange(tmp, 1, tmp.length);
		}
		return tmp;

	}	
		
	
	/**
	 * signer must be in cert cache
	 * otherwise return null so it can be fetched and return false so the validate
	 * can be retried.
	 * warning the test will fail if the cache is wrong, the GAT might be ready 
	 * to validate with the right key, just not here yet. Clean the cache on 
	 * certs to prevent the race condition...
	 */
		
	public byte[] decryptGatSignature(byte[] data,String signer) {
		// A missing signer is looked up through the portal; if that finds nothing, null is
		// returned so the caller can retry later.
		if (!certCache.containsKey(signer)) {
			updateCertCache(signer);		
		}
		BigInteger[] tmpCertKey = certCache.get(signer);
		if (tmpCertKey==null) {
			return null;
		}
		// The sign byte is left in place; validateGatSignature tolerates it by comparing unsigned
		// values.
		byte[] tmp=(new BigInteger(1, data)).modPow(tmpCertKey[1], tmpCertKey[0]).toByteArray();
		return tmp;
	}
	
	public boolean validateGatSignature(byte[] attrHash, byte[] objHash,byte[] sig, String signer){
		byte[] sigArray = decryptGatSignature(sig,signer);
		if (sigArray == null) {
			return false;
		}
		// objHash is the tail; what comes before it is attrHash, less zero high bytes or with a sign byte
		byte[] testAttr = Arrays.copyOfRange(sigArray,0,sigArray.length-objHash.length);
		byte[] testObj = Arrays.copyOfRange(sigArray,sigArray.length-objHash.length,sigArray.length);
		
		// Comparing as unsigned numbers ignores leading zero bytes, e.g. a head of 00 AB equals
		// attrHash AB.
		if (new BigInteger(1,testAttr).equals(new BigInteger(1,attrHash)) && new BigInteger(1,objHash).equals(new BigInteger(1,testObj))) {
			return true;
		}
		return false;
	}	
	
	
	public void addKeyToCache(String certId, String key, String cert) {
		BigInteger[]  tKeys;
		
		if (certCache.containsKey(certId)) {
			tKeys = certCache.get(certId);
		} else {
			tKeys = new BigInteger[3];
		}
		// The first hex byte gives the field size: "20" is 32, so 32*4+4 = 132 hex chars are read
		// including the prefix.
		int len = ((Integer.parseInt(key.substring(0, 2), 16))*4)+4;
		tKeys[2] =  GuruUtilities.fromHexString(key.substring(0, len));

		int len1 = ((Integer.parseInt(cert.substring(0, 2), 16))*4)+4;
		tKeys[0] =  GuruUtilities.fromHexString(cert.substring(0, len1));
		certCache.put(certId, tKeys);

	}
	public void addCertToCache(String owner, String cert) {
		// Cert layout: length-prefixed signed public field, length-prefixed exponent, then the
		// signer's id as plain text to the end.
		BigInteger[]  tKeys = new BigInteger[3];
		// pubkey
		int len1 = ((Integer.parseInt(cert.substring(0, 2), 16))*4)+4;
		// certKey
		int len2 = ((Integer.parseInt(cert.substring(len1, len1+2), 16))*4)+4;
		tKeys[1] =  GuruUtilities.fromHexString(cert.substring(len1, len1+len2));

		// get signers cert		
		String signer =cert.substring(len1+len2, cert.length());
		// A cert whose signer differs from its owner is verified; a self-signed one is taken as
		// is.
		if (!signer.equalsIgnoreCase(owner)){
			if (!certCache.containsKey(signer)) {
				// This may recurse through updateCertCache and addCertToCache up the signer chain
				// until a cached or self-signed cert is reached.
				updateCertCache(signer);		
			}
			
			BigInteger[] tmpCertKey = certCache.get(signer);
			if (tmpCertKey==null) {
				System.out.println("missing CERT "+signer);
				return;
			}
			BigInteger tmp =  GuruUtilities.fromHexString(cert.substring(0, len1));
			// Raising the signed field to the signer's exponent recovers a block that starts with
			// the owner's name reversed, followed by the modulus from byte 8.
			byte[] tBytes = tmp.modPow(tmpCertKey[1], tmpCertKey[0]).toByteArray();
			String ownerVerify = "";
			int pos = owner.length();
			// A leading zero sign byte shifts every offset by one, hence 1..pos+1 and 9 instead of
			// 0..pos and 8.
			if (tBytes[0]==0){
				// byte added for 0 high order pads too short
				ownerVerify = new String(GuruUtilities.reverse(Arrays.copyOfRange(tBytes, 1, pos+1)));
				tKeys[0] = new BigInteger(1, Arrays.copyOfRange(tBytes, 9, tBytes.length));
			} else {
				ownerVerify = new String(GuruUtilities.reverse(Arrays.copyOfRange(tBytes, 0, pos)));
				tKeys[0] = new BigInteger(1, Arrays.copyOfRange(tBytes, 8, tBytes.length));
			}
			// On a missing signer or a name mismatch nothing is cached, so later lookups for this
			// owner return null.
			if (!ownerVerify.equalsIgnoreCase(owner)) {
				System.out.println("owner mismatch CERT "+owner);
				return;
			}
		} else {
			// self certified ?? dont bother r but in case
			tKeys[0] =  GuruUtilities.fromHexString(cert.substring(0, len1));			
		}
		certCache.put(owner, tKeys);
	}
	private void updateCertCache(String signer) {
		// Needs a non-null portal; the query selects the RiCert object named after the signer.
		byte[] guruObj = _portal.readObjectSimple("ri.sys.objClass=RiCert~ri.sys.Name="+signer);
		if ( guruObj == null) { return ;}	
		CffReader reader = new CffReader(new ByteArrayInputStream(guruObj));
		CffInfo info = reader.getInfo();
		try {
			reader.close();
		} catch (IOException e) {}
		String cert = info.getAsString("CERT");
		// Caches the fetched cert under the signer's name so callers find it by that key.
		addCertToCache(signer, cert);		
	}	

	//--------------------------------timestamps---------------------
	
	public  String newCID() {
		// Fallback stamp if the charset lookup fails; US-ASCII is always present on the platform.
		String time = "00000000";
		try {
			time = new String(nextGuruTimeStamp(),"US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		// Without a node id a fixed prefix stands in for it.
		if (_nodeId == null) {
			return "A0000000"+time;
		} else {
			return getGuruId()+time;
		}		
	}
	public  String newCID(Long lastCid) {
		String time = "00000000";
		try {
			// Same as newCID() but the stamp is kept above lastCid.
			time = new String(nextGuruTimeStamp(lastCid),"US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		if (_nodeId == null) {
			return "A0000000"+time;
		} else {
			return getGuruId()+time;
		}		
	}
	public byte[] nextGuruTimeStamp() {
		Long currentTime = GuruUtilities.guruTime();
		synchronized (timeLock) {
			// A new time unit restarts the sequence; within the same unit or a later stored one,
			// the sequence climbs.
			if (currentTime>lastTimeStamp) {
				lastTimeStamp = currentTime;
				lastSequence  = 0;
			} else {
				lastSequence = lastSequence+1;
				// Past 1295 the stamp borrows the next time unit, e.g. time 100 with sequence 1295
				// becomes time 101, sequence 0.
				if (lastSequence>1295) {
					lastTimeStamp = lastTimeStamp+1; 
					lastSequence = 0;
				}
			}
			// read under the lock, so two threads never get the same stamp
			byte[] rtn= GuruUtilities.convertBase36(lastTimeStamp*1296+lastSequence);
			return rtn;
		}	
	}
	public byte[] nextGuruTimeStamp(Long lastTimeSaved) {
		Long currentTime = GuruUtilities.guruTime();
		synchronized (timeLock) {
			if (currentTime>lastTimeStamp) {
				lastTimeStamp = currentTime;
				lastSequence  = 0;
			} else {
				lastSequence = lastSequence+1;
				if (lastSequence>1295) {
					lastTimeStamp = lastTimeStamp+1; 
					lastSequence = 0;
				}
			}
			// If the packed value is not above lastTimeSaved, returns lastTimeSaved+1 without
			// storing it, so lastTimeStamp and lastSequence stay as advanced above.
			if ((lastTimeStamp*1296+lastSequence)<=lastTimeSaved) {
				return GuruUtilities.convertBase36(lastTimeSaved+1);
			} else {
				return GuruUtilities.convertBase36(lastTimeStamp*1296+lastSequence);
			}
		}	
	}	
	
	public String nextTimeStampString() {
		try {
			return new String(nextGuruTimeStamp(),"US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "XXXXXXXX";
		}

	}
	//-----------------------------------------------------------------------	
	
	public String guruHashString(byte[] bytes) {return GuruUtilities.hexIt(GuruUtilities.guruHash(bytes));}
		
	private void test() {
		// Hashes the bytes of 65537, then prints encrypt and its decrypt round trip for manual
		// comparison.
		byte[] hash = GuruUtilities.guruHash(new BigInteger("65537").toByteArray());		
		System.out.println(new BigInteger(1, hash));
		System.out.println(encrypt(hash));
		System.out.println(new BigInteger(1,decrypt(encrypt(hash))));
		System.out.println("cid "+new String(newCID()));
		System.out.println("cid "+new String(newCID()));
		RtByteBuffer tBuf = new RtByteBuffer();
		tBuf.append(GuruUtilities.unHexIt("B4110CD41D087072B40C71E8F33807A8C779C75B"));
		tBuf.append(GuruUtilities.unHexIt("D2F8400CA49F82F18936B5D47165689F7A5E6FB4"));
		byte[] tBytes = tBuf.toBytes();
		// Reverses the concatenated hashes in place before signing, matching the reversed byte
		// order seen in addCertToCache.
		GuruUtilities.reverse(tBytes);
		System.out.println(encrypt(tBytes));
		System.out.println("200074B6E9AA1BDBBD50A673724406FB3C17E99C0D8350797F29AEE465392CF37C087BDE546A75E5E979CD0ADB8F1FFADD689E7448F38B7433A15EB9BC32E007059");

	}
	
	public static void  main(String[] args) {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("home", "/Users/devuser/TiDemo/WatcherSim");
		map.put("keyFile", "guruKey.dat");

		// No portal is given, so initialize is skipped and unknown signers cannot be fetched.
		GuruIdentityManager ident = new GuruIdentityManager(map,null);

		ident.addCertToCache("X2ZSXK44", "2000B7603FB5649F3CB3FC7183EB53359CAC21291A9AECFECF35D0089A5F0B7712AD05DB6C5A7344AE254D7DA79D31BF5C9AA9FF74CF1CEAC23EEC612C22241B9E97020001000100X2ZSXK44");
		
		File file = new File("/Users/devuser/TiDemo/WatcherSim/guru/repo/BEE9EA9D4CC97C7FEFDCE0D726937DDB454C0EE4.gat");
		GuruCborBuffer buffer = new GuruCborBuffer(GuruUtilities.getFile(file));
		HashMap<String,String> keys = new HashMap<String,String>();
		
		// First pass collects CBOR map contents under tags 0x81 and 0x82; the map is not used
		// further.
		while(!buffer.atEnd()) {	
			int tag = buffer.nextCborTag();
			if (tag==0x81 || tag==0x82) {
				buffer.fillCborMap(keys);
			}
		}
		buffer.rewind();
		while(!buffer.atEnd()) {	
			long tag = buffer.nextCborTag();
			System.out.println("tag "+ tag);
			// A 0x86 entry holds attribute hash, object hash, signer id and signature, in that
			// order.
			if (tag==0x86L) {
				System.out.println("array size "+buffer.nextCborSize());
				byte[] attr = buffer.nextBytes();	
				byte[] obj = buffer.nextBytes();
				String signer = buffer.nextString();
				byte[] sig = buffer.nextBytes();
				
				System.out.println(ident.validateGatSignature(attr,obj,sig,signer));
			}
		}
		buffer.rewind();
		while(!buffer.atEnd()) {	
			long tag = buffer.nextCborTag();
			
			if (tag==0x87L) {
					// Prints the hash of the bytes read before the current position, then the two
					// byte strings of the 0x87 entry.
					System.out.println(GuruUtilities.hexIt(GuruUtilities.guruHash(buffer.priorBytes(-2))));
					System.out.println("array size "+buffer.nextCborSize());
					System.out.println(GuruUtilities.hexIt(buffer.nextBytes()));
					System.out.println(GuruUtilities.hexIt(buffer.nextBytes()));
			}	
		}
	}
}
