/*
 * Parses an 81-character license key and exposes the fields packed into it. The constructor
 * upper-cases the text and keeps only letters and digits. It checks that the last five characters
 * match the first 15 CMAC bits of the other 76, then turns the 63 characters between the
 * 13-character prefix and that tail into a bit array with OctalCodec. Getters read single flags or
 * bit ranges of that array. isDeviceAuthorized matches a device id against bits 174 onward and
 * remembers it for getBoundDeviceId, and computeKeyMaterial derives an AES key with CMAC to
 * decrypt the first 128 payload bits.
 */
package com.b.c.codec;

import com.pridarix.engine.TokenData;
import com.b.c.codec.error.BadLengthException;
import com.b.c.codec.error.InvalidOctalDigitException;
import com.b.c.codec.error.OctalFormatException;
import com.pridarix.crypto.AesCipher;
import com.pridarix.crypto.CmacGenerator;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.zalrefen.otp.platform.device.DeviceIdType;
import com.zalrefen.seed.BitArray;
import com.zalrefen.seed.SeedProtector;

import java.util.HashMap;

public final class LicenseKey implements MagicHeader {

    private String keyString;
    /**
     * Through decrypt, supplies the stored key bytes that are put at the front of the CMAC input
     * when payload bit 130 is set.
     */
    private SeedProtector keyBlob;
    private TokenData deviceInfo;
    /**
     * Empty until isDeviceAuthorized finds a matching device id; getSerial does not read it and
     * takes its characters from rawBytes instead.
     */
    private String serial;
    private BitArray payload;
    private byte[] rawBytes;

    public LicenseKey(String keyString, SeedProtector keyBlob, TokenData deviceInfo)
            throws BadLengthException, InvalidOctalDigitException, InputException {
        if (keyString == null || keyBlob == null || deviceInfo == null) {
            throw new InputException();
        }
        // This length check runs on the raw text, while the one after normalizeKey is exact.
        // Example: 81 digits plus 4 dashes pass here, lose the dashes, and then pass the second
        // check too.
        if (keyString.length() < 81) {
            throw new InvalidOctalDigitException();
        }

        this.keyString = keyString;
        this.keyBlob = keyBlob;
        this.deviceInfo = deviceInfo;
        this.serial = "";
        this.rawBytes = normalizeKey(this.keyString);

        if (this.rawBytes.length != 81) {
            throw new InvalidOctalDigitException();
        }
        // checkTail sees the normalized bytes, so separators and letter case in the typed key do
        // not affect it.
        if (!checkTail(this.rawBytes)) {
            throw new BadLengthException();
        }

        // The payload lies between the 13-character prefix and the last 5 characters
        byte[] payloadBytes = new byte[this.rawBytes.length - 18];
        // With 81 bytes this takes indexes 13 through 75, which is 63 characters.
        System.arraycopy(this.rawBytes, 13, payloadBytes, 0, this.rawBytes.length - 18);
        this.payload = OctalCodec.octalToBits(payloadBytes);
    }

    /**
     * Takes the same slice as the constructor for any key length: everything from index 13 up to
     * the last five bytes.
     */
    private static BitArray extractPayload(byte[] keyBytes) throws InvalidOctalDigitException {
        byte[] payload = new byte[keyBytes.length - 18];
        System.arraycopy(keyBytes, 13, payload, 0, keyBytes.length - 18);
        return OctalCodec.octalToBits(payload);
    }

    // Keeps only upper-case letters and digits; the key must start with '2'.
    private static byte[] normalizeKey(String keyString) throws InvalidOctalDigitException, InputException {
        if (keyString == null) {
            throw new InputException();
        }

        keyString = keyString.trim().toUpperCase();
        StringBuffer buffer = new StringBuffer(keyString);

        // Deletes in place any character that is neither an upper-case letter nor a digit; i
        // advances only when a character is kept, because a deletion shifts the next character
        // into position i. Example: "2ab-3" becomes "2AB3".
        int i = 0;
        while (i < buffer.length()) {
            if (Character.isUpperCase(buffer.charAt(i))) {
                i++;
            } else if (Character.isDigit(buffer.charAt(i))) {
                i++;
            } else {
                buffer.deleteCharAt(i);
            }
        }

        byte[] result = new byte[buffer.length()];
        for (i = 0; i < buffer.length(); i++) {
            // Each char is narrowed to a byte; for ASCII letters and digits that byte is the
            // character code.
            result[i] = (byte) buffer.charAt(i);
        }

        // Only the first kept character is tested, and it must be the digit 2.
        if (result[0] != (byte) '2') {
            throw new InvalidOctalDigitException();
        }
        return result;
    }

    /**
     * Cleans the candidate like the key, copies its characters into a zeroed 40-byte buffer and
     * lets OctalCodec.sameSignature compare it with the 15 reference bits at payload positions 174
     * to 188; a null candidate counts as no match.
     */
    private boolean verifyChecksum(String candidate) {
        byte[] candidateBytes = new byte[40];
        byte[] expected;

        expected = this.payload.toBytes(174, 15);
        boolean valid = false;
        if (candidate != null) {
            candidate = stripNonAlphanumeric(candidate);
            for (int i = 0; i < 40; i++) {
                candidateBytes[i] = 0;
            }
            for (int i = 0; i < candidate.length(); i++) {
                candidateBytes[i] = (byte) candidate.charAt(i);
            }
            if (OctalCodec.sameSignature(candidateBytes, expected)) {
                valid = true;
            }
        }
        return valid;
    }

    // The last five characters carry a 15-bit check over the rest of the key.
    private static boolean checkTail(byte[] data) throws BadLengthException {
        // Decodes the last five characters and compares their first 15 bits with the first 15 bits
        // of a CMAC over everything before them; the first differing bit ends the loop with false.
        byte[] tailBytes = new byte[5];
        System.arraycopy(data, data.length - 5, tailBytes, 0, 5);
        BitArray tailBits = OctalCodec.octalToBits(tailBytes);

        CmacGenerator cmac = new CmacGenerator();
        byte[] bodyBytes = new byte[data.length - 5];
        System.arraycopy(data, 0, bodyBytes, 0, data.length - 5);
        byte[] cmacResult = cmac.computeCmac(bodyBytes);

        BitArray cmacBits = BitArray.fromBytes(cmacResult);

        boolean match = true;
        for (int i = 0; i < 15; i++) {
            if (cmacBits.getBit(i) != tailBits.getBit(i)) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * Derives and checks key material for one device id, using the same steps computeKeyMaterial
     * repeats for each candidate; a mismatch with the reference bits at 159 to 173 raises
     * OctalFormatException.
     */
    private byte[] buildMac(String deviceId) throws OctalFormatException, DigestMismatchException,
            HandshakeException, InputException {
        byte[] keyBytes = this.keyBlob.decrypt();
        String cleanId = stripNonAlphanumeric(deviceId);

        int bufferSize = 0;
        // The CMAC input is sized first: stored key bytes only when bit 130 is set, the cleaned id
        // only when bit 131 is set, plus header.length. Example: 16 key bytes and a 10-character
        // id with both flags set give 26 plus header.length.
        if (hasPrefixFlag()) {
            bufferSize += keyBytes.length;
        }
        if (hasDeviceFlag()) {
            bufferSize += cleanId.length();
        }
        bufferSize += this.header.length;

        byte[] buffer = new byte[bufferSize];
        int pos = 0;

        if (hasPrefixFlag()) {
            System.arraycopy(keyBytes, 0, buffer, 0, keyBytes.length);
            pos += keyBytes.length;
        }

        // The decrypted key bytes are wiped once they are copied, before the rest of the buffer is
        // filled.
        SeedProtector.secureWipe(keyBytes);

        if (hasDeviceFlag()) {
            System.arraycopy(cleanId.getBytes(), 0, buffer, pos, cleanId.length());
            pos += cleanId.length();
        }

        // Six header bytes are written at the current position, after the optional key bytes and
        // device id.
        buffer[pos++] = this.header[0];
        buffer[pos++] = this.header[1];
        buffer[pos++] = this.header[2];
        buffer[pos++] = this.header[3];
        buffer[pos++] = this.header[4];
        buffer[pos++] = this.header[5];

        CmacGenerator cmac = new CmacGenerator();
        byte[] macKey = cmac.computeCmac(buffer);

        AesCipher cipher = new AesCipher();
        // The CMAC output keys an AES cipher that decrypts payload bits 0 to 127 as one 16-byte
        // block.
        cipher.init(macKey, 0, false);
        byte[] decrypted = new byte[16];
        cipher.decryptBlock(this.payload.toBytes(0, 128), decrypted);

        byte[] referenceBytes = this.payload.toBytes(159, 15);
        if (!OctalCodec.sameSignature(decrypted, referenceBytes)) {
            throw new OctalFormatException();
        }

        return decrypted;
    }

    /**
     * Keeps only ASCII A to Z and 0 to 9 after upper-casing, so unlike normalizeKey it drops
     * accented capitals. Example: "ab-12" gives "AB12".
     */
    private static String stripNonAlphanumeric(String input) {
        input = input.toUpperCase();
        String result = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                result = result + c;
            }
        }
        return result;
    }

    /**
     * A key without the device flag, bit 131, is valid on any device and leaves the bound id
     * empty.
     */
    public final boolean isDeviceAuthorized() throws FramingException {
        if (!hasDeviceFlag()) {
            return true;
        }

        String[] deviceIds = new String[3];
        deviceIds[0] = this.deviceInfo.getSerial();
        deviceIds[1] = this.deviceInfo.getName();
        // The IMEI is looked up with the DEVID_IMEI ordinal, 1, as an Integer key, the same key
        // getAttributes uses to fill the map.
        HashMap attrs = this.deviceInfo.getAttributes();
        deviceIds[2] = (String) attrs.get(new Integer(DeviceIdType.DEVID_IMEI.ordinal()));

        // An exception is thrown only when all three ids are missing; otherwise missing ids are
        // skipped, and if none matches the method returns false.
        if (deviceIds[0] == null && deviceIds[1] == null && deviceIds[2] == null) {
            throw new FramingException();
        }

        int idCount = deviceIds.length;
        // Ids are tried as serial, then name, then IMEI; the first match is stored and the rest
        // are not tried.
        for (int i = 0; i < idCount; i++) {
            if (deviceIds[i] != null && verifyChecksum(deviceIds[i])) {
                this.serial = deviceIds[i];
                return true;
            }
        }

        return false;
    }

    /**
     * The serial is the 12 characters after the leading '2', indexes 1 to 12 of the normalized
     * key.
     */
    public final String getSerial() {
        String orgId = "";
        byte[] rawBytes = this.rawBytes;

        for (int i = 0; i < 12; i++) {
            orgId = orgId + (char) rawBytes[i + 1];
        }
        return orgId;
    }

    public final int getProductType() {
        int value = 0;
        if (this.payload.getBit(129)) {
            value = 1;
        }
        return value;
    }

    public final String getBoundDeviceId() {
        return this.serial;
    }

    /**
     * Returns 0 when bit 134 is set and 9 otherwise.
     */
    public final int getExpiryMode() {
        int mode = 9;
        if (this.payload.getBit(134)) {
            mode = 0;
        }
        return mode;
    }

    /**
     * Bit 135 raises the base from 1 to 5, bit 136 adds 2 and bit 137 adds 1, so counts run from 1
     * to 8. Example: bits 135 and 137 set give 6.
     */
    public final int getLicenseCount() {
        int count = 1;
        if (this.payload.getBit(135)) {
            count = 5;
        }
        if (this.payload.getBit(136)) {
            count += 2;
        }
        if (this.payload.getBit(137)) {
            count++;
        }
        return count;
    }

    /**
     * Bit 141 takes precedence and gives 32; otherwise bit 139 gives 33, and with neither bit set
     * the limit is 31.
     */
    public final int getRecordLimit() {
        int b1 = this.payload.getBit(139) ? 1 : 0;
        this.payload.getBit(140);
        int limit = 31;
        if (this.payload.getBit(141)) {
            limit = 32;
        } else if (b1 != 0) {
            limit = 33;
        }
        return limit;
    }

    /**
     * Bits 142 and 143 form a two-bit number with 142 as the high bit: 0 gives 30 days, 1 gives 60
     * and 2 gives 90. A value of 3, with both bits set, matches no case and leaves 0.
     */
    public final int getPeriodDays() {
        int days = 0;
        int flagCount = 0;
        if (this.payload.getBit(142)) {
            flagCount += 2;
        }
        if (this.payload.getBit(143)) {
            flagCount++;
        }

        switch (flagCount) {
            case 1:
                days = 60;
                break;
            case 0:
                days = 30;
                break;
            case 2:
                days = 90;
                break;
        }
        return days;
    }

    // Bits 144 to 157 hold the expiry day number, most significant bit first.
    public final long getExpiryTimestamp() {
        int dayNumber = 0;
        // The weight starts at 8192 and halves down to 1 over 14 steps, so day numbers range from
        // 0 to 16383. Example: with only bits 144 and 157 set the result is 8192 + 1 = 8193.
        int weight = 8192;
        int bitPos = 144;
        int i = 13;
        while (i >= 0) {
            if (this.payload.getBit(bitPos)) {
                dayNumber += weight;
            }
            bitPos++;
            i--;
            weight /= 2;
        }
        return OctalCodec.dayNumberToMillis(dayNumber);
    }

    public final byte[] computeKeyMaterial() throws OctalFormatException, DigestMismatchException,
            FramingException, HandshakeException, InputException {
        // Serial and name are always tried, and the IMEI is added as a third candidate only when
        // the attribute map holds one.
        HashMap attrs = this.deviceInfo.getAttributes();
        String imei = (String) attrs.get(new Integer(DeviceIdType.DEVID_IMEI.ordinal()));

        int totalIds = 2;
        if (imei != null) {
            totalIds = 3;
        }

        String[] deviceIds = new String[totalIds];
        deviceIds[0] = this.deviceInfo.getSerial();
        deviceIds[1] = this.deviceInfo.getName();
        if (imei != null) {
            deviceIds[2] = imei;
        }

        // Each candidate id is tried in turn; only the last mismatch is reported
        for (int i = 0; i < totalIds; i++) {
            try {
                String id = deviceIds[i];
                byte[] keyBytes = this.keyBlob.decrypt();
                String cleanId = stripNonAlphanumeric(id);

                int bufferSize = 0;
                if (hasPrefixFlag()) {
                    bufferSize += keyBytes.length;
                }
                // When bit 131 is clear the id is left out of the CMAC input, so every iteration
                // derives the same key.
                if (hasDeviceFlag()) {
                    bufferSize += cleanId.length();
                }
                bufferSize += this.header.length;

                byte[] buffer = new byte[bufferSize];
                int pos = 0;

                if (hasPrefixFlag()) {
                    System.arraycopy(keyBytes, 0, buffer, 0, keyBytes.length);
                    pos += keyBytes.length;
                }
                SeedProtector.secureWipe(keyBytes);

                if (hasDeviceFlag()) {
                    System.arraycopy(cleanId.getBytes(), 0, buffer, pos, cleanId.length());
                    pos += cleanId.length();
                }

                buffer[pos++] = this.header[0];
                buffer[pos++] = this.header[1];
                buffer[pos++] = this.header[2];
                buffer[pos++] = this.header[3];
                buffer[pos++] = this.header[4];
                buffer[pos++] = this.header[5];

                CmacGenerator cmac = new CmacGenerator();
                byte[] macKey = cmac.computeCmac(buffer);

                AesCipher cipher = new AesCipher();
                cipher.init(macKey, 0, false);
                byte[] result = new byte[16];
                cipher.decryptBlock(this.payload.toBytes(0, 128), result);

                // The 16 decrypted bytes are accepted only if they match the 15 reference bits at
                // positions 159 to 173.
                byte[] expected = this.payload.toBytes(159, 15);
                if (!OctalCodec.sameSignature(result, expected)) {
                    throw new OctalFormatException();
                }
                return result;
            } catch (OctalFormatException e) {
                // Exception types other than OctalFormatException are not caught here and end the
                // loop at the first id that raises them.
                if (i == totalIds - 1) {
                    throw e;
                }
            }
        }

        return null;
    }

    private byte[] getKeyHeader() {
        return this.payload.toBytes(0, 128);
    }

    /**
     * Bit 130 decides whether the stored key bytes start the CMAC input.
     */
    private boolean hasPrefixFlag() {
        return this.payload.getBit(130);
    }

    /**
     * Bit 131 decides whether the key is bound to a device id.
     */
    private boolean hasDeviceFlag() {
        return this.payload.getBit(131);
    }

    private byte[] getVerifierBytes() {
        return this.payload.toBytes(159, 15);
    }
}
