/*
 * Holds the signer choice as plain fields with no checks: the store type, the alias, the
 * certificate's issuer and subject names and its serial number, next to the loaded key store and
 * private key. Jackson builds the JSON from the getters. The two @JsonIgnore marks keep the key
 * store and the private key out of it, so only the strings reach a client, as the /sign/config
 * test checks.
 */
package com.ixrotia.sam.nss.signer.api;

import java.security.KeyStore;
import java.security.PrivateKey;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The chosen store type and certificate. The key store and private key stay out of its JSON.
 */
public class SignerConfig {

	private String storeType;
	private KeyStore keystore;
	private String alias;
	private PrivateKey privateKey;
	private String issuerDN;
	private String subjectDN;
	/**
	 * The tests compare this with the certificate's serial number written in base 16, e.g. a
	 * serial of 2587 reads "a1b".
	 */
	private String serialNo;

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	@JsonIgnore
	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@JsonIgnore
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
