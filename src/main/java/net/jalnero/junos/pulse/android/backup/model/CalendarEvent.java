package net.jalnero.junos.pulse.android.backup.model;

import java.util.List;
import java.util.Vector;

/**
 * Calendar event holding text fields and several child lists.
 */
public final class CalendarEvent {
	private String title;
	private String subject;
	private String summary;
	private String description;
	private String location;
	private String url;
	private String comment;
	private String organizer;
	private String timezone;
	private String category;
	/**
	 * The list getters hand out the live lists, so changes made by callers show up in this event.
	 */
	private final List<Phone> notes = new Vector<Phone>();
	private final List<Reminder> reminders = new Vector<Reminder>();
	private final List<PersonName> names = new Vector<PersonName>();
	private final List<InstantMessage> contacts = new Vector<InstantMessage>();
	private final List<Attachment> attachments = new Vector<Attachment>();
	private final List<Tag> tags = new Vector<Tag>();
	
	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final void addName(PersonName name) {
		names.add(name);
	}
	
	public final void addReminder(Reminder reminder) {
		reminders.add(reminder);
	}
	
	public final void addContact(InstantMessage im) {
		contacts.add(im);		
	}
	
	public final void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	/**
	 * Phone objects are stored in the notes list. The elements here are not the Note type.
	 */
	public final void addNote(Phone phone) {
		notes.add(phone);
	}
	
	public final void addTag(Tag tag) {
		tags.add(tag);
	}

	/**
	 * @return the subject
	 */
	public final String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public final void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the summary
	 */
	public final String getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	public final void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the description
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the location
	 */
	public final String getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public final void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the comment
	 */
	public final String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public final void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the organizer
	 */
	public final String getOrganizer() {
		return organizer;
	}

	/**
	 * @param organizer the organizer to set
	 */
	public final void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	/**
	 * @return the timezone
	 */
	public final String getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone the timezone to set
	 */
	public final void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return the category
	 */
	public final String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public final void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the notes
	 */
	public final List<Phone> getNotes() {
		return notes;
	}

	/**
	 * @return the reminders
	 */
	public final List<Reminder> getReminders() {
		return reminders;
	}

	/**
	 * @return the names
	 */
	public final List<PersonName> getNames() {
		return names;
	}

	/**
	 * @return the contacts
	 */
	public final List<InstantMessage> getContacts() {
		return contacts;
	}

	/**
	 * @return the attachments
	 */
	public final List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * @return the tags
	 */
	public final List<Tag> getTags() {
		return tags;
	}
}
