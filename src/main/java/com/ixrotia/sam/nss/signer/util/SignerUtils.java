package com.ixrotia.sam.nss.signer.util;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SignerUtils {

	/**
	 * Maps each attribute type of a distinguished name to its value, e.g. "CN=a, O=b" gives
	 * {CN=a, O=b}.
	 */
	public static Map<String, Object> parseIssuerDnString(String dn) throws InvalidNameException {
		Map<String, Object> attributes = new HashMap<>();
		for (Rdn rdn : new LdapName(dn).getRdns()) {
			attributes.put(rdn.getType(), rdn.getValue());
		}
		return attributes;
	}
}
