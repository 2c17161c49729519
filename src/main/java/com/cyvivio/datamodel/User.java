/*
 * A stored user account built on UserBase's tracked fields, with a numeric id assigned by the
 * database on insert. save chooses between insert and update from two flags. isCreated is set only
 * by the name-based constructors, and isChanged is set by UserBase setters. Loading goes through
 * the manager's getById with a placeholder User that carries only the id.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.utilities.NslookupUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

public class User extends UserBase implements DisEntity, HostChild {
	private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

	private static final String FIELD_ID = "id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_PASSWRD = "password";
	private static final String FIELD_PPK = "ppk";

	private boolean isCreated = false;
	private long id;

	public User(ResultSet rs) throws SQLException{
	    this(rs.getLong(FIELD_ID), rs.getString(FIELD_NAME), rs.getString(FIELD_PASSWRD), rs.getString(FIELD_PPK));
    }

	public User(String name){
		this.id = 0;
		this.name = name;
		this.isCreated = true;
	}

	public User(String name, String password, String ppk){
		this.id = 0;
		this.name = name;
		this.password = password;
		this.ppk = ppk;
		this.isCreated = true;
	}

	public User(long id, String name, String password, String ppk){
	    this.id=id;
		this.name = name;
		this.password = password;
		this.ppk = ppk;
    }

	private User(long id){
		this.id = id;
	}
	public static User load(long id) {
		return (User) db.getById(new User(id));
	}

	public static User load(long id, Statement s) throws SQLException, ParseException {
		return (User) db.getById(new User(id), s);
	}

	public static List<User> readAll(){
		return db.getAll(User.class);
	}

	/**
	 * A new user is inserted once and both flags are cleared, so the update branch is skipped on
	 * that call. A loaded user is written only if a setter ran since the last save; otherwise
	 * nothing happens.
	 */
	public void save() throws SQLException {
		if(isCreated) {
			insert();
			isCreated = false;
			isChanged = false;
		}

		if(isChanged) {
			update();
			isChanged = false;
		}
	}

	private void insert() throws SQLException {
		// Keeps the key returned by the insert, so later update and delete calls carry it.
		id = db.insert(this);
	}

	private void update() throws SQLException {
		db.update(this);
	}

	public void delete() throws SQLException {
		db.delete(this);
	}

	@Override
	public long getId() {
		return id;
	}

	public FQDN parseUserName() {
		return NslookupUtil.parseUserName(name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof here, but super.equals also checks getClass, so a subclass instance
		// never equals a plain User.
		if (!(o instanceof User)) return false;
		if (!super.equals(o)) return false;
		User user = (User) o;
		return id == user.id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), id);
	}
}
