/*
 * Parses a command batch XML into a list of VpnCommand objects, using a SAX parser with this class
 * as the content handler. startElement opens a fresh text buffer for every element and creates a
 * VpnCommand on <command>, and characters fills that buffer. endElement copies each child
 * element's trimmed, unescaped text into the current command, reading and base64 encoding key or
 * certificate data as needed. On </command> it validates the fields, assigns commandType and
 * appends the command. Errors are stored as a negative result on the command instead of aborting,
 * so parseXml returns true even for invalid commands and the caller must check each result.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.Base642;
import net.jalnero.junos.pulse.android.util.PemUtil;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class CommandXmlParser extends DefaultHandler {
    /**
     * Set at every start tag and cleared at the end of an element inside a command; characters are
     * buffered only while it is set.
     */
    private boolean inText = false;
    /**
     * Text of the element currently open; each start tag replaces it, so text never accumulates
     * across elements.
     */
    private StringBuffer text = null;
    /**
     * Command being filled between <command> and </command>; null outside, which makes endElement
     * ignore stray elements.
     */
    private VpnCommand currentCommand = null;
    
    private List commands = null;
    
    /**
     * Selects which PEM marker readKeyOrCert accepts and which it rejects.
     */
    private static int KIND_KEY = 1;
    private static int KIND_CERT = 2;

    /**
     * Parallel arrays: the entity at index i is replaced by the character at the same index. &amp;
     * comes first, so "&amp;lt;" in the buffer becomes "&lt;" and then "<".
     */
    static final String[] XML_ENTITIES = new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };
    static final String[] XML_CHARS = new String[] { "&", "<", ">", "\"", "'" };
    
    // reads a key or certificate, either inlined as a PEM block or from a file,
    // and returns it base64 encoded; returns null on error
    private static String readKeyOrCert(String s, boolean der, int kind) {
    	
    	// nothing to do here    	
    	if (TextUtils.isEmpty(s)) { return null; }
    	
    	// the string may be an inlined PEM block; in that case the headers are
    	// stripped and the content is turned into a base64 encoded string
    	if (kind == KIND_KEY) {
    		// A key request whose text contains a certificate block is refused outright, even if a
    		// key block is present as well.
    		byte[] other = PemUtil.readPemBlock(s, " CERTIFICATE-----");
    		if (other != null && other.length > 0) {
    			AppLog.logDebug("Expecting key but got a cert");
    			return null;
    		}
    		byte[] bytes = PemUtil.readPemBlock(s, " PRIVATE KEY-----");
    		if (bytes != null && bytes.length > 0) {
    			// A PEM block is refused when DER was requested; otherwise the bytes returned by
    			// PemUtil.readPemBlock are base64 encoded.
    			if (der) {
    				AppLog.logDebug("Expecting DER but got a PEM");
    				return null;
    			}
    			// encode byte array to base64 encoded string
    			try {
    				return Base642.encode(bytes);
    			} catch(Exception e) {
    				AppLog.logDebug("Base64 encode exception: " + e);
    				return null;
    			}
    		}
    	} else if (kind == KIND_CERT) {
    		// Certificate requests mirror the key branch with the markers swapped.
    		byte[] other = PemUtil.readPemBlock(s, " PRIVATE KEY-----");
    		if (other != null && other.length > 0) {
    			AppLog.logDebug("Expecting cert but got a key");
    			return null;
    		}
    		byte[] bytes = PemUtil.readPemBlock(s, " CERTIFICATE-----");
    		if (bytes != null && bytes.length > 0) {
    			if (der) {
    				AppLog.logDebug("Expecting DER but got a PEM");
    				return null;
    			}
    			// encode byte array to base64 encoded string
    			try {
    				return Base642.encode(bytes);
    			} catch(Exception e) {
    				AppLog.logDebug("Base64 encode exception: " + e);
    				return null;
    			}
    		}
    	}
    	
    	// make a file object and try to read the file
    	File f = new File(s);
    	
    	// if this is a file, turn the file contents into base64 encoded string
    	if (f.isFile() && f.exists()) {
    		// Text that is not an inline block is treated as a file path, and the whole file is
    		// encoded as it is; neither the der flag nor the file's format is checked on this
    		// path.
    		try {
    			FileInputStream fis = new FileInputStream(f);				                			
    			byte[] b = new byte[fis.available()];
    			fis.read(b);
    			fis.close();
    			
    			// encode byte array to base64 encoded string
    			return Base642.encode(b);

    		} catch(Exception e) {
    			AppLog.logDebug("Base64 encode exception: " + e);
    		}
    	}

		// Non-file paths and read failures end here with null, which endElement reports as -16.
		return null;
    }

    /**
     * Replaces entity text still present in the buffer after SAX's own decoding. Each search
     * restarts at index 0, so repeated nesting of one entity collapses fully: "&amp;amp;" becomes
     * "&amp;" and then "&".
     */
    private void unescapeXml() {
    	for(int i=0; i<CommandXmlParser.XML_ENTITIES.length; i++) {
    		int index = 0;
    		while(index != -1) {
    			index = text.indexOf(CommandXmlParser.XML_ENTITIES[i], 0);
    			if(index != -1) {
    				int l = CommandXmlParser.XML_ENTITIES[i].length();
    				text.replace(index, index + l, CommandXmlParser.XML_CHARS[i]);
    			}
    		}    		  			
    	}
    }
    
	public final List getCommands() {
		return commands;
	}

	public final boolean parseXml(String xml) {

		boolean rc = false;
	
		// A fresh list per call, so commands from an earlier parse are dropped.
		commands = new Vector();
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(false);
			spf.setValidating(false);

			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// do not resolve external entities
			try {
				// Failure to set these features is swallowed, and parsing proceeds with the
				// parser's defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}

			xr.setContentHandler(this);

			InputSource is = new InputSource();
			StringReader xmlReader = new StringReader(xml);
			is.setCharacterStream(xmlReader);

			xr.parse(is);
			
			// Reached only when parsing completes. Any exception, including one from malformed or
			// empty XML, leaves rc false, and the binder reports -10.
			rc = true;
		}
		catch (Exception e) {
    	    AppLog.logError2("processXML exception: " + e);
		}
		
		return rc;
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		if (inText) {
			text.append(ch, start, length);
		}
	}

    @Override
    public final void endElement(String nsURI, String localName, String qName) {
    		    	
    	// elements outside a command are ignored
    	if (currentCommand == null) {
    		// A closing </commands> is the expected element outside a command; any other element
    		// there is only logged.
    		if (!qName.equals("commands")) {
    			AppLog.logDebug("Got " + qName + " when params is null");
    		}
    		return;
    	}
    	
	    inText = false;
    	
    	// obtain data
    	unescapeXml();
    	String value = text.toString();
    	if (value != null)
    		value = value.trim();

    	if (qName.equals("command")) {
    		
			// Validation runs only when no field set a negative result; otherwise commandType is
			// not assigned here.
			if (currentCommand.result == 0) {
	    		VpnCommand command = currentCommand;
	    		
	    		// validate
	    		if (TextUtils.isEmpty(command.commandName)) {
	                AppLog.logDebug("commandName empty");
	                
	    				command.result = -18;
	                
	                
	            } else if (command.commandName.equals("addVPNConnection")) {
	            	
	            	command.commandType = 1;
	            	
	                // Add and update require both a name and a URL (-18 otherwise), and they
	                // reject a key without a certificate, or the reverse, with -4. Having neither
	                // is allowed.
	                if (TextUtils.isEmpty(command.connectionName) || TextUtils.isEmpty(command.url)) {
	                    AppLog.logDebug("connectionName or url empty");
	                    
	                    command.result = -18;
	                    
	                } else {
		                if ((TextUtils.isEmpty(command.privateKey) && !TextUtils.isEmpty(command.certificate)) ||
		                        (!TextUtils.isEmpty(command.privateKey) && TextUtils.isEmpty(command.certificate))) {
		                    AppLog.logDebug("key or cert empty");
		                    
		                    command.result = -4;
		                }
	                    
	                }
	            	
	            } else if (command.commandName.equals("updateVPNConnection")) {
	            	
	            	command.commandType = 3;
	            	
	                if (TextUtils.isEmpty(command.connectionName) || TextUtils.isEmpty(command.url)) {
	                    AppLog.logDebug("connectionName or url empty");
	                    
	                    command.result = -18;
	                    
	                } else {
		                if ((TextUtils.isEmpty(command.privateKey) && !TextUtils.isEmpty(command.certificate)) ||
		                        (!TextUtils.isEmpty(command.privateKey) && TextUtils.isEmpty(command.certificate))) {
		                    AppLog.logDebug("key or cert empty");
		                    
		                    command.result = -4;
		                }
	                    
	                }
	            	
	            } else if (command.commandName.equals("checkVPNConnection")) {
	            	
	            	command.commandType = 4;
	            	
	                if (TextUtils.isEmpty(command.connectionName) ) {
	                    AppLog.logDebug("connectionName empty");
	                    
	                    command.result = -18;
	                }
	            } else if (command.commandName.equals("deleteVPNConnection")) {
                    
	            	// Delete assigns commandType 2 only after the name check passes. A failing
	            	// command keeps the default type, and the binder stops on its negative result
	            	// before using it.
	            	if (TextUtils.isEmpty(command.connectionName)) {
	                    AppLog.logDebug("connectionName empty");
	                    
	                    command.result = -18;
	                 
	            	} else {
	            		command.commandType = 2;
	            	}
	            	
	            } else if (command.commandName.equals("addToKeyStore")) {
	            	
	            	// addToKeyStore has no field checks here; the binder checks the API level and
	            	// the alias flag.
	            	command.commandType = 5;
	            	
	            } else {
	                AppLog.logDebug("Received unexpected command " + command.commandName);
	                
	                command.result = -2;
	                // Unknown names get type 6, which no binder case handles, along with result
	                // -2.
	                command.commandType = 6;
	            }
			}
			        			
			// Every command is appended in document order, valid or not; the binder stops at the
			// first negative result.
			commands.add(currentCommand);
    		
	    	currentCommand = null;
    	}
    	else {
        	// Fields that are empty after trimming are ignored and leave the command's previous
        	// value.
        	if (!TextUtils.isEmpty(value)) {
	            if (qName.equals("commandName")) {
	                currentCommand.commandName = value;
	            } else if (qName.equals("connectionName")) {
	                currentCommand.connectionName = value;
	            } else if (qName.equals("url")) {
	                currentCommand.url = value;
	            } else if (qName.equals("username")) {
	                currentCommand.username = value;
	            } else if (qName.equals("realm")) {
	                currentCommand.realm = value;
	            } else if (qName.equals("role")) {
	                currentCommand.role = value;
	    		} else if (qName.equals("aliasName")) {
	                // The aliasName element fills certPath, while passwordProtectedCertFile below
	                // fills aliasName; the binder relies on this mapping.
	                currentCommand.certPath = value;
				} else if (qName.equals("makeDefault")) {
						// Only "true" or "yes", in any case, sets the flag; any other value leaves
						// it unchanged.
						if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
		                	currentCommand.forceUpdate = true;
		                }
	            } else if (qName.equals("derKeyFile")) {
	            	// File and inline variants share one slot per kind. A second key or
	            	// certificate from any element gives -17, and unreadable input gives -16.
	            	String s = readKeyOrCert(value, true, KIND_KEY);
            		if (!TextUtils.isEmpty(s)) {
            			if (TextUtils.isEmpty(currentCommand.privateKey)) {
            				currentCommand.privateKey = s;		            					
            			} else { 
				    		AppLog.logDebug("private key already seen");
				            currentCommand.result = -17;
            			}
            		} else {
    		    		AppLog.logDebug("Error reading derKeyFile " + value);
    		            currentCommand.result = -16;	            			
            		}
	            } else if (qName.equals("derCertFile")) {
	            	String s = readKeyOrCert(value, true, KIND_CERT);
            		if (!TextUtils.isEmpty(s)) {
            			if (TextUtils.isEmpty(currentCommand.certificate)) {
            				currentCommand.certificate = s;		            					
            			} else { 
				  			AppLog.logDebug("certificate already seen");
				            currentCommand.result = -17;
            			}
            		} else {
    		    		AppLog.logDebug("Error reading derCertFile " + value);
    		            currentCommand.result = -16;	            			
            		}
	            } else if (qName.equals("pemKeyFile")) {
	            	String s = readKeyOrCert(value, false, KIND_KEY);
            		if (!TextUtils.isEmpty(s)) {
            			if (TextUtils.isEmpty(currentCommand.privateKey)) {
            				currentCommand.privateKey = s;		            					
            			} else { 
			            	AppLog.logDebug("private key already seen");
				            currentCommand.result = -17;
            			}
            		} else {
    		    		AppLog.logDebug("Error reading pemKeyFile " + value);
    		            currentCommand.result = -16;	            			
            		}
	            } else if (qName.equals("pemCertFile")) {
	            	String s = readKeyOrCert(value, false, KIND_CERT);
            		if (!TextUtils.isEmpty(s)) {
            			if (TextUtils.isEmpty(currentCommand.certificate)) {
            				currentCommand.certificate = s;		            					
            			} else { 
		            		AppLog.logDebug("certificate already seen");
				            currentCommand.result = -17;
            			}
            		} else {
    		    		AppLog.logDebug("Error reading pemCertFile " + value);
    		            currentCommand.result = -16;	            			
            		}
	   		  	} else if (qName.equals("base64Key")) { // MUST be base64
			
	   		  		// strip whitespace
		    		value = value.replace(" ", "").replace("\t", "").replace("\r", "").replace("\n", "");
		    		
	   		  		// decode to verify that the value is valid base64
		    		byte[] b = Base642.decode(value);
		    		// The stored value is the whitespace-stripped base64 text, not the decoded
		    		// bytes. Decoding only proves the text is valid and non-empty, and failure
		    		// gives -15.
		    		if (b != null && b.length > 0) {
		    			if (TextUtils.isEmpty(currentCommand.privateKey)) {
		    				currentCommand.privateKey = value;		            					
                        } else {
		            		AppLog.logDebug("private key already seen");
		    	            currentCommand.result = -17;
                        }	            				
		    		} else {
			    		AppLog.logDebug("Error processing base64Key");
			            currentCommand.result = -15;	            			
		    		}
		    		
	   		  	} else if (qName.equals("base64Cert")) { // MUST be base64
			
	   		  		// strip whitespace
		    		value = value.replace(" ", "").replace("\t", "").replace("\r", "").replace("\n", "");
		    		
	   		  		// decode to verify that the value is valid base64
		    		byte[] b = Base642.decode(value);
		    		if (b != null && b.length > 0) {
		    			if (TextUtils.isEmpty(currentCommand.certificate)) {
		    				currentCommand.certificate = value;		            					
                        } else {
		            		AppLog.logDebug("certificate already seen");
		    	            currentCommand.result = -17;
                        }	            				
		    		} else {
			    		AppLog.logDebug("Error processing base64Cert");
			            currentCommand.result = -15;	            			
		    		}
	   		  	} else if (qName.equals("passwordProtectedCertFile")) { 
	   		  		// verify that the certificate file exists
	   		  		File f = new File(value);
	   		  		// Only the file's existence is checked here; its path later goes to
	   		  		// installPkcs12 in the binder's addToKeyStore case.
	   		  		if (f.isFile() && f.exists()) {
	       				if (TextUtils.isEmpty(currentCommand.aliasName)) {
		   		  			currentCommand.aliasName = value;
	       				} else {
		            		AppLog.logDebug("passwordProtectedCertFile already seen");
			            	currentCommand.result = -17;	   		  				
	            		}
	   		  		} else {
		    			AppLog.logDebug("Error reading passwordProtectedCertFile " + value);
			            currentCommand.result = -16;
	        		}
	            } else {
	        		// Unknown child elements are logged and skipped without setting an error.
	        		AppLog.logDebug("Ignoring unexpected field " + qName);
	            }
        	}
    	}
    }

    @Override
    public final void startElement(String nsURI, String localName, String qName, Attributes attributes) {
       	
    	// initialize buffer to start new element data
       	text = new StringBuffer();
       	// Every element, including <commands> and <command>, starts buffering; only <command>
       	// creates a new VpnCommand, replacing any unfinished one.
       	inText = true;
       	
    	if (qName.equals("command")) {
    		currentCommand = new VpnCommand();
    	}
    }    
}
