/*
 * Holds one person's name both whole, as full and display names, and in parts: prefix, first,
 * middle, last, suffix and nickname. It also keeps an order number and a preferred flag.
 * getFullName returns the stored full name when that is non-empty, and otherwise builds a name
 * from whichever parts are non-null. The public four-argument constructor fills only the
 * whole-name fields; the part-wise constructor is private, so outside callers set parts through
 * the setters.
 */
package net.jalnero.junos.pulse.android.backup.model;

public final class PersonName {
	
    /**
     * These two fields are package-private, so other classes in the model package can also write
     * nameOrder and preferred directly, bypassing the setters.
     */
    int nameOrder;
    boolean preferred;
    private String fullName;
    private String displayName;
    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String suffix;
    private String nickname;

	public PersonName() {
		super();
	}

	public PersonName(int order, boolean pref, String full, String display) {
		super();
		nameOrder = order;
		preferred = pref;
		fullName = full;
		displayName = display;
	}

	@SuppressWarnings("unused")
	private PersonName(int order, boolean pref, String prefix, String first, String middle, String last, String suffix, String nick, String display) {
		super();
		nameOrder = order;
		preferred = pref;
		this.prefix = prefix;
		firstName = first;
		middleName = middle;
		lastName = last;
		this.suffix = suffix;
		nickname = nick;
		displayName = display;
	}	
	
	@SuppressWarnings("unused")
	private void setDisplayName(String display) {
		displayName = display;
	}

	@SuppressWarnings("unused")
	private void setFullName(String full) {
		fullName = full;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final void setNameOrder(int order) {
		nameOrder = order;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final void setPreferred(boolean pref) {
		this.preferred = pref;
	}

	/**
	 * Worked example: with fullName empty, prefix Dr, firstName Ann and lastName Lee, the result
	 * is "Dr Ann Lee " with a trailing space. Adding middleName B gives "Dr Ann B, Lee ". With
	 * every part null, the result is the empty string, never null.
	 */
	public final String getFullName() {
		String str = "";
		// A null or empty fullName falls back to the separate parts. A non-empty fullName always wins over the
		// separate parts.
		if(fullName != null && fullName.length() > 0) {
			str = fullName;
		}
		else {
			if (prefix != null) {
				// The separators are appended exactly as written in these literals, so the parts
				// are joined with " ", ", " and " ".
				str = prefix + " ";
			}
			if (firstName != null) {
				str = str + firstName + " ";
			}
			if (middleName != null) {
				str = str + middleName + ", ";
			}
			if (lastName != null) {
				str = str + lastName + " ";
			} 
			if (suffix != null) {
				str = str + suffix + " ";
			}
			if (nickname != null) {
				str = str + nickname;
			}				
		}
		return str;
	}
	
	public final void setFirstName(String first) {
		firstName = first;
	}
	
	public final int getNameOrder() {
		return nameOrder;
	}

	public final void setMiddleName(String middle) {
		middleName = middle;
	}

	public final void setLastName(String last) {
		lastName = last;
	}

	public final boolean isPreferred() {
		return preferred;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final void setNickname(String nick) {
		nickname = nick;
	}

	public final String getMiddleName() {
		return middleName;
	}
	
	public final String getLastName() {
		return lastName;
	}

	public final String getSuffix() {
		return suffix;
	}

	public final String getNickname() {
		return nickname;
	}

}
