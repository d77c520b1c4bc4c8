package com.pridarix.store;

import com.b.c.exception.FramingException;
import com.b.c.exception.InputException;
import com.b.c.exception.IntegrityException;
import com.b.c.exception.JoinException;
import com.b.c.exception.TruncatedException;

public interface EntryVisitor {
	public void visit(ProfileEntry entry) throws FramingException, IntegrityException, JoinException, InputException, TruncatedException ;
}
