/*
 * URL-encodes a fixed string as UTF-8 and prints the encoded form to standard output.
 */
package com.caldavo.test;

import java.net.URLEncoder;

public class TestMain {

	
	public static void main(String[] args) throws Exception{
		
		String email ="v+tLAAVTcMBA2TtdisgSXg==";
		String encoded = URLEncoder.encode(email, "UTF-8");
		System.out.println(encoded);
   }
}
