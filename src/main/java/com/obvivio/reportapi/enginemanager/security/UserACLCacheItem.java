package com.obvivio.reportapi.enginemanager.security;

import com.obvivio.common.Cache.ICacheItem;

import java.util.List;

/**
 * The access control list of a user, cached until it expires.
 */
public class UserACLCacheItem implements ICacheItem {
	private final String userName;
	private final List<String> userACL;
	private final int expirationTime;

	/**
	 * @param userName the user, the key of the item
	 * @param userACL the user's ACL
	 * @param expirationTime the time the item expires, in seconds since 1970-01-01 UTC
	 */
	public UserACLCacheItem(String userName, List<String> userACL, int expirationTime) {
		this.userName = userName;
		this.userACL = userACL;
		this.expirationTime = expirationTime;
	}

	public Object getKey() {
		return userName;
	}

	public int getExpirationTime() {
		return expirationTime;
	}

	public List<String> getUserACL() {
		return userACL;
	}
}
