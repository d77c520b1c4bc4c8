package com.pridarix.store;

public interface Limits {
	public static final int SIZE_12 = 12;
	public static final int SIZE_32 = 32;
	public static final int SIZE_24 = 24;
	public static final int SIZE_16 = 16;
	public static final int SIZE_8 = 8;
	public static final int SIZE_4 = 4;
	public static final int SIZE_1024 = 1024;
	public static final int PIN_30 = 30;
	public static final int PIN_31 = 31;
	public static final int PIN_32 = 32;
	public static final int PIN_33 = 33;
	public static final int DEFAULT_PIN_30 = 30;
}
