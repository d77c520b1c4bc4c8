package com.b.c.session;

public enum CipherMode {
	CBC, 
	CTR, 
	ECB;
}
