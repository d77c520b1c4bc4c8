package com.pridarix.engine;

import com.pridarix.engine.algorithm.OtpAlgorithm;
import com.pridarix.engine.algorithm.TimeCounter;
import com.b.c.exception.AuthException;
import com.b.c.exception.ConnectionException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.exception.MissingValueException;
import com.b.c.exception.OversizeException;
import com.b.c.exception.QuotaException;
import com.b.c.exception.SessionException;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;
import com.pridarix.store.EntryStore;
import com.pridarix.store.ProfileEntry;
import com.pridarix.store.ProfileRecord;

import java.util.Enumeration;

/**
 * Represents an OTP authentication engine.
 *
 * <p>This object generates OTP values and manages the stored token records.</p>
 */
public final class OtpGenerator
{
    private static OtpGenerator instance = null;    // so we can be a singleton
    private EntryStore store = null;                        // token records
    private CryptoEngine secrets = null;
    
    
    // Constructor is private, since we are a singleton
    private OtpGenerator()
    {
       
    }
    
    /**
     * Calculate the remaining allowable time of an OTP card expressed in seconds. If the
     * interval is not positive, it throws InputException.
     * @param now Time for which the remaining time is calculated. The value supplied
     * is number of milliseconds from the "Epoch" (00:00:00 GMT January 1, 1970).
     * @param expires Interval in seconds for which the allowable time has to be checked.
     */
    private static int remainingSeconds (
            final long now,
            final int expires) throws InputException {
        // Rejecting zero and negative intervals prevents a division by zero in the modulo below.
        if (expires <=0) {
            throw new InputException();
        }
        // The result is counted within the current UTC day. For example, with an interval of 30
        // and 45 seconds elapsed in the day, 45 % 30 = 15 and 30 - 15 = 15 seconds remain. The
        // result always lies between 1 and expires.
        return expires - (int)((now % 86400000L) / 1000L) % expires;
    }

    
    /**
     * Retrieves an instance of this object.
     *
     * <p>If the instance has not already been created, it will be created.</p>
     *
     * @return The engine.
     */
    public static synchronized OtpGenerator getInstance()
    {
        // Synchronization on the method makes sure concurrent first callers all receive the same
        // instance.
        if (instance == null)
        {
            instance = new OtpGenerator();
        }
        
        return instance;
    }
    
    
    private String computeOtp (
            final SeedProtector protector,
            final ProfileRecord card,
            final SeedProtector keyManager,
            final int timeFactor,
            final long timeValue) throws DigestMismatchException, HandshakeException, InputException {

        if ( protector == null || card == null || keyManager == null ) {
            throw new InputException();
        }

        OtpAlgorithm cryptoMgr = new OtpAlgorithm();
        int[] otpArray = new int[card.getPinLength()];
        cryptoMgr.setDigits(otpArray.length);
        byte[] pebbles = keyManager.getValue();
        byte[] tornSeed = null;
        // PIN type 33: digits only, 31: letters and digits
        if( pebbles.length > otpArray.length && card.getMode() == 33) {
            tornSeed = new byte[otpArray.length];
            System.arraycopy(pebbles, pebbles.length - otpArray.length, tornSeed, 0, otpArray.length );
        }else {
            tornSeed = new byte[pebbles.length];
            System.arraycopy(pebbles, 0, tornSeed, 0, pebbles.length);
        }
        // The copied PIN bytes are wiped as soon as tornSeed holds the part that will be used.
        SeedProtector.secureWipe(pebbles);
        cryptoMgr.setTimeStep(card.getDigits());
        cryptoMgr.setPin(new SeedProtector(tornSeed));
        cryptoMgr.initialize();
        // Each call uses its own timer, so concurrent calls on the singleton do not interfere
        // with each other's time value.
        TimeCounter timer = new TimeCounter();
        timer.setTime(timeValue);
        timer.setInterval(card.getDigits());
        cryptoMgr.setTimeSource(timer);
        cryptoMgr.setMode(1);
        cryptoMgr.setTimeBased(true);
        cryptoMgr.setParameters(card.getOrigin());

        byte[] skey = protector.getValue();
        cryptoMgr.setSeed(skey);
        SeedProtector.secureWipe(skey);

        String xToken = cryptoMgr.generate(timeFactor);
        byte[] pv = xToken.getBytes();

        // This assumes the generated text is all digits and no longer than otpLength; a longer
        // result would overflow otpArray.
        for ( int i = 0; i < pv.length; i++ ) {
            otpArray[i] = (pv[i] - (int)'0');
        }
        
        StringBuffer buffer = new StringBuffer();
        
        
        if(card.getMode() == 33){
            // For PIN type 33, the PIN digits are added into the OTP digits rather than shown
            // alongside them.
            addDigits(tornSeed, otpArray);

        }else if(card.getMode() == 31) {
            int x=0;
            boolean  isZero = true;
            while(x<tornSeed.length){
                if(tornSeed[x]!='0'){
                    isZero = false;
                    break;
                }
                x++;
            }
            // the PIN is prepended unless it consists of zeros only
            if(isZero==false)
                buffer.append(new String(tornSeed));
        }
        SeedProtector.secureWipe(tornSeed);

        for ( int i = 0; i < otpArray.length; i++ ) {
            buffer.append(otpArray[i]);
        }

        return buffer.toString();
    }


    /** Adds the PIN digits to the trailing OTP digits, modulo 10. */
    private static void addDigits(byte theByteArray[], int inOutByteArray[]) {

        if (theByteArray.length > 0) {
            for (int i = theByteArray.length - 1, j = inOutByteArray.length - 1; i >= 0; i--, j--) {
                // PIN digits are added from the right, each modulo 10. For example, with OTP 1289
                // and PIN 34, the result is 12 then (3+8)%10=1 and (4+9)%10=3, giving 1213.
                inOutByteArray[j] = (byte) ((((char) theByteArray[i] - '0') + inOutByteArray[j]) % 10);
            }
        }
    }

    private static boolean isNumeric(byte[] myArr)
    {
        // An empty array counts as valid in both this check and isAlphanumeric.
        boolean ret = false;
        for (int x= 0; x<myArr.length;x++){
            if(myArr[x] < (byte)'0' || myArr[x] > (byte)'9' )
                return ret;
        }
        return ret= true;
    }
    private static boolean isAlphanumeric(byte[] myArr)
    {
        boolean ret = false;
        for (int x= 0; x<myArr.length;x++){
            // Only ASCII letters and digits are accepted.
            if((myArr[x] < (byte)'0' || myArr[x] > (byte)'9')
                    &&  (myArr[x] < (byte)'a' || myArr[x] > (byte)'z')
                    &&  (myArr[x] < (byte)'A' || myArr[x] > (byte)'Z') )
                return ret;
        }
        return ret= true;
    }

    /**
     * Checks if the supplied Java {@code String} object is not null and has length.
     * If this one fails, throws {@code InputException }.
     */
    private static void checkNotEmpty(final String value)
    throws InputException
    {
        if (value == null || value.length() == 0) {
            throw new InputException();
        }
    }
    private ProfileEntry findRecord(String tokenId)

    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException, SessionException
    {
        requireStore();
        checkNotEmpty(tokenId);
        return store.findEntry(tokenId);
    }

    /**
     * Throws ConnectionException if no store has been set.
     */
    private void requireStore() throws ConnectionException {
        if ( store == null ) {
            throw new ConnectionException();
        }
    }

    /**
     * Generates an OTP from an OTP card (token).
     *
     * @param tokenNick The nickname that this card or
     *     token is known by (e.g., the name)
     *
     * @param pin The PIN to use to generate this OTP
     *
     * @param now The time to use to generate this OTP
     *
     * @param computePeer passed to the generator as factor 1 when set, else 0
     *
     * @return An object containing the OTP value
     */
    public final OtpResult generateOtp(
            final String tokenNick,
            final SeedProtector pin,
            final long now,
            final boolean computePeer)

    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException, SessionException
    {
        if ( tokenNick == null || pin == null  || now < 0 ) {
            throw new InputException();
        }

        byte secret[] = pin.getValue();
        /* handle pin length out of range */

        if (secret == null || secret.length > 8 || ( secret.length > 0 && secret.length < 4 )) {
            throw new OversizeException();
        }
        ProfileEntry rec = findRecord(tokenNick);
        if(rec==null){
            throw new SessionException();
        }
        ProfileRecord card =rec.getRecord();

        // Pin types other than 33 and 31 skip the character-set check entirely.
        switch ( card.getMode()) { // PIN character set
            case 33: {
                boolean isdig = isNumeric(secret);
                if (!isdig) {
                    SeedProtector.secureWipe(secret);
                    throw new MissingValueException();
                }
                break;
            }
            case 31: {
                boolean isalphanum = isAlphanumeric(secret);
                if (!isalphanum) {
                    SeedProtector.secureWipe(secret);
                    throw new MissingValueException();
                }
                break;
            }
        }

        SeedProtector.secureWipe(secret);

        int remained=-1;

        int scard=card.getDigits();

        if (scard <= 0)              // avoid division by zero
        {
            throw new InputException();
        }
        else
        {
            // This repeats the calculation in remainingSeconds, so both must change together.
            int mod=(int) ((now % 86400000L) / 1000L);
            remained = scard - mod % scard;
        }
        // generate receives 1 when computePeer is set and 0 otherwise.
        int timeFactor = (computePeer==false) ? 0 : 1;

        SeedProtector protector=rec.getOwner();
        String value = computeOtp(protector,card,pin,timeFactor, now);
        // The seed is cleared after use, so the caller must not reuse this protector.
        protector.clear();
        return new OtpResult(value, remained);

    }

    public final void setStore(EntryStore entryStore)
    throws InputException, QuotaException {
        // Setting the same store again, including null when none is set, throws QuotaException
        // before the null check runs.
        if ( entryStore == this.store ) {
            throw new QuotaException();
        }
        if (entryStore == null) {
            throw new InputException();
        } else {
            // Once a store is set, later calls with a different store are silently ignored.
            if ( this.store == null ) {
                store = entryStore;
            }
        }
    }

    public final void addRecord(
            final ProfileEntry card)
    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException
    {
        if ( store == null ) {
            throw new ConnectionException();
        }

        if (card == null) {
            throw new InputException();
        }
        store.addEntry(card);

    }

    public final void removeRecord(final String recId) throws ConnectionException, InputException, SessionException {

        requireStore();

        checkNotEmpty(recId);

        store.deleteKey(recId);
    }

    public final void updateRecord(
            final String tokenNick,
            final String newNick)
    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException, SessionException
    {
        checkNotEmpty(tokenNick);
        if(newNick==null)
            throw new InputException(); // new name is invalid

        requireStore();
        ProfileEntry record = findRecord(tokenNick);
        if(record==null)
            throw  new SessionException();

        ProfileRecord card = record.getRecord();
        // The card is renamed in place before the entry is replaced under the old nickname key.
        card.setName(newNick);
        store.replaceEntry(tokenNick, record);
    }

    public final Enumeration listRecords()
    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException
    {
        /* check the store */
        requireStore();

        return store.listEntries();
    }

    public final void deleteRecord(
            final ProfileEntry token)
    throws AuthException, ConnectionException, DigestMismatchException,
            HandshakeException, InputException
    {
        if ( store == null ) {
            throw new ConnectionException();
        }

        if(token == null)
            throw new InputException();
        store.removeEntry(token);

    }

}
