/*
 * Abstracts a request/response connection: send a request path and headers, write and flush the
 * body, read the status or response code, read the reply stream, and close.
 */
package com.norvarix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport{
    public InputStream getInputStream() throws IOException;

	public void sendRequest(String pathInfo) 
	throws IOException;
	
	public void sendHeader(String headerName, String headerValue) 
	throws IOException;
	
	public OutputStream getOutputStream() 
	throws IOException;
	

    public int readStatus() 
    throws IOException;

    public void flushOutput() throws IOException;

    public void closeConnection() throws IOException;

    public int readResponseCode() throws IOException;
	
}
