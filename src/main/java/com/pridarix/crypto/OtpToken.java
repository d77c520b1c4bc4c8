/*
 * Generates one-time numeric codes for a token from its seed, serial number and stored clock.
 * generateCode copies the stored time, moves it by whole intervals and takes one of two paths
 * chosen by algorithm. Path 0 runs a 64-bit bit-mixing routine keyed by the seed and turns the
 * result into decimal nibbles. Path 1 runs a chain of block-cipher encryptions whose keys are
 * derived per year, month, day and hour and cached in fields between calls. Serial number, seed
 * and time are null until their setters run, and the private helpers carry out, as separate
 * methods, the same steps that generateCode performs inline.
 */
package com.pridarix.crypto;

import com.b.c.exception.HandshakeException;
import com.zalrefen.seed.SeedProtector;

/**
 * generateCode writes the stage keys, their time markers, blockBuffer and the cipher's key, so
 * every call on one instance shares that state.
 */
public class OtpToken {

  /**
   * Kept only for toString; the code works from serialBytes.
   */
  private String serialNumber;
  /**
   * Parsed from serialNumber; its first four bytes fill positions 8 to 11 of every cipher block
   * and derived key.
   */
  private byte[] serialBytes;
  /**
   * Seed length in bits (64 to 128), kept for toString.
   */
  private int seedBits;
  /**
   * Private copy of the seed, 8 to 16 bytes; path 0 also reads it as the mixing key.
   */
  private byte[] seedBytes;
  /**
   * Only 0 or 1 can be stored, through setAlgorithm or the constructor default.
   */
  private int algorithm;
  /**
   * Number of code digits, 4 to 8.
   */
  private int digits;
  /**
   * Code period in seconds, 10 to 86400.
   */
  private int interval;
  /**
   * Chooses the plaintext layout: 0 uses time and no user key, 1 uses the user key in place of
   * time, and any other value uses both.
   */
  private int mode;
  private boolean pinEnabled;
  private SeedProtector pin;
  private boolean timeDerivedSeeds;
  private boolean appDerivedSeeds;
  /**
   * Its low byte goes into byte 7 of the final plaintext.
   */
  private int pinEntryCount;

  /**
   * Private copy set by setTime; generateCode shifts a further copy, so this one is not changed.
   */
  private IsoTime time;
  /**
   * Time bytes of the current period; the stage keys take the first 2, 3, 4 or 5 of them.
   */
  private byte[] seedPrefix;

  private String appId;

  /**
   * The appId that was in effect when blockBuffer was last derived.
   */
  private String appSeedId;
  /**
   * Key for the year stage: either seedBytes itself or a block derived from the seed, serial
   * number and appId.
   */
  private byte[] blockBuffer;
  /**
   * Four bytes parsed from the PIN in setPin; any nonzero mode needs them.
   */
  private byte[] userKey;

  /**
   * Cache markers for hour (One), day (Two), month (Three) and year (Four); -1 marks a stage as
   * stale, so it is rebuilt on the next call.
   */
  private int lastTimeOne;
  private int lastTimeTwo;
  private int lastTimeThree;
  private int lastTimeFour;
  /**
   * stageFourKey is keyed per year, stageThreeKey per month, stageOneKey per day, and stageTwoKey
   * per hour; stageTwoKey keys the final encryption.
   */
  private byte[] stageOneKey;
  private byte[] stageTwoKey;
  private byte[] stageThreeKey;
  private byte[] stageFourKey;

  /**
   * A single cipher is re-keyed with init before each encryption, so every init must come right
   * before the encryptInPlace it serves.
   */
  AesCipher cipher;

  /**
   * Defaults are 8 digits, a 60-second interval, algorithm 0 and mode 0; serial number, seed and
   * time must still be set before generateCode.
   */
  protected OtpToken() {
    serialNumber = null;
    serialBytes = null;
    seedBits = 0;
    seedBytes = null;
    algorithm = 0;
    digits = 8;
    interval = 60;
    mode = 0;
    pinEnabled = false;
    pin = null;
    timeDerivedSeeds = false;
    appDerivedSeeds = false;
    pinEntryCount = 0;
    time = null;
    seedPrefix = null;
    appId = null;
    appSeedId = null;
    blockBuffer = null;
    userKey = null;
    lastTimeOne = 0;
    lastTimeTwo = 0;
    lastTimeThree = 0;
    lastTimeFour = 0;
    stageOneKey = null;
    stageTwoKey = null;
    stageThreeKey = null;
    stageFourKey = null;

    cipher = new AesCipher();
  }

  /**
   * Writes the low 24 bits of counter big-endian into bytes 0 to 2 and again into 4 to 6; for
   * example, 0x123456 gives 12 34 56 56 12 34 56 56.
   */
  private static void writeCounter(byte[] b, int counter) {
    int i;
    for (i = 2; i >= 0; i--) {
      b[i+4] = b[i] = (byte) (counter & 0xFF);
      counter >>>= 8;
    }

    // The two copies fill bytes 3 and 7 so that all eight bytes carry counter data.
    b[3] = b[2];
    b[7] = b[6];
  }

  // Rotates the leading nibbles of the block left, as many times as each key nibble says.
  private static void mixKey(byte[] block, byte[] key) {
    // Each pass shrinks the window by one nibble, from 16 down to 1, and rotates that window by
    // one bit as many times as key nibble i says, so each window turns 0 to 15 times.
    int i, j;
    for (i = 0; i < 16; i++) {
      int pos = 16 - i;
      int rotations = HexCodec.nibbleAt(key, i);
      for (j = 0; j < rotations; j++) {
        int b = pos - 1;
        int carry = 0;
        // The shift runs from the window's last nibble toward nibble 0, passing each nibble's top
        // bit down to the next lower index.
        while (b >= 0) {
          int nibble = HexCodec.nibbleAt(block, b);
          HexCodec.setNibble(block, b, ((nibble << 1) & 0xF) | carry);
          carry = (nibble & 0x8) >>> 3;
          b--;
        }
        // The bit pushed out of nibble 0 becomes the low bit of the window's last nibble, which
        // makes the shift a rotation.
        HexCodec.setNibble(block, pos - 1, (carry | (HexCodec.nibbleAt(block, pos - 1) & 0xE)));
      }
    }
  }

  /**
   * Mixes an 8-byte block and key in place: each round runs 64 steps and then XORs the block into
   * the key. The key must hold at least 8 bytes, and setSeed enforces that.
   */
  private static void runRounds(byte[] block, byte[] key, int rounds) {
    int r, s, i;
    for (r = 1; r <= rounds; r++) {
      for (s = 1; s <= 64; s++) {
        // When the top bits of key[0] and block[0] differ, the step swaps; for example, block[0]
        // 0xC8 (200) gives block[4] = (100 - 200) & 0xFF = 0x9C.
        if (((key[0] ^ block[0]) & 0x80) != 0) {
          byte tmp = block[4];
          block[4] = (byte) (100 - (block[0] & 0xFF) & 0xFF);
          block[0] = tmp;
        } else {
          int val = block[0] & 0xFF;
          // Rotates right by one bit and subtracts one, twice; for example, 0x03 becomes 0x81,
          // then 0x80, then 0x40, then 0x3F. The byte cast keeps only the low 8 bits, so a -1
          // result from 0 still ends as 0xFE.
          val = ((val >>> 1) | ((val & 1) << 7)) - 1;
          val = ((val >>> 1) | ((val & 1) << 7)) - 1;
          block[0] = (byte) (val ^ block[4]);
        }
        // Rotates the block left by one bit as a 64-bit big-endian value: block[0]'s top bit wraps
        // into block[7]'s low bit.
        int carry = (block[0] & 0x80) >> 7;
        for (i = 7; i >= 0; i--) {
          int cur = (block[i] & 0x80) >> 7;
          block[i] = (byte) (carry | (block[i] << 1));
          carry = cur;
        }
        // The key rotates the same way, so the next step compares fresh top bits.
        carry = (key[0] & 0x80) >> 7;
        for (i = 7; i >= 0; i--) {
          int cur = (key[i] & 0x80) >> 7;
          key[i] = (byte) (carry | (key[i] << 1));
          carry = cur;
        }
      }
      // Feeds the round's block back into the key, so each later round depends on the earlier
      // ones.
      for (i = 0; i < 8; i++) key[i] ^= block[i];
    }
  }

  /**
   * time is null until setTime is called, so every code path needs setTime first.
   */
  private IsoTime currentTime() {
    return time.copy();
  }

  /**
   * Path 1 as a single method: it derives the hour key, encrypts one 16-byte block and reads
   * decimal digits from part of the ciphertext.
   */
  private String computeOtp(IsoTime t) {
    IsoTime start = t.copy();
    start.subtractSeconds(interval * 4);
    if (start == null) {
      throw new IllegalArgumentException("cannot subtract a null ISOTime");
    }
    // Counts whole intervals between start and t; the count picks which 4-byte group of the
    // ciphertext feeds the digits.
    int step = (t.toSeconds() - start.toSeconds()) / interval;

    if (appDerivedSeeds) {
      // Rebuilds blockBuffer from the seed when appId matches appSeedId; otherwise the earlier
      // derived blockBuffer is kept.
      if (appId.equals(appSeedId)) {
        cipher.init(seedBytes, 0, true);
        blockBuffer = new byte[16];
        System.arraycopy(serialBytes, 0, blockBuffer, 8, 4);
        System.arraycopy(HexCodec.fromHex(appId, 1, 4), 0, blockBuffer, 12, 4);
        HexCodec.fillBytes(blockBuffer, 0, 0xBB, 8);
        cipher.encryptInPlace(blockBuffer);
        appSeedId = appId;
      }
    } else {
      // Uses the seed array itself, not a copy.
      blockBuffer = seedBytes;
    }

    // Each stage is encrypted under the previous stage's key, so the order year, month, day, hour
    // must be kept. A changed field resets the next marker to -1, which forces every finer stage
    // to be rebuilt as well.
    if (timeDerivedSeeds && algorithm != 0) {
      seedPrefix = start.toBytes(8);

      if (start.getYear() != lastTimeFour) {
        cipher.init(blockBuffer, 0, true);
        stageFourKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageFourKey, 0, 2);
        HexCodec.fillBytes(stageFourKey, 2, 0xAA, 6);
        System.arraycopy(serialBytes, 0, stageFourKey, 8, 4);
        HexCodec.fillBytes(stageFourKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageFourKey);
        lastTimeFour = start.getYear();
        lastTimeThree = -1;
      }
      if (start.getMonth() != lastTimeThree) {
        cipher.init(stageFourKey, 0, true);
        stageThreeKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageThreeKey, 0, 3);
        HexCodec.fillBytes(stageThreeKey, 3, 0xAA, 5);
        System.arraycopy(serialBytes, 0, stageThreeKey, 8, 4);
        HexCodec.fillBytes(stageThreeKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageThreeKey);
        lastTimeThree = start.getMonth();
        lastTimeTwo = -1;
      }
      if (start.getDay() != lastTimeTwo) {
        cipher.init(stageThreeKey, 0, true);
        stageOneKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageOneKey, 0, 4);
        HexCodec.fillBytes(stageOneKey, 4, 0xAA, 4);
        System.arraycopy(serialBytes, 0, stageOneKey, 8, 4);
        HexCodec.fillBytes(stageOneKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageOneKey);
        lastTimeTwo = start.getDay();
        lastTimeOne = -1;
      }
      if (start.getHour() != lastTimeOne) {
        cipher.init(stageOneKey, 0, true);
        stageTwoKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageTwoKey, 0, 5);
        HexCodec.fillBytes(stageTwoKey, 5, 0xAA, 3);
        System.arraycopy(serialBytes, 0, stageTwoKey, 8, 4);
        HexCodec.fillBytes(stageTwoKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageTwoKey);
        lastTimeOne = start.getHour();
      }
    } else {
      // Without time-derived keys, the final key is a copy of the first 16 bytes of blockBuffer.
      stageTwoKey = new byte[16];
      System.arraycopy(blockBuffer, 0, stageTwoKey, 0, 16);
    }

    cipher.init(stageTwoKey, 0, true);
    byte[] plaintext = new byte[16];
    // Plaintext layout: bytes 0-6 hold time or 0xAA, byte 7 holds pinEntryCount, bytes 8-11 the
    // serial, and bytes 12-15 the user key or 0xBB.
    if (mode != 1) {
      System.arraycopy(start.toBytes(7), 0, plaintext, 0, 7);
    } else {
      HexCodec.fillBytes(plaintext, 0, 0xAA, 7);
    }
    plaintext[7] = (byte) (pinEntryCount & 0xFF);
    System.arraycopy(serialBytes, 0, plaintext, 8, 4);
    if (mode != 0) {
      System.arraycopy(userKey, 0, plaintext, 12, 4);
    } else {
      HexCodec.fillBytes(plaintext, 12, 0xBB, 4);
    }

    cipher.encryptInPlace(plaintext);
    cipher.reset();

    // The byte offset is the interval count times four, so each interval selects the next 4-byte
    // group.
    byte[] result = packDigits(plaintext, step * 4);
    // The offset 8 - digits keeps the trailing digits of the eight packed ones.
    return HexCodec.toHex(result, 8 - digits, digits);
  }

  /**
   * The no-swap step of runRounds on its own: rotate right and decrement twice, then XOR with byte
   * 4.
   */
  private static void stepBlock(byte[] block) {
    int val = block[0] & 0xFF;
    val = ((val >>> 1) | ((val & 1) << 7)) - 1;
    val = ((val >>> 1) | ((val & 1) << 7)) - 1;
    block[0] = (byte) (val ^ block[4]);
  }

  /**
   * Turns every nibble above 9 into a decimal digit. acc runs 0 to 4, so the value subtracted runs
   * 2 to 10 and the result is 0 to 9; for example, nibble 12 with acc 3 gives (12 - 8) % 10 = 4.
   * Nibbles 0 to 9 stay as they are.
   */
  private static void reduceDigits(byte[] block, byte[] key) {
    int i;
    int acc = HexCodec.nibbleAt(key, 15) % 5;
    for (i = 0; i < 16; i++) {
      acc = (acc + HexCodec.nibbleAt(key, i)) % 5;
      int val = HexCodec.nibbleAt(block, i);
      if (val > 9) {
        HexCodec.setNibble(block, i, (val - ((acc * 2) + 2)) % 10);
      }
    }
  }

  // Reduces four bytes to eight decimal digits, packed two per byte.
  private static byte[] packDigits(byte[] source, int start) {
    byte[] packed = new byte[4];
    byte[] digitArr = new byte[8];
    long acc = 0;
    int i;
    for (i = 0; i < 4; i++) {
      // Reducing at each step gives the big-endian 32-bit value modulo 10^8 without overflow; for
      // example, 00 00 01 00 gives 256.
      acc = ((acc << 8) + (source[i + start] & 0xFFL)) % 100000000L;
    }
    // Writes eight decimal digits, most significant first, with leading zeros: 256 becomes
    // 0,0,0,0,0,2,5,6.
    for (i = 7; i >= 0; i--) {
      digitArr[i] = (byte) (acc % 10L & 0xF);
      acc /= 10L;
    }
    for (i = 0; i < 4; i++) {
      // Packs two digits per byte, high nibble first, so 256 becomes 00 00 02 56.
      packed[i] = (byte) ((digitArr[i * 2] << 4) | digitArr[(i * 2) + 1]);
    }
    return packed;
  }

  /**
   * Encrypts, under the seed, a block of 0xBB in bytes 0-7, the serial in bytes 8-11 and four
   * bytes from appId in bytes 12-15, then records appId as used.
   */
  private void initAppSeed() {
    cipher.init(seedBytes, 0, true);
    blockBuffer = new byte[16];
    System.arraycopy(serialBytes, 0, blockBuffer, 8, 4);
    System.arraycopy(HexCodec.fromHex(appId, 1, 4), 0, blockBuffer, 12, 4);
    HexCodec.fillBytes(blockBuffer, 0, 0xBB, 8);
    cipher.encryptInPlace(blockBuffer);
    appSeedId = appId;
  }

  /**
   * For example, block[0] 0x10 (16) sends 100 - 16 = 84 (0x54) to block[4], and the old block[4]
   * moves to block[0].
   */
  private static void swapFirstByte(byte[] block) {
    byte tmp = block[4];
    block[4] = (byte) (100 - (block[0] & 0xFF) & 0xFF);
    block[0] = tmp;
  }

  /**
   * Builds and encrypts the final plaintext with whatever key the cipher already holds, so the
   * caller must init it with stageTwoKey first.
   */
  private byte[] buildBlock(IsoTime t) {
    byte[] plaintext = new byte[16];
    if (mode != 1) {
      System.arraycopy(t.toBytes(7), 0, plaintext, 0, 7);
    } else {
      HexCodec.fillBytes(plaintext, 0, 0xAA, 7);
    }
    plaintext[7] = (byte) (pinEntryCount & 0xFF);
    System.arraycopy(serialBytes, 0, plaintext, 8, 4);
    if (mode != 0) {
      System.arraycopy(userKey, 0, plaintext, 12, 4);
    } else {
      HexCodec.fillBytes(plaintext, 12, 0xBB, 4);
    }
    cipher.encryptInPlace(plaintext);
    return plaintext;
  }

  /**
   * Path 0 as a single method. It derives a 24-bit counter from the time, mixes it with a copy of
   * the seed, and reads digits from the 16 decimal nibbles that result.
   */
  private String computeTimeCode(IsoTime t) {
    // Counts 30-second steps from a fixed base and masks the count to 24 bits so it fits the three
    // counter bytes.
    int elapsed = 16777215 & (t.toSeconds() / 30 - 16830720);
    // One block yields 16 / digits codes, so the counter advances once per that many intervals.
    // With 8 digits and interval 60: divisor (2*60)/30 = 4. An interval under 30 makes interval /
    // 30 zero, and the division throws ArithmeticException.
    int divisor = ((16 / digits) * interval) / 30;
    int val = (elapsed / divisor) * divisor;
    // Example: elapsed 10 gives val 8 and step (10-8)/2 = 1, so the second 8-digit code of the
    // block is returned.
    int step = (elapsed - val) / (interval / 30);

    byte[] block = new byte[8];
    // Works on a copy because the rounds rewrite the key bytes.
    byte[] keyCopy = new byte[seedBytes.length];
    System.arraycopy(seedBytes, 0, keyCopy, 0, seedBytes.length);

    int counter = val;
    int k;
    for (k = 2; k >= 0; k--) {
      block[k+4] = block[k] = (byte) (counter & 0xFF);
      counter >>>= 8;
    }
    block[3] = block[2];
    block[7] = block[6];

    // The nibble rotation runs before and after the four rounds.
    mixKey(block, keyCopy);

    int r, s, i;
    for (r = 1; r <= 4; r++) {
      for (s = 1; s <= 64; s++) {
        if (((keyCopy[0] ^ block[0]) & 0x80) != 0) {
          byte tmp = block[4];
          block[4] = (byte) (100 - (block[0] & 0xFF) & 0xFF);
          block[0] = tmp;
        } else {
          int b0 = block[0] & 0xFF;
          b0 = ((b0 >>> 1) | ((b0 & 1) << 7)) - 1;
          b0 = ((b0 >>> 1) | ((b0 & 1) << 7)) - 1;
          block[0] = (byte) (b0 ^ block[4]);
        }
        int hi = (block[0] & 0x80) >> 7;
        for (i = 7; i >= 0; i--) {
          int bi = (block[i] & 0x80) >> 7;
          block[i] = (byte) (hi | (block[i] << 1));
          hi = bi;
        }
        hi = (keyCopy[0] & 0x80) >> 7;
        for (i = 7; i >= 0; i--) {
          int ki = (keyCopy[i] & 0x80) >> 7;
          keyCopy[i] = (byte) (hi | (keyCopy[i] << 1));
          hi = ki;
        }
      }
      for (i = 0; i < 8; i++) keyCopy[i] ^= block[i];
    }

    mixKey(block, keyCopy);

    // Same decimal reduction as reduceDigits, which makes every one of the 16 nibbles 0 to 9.
    int acc = HexCodec.nibbleAt(keyCopy, 15) % 5;
    for (i = 0; i < 16; i++) {
      acc = (acc + HexCodec.nibbleAt(keyCopy, i)) % 5;
      int val2 = HexCodec.nibbleAt(block, i);
      if (val2 > 9) {
        HexCodec.setNibble(block, i, (val2 - ((acc * 2) + 2)) % 10);
      }
    }

    // Starts at nibble step*digits; with 8 digits, steps 0 and 1 give nibbles 0-7 and 8-15.
    return HexCodec.toHex(block, step * digits, digits);
  }

  /**
   * One-bit left rotation of 8 bytes as a 64-bit value, the same move runRounds applies to block
   * and key.
   */
  private static void rotateBits(byte[] cd) {
    int i;
    int bit = (cd[0] & 0x80) >> 7;

    for (i = 7; i >= 0; i--) {
      int nb = (cd[i] & 0x80) >> 7;
      cd[i] = (byte) (bit | (cd[i] << 1));
      bit = nb;
    }
  }

  // Derives the per-period keys, refreshing only the stages whose time field changed.
  private void updateSeeds(IsoTime t) {
    // Same derivation as in computeOtp, without the final encryption; afterwards stageTwoKey holds
    // the key for t's hour.
    if (appDerivedSeeds) {
      if (appId.equals(appSeedId)) {
        cipher.init(seedBytes, 0, true);
        blockBuffer = new byte[16];
        System.arraycopy(serialBytes, 0, blockBuffer, 8, 4);
        System.arraycopy(HexCodec.fromHex(appId, 1, 4), 0, blockBuffer, 12, 4);
        HexCodec.fillBytes(blockBuffer, 0, 0xBB, 8);
        cipher.encryptInPlace(blockBuffer);
        appSeedId = appId;
      }
    } else {
      blockBuffer = seedBytes;
    }

    if (timeDerivedSeeds && algorithm != 0) {
      seedPrefix = t.toBytes(8);

      if (t.getYear() != lastTimeFour) {
        cipher.init(blockBuffer, 0, true);
        stageFourKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageFourKey, 0, 2);
        HexCodec.fillBytes(stageFourKey, 2, 0xAA, 6);
        System.arraycopy(serialBytes, 0, stageFourKey, 8, 4);
        HexCodec.fillBytes(stageFourKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageFourKey);
        lastTimeFour = t.getYear();
        lastTimeThree = -1;
      }
      if (t.getMonth() != lastTimeThree) {
        cipher.init(stageFourKey, 0, true);
        stageThreeKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageThreeKey, 0, 3);
        HexCodec.fillBytes(stageThreeKey, 3, 0xAA, 5);
        System.arraycopy(serialBytes, 0, stageThreeKey, 8, 4);
        HexCodec.fillBytes(stageThreeKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageThreeKey);
        lastTimeThree = t.getMonth();
        lastTimeTwo = -1;
      }
      if (t.getDay() != lastTimeTwo) {
        cipher.init(stageThreeKey, 0, true);
        stageOneKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageOneKey, 0, 4);
        HexCodec.fillBytes(stageOneKey, 4, 0xAA, 4);
        System.arraycopy(serialBytes, 0, stageOneKey, 8, 4);
        HexCodec.fillBytes(stageOneKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageOneKey);
        lastTimeTwo = t.getDay();
        lastTimeOne = -1;
      }
      if (t.getHour() != lastTimeOne) {
        cipher.init(stageOneKey, 0, true);
        stageTwoKey = new byte[16];
        System.arraycopy(seedPrefix, 0, stageTwoKey, 0, 5);
        HexCodec.fillBytes(stageTwoKey, 5, 0xAA, 3);
        System.arraycopy(serialBytes, 0, stageTwoKey, 8, 4);
        HexCodec.fillBytes(stageTwoKey, 12, 0xBB, 4);
        cipher.encryptInPlace(stageTwoKey);
        lastTimeOne = t.getHour();
      }
    } else {
      stageTwoKey = new byte[16];
      System.arraycopy(blockBuffer, 0, stageTwoKey, 0, 16);
    }
  }

  /**
   * Path 0's mixing for an already computed counter; only the low 24 bits of time reach the block.
   */
  private byte[] computeBlock(int time) {
    byte[] block = new byte[8];
    byte[] trimmedKey = new byte[seedBytes.length];
    System.arraycopy(seedBytes, 0, trimmedKey, 0, seedBytes.length);

    int counter = time;
    int i;
    for (i = 2; i >= 0; i--) {
      block[i+4] = block[i] = (byte) (counter & 0xFF);
      counter >>>= 8;
    }

    block[3] = block[2];
    block[7] = block[6];

    mixKey(block, trimmedKey);

    int r, s, j;
    for (r = 1; r <= 4; r++) {
      for (s = 1; s <= 64; s++) {
        if (((trimmedKey[0] ^ block[0]) & 0x80) != 0) {
          byte tmp = block[4];
          block[4] = (byte) (100 - (block[0] & 0xFF) & 0xFF);
          block[0] = tmp;
        } else {
          int b0 = block[0] & 0xFF;
          b0 = ((b0 >>> 1) | ((b0 & 1) << 7)) - 1;
          b0 = ((b0 >>> 1) | ((b0 & 1) << 7)) - 1;
          block[0] = (byte) (b0 ^ block[4]);
        }
        int hi = (block[0] & 0x80) >> 7;
        for (j = 7; j >= 0; j--) {
          int bi = (block[j] & 0x80) >> 7;
          block[j] = (byte) (hi | (block[j] << 1));
          hi = bi;
        }
        hi = (trimmedKey[0] & 0x80) >> 7;
        for (j = 7; j >= 0; j--) {
          int ki = (trimmedKey[j] & 0x80) >> 7;
          trimmedKey[j] = (byte) (hi | (trimmedKey[j] << 1));
          hi = ki;
        }
      }
      for (j = 0; j < 8; j++) trimmedKey[j] ^= block[j];
    }

    mixKey(block, trimmedKey);

    int acc = HexCodec.nibbleAt(trimmedKey, 15) % 5;
    for (i = 0; i < 16; i++) {
      acc = (acc + HexCodec.nibbleAt(trimmedKey, i)) % 5;
      int val = HexCodec.nibbleAt(block, i);
      if (val > 9) {
        HexCodec.setNibble(block, i, (val - ((acc * 2) + 2)) % 10);
      }
    }

    return block;
  }

  /**
   * Builds the year-level key into stageFourKey. seedPrefix must already be set, and the month
   * marker is reset so the month stage follows.
   */
  private void refreshStageOne(IsoTime t) {
    cipher.init(blockBuffer, 0, true);
    stageFourKey = new byte[16];
    System.arraycopy(seedPrefix, 0, stageFourKey, 0, 2);
    HexCodec.fillBytes(stageFourKey, 2, 0xAA, 6);
    System.arraycopy(serialBytes, 0, stageFourKey, 8, 4);
    HexCodec.fillBytes(stageFourKey, 12, 0xBB, 4);
    cipher.encryptInPlace(stageFourKey);
    lastTimeFour = t.getYear();
    lastTimeThree = -1;
  }

  /**
   * Builds the month key from stageFourKey, so it must run after the year stage.
   */
  private void refreshStageTwo(IsoTime t) {
    cipher.init(stageFourKey, 0, true);
    stageThreeKey = new byte[16];
    System.arraycopy(seedPrefix, 0, stageThreeKey, 0, 3);
    HexCodec.fillBytes(stageThreeKey, 3, 0xAA, 5);
    System.arraycopy(serialBytes, 0, stageThreeKey, 8, 4);
    HexCodec.fillBytes(stageThreeKey, 12, 0xBB, 4);
    cipher.encryptInPlace(stageThreeKey);
    lastTimeThree = t.getMonth();
    lastTimeTwo = -1;
  }

  /**
   * Builds the day key, stored in stageOneKey, from stageThreeKey.
   */
  private void refreshStageThree(IsoTime t) {
    cipher.init(stageThreeKey, 0, true);
    stageOneKey = new byte[16];
    System.arraycopy(seedPrefix, 0, stageOneKey, 0, 4);
    HexCodec.fillBytes(stageOneKey, 4, 0xAA, 4);
    System.arraycopy(serialBytes, 0, stageOneKey, 8, 4);
    HexCodec.fillBytes(stageOneKey, 12, 0xBB, 4);
    cipher.encryptInPlace(stageOneKey);
    lastTimeTwo = t.getDay();
    lastTimeOne = -1;
  }

  /**
   * Builds the hour key into stageTwoKey, the key for the final encryption.
   */
  private void refreshStageFour(IsoTime t) {
    cipher.init(stageOneKey, 0, true);
    stageTwoKey = new byte[16];
    System.arraycopy(seedPrefix, 0, stageTwoKey, 0, 5);
    HexCodec.fillBytes(stageTwoKey, 5, 0xAA, 3);
    System.arraycopy(serialBytes, 0, stageTwoKey, 8, 4);
    HexCodec.fillBytes(stageTwoKey, 12, 0xBB, 4);
    cipher.encryptInPlace(stageTwoKey);
    lastTimeOne = t.getHour();
  }

  /**
   * offset counts whole intervals from the stored time, so -1, 0 and 1 give the previous, current
   * and next code.
   */
  public String generateCode(int offset) {
    IsoTime t = currentTime();
    t.addSeconds(interval * offset);
    String code;

    switch (algorithm) {
      case 0:
        // Same steps as computeTimeCode; for example, digits 6 and interval 60 give d = 4 and st =
        // 0 or 1.
        int elapsed = 16777215 & (t.toSeconds() / 30 - 16830720);
        int d = ((16 / digits) * interval) / 30;
        int v = (elapsed / d) * d;
        int st = (elapsed - v) / (interval / 30);

        byte[] blk = new byte[8];
        byte[] ky = new byte[seedBytes.length];
        System.arraycopy(seedBytes, 0, ky, 0, seedBytes.length);

        int x = v;
        int p;
        for (p = 2; p >= 0; p--) {
          blk[p+4] = blk[p] = (byte) (x & 0xFF);
          x >>>= 8;
        }
        blk[3] = blk[2];
        blk[7] = blk[6];

        mixKey(blk, ky);

        int a, b, c;
        for (a = 1; a <= 4; a++) {
          for (b = 1; b <= 64; b++) {
            if (((ky[0] ^ blk[0]) & 0x80) != 0) {
              byte t2 = blk[4];
              blk[4] = (byte) (100 - (blk[0] & 0xFF) & 0xFF);
              blk[0] = t2;
            } else {
              int val = blk[0] & 0xFF;
              val = ((val >>> 1) | ((val & 1) << 7)) - 1;
              val = ((val >>> 1) | ((val & 1) << 7)) - 1;
              blk[0] = (byte) (val ^ blk[4]);
            }
            int carry = (blk[0] & 0x80) >> 7;
            for (c = 7; c >= 0; c--) {
              int nc = (blk[c] & 0x80) >> 7;
              blk[c] = (byte) (carry | (blk[c] << 1));
              carry = nc;
            }
            carry = (ky[0] & 0x80) >> 7;
            for (c = 7; c >= 0; c--) {
              int nc = (ky[c] & 0x80) >> 7;
              ky[c] = (byte) (carry | (ky[c] << 1));
              carry = nc;
            }
          }
          for (c = 0; c < 8; c++) ky[c] ^= blk[c];
        }

        mixKey(blk, ky);

        int acc = HexCodec.nibbleAt(ky, 15) % 5;
        for (c = 0; c < 16; c++) {
          acc = (acc + HexCodec.nibbleAt(ky, c)) % 5;
          int val = HexCodec.nibbleAt(blk, c);
          if (val > 9) {
            HexCodec.setNibble(blk, c, (val - ((acc * 2) + 2)) % 10);
          }
        }

        code = HexCodec.toHex(blk, st * digits, digits);
        break;

      case 1:
        // Same steps as computeOtp, with base as the period start.
        IsoTime base = t.copy();
        base.subtractSeconds(interval * 4);
        if (base == null) {
          throw new IllegalArgumentException("cannot subtract a null ISOTime");
        }
        int idx = (t.toSeconds() - base.toSeconds()) / interval;

        if (appDerivedSeeds) {
          if (appId.equals(appSeedId)) {
            cipher.init(seedBytes, 0, true);
            blockBuffer = new byte[16];
            System.arraycopy(serialBytes, 0, blockBuffer, 8, 4);
            System.arraycopy(HexCodec.fromHex(appId, 1, 4), 0, blockBuffer, 12, 4);
            HexCodec.fillBytes(blockBuffer, 0, 0xBB, 8);
            cipher.encryptInPlace(blockBuffer);
            appSeedId = appId;
          }
        } else {
          blockBuffer = seedBytes;
        }

        // algorithm is 1 here, so this test depends only on timeDerivedSeeds.
        if (timeDerivedSeeds && algorithm != 0) {
          seedPrefix = base.toBytes(8);

          if (base.getYear() != lastTimeFour) {
            cipher.init(blockBuffer, 0, true);
            stageFourKey = new byte[16];
            System.arraycopy(seedPrefix, 0, stageFourKey, 0, 2);
            HexCodec.fillBytes(stageFourKey, 2, 0xAA, 6);
            System.arraycopy(serialBytes, 0, stageFourKey, 8, 4);
            HexCodec.fillBytes(stageFourKey, 12, 0xBB, 4);
            cipher.encryptInPlace(stageFourKey);
            lastTimeFour = base.getYear();
            lastTimeThree = -1;
          }
          if (base.getMonth() != lastTimeThree) {
            cipher.init(stageFourKey, 0, true);
            stageThreeKey = new byte[16];
            System.arraycopy(seedPrefix, 0, stageThreeKey, 0, 3);
            HexCodec.fillBytes(stageThreeKey, 3, 0xAA, 5);
            System.arraycopy(serialBytes, 0, stageThreeKey, 8, 4);
            HexCodec.fillBytes(stageThreeKey, 12, 0xBB, 4);
            cipher.encryptInPlace(stageThreeKey);
            lastTimeThree = base.getMonth();
            lastTimeTwo = -1;
          }
          if (base.getDay() != lastTimeTwo) {
            cipher.init(stageThreeKey, 0, true);
            stageOneKey = new byte[16];
            System.arraycopy(seedPrefix, 0, stageOneKey, 0, 4);
            HexCodec.fillBytes(stageOneKey, 4, 0xAA, 4);
            System.arraycopy(serialBytes, 0, stageOneKey, 8, 4);
            HexCodec.fillBytes(stageOneKey, 12, 0xBB, 4);
            cipher.encryptInPlace(stageOneKey);
            lastTimeTwo = base.getDay();
            lastTimeOne = -1;
          }
          if (base.getHour() != lastTimeOne) {
            cipher.init(stageOneKey, 0, true);
            stageTwoKey = new byte[16];
            System.arraycopy(seedPrefix, 0, stageTwoKey, 0, 5);
            HexCodec.fillBytes(stageTwoKey, 5, 0xAA, 3);
            System.arraycopy(serialBytes, 0, stageTwoKey, 8, 4);
            HexCodec.fillBytes(stageTwoKey, 12, 0xBB, 4);
            cipher.encryptInPlace(stageTwoKey);
            lastTimeOne = base.getHour();
          }
        } else {
          stageTwoKey = new byte[16];
          System.arraycopy(blockBuffer, 0, stageTwoKey, 0, 16);
        }

        cipher.init(stageTwoKey, 0, true);
        byte[] ptxt = new byte[16];
        if (mode != 1) {
          System.arraycopy(base.toBytes(7), 0, ptxt, 0, 7);
        } else {
          HexCodec.fillBytes(ptxt, 0, 0xAA, 7);
        }
        ptxt[7] = (byte) (pinEntryCount & 0xFF);
        System.arraycopy(serialBytes, 0, ptxt, 8, 4);
        if (mode != 0) {
          System.arraycopy(userKey, 0, ptxt, 12, 4);
        } else {
          HexCodec.fillBytes(ptxt, 12, 0xBB, 4);
        }

        cipher.encryptInPlace(ptxt);
        // Resets the shared cipher after use; the next path keys it again with init before
        // encrypting.
        cipher.reset();

        byte[] res = packDigits(ptxt, idx * 4);
        code = HexCodec.toHex(res, 8 - digits, digits);
        break;

      // setAlgorithm accepts only 0 and 1, so the setters leave this branch unreachable.
      default:
        code = "";
        break;
    }

    return code;
  }

  /**
   * Returns to the layout with time and without the user key.
   */
  public final void resetMode() {
    mode = 0;
  }

  /**
   * Stores the protector, then parses its value into the 4-byte userKey that nonzero modes copy
   * into the plaintext.
   */
  public final void setPin(SeedProtector p) {
    if (p == null) {
      throw new IllegalArgumentException("a valid string is required");
    }
    pin = p;
    try {
      byte[] digits = p.getValue();
      // A null value is parsed as an empty string.
      userKey = HexCodec.fromHex(digits == null ? "" : new String(digits), 4, 1);
      // Overwrites the raw PIN bytes once userKey holds the parsed form.
      SeedProtector.secureWipe(digits);
    } catch (HandshakeException e) {
      // A read failure becomes an IllegalArgumentException, and pin stays set to p.
      throw new IllegalArgumentException("the PIN cannot be read");
    }
  }

  /** Mode 0 leaves the PIN out of the code; mode 1 mixes it in. */
  public final void setMode(int m) {
    mode = m;
  }

  /**
   * Stores a copy, so later changes to v do not move the token's clock.
   */
  public void setTime(IsoTime v) {
    if (v == null) {
      throw new IllegalArgumentException("a valid ISOTime instance is required");
    }
    time = v.copy();
  }

  public final void setSerialNumber(String s) {
    if (s == null) {
      throw new IllegalArgumentException("a valid string is required");
    }
    serialNumber = s;
    serialBytes = HexCodec.fromHex(serialNumber, 4, 1);
    // A new serial changes every stage input, so marking the year stage stale makes the whole key
    // chain rebuild.
    lastTimeFour = -1;
  }

  public final void setTimeDerivedSeeds(boolean flag) {
    timeDerivedSeeds = flag;
  }

  /**
   * Accepts 8 to 16 bytes; for example, a 10-byte seed is stored with seedBits 80.
   */
  public void setSeed(byte[] s) {
    if (s == null) {
      throw new IllegalArgumentException();
    }
    int bits = s.length * 8;
    if (bits < 64 || 128 < bits) {
      throw new IllegalArgumentException();
    }
    seedBits = bits;

    seedBytes = new byte[s.length];
    // Copies the seed so that later changes to the caller's array have no effect.
    System.arraycopy(s, 0, seedBytes, 0, s.length);

    // Marks the cached stage keys stale, because they were derived from the old seed.
    lastTimeFour = -1;
  }

  public final void setAlgorithm(int alg) {
    // 0 selects the bit-mixing path and 1 the cipher-chain path.
    if (alg != 0 && alg != 1) {
      throw new IllegalArgumentException("unsupported algorithm");
    }
    algorithm = alg;
  }

  public final void setInterval(int v) {
    // Range check only; path 0 also divides by interval / 30, which is zero under 30.
    if (v < 10 || 86400 < v) {
      throw new IllegalArgumentException("interval out of range");
    }
    interval = v;
  }

  public final void setDigits(int v) {
    // Path 0 reads 16 / digits codes per block: 4 for 4 digits and 2 for 6 to 8 digits.
    if (v < 4 || 8 < v) {
      throw new IllegalArgumentException("display digits out of range");
    }
    digits = v;
  }

  @Override
  public String toString() {
    // The labels differ from the field names, and any reader of this text depends on the labels.
    StringBuffer s = new StringBuffer(this.getClass().getName());
    return s.append("[szSerialNumber=").append(serialNumber)
            .append(",iSeedLen=").append(seedBits)
            .append(",iAlgorithm=").append(algorithm)
            .append(",iTCLength=").append(digits)
            .append(",iTCInterval=").append(interval)
            .append(",iMode=").append(mode)
            .append(",bAddPIN=").append(pinEnabled)
            .append(",szPIN=").append(pin)
            .append(",iPINEntryCount=").append(pinEntryCount)
            .append(",bTimeDerivedSeeds=").append(timeDerivedSeeds)
            .append(",bAppDerivedSeeds=").append(appDerivedSeeds)
            .append(",szAppID=").append(appId)
            .append(",szAppSeedID=").append(appSeedId)
            .append("]").toString();
  }

}
