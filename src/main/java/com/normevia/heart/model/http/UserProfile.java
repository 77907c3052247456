/*
 * Holds a user's profile as strings and renders it as a JSON-like object, passing every value
 * through escape so quotes, backslashes and control characters are escaped in the output text.
 */
package com.normevia.heart.model.http;

public class UserProfile {

	private String device;
	private String email;
	private String name;
	private String sex;
	private String birth;
	private String height;
	private String weight;
	/**
	 * Defaults to empty so an unset OS is written as "OS":"" rather than null.
	 */
	private String os = "";
	
	public String getEmail() {
		return email;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public void setOs(String os) {
		this.os = os;
	}
	@Override
	public String toString() {
		return "{" +
                "\"Device" + "\":\"" + escape(device) + "\"" +
				",\"Email" + "\":\"" + escape(email) + "\"" +
				",\"Name" + "\":\"" + escape(name) + "\"" +
				",\"Sex" + "\":\"" + escape(sex) + "\"" +
				",\"Birth" + "\":\"" + escape(birth) + "\"" +
				",\"Height" + "\":\"" + escape(height) + "\"" +
				",\"Weight" + "\":\"" + escape(weight) + "\"" +
				",\"OS" + "\":\"" + escape(os) + "\"" +
				'}';
	}

	private static String escape(String value) {
		// String.valueOf turns a null field into the four letters null, so unset fields other than
		// os print as "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
