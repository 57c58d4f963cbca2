package com.ixrotia.sam.nss.signer.api;

import com.ixrotia.sam.nss.signer.exception.SignerException;

import java.io.File;

/**
 * DSC based signing
 */
public interface Signer {

	/**
	 * Digitally sign string and return base64 encoded string
	 * 
	 * @param in
	 *            String to be signed. Should be non empty
	 * @param attach
	 * 	if true includes original text
	 * @return base64 encoded digitally signed data, can be converted to a base64
	 *         encoded string using UTF-8
	 * @throws SignerException
	 *             in case of signing error
	 */
	String signString(String in,boolean attach) throws SignerException;
	
	/**
	 * Digitally sign string and return filepath
	 * 
	 * @param in
	 *            String to be signed. Should be non empty
	 * @param attach
	 * 	if true includes original text
	 * @return filepath
	 * @throws SignerException
	 *             in case of signing error
	 */
	String signStringFileGen(String in,boolean attach) throws SignerException;

	/**
	 * Digitally sign file and return base64 encoded string
	 * 
	 * @param inputFile
	 *            {@link File} object to sign. Should be non null
	 * @param attach
	 * 	if true includes original text
	 * @return file path of the generated p7 signed data
	 * @throws SignerException
	 *             in case of signing error
	 */
	String signFile(File inputFile,boolean attach) throws SignerException;

	/**
	 * Digitally sign large and return file path
	 * 
	 * @param inputFile
	 *            Large size {@link File} object to sign. Should be non null
	 * @return file path of the generated p7 signed data
	 * @throws SignerException
	 *             in case of signing error
	 */
	String signLargeFile(File inputFile) throws SignerException;
	

}
