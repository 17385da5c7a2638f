package com.dalroRix;

import java.security.SecureRandom;

/**
 * Gives the random passwords of new investigators. JobManager and SynchUtility store them only
 * in the encoded form of JobManager.encode.
 */
public class RandomPassword {

	private static final String characters =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static SecureRandom random = new SecureRandom();

	/**
	 * Returns a password of the given length, made of letters and digits.
	 */
	public static String getPwd(int length) {
		StringBuffer pwd = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			pwd.append(characters.charAt(random.nextInt(characters.length())));
		}
		return pwd.toString();
	}
}
