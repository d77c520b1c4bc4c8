package com.pridarix.store;

import com.b.c.exception.AuthException;
import com.b.c.exception.ConnectionException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.exception.SessionException;

import java.util.Enumeration;

public interface EntryStore {
	public Enumeration listEntries() throws AuthException, ConnectionException, DigestMismatchException, HandshakeException, InputException ;

	public void addEntry(ProfileEntry entry) throws AuthException, ConnectionException, DigestMismatchException, HandshakeException, InputException ;

	public void deleteKey(Object key) throws ConnectionException, InputException, SessionException ;

	public void replaceEntry(Object key, ProfileEntry entry) throws AuthException, ConnectionException, DigestMismatchException, HandshakeException, InputException, SessionException ;

	public ProfileEntry findEntry(Object key) throws AuthException, ConnectionException, DigestMismatchException, HandshakeException, InputException, SessionException ;

	public void removeEntry(ProfileEntry entry) throws AuthException, ConnectionException, DigestMismatchException, HandshakeException, InputException;
}
