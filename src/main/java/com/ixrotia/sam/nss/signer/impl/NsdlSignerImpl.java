/*
 * Produces Base64-encoded CMS SignedData with SHA256withRSA, using the private key and certificate
 * for the alias supplied by NsdlSignerConfiguration. Every call fetches a fresh SignerConfig:
 * signString uses getSignerConfig, while the file methods and signStringFileGen use
 * getSignerConfigForFileUpload. Strings are signed from an in-memory byte array and small files
 * through CMSProcessableFile. Large files are streamed into a temporary .p7b file that is read
 * back and then deleted. Each exception is wrapped in a SignerException, and the file methods
 * delete their input file after a successful signature.
 */
package com.ixrotia.sam.nss.signer.impl;

import com.ixrotia.sam.nss.signer.api.Signer;
import com.ixrotia.sam.nss.signer.api.SignerConfig;
import com.ixrotia.sam.nss.signer.cfg.NsdlSignerConfiguration;
import com.ixrotia.sam.nss.signer.exception.SignerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NsdlSignerImpl implements Signer {
	/**
	 * Source of keystore, alias and private key for every signing call.
	 */
	@Autowired
	private NsdlSignerConfiguration nsdlSignerConfig;

	@Override
	public String signString(String strToSign, boolean attached) throws SignerException {
		// Get signer configuration and private key
		SignerConfig signerConfig = nsdlSignerConfig.getSignerConfig();
		KeyStore keyStore = signerConfig.getKeystore();
		String alias = signerConfig.getAlias();
		PrivateKey priv = signerConfig.getPrivateKey();
		byte[] messageData = null;
		
			try {
				// The certificate for the alias is both tied to the signer info and embedded in
				// the output, so a verifier needs no separate copy.
				Certificate cert = keyStore.getCertificate(alias);
				Store certStore = new JcaCertStore(Arrays.asList(cert));
				// SHA256withRSA only builds with an RSA private key; any other key type fails here
				// and surfaces as a SignerException.
				ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(priv);
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(
						new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
								.build(signer, (X509Certificate) cert));
				generator.addCertificates(certStore);
				// getBytes uses the platform default charset, so the signed bytes for non-ASCII
				// text depend on where the service runs.
				CMSTypedData typedData = new CMSProcessableByteArray(strToSign.getBytes());
				// With attached true the text is encapsulated in the SignedData; with false only
				// the signature over it is produced.
				CMSSignedData signedData = generator.generate(typedData, attached);
				messageData = signedData.getEncoded();
				// The DER encoding is Base64-encoded and returned as a String.
				return new String(Base64.encode(messageData));
			} catch (Exception e) {
				throw new SignerException(e);
			} 
	}

	@Override
	public String signFile(File file, boolean attached) throws SignerException {
		// Get signer configuration and private key
				SignerConfig signerConfig = nsdlSignerConfig.getSignerConfigForFileUpload();
				KeyStore keyStore = signerConfig.getKeystore();
				String alias = signerConfig.getAlias();
				PrivateKey priv = signerConfig.getPrivateKey();
				byte[] messageData = null;
				
					try {
						Certificate cert = keyStore.getCertificate(alias);
						Store certStore = new JcaCertStore(Arrays.asList(cert));
						ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(priv);
						CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
						generator.addSignerInfoGenerator(
								new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
										.build(signer, (X509Certificate) cert));
						generator.addCertificates(certStore);
						// CMSProcessableFile reads the file in 8192-byte blocks while the
						// signature is generated, so the content is not loaded whole up front.
						CMSTypedData typedData = new CMSProcessableFile(file, 8192);
						CMSSignedData signedData = generator.generate(typedData, attached);
						messageData = signedData.getEncoded();
						// The input file is removed only on success; after an exception it stays
						// for the caller to delete.
						file.delete();
						return new String(Base64.encode(messageData));
					} catch (Exception e) {
						throw new SignerException(e);
					} 
	}

	@Override
	public String signLargeFile(File file) throws SignerException {
		// Get signer configuration and private key
				SignerConfig signerConfig = nsdlSignerConfig.getSignerConfigForFileUpload();
				KeyStore keyStore = signerConfig.getKeystore();
				String alias = signerConfig.getAlias();
				PrivateKey priv = signerConfig.getPrivateKey();
				byte[] messageData = null;
				
					try {
						Certificate cert = keyStore.getCertificate(alias);
						Store certStore = new JcaCertStore(Arrays.asList(cert));
						ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(priv);
						CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
						generator.addSignerInfoGenerator(
								new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
										.build(signer, (X509Certificate) cert));
						generator.addCertificates(certStore);
						// For an input named abc.tempsign, the signature is written to
						// nss.temp/abc.tempsign.p7b.
						File signatureFile = new File(System.getProperty("nss.temp") + File.separator + file.getName() + ".p7b");
						FileOutputStream signatureFileStream = new FileOutputStream(signatureFile);

						// Number of bytes in memory. 1024 * 8 = 8 kB
						int bufferSize = 8192;
						// The same 8192-byte size is used for the generator's internal buffer and
						// for the read buffer below.
						generator.setBufferSize(bufferSize);
						// "false": detached signature, the content is not encapsulated
						OutputStream signInputDataStream = generator.open(signatureFileStream, false);

						// Open the file, to read binary data
						FileInputStream inputFileStream = new FileInputStream(file);
						// Read the file in chunks, using a buffer
						byte[] buffer = new byte[bufferSize];
						// Each chunk written to signInputDataStream is digested and passed through
						// the generator to signatureFileStream.
						int len = -1;
						// Part where we read the file and write it to the stream
						while ((len = inputFileStream.read(buffer)) != -1) {
							// Keep sending the file to sign in chunks
							signInputDataStream.write(buffer, 0, len);
						}
						// Cleanup
						signInputDataStream.close();
						// The generator stream is closed first because closing it completes the
						// SignedData structure in signatureFileStream; only then may that file
						// stream be closed.
						signatureFileStream.close();
						inputFileStream.close();
						// The whole signature file is read back into memory, and its size is taken
						// from the file's length.
						byte[] signature = new byte[(int) signatureFile.length()];
						FileInputStream fis = new FileInputStream(signatureFile);
						fis.read(signature);
						fis.close();
						// Both the signature file and the input file are removed after a
						// successful signature.
						signatureFile.delete();
						file.delete();
						return new String(Base64.encode(signature));

					} catch (Exception e) {
						throw new SignerException(e);
					}

	}
	
	/**
	 * Matches signString, except that key material comes from getSignerConfigForFileUpload; the
	 * controller writes this result to a file.
	 */
	@Override
	public String signStringFileGen(String strToSign, boolean attached) throws SignerException {
		// Get signer configuration and private key
		SignerConfig signerConfig = nsdlSignerConfig.getSignerConfigForFileUpload();
		KeyStore keyStore = signerConfig.getKeystore();
		String alias = signerConfig.getAlias();
		PrivateKey priv = signerConfig.getPrivateKey();
		byte[] messageData = null;
		
			try {
				Certificate cert = keyStore.getCertificate(alias);
				Store certStore = new JcaCertStore(Arrays.asList(cert));
				ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(priv);
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(
						new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
								.build(signer, (X509Certificate) cert));
				generator.addCertificates(certStore);
				CMSTypedData typedData = new CMSProcessableByteArray(strToSign.getBytes());
				CMSSignedData signedData = generator.generate(typedData, attached);
				messageData = signedData.getEncoded();
				return new String(Base64.encode(messageData));
			} catch (Exception e) {
				throw new SignerException(e);
			} 
	}

}
