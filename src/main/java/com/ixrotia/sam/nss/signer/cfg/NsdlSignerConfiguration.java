/*
 * Obtains a SignerConfig by running the store-type selection UI and waiting for its outcome.
 * configSigner creates a fresh selector, spins until its state leaves in-progress, turns a
 * cancelled or error state into a SignerException, and otherwise keeps the selector's config.
 * getSignerConfig repeats this on every call, while getSignerConfigForFileUpload reuses the first
 * successful result.
 */
package com.ixrotia.sam.nss.signer.cfg;

import com.ixrotia.sam.nss.signer.api.SignerConfig;
import com.ixrotia.sam.nss.signer.api.SignerConfiguration;
import com.ixrotia.sam.nss.signer.exception.SignerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NsdlSignerConfiguration implements SignerConfiguration {
	
	private final Logger logger = LogManager.getLogger(this.getClass());
	/**
	 * Holds the last successful result and stays null until configSigner completes without
	 * throwing.
	 */
	private SignerConfig signerConfig;
	/**
	 * Call this method before getting {@link SignerConfig} object.
	 * 
	 * @throws SignerException
	 */
	public void configSigner() throws SignerException {
		logger.debug("Configuring Signer");
		StoreTypeSelector selector = StoreTypeSelector.getInstance();
		logger.debug("StoreType selector dispalyed to end user");
		// Busy-waits while the UI event handlers finish configuration on another thread; the
		// selector's state field is volatile, so the change becomes visible here. With a
		// remembered store type the selector constructor runs the whole flow itself, so the state
		// may already be final when this loop is reached.
		while (selector.getConfigState().equals(
				StoreTypeSelector.CONFIG_STATE_IN_PROGRESS)) {
		}
			logger.info("Config state changed, exit while loop {}",
					selector.getConfigState());
		if (selector.getConfigState().equals(
				StoreTypeSelector.CONFIG_STATE_CANCELLED)) {
			logger.error("Config operation cancelled");
			selector.dispose();
			throw new SignerException("Configuration Cancelled By User", true);
		} else if (selector.getConfigState().equals(
				StoreTypeSelector.CONFIG_STATE_ERROR)) {
			logger.error("Error during configuration {}",
					selector.getConfigError());
			selector.dispose();
			// Falls back to a generic message when the selector recorded no error text.
			throw new SignerException(
					selector.getConfigError() == null ? "Error during configuration, Make sure that valid certificate is present in keystore"
							: selector.getConfigError(), true);
		}

		this.signerConfig = selector.getSignerConfig();
		logger.info("Signer Configured {}", signerConfig);
	}

	/**
	 * Shows the selection UI again on every call, even when a config already exists.
	 */
	public synchronized SignerConfig getSignerConfig() throws SignerException {
		configSigner();
		return signerConfig;
	}
	
	@Override
	public synchronized SignerConfig getSignerConfigForFileUpload() throws SignerException {
		// Only the first call prompts the user; later calls return the cached config.
		if (signerConfig==null) {			
			configSigner();
		}
		return signerConfig;
	}

}
