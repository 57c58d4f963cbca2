/*
 * Tests choosing a signer from a PFX/P12 file and each signing endpoint. One RSA key pair with
 * alias "signer", plus a secret AES entry, is made once for the class. choosePfx answers the store
 * type, file, password and certificate dialogs in the order the program opens them. The tests
 * cover the /sign/config answers and errors, string signing both attached and detached, multipart
 * upload, signing a local file by its path, writing a signature to a file, and the 500 answers
 * when signing fails.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Configuration and signing through a PFX / P12 file. */
class SignerTest {

	/**
	 * Must equal the combo box item exactly: setSelectedItem matches items with equals.
	 */
	static final String PFX_TYPE = "Pfx / P12 File";
	static File pfx;
	static X509Certificate certificate;

	@BeforeAll
	static void keys() throws Exception {
		// Made under the shared temp home, with the same password that choosePfx types.
		pfx = App.keyPair(App.HOME.resolve("signer.p12"), "RSA", "secret");
		// a secret key beside the key pair: an entry with no certificate, left out of the table
		App.run("keytool", "-genseckey", "-alias", "aes", "-keyalg", "AES", "-keysize", "128", "-storetype", "PKCS12", "-keystore",
				pfx.getPath(), "-storepass", "secret");
		certificate = App.certificate(pfx, "secret");
	}

	/** Answers the dialogs: the PFX store type, the file, its password and the certificate. */
	static void choosePfx(File file, boolean remember) throws Exception {
		Ui.storeType(PFX_TYPE, remember);
		Ui.pfx(file, "secret");
		Ui.certificate();
	}

	/** Chooses the PFX file and its certificate through GET /sign/config. */
	static String configure(boolean remember) throws Exception {
		// The body arrives only after all four dialogs are answered.
		CompletableFuture<HttpResponse<String>> response = App.send(App.request("/sign/config"));
		choosePfx(pfx, remember);
		return App.body(response, 200);
	}

	@Test
	void configAnswersTheChosenCertificateAndForgetsARememberedType() throws Exception {
		String config = configure(true);
		assertTrue(config.contains("\"storeType\":\"PKCS12\""), config);
		assertTrue(config.contains("\"alias\":\"signer\""), config);
		// BigInteger.toString(16) gives lowercase hex with no leading zeros, e.g. serial 2587
		// gives "a1b".
		assertTrue(config.contains("\"serialNo\":\"" + certificate.getSerialNumber().toString(16) + "\""), config);
		assertTrue(config.contains("\"subjectDN\":\"CN=Test Signer, O=Acme\""), config);
		assertTrue(config.contains("\"issuerDN\":\"CN=Test Signer, O=Acme\""), config);
		// Neither the key store nor the private key may show in the JSON.
		assertFalse(config.contains("keystore") || config.contains("privateKey"), config);

		// remembered: no store type window
		CompletableFuture<HttpResponse<String>> response = App.send(App.request("/sign/config"));
		Ui.pfx(pfx, "secret");
		Ui.certificate();
		App.body(response, 200);

		// A POST brings the store type window back even though a type is remembered.
		response = App.send(App.request("/sign/config").POST(BodyPublishers.noBody()));
		choosePfx(pfx, false);
		App.body(response, 200);
	}

	@Test
	void configErrorsAnswer500WithTheReason() throws Exception {
		CompletableFuture<HttpResponse<String>> response = App.send(App.request("/sign/config"));
		// Closing the store type window cancels the configuration, which the program answers with
		// 500 and this text.
		Ui.close("Select Store Type", JComboBox.class);
		assertEquals("Configuration Cancelled By User", App.body(response, 500));

		response = App.send(App.request("/sign/config"));
		Ui.storeType(PFX_TYPE, false);
		Ui.pfx(pfx, "wrong");
		// The key store's own message for a wrong password comes back as the body.
		assertEquals("keystore password was incorrect", App.body(response, 500));

		File empty = App.HOME.resolve("empty.p12").toFile();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty store. It is saved with a password, so it opens but
		// holds no certificate.
		store.load(null, null);
		try (FileOutputStream out = new FileOutputStream(empty)) {
			store.store(out, "secret".toCharArray());
		}
		response = App.send(App.request("/sign/config"));
		Ui.storeType(PFX_TYPE, false);
		Ui.pfx(empty, "secret");
		assertEquals("No valid signing certificate present in selected keystore", App.body(response, 500));
	}

	@Test
	void signStringAttachedAndDetached() throws Exception {
		// Attached first, then detached; each run answers the dialogs again.
		for (boolean attached : new boolean[] { true, false }) {
			CompletableFuture<HttpResponse<String>> response = App.post("/sign/string?attached=" + attached, "hello");
			choosePfx(pfx, false);
			App.verify(App.body(response, 200), "hello".getBytes(), attached, certificate);
		}
	}

	/**
	 * Builds the multipart body by hand: one part named "file" between "nss-boundary" lines, with
	 * CRLF line ends as the format needs.
	 */
	private static CompletableFuture<HttpResponse<String>> upload(String query, byte[] data) throws Exception {
		String head = "--nss-boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		return App.send(App.request("/sign/file" + query)
				.header("Content-Type", "multipart/form-data; boundary=nss-boundary")
				.POST(BodyPublishers.ofByteArrays(List.of(head.getBytes(StandardCharsets.US_ASCII), data,
						"\r\n--nss-boundary--\r\n".getBytes(StandardCharsets.US_ASCII)))));
	}

	@Test
	void signUploadedFile() throws Exception {
		configure(false);
		// 1536 × 1024 = 1,572,864 bytes, filled from seed 1 so every run sends the same bytes.
		byte[] data = new byte[1536 * 1024];
		new Random(1).nextBytes(data);
		App.verify(App.body(upload("?attached=true", data), 200), data, true, certificate);
		// With large=true and a fileName, the answer is a detached signature, so it is checked
		// with attached set to false.
		App.verify(App.body(upload("?large=true&fileName=big", data), 200), data, false, certificate);
		// Empty files and bad names come back as status 200 with a text, not as an error status.
		assertEquals("Blank file is not allowed to Upload.", App.body(upload("", new byte[0]), 200));
		// A name that climbs out of the folder with "../" is refused.
		assertEquals("Invalid file name.", App.body(upload("?fileName=../escape", data), 200));
	}

	@Test
	void signLocalFileByPath() throws Exception {
		configure(false);
		Path file = Files.write(App.HOME.resolve("local.txt"), "local content".getBytes());
		App.verify(App.body(App.send(App.request("/sign/fileWithComp?file=" + file)), 200), "local content".getBytes(),
				false, certificate);
		assertEquals("File doesn't exist on the given path. Please select the file again.",
				App.body(App.send(App.request("/sign/fileWithComp?file=" + file + ".missing")), 200));
	}

	@Test
	void signStringToFile() throws Exception {
		configure(false);
		// The test reads the signature back from this fixed name. Off Windows, java.io.File takes
		// it as a relative file name in the working directory.
		File file = new File("D:\\signatureFile.txt");
		try {
			App.body(App.post("/sign/stringToFile?attached=true", "to file"), 200);
			App.verify(new String(Files.readAllBytes(file.toPath())), "to file".getBytes(), true, certificate);
		} finally {
			// Deleted in finally, so that a later run cannot read an old signature.
			file.delete();
		}
	}

	@Test
	void signingErrorsAnswer500() throws Exception {
		// Choosing the EC key pair succeeds, but signing with it answers 500.
		File ec = App.keyPair(App.HOME.resolve("ec.p12"), "EC", "secret");
		CompletableFuture<HttpResponse<String>> response = App.post("/sign/string", "hello");
		choosePfx(ec, false);
		assertEquals("Error occurred while signing, Please make sure that e-Token is connected", App.body(response, 500));
		// A body that is not multipart makes /sign/file answer 500 with the general signing
		// message.
		assertEquals("Error occurred while signing", App.body(App.post("/sign/file", "not multipart"), 500));
	}
}
