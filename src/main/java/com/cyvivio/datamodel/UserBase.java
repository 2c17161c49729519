/*
 * Carries a user's name, password and private key, and any setter raises isChanged so subclasses
 * can tell that a write is pending. Constructors and direct field assignments bypass the flag.
 * Equality and hash cover the three values only, never the flag.
 */
package com.cyvivio.datamodel;

import java.io.Serializable;
import java.util.Objects;

public class UserBase implements Serializable {
	protected String name;
	protected String password;
	protected String ppk; // The private key.
	protected boolean isChanged = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		isChanged = true;
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		isChanged = true;
		this.password = password;
	}

	public String getPpk() {
		return ppk;
	}

	public void setPpk(String ppk) {
		isChanged = true;
		this.ppk = ppk;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UserBase userBase = (UserBase) o;
		return Objects.equals(name, userBase.name) &&
                Objects.equals(password, userBase.password) &&
                Objects.equals(ppk, userBase.ppk);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, password, ppk);
	}
}
