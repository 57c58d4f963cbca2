/*
 * Exposes REST endpoints under /sign that sign text, an uploaded file or a file read from a local
 * path, and that read or redo the signer configuration. For files, the content is first copied
 * into a temporary file in the directory named by the nss.temp system property. The temporary file
 * is then handed to the injected Signer and deleted afterwards, whether or not signing succeeds.
 * Each signing endpoint returns the Signer's string result as the response body. Two exception
 * handlers turn failures into HTTP 500 responses with a plain text message.
 */
package com.ixrotia.sam.nss.signer.controller;

import com.ixrotia.sam.nss.signer.api.Signer;
import com.ixrotia.sam.nss.signer.api.SignerConfig;
import com.ixrotia.sam.nss.signer.api.SignerConfiguration;
import com.ixrotia.sam.nss.signer.cfg.StoreTypeSelector;
import com.ixrotia.sam.nss.signer.exception.SignerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * This class has a REST service for signing the string and file.
 * 
 */
@RestController
@RequestMapping(value = "/sign", produces = "application/json;charset=UTF-8")
public class SignerController {

	private final Logger logger = LogManager.getLogger();

	/**
	 * Every signing endpoint delegates to this Signer; the controller only prepares input files
	 * and shapes responses.
	 */
	@Autowired
	private Signer signer;

	@Autowired
	private SignerConfiguration configuration;

	// Signing String Rest service
	@RequestMapping(value = "/string", method = RequestMethod.POST)
	public String signString(@RequestBody String content, @RequestParam(required = false) boolean attached)
			throws SignerException {
		// The whole request body is logged at debug level.
		logger.debug("Request received to sign string: {} ", content);
		// When the attached parameter is absent, Spring binds the primitive boolean as false.
		return signer.signString(content, attached);

	}

	// Signing file Rest service
	@RequestMapping(value = "/file", method = RequestMethod.POST)
	public String signFile(@RequestParam MultipartFile file, @RequestParam(defaultValue = "fileName") String fileName,
			@RequestParam(required = false) boolean attached, @RequestParam(required = false) boolean large)
					throws SignerException, IOException {

		logger.debug("Request recieved to sign file {}. Large file flag {}", fileName, large);
		// Use a unique name when no file name is given
		if ("fileName".equals(fileName)) {
			// The default value "fileName" acts as a marker for "no name given", so a random UUID
			// keeps concurrent unnamed uploads from writing to the same temporary file.
			fileName = UUID.randomUUID().toString();
		}

		// An empty upload is refused before any file is created; the message goes back as a normal
		// body, not as an error status.
		if (file.getSize() == 0) {
			return "Blank file is not allowed to Upload.";
		}
		// With nss.temp=/tmp/nss and fileName=report, this resolves to /tmp/nss/report.tempsign.
		File fileToSign = new File(System.getProperty("nss.temp") + File.separator + fileName + ".tempsign");
		// A name holding a separator or "..", such as "../x", resolves outside the temp folder and
		// is refused before anything is written.
		if (!isInTempFolder(fileToSign)) {
			return "Invalid file name.";
		}
		// write the inputStream to a FileOutputStream
		FileOutputStream fos = new FileOutputStream(fileToSign);
		logger.debug("Creating a temporary file {} to sign", fileToSign);
		// The upload is copied in 8 KB chunks, and the finally block closes the output stream even
		// when reading fails.
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		try (InputStream is = file.getInputStream()) {
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
			}
		} finally {
			fos.close();
		}
		logger.debug("Temporary file created, calling signer API");
		// The finally block removes the temporary file whatever the signer does; the signer may
		// already have deleted it, in which case the delete does nothing.
		try {
			// The large path uses streaming signing and ignores the attached flag.
			if (large) {
				return signer.signLargeFile(fileToSign);
			}
			return signer.signFile(fileToSign, attached);
		} finally {
			fileToSign.delete();
		}
	}

	// Signing file Rest service for a file given by its local path
	@RequestMapping(value = "/fileWithComp", method = RequestMethod.GET)
	public String signFileWithCompatibility(@RequestParam(defaultValue = "file") String file, HttpServletRequest request,
			@RequestParam(defaultValue = "fileName") String fileName,
			@RequestParam(required = false) boolean attached, @RequestParam(required = false) boolean large)
					throws SignerException, IOException {

		logger.debug("Request recieved to sign file with Compatiblity mode {}. Large file flag {}", fileName, large);
		// Use a unique name when no file name is given
		if ("fileName".equals(fileName)) {
			fileName = UUID.randomUUID().toString();
		}

		// The file parameter is a path on the machine running this service, and its default "file"
		// is resolved against the working directory.
		File userFile = new File(file);
		if (!userFile.exists()) {
			return "File doesn't exist on the given path. Please select the file again.";
		}
		if (userFile.length() == 0) {
			return "Blank file is not allowed to Upload.";
		}
		// The temporary copy gets the same naming and containment check as in signFile.
		File fileToSign = new File(System.getProperty("nss.temp") + File.separator + fileName + ".tempsign");
		if (!isInTempFolder(fileToSign)) {
			return "Invalid file name.";
		}
		// write the inputStream to a FileOutputStream
		FileOutputStream fos = new FileOutputStream(fileToSign);
		logger.debug("Creating a temporary file {} to sign", fileToSign);
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		try (InputStream is = new FileInputStream(userFile)) {
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing after the stack trace lets the generic exception handler answer with
			// status 500.
			throw e;
		} finally {
			fos.close();
		}
		logger.debug("Temporary file created, calling signer API");
		try {
			if (large) {
				return signer.signLargeFile(fileToSign);
			}
			return signer.signFile(fileToSign, attached);
		} finally {
			fileToSign.delete();
		}
	}

	/**
	 * Returns true only when the candidate sits directly in the temp folder, not in a subfolder of
	 * it. Canonical forms are compared so that "..", "." and symbolic links are resolved first.
	 */
	private boolean isInTempFolder(File fileToSign) throws IOException {
		File tempFolder = new File(System.getProperty("nss.temp") + File.separator).getCanonicalFile();
		File parent = fileToSign.getCanonicalFile().getParentFile();
		return tempFolder.equals(parent);
	}

	// Config Rest service
	@RequestMapping(value = "/config", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
	public SignerConfig getConfig() throws SignerException {
		// The returned SignerConfig is serialized as the JSON response body.
		return configuration.getSignerConfig();
	}

	// Config Rest service to select certificate
	@RequestMapping(value = "/config", method = { RequestMethod.POST,
			RequestMethod.PUT }, produces = "application/json;charset=UTF-8")
	public void doConfig() throws SignerException {
		// remSelType is static, so clearing it here before configSigner affects every user of
		// StoreTypeSelector.
		StoreTypeSelector.remSelType = "";
		configuration.configSigner();
	}

	/**
	 * Signs the given message and writes the signature to a file.
	 * 
	 * @param content
	 *            message to sign
	 * @param attached
	 *            whether the content is encapsulated in the signature
	 * @throws SignerException
	 */
	@RequestMapping(value = "/stringToFile", method = RequestMethod.POST)
	public void stringToFile(@RequestBody String content, @RequestParam(required = false) boolean attached)
			throws SignerException, IOException {
		logger.debug("Request received to sign string to file: {} ", content);
		// The string is signed with the file-upload configuration, and the Base64 result is
		// written to a file instead of being returned.
		String stringToFile = signer.signStringFileGen(content, attached);
		FileOutputStream fileOutputStream = null;
		try {
			// Each call overwrites the same fixed file, and getBytes uses the platform's default
			// charset.
			fileOutputStream = new FileOutputStream(new File("D:\\signatureFile.txt"));
			fileOutputStream.write(stringToFile.getBytes());
			// The stream is closed here and again in finally; closing a FileOutputStream twice has
			// no further effect.
			fileOutputStream.close();
		} catch (Exception e) {
			logger.error("Error writting signature to the D:\\signatureFile.txt", e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (null != fileOutputStream) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Spring picks this handler over the generic one for SignerException. isManual decides whether
	 * the exception's own message reaches the client or a fixed hint is sent instead.
	 */
	@ExceptionHandler(SignerException.class)
	public String signerExceptionHandler(HttpServletRequest request, HttpServletResponse response,
			SignerException signerException) {
		logger.error("Signer Exception while signing", signerException);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		if (signerException.isManual()) {
			return signerException.getMessage();
		}
		return "Error occurred while signing, Please make sure that e-Token is connected";
	}

	/**
	 * Any other exception gets a fixed message, with details only in the log.
	 */
	@ExceptionHandler(Exception.class)
	public String exceptionHandler(HttpServletRequest request, HttpServletResponse response, Exception exception) {
		logger.error("Exception while signing", exception);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		return "Error occurred while signing";
	}
}
