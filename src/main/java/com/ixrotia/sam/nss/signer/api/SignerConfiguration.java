package com.ixrotia.sam.nss.signer.api;

import com.ixrotia.sam.nss.signer.exception.SignerException;

/**
 * Chooses the key store and certificate that the {@link Signer} uses
 */
public interface SignerConfiguration {

	void configSigner() throws SignerException;

	SignerConfig getSignerConfig() throws SignerException;

	SignerConfig getSignerConfigForFileUpload() throws SignerException;
}
