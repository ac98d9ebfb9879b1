/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the 20-byte digest as lowercase hex.
 */
package jp.co.velvirex.libAdMaker;

import java.security.MessageDigest;

public class Sha1 {
	/**
	 * SHA-1 ハッシュ（16進小文字40桁）を返すメソッド
	 * @param s
	 * @return
	 */
	static String hex(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for(byte b : digest) {
			// Each byte becomes exactly two hex digits, so the result is always 40 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
