/*
 * Wraps a library token store in a lazily created singleton and turns its checked CodecException
 * failures into null, false, empty or unchanged return values, so UI code never has to catch them.
 * Every method logs entry and exit through FileLogger. Lookup methods also show a localized toast
 * chosen by exception type, while the import, code, delete and rename calls stay silent and leave
 * the caller to act on the return value. Each lookup re-enumerates the store's token list, so
 * results track its current contents.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.pridarix.norvarix.error.EmptyNameError;
import com.pridarix.norvarix.error.ExpiredTokenError;
import com.pridarix.engine.OtpResult;
import com.b.c.exception.CodecException;
import com.b.c.exception.ConnectionException;
import com.b.c.exception.DecodeException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.GroupKeyException;
import com.b.c.exception.IntegrityException;
import com.b.c.exception.JoinException;
import com.b.c.exception.KeyRejectedException;
import com.b.c.exception.SessionException;
import com.pridarix.store.ProfileRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

	public final class TokenManager
	{
		/**
		 * Library store that does the real work, created once from the first context handed to
		 * getInstance.
		 */
		private com.pridarix.token.manager.TokenManager tokenStore;
		/**
		 * Shared instance; once it is set, later getInstance calls return it and ignore their
		 * Context argument.
		 */
		private static TokenManager instance;
		/**
		 * Formats dates as month/day/year in GMT; it is built in the constructor.
		 */
		private DateFormat dateFormat;
		/**
		 * Kept for loading string resources and showing toasts.
		 */
		private Context context;
		
		private final String logTag = this.getClass().getName();
		
		private TokenManager(Context context) throws CodecException
		{
			tokenStore = new com.pridarix.token.manager.TokenManager(context);
			this.context = context;
			// GMT-0 means zero offset, so a deathTime of 0 ms formats as 01/01/1970 whatever the
			// device's time zone.
			TimeZone tz = TimeZone.getTimeZone("GMT-0");
			dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			dateFormat.setTimeZone(tz);
		}
		
		/**
		 * Not synchronized. If the constructor throws, instance stays null and the next call tries
		 * again.
		 */
		static TokenManager getInstance(Context objContext) throws CodecException
		{
			if(instance == null)
			{
				instance = new TokenManager(objContext);
			}
			
			return instance;
		}
		
		/**
		 * Tests exception types in order and uses the string for the first match. Several
		 * import-related types share one message, and any other CodecException falls back to the
		 * general string.
		 */
		private void showErrorToast(CodecException ce)
		{
			String strName = null;
			
			if(ce instanceof KeyRejectedException)
				strName = context.getString(R.string.databasefullexception);
			else if(ce instanceof ConnectionException)
				strName = context.getString(R.string.databaseexception);
			else if(ce instanceof FramingException)
				strName = context.getString(R.string.deviceidinaccessibleexception);
			else if(ce instanceof GroupKeyException)
				strName = context.getString(R.string.duplicatetokenexception);
			else if(ce instanceof IntegrityException)
				strName = context.getString(R.string.expiredtokenexception);
			else if(ce instanceof JoinException)
				strName = context.getString(R.string.invaliddevicebindingexception);
			else if(ce instanceof SessionException)
				strName = context.getString(R.string.tokennotfoundexception);
			else if(ce instanceof DecodeException)
				strName = context.getString(R.string.tokenimportexception);
			else if(ce instanceof DigestMismatchException)
				strName = context.getString(R.string.tokenimportexception);
			else if (ce instanceof ExpiredTokenError)
				strName = context.getString(R.string.tokenimportexception);
			else if(ce instanceof EmptyNameError)
				strName = context.getString(R.string.tokenimportexception);
			else
				strName = context.getString(R.string.general);
			
			Toast toast = Toast.makeText(context, strName, Toast.LENGTH_SHORT);
			toast.show();
		}
		
		/**
		 * Returns an empty string when the store throws, after logging the error and showing its
		 * toast.
		 */
		private String getDeviceID()
		{
			FileLogger.logDebug("calling getDeviceID");
			String retVal = "";
			try
			{
				retVal = tokenStore.getDeviceId();
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getDeviceID exception - ", e);
				e.printStackTrace();
				showErrorToast(e);
			}
			
			FileLogger.logDebug("exiting getDeviceID");
			return retVal;
		}
		
		@SuppressWarnings("unused")
		private String getApiVersion()
		{
            return "1.2";
		}
		
		/**
		 * Gets a code from the store's addToken using the PIN's bytes in the platform default
		 * charset. A null PIN is sent as zero bytes, and a store failure yields null with no
		 * toast.
		 */
		final OtpResult getTokenCode(String name, String addition)
		{
			FileLogger.logDebug("calling getTokenCode");
			OtpResult retVal = null;
			try
			{
				if(addition == null)
				{
					FileLogger.logDebug("empty pin");
					addition = "";
				}

				retVal = tokenStore.addToken(name, addition.getBytes());
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getTokenCode exception - ", e);
				e.printStackTrace();
				// no toast here, null is returned
			}
			FileLogger.logDebug("exiting getTokenCode");
			return retVal;
		}
		
		/**
		 * Falls back to the given name when no record matches or the matching record's name is
		 * empty. For example, passing serial S for a token with an empty name returns S. Lookup
		 * errors are toasted inside getTokenMetadata.
		 */
		final String   getTokenNickname(String tokenName)
		{
			FileLogger.logDebug("calling getTokenNickname");
			String retVal = tokenName;
			ProfileRecord profile = getTokenMetadata(tokenName);
			if (profile != null && !TextUtils.isEmpty(profile.getName())) {
				retVal = profile.getName();
			} 
			FileLogger.logDebug("exiting getTokenNickname");
			return retVal;
		}

		/**
		 * Returns the store's result string unchanged, or null on failure with no toast; overWrite
		 * is passed straight through.
		 */
		final String importTokenFromNORVARIX(String NORVARIXString,
				String userName, boolean overWrite)
		{
			FileLogger.logDebug("calling importTokenFromNORVARIX");
			String retVal = null;
			try 
			{
				retVal = tokenStore.downloadToken(NORVARIXString,
						userName, overWrite);
			} 
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("importTokenFromNORVARIX exception - ", e);
				e.printStackTrace();
				//no toast here
			}
			
			FileLogger.logDebug("exiting importTokenFromNORVARIX");
			return retVal;
		}
		
		/**
		 * Collects each token's origin in enumeration order. A null enumeration or a failing
		 * listTokens gives an empty list, and a failure is also toasted.
		 */
		final ArrayList getTokenSNList()
		{
			FileLogger.logDebug("calling getTokenSNList");
			ArrayList retVal = new ArrayList();
			
			try
			{
				Enumeration list = tokenStore.listTokens();
				
				if(list != null)
				{
					while(list.hasMoreElements() )
					{
						ProfileRecord token = (ProfileRecord) list.nextElement();
						String serialNo = token.getOrigin();
						retVal.add(serialNo);
					}
				}
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getTokenSNList exception - ", e);
				e.printStackTrace();
				showErrorToast(e);
			}
			
			FileLogger.logDebug("exiting getTokenSNList");
			return retVal;
		}
		
		/**
		 * An empty or null name passes only when isNameRequired is false. Other names fail if they
		 * exceed 32 characters, which is checked before the store is read, or if they match an
		 * existing token's name ignoring case. For example, "Work" fails when "WORK" exists. A
		 * store failure toasts and also fails the name.
		 */
		final boolean isNicknameOK(String objName, boolean isNameRequired)
		{
			FileLogger.logDebug("calling isNicknameOK");
			boolean bRet = true;
			// empty name?
			if (TextUtils.isEmpty(objName))
			{
				if (isNameRequired)
				{
					FileLogger.logDebug("empty name is NOT ok.");
					bRet = false;
				}
				else
				{
					FileLogger.logDebug("empty name is ok.");
					bRet = true;
				}
			}
			else
			{
				// length too long?
				if (objName.length() > 32)
				{
					FileLogger.logDebug("name [" + objName + "] - length too long");
					bRet = false;
				}
				else
				{
					// check for duplicate name
					try
					{
						Enumeration list = tokenStore.listTokens();
						if (list != null)
						{
							while (list.hasMoreElements())
							{
								ProfileRecord tokenInfo =
									(ProfileRecord)list.nextElement();

								if (tokenInfo.getName().equalsIgnoreCase(objName))
								{
									FileLogger.logDebug("name ["
											+ objName + "] - duplicate");
									bRet = false;
									break;
								}
							}
						}
					}
					catch (CodecException e)
					{
						FileLogger.logErrorWithThrowable("isNicknameOK exception - ", e);
						e.printStackTrace();
						showErrorToast(e);
						bRet = false;
					}
					if (bRet)
						FileLogger.logDebug("name [" + objName + "] is ok");
				}
			}
			return bRet;
		}
		
		/**
		 * Same flow as getTokenCode but calls addTimedToken; a null PIN becomes zero bytes, and
		 * failure gives null with no toast.
		 */
		final OtpResult getNextTokenCode(String name, String addition)
		{
			FileLogger.logDebug("calling getNextTokenCode");
			OtpResult result = null;
			try
			{
				if(addition == null)
				{
					FileLogger.logDebug("empty pin");
					addition = "";
				}
				result = tokenStore.addTimedToken(name, addition.getBytes());
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getNextTokenCode exception - ", e);
				e.printStackTrace();
				//no toast
			}
			
			FileLogger.logDebug("exiting getNextTokenCode");
			return result;
		}
		
		/**
		 * Returns the first record, in enumeration order, whose name or origin exactly equals the
		 * key; unlike isNicknameOK, the comparison is case-sensitive. Returns null when nothing
		 * matches or the store fails, and a failure is also toasted.
		 */
		final ProfileRecord getTokenMetadata(String deviceOrSN)
		{
			FileLogger.logDebug("calling getTokenMetadata");
			ProfileRecord retTokenInfo = null;
			try
			{
				Enumeration list = tokenStore.listTokens();
				
				if(list != null)
				{
					while(list.hasMoreElements() )
					{
						ProfileRecord tokenInfo = (ProfileRecord) list.nextElement();
						
						if(tokenInfo.getName().equals(deviceOrSN) ||
						   tokenInfo.getOrigin().equals(deviceOrSN))
						{
							retTokenInfo = tokenInfo;
							break;
						}
					}
					
					if(retTokenInfo == null)
					{
						FileLogger.logDebug("Metadata not found for "+deviceOrSN);
					}
					else
					{
						/* serial */ String strSerialNo = retTokenInfo.getOrigin();
						/* expiration date */ long date = retTokenInfo.getDeathTime();
						Date expirationDate = new Date(date);
						String strExpirationDate = dateFormat.format(expirationDate);
						/* # digits */ int nDigit = retTokenInfo.getDigits();
						/* pin length */ int nPinLength = retTokenInfo.getPinLength();
						/* token mode */ int nTokenMode = retTokenInfo.getMode();
						/* token name */ String strTokenName = retTokenInfo.getName();
					}
				}
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getTokenMetadata exception - ", e);
				e.printStackTrace();
				showErrorToast(e);
			}
			
			FileLogger.logDebug("exiting getTokenMetadata");
			return retTokenInfo;
		}
		
		/**
		 * Builds one entry per token: its name, or its origin when the name is empty. For example,
		 * name "" with origin S gives S.
		 */
		final ArrayList getTokenNicknameList()
		{
			FileLogger.logDebug("calling getTokenNicknameList");
			ArrayList retVal = new ArrayList();
			
			try
			{
				Enumeration list = tokenStore.listTokens();
				
				if(list != null)
				{
					while(list.hasMoreElements() )
					{
						ProfileRecord token = (ProfileRecord) list.nextElement();
						/* token name */ String strTokenName = token.getName();
						strTokenName = strTokenName.equals("") ? token.getOrigin() : strTokenName;
						retVal.add(strTokenName);
					}
				}
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("getTokenNicknameList exception - ", e);
				e.printStackTrace();
				showErrorToast(e);
			}
			
			FileLogger.logDebug("exiting getTokenNicknameList");
			return retVal;
		}
		
		/**
		 * Hands ctfPath to the store's importFromString as given. A null PIN becomes zero bytes,
		 * and failure returns null with no toast.
		 */
		final String importTokenFromCTF(String ctfPath, String objPin)
		{
			FileLogger.logDebug("calling importTokenFromCTF");
			String retVal = null;
			
			try
			{
				if(objPin == null)
				{
					FileLogger.logDebug("empty password");
					objPin = "";
				}
				retVal = tokenStore.importFromString(ctfPath, objPin.getBytes());
				
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("importTokenFromCTF exception - ", e);
				e.printStackTrace();
				
				//no toast here
			}
			
			FileLogger.logDebug("exiting importTokenFromCTF");
			return retVal;
		}
		
		/**
		 * Returns true unless the store throws; there is no toast, so reporting a failure is up to
		 * the caller.
		 */
		final boolean   deleteToken(String objName)
		{
			FileLogger.logDebug("calling deleteToken");
			boolean retVal = true;
			
			try
			{
				tokenStore.deleteToken(objName);
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("deleteToken exception - ", e);
				retVal = false;
				e.printStackTrace();
				
				//no toast here
			}
			
			FileLogger.logDebug("exiting deleteToken");
			return retVal;
		}
		
		/**
		 * Unlike the other imports, the password is not null-checked: a null objPassword raises
		 * NullPointerException, which the CodecException catch does not handle.
		 */
		final String importTokenFromFile(String objPath, String objPassword)
		{
			FileLogger.logDebug("calling importTokenFromFile");
			String retVal = null;
			
			try
			{
	   				retVal = tokenStore.importFile(objPath, objPassword.getBytes());
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("importTokenFromFile exception - ", e);
				e.printStackTrace();
				
				//no toast here
			}
			
			FileLogger.logDebug("exiting importTokenFromFile");
			return retVal;
		}
		
		/**
		 * Passes the old and new names to the store's setTokenPin and returns false on failure,
		 * without a toast.
		 */
		final boolean   renameToken(String oldName, String newName)
		{
			FileLogger.logDebug("calling renameToken");
			boolean retVal = true;
			
			try
			{
				tokenStore.setTokenPin(oldName, newName);
			}
			catch (CodecException e)
			{
				FileLogger.logErrorWithThrowable("renameToken exception - ", e);
				e.printStackTrace();
				retVal = false;
				
				//no toast here
			}
			
			FileLogger.logDebug("exiting renameToken");
			return retVal;
		}
	}
