/*
 * Carries the signed-in phone number; it is set only through the constructor and kept in
 * MyApplication.mUser.
 */
package com.lorvaza.manyiwang.model;

/**
 * 登录用户
 */
public class User {
	private String username;

	public User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
