/*
 * Wraps a scheme-prefixed URI string, adding file or guru prefixes and testing them.
 */
package pelvono.sm;

public class SmUri {

	private String _uri;
	
	public SmUri (String uri) {
		_uri = uri;
	}
	
	public static SmUri fileUri (String uri) {
		return new SmUri("file:"+uri);
	}
	
	public static SmUri guruUri (String uri) {
		return new SmUri("guru:"+uri);
	}
	
	public String getUri() {
		return _uri;
	}
	
	public boolean isGuruUri() {
		return _uri.startsWith("guru");
	}
	
	public boolean isFileUri() {
		return _uri.startsWith("file");
	}

	/**
	 * Returns text after the first colon; with none, indexOf gives -1 and the whole string
	 * returns.
	 */
	public String getFilePath() {
		int pos = _uri.indexOf(":");
		return _uri.substring(pos+1);		
	}
	
	
}
