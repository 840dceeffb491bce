/*
 * Holds one contact's data for listing and deletion: its phone numbers with their type labels, a
 * display name, optional detail text, the provider row id as a string, and two flags that mark it
 * as a duplicate and as selected.
 */
package kk.cleaner.contact_optimizer;

import java.util.HashMap;

public class ContactInfo {
	/**
	 * Keyed by phone number, with the type label as value, so a number listed twice for one
	 * contact keeps a single entry.
	 */
	private HashMap<String, String> phoneNumbers = new HashMap<String, String>();
	/**
	 * Selection flag shown as a checkmark and read when deleting; loading sets it for contacts
	 * flagged as duplicates.
	 */
	private boolean checked;
	private boolean duplicate;
	private String firstName = "";
	private String lastName = "";
	private String note = "";
	private String company = "";
	private String jobTitle = "";
	/**
	 * Decimal text that the list code parses with Integer.parseInt and Long.parseLong, so it must
	 * hold digits.
	 */
	private String contactId = "";
	private String accountName = "";

	public ContactInfo() {
	}

	public HashMap<String, String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setPhoneNumbers(HashMap<String, String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getContactId() {
		return contactId;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public String getNote() {
		return note;
	}

	public String getJobTitle() {
		return jobTitle;
	}
	
	public String getCompany() {
		return company;
	}
}
