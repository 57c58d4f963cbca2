/*
 * Tests signing with the USB e-Token store against a SoftHSM2 token. The test writes a SoftHSM2
 * config that points at a fresh token folder, sets up a token with PIN 1234 and imports a
 * keytool-made RSA key pair into it through SunPKCS11. It then signs the same string three times:
 * with a wrong PIN, with the right PIN after choosing the driver, and once more reusing the
 * pkcs11.cfg that the successful run leaves in the NSS folder.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The USB e-Token store, on a SoftHSM2 token that SOFTHSM2_CONF points at a fresh folder. */
class Pkcs11Test {

	/**
	 * The PKCS#11 library, given to keytool for the import and to the program when it asks for the
	 * driver.
	 */
	static final File DRIVER = new File("/usr/lib/softhsm/libsofthsm2.so");

	private static CompletableFuture<HttpResponse<String>> signWithToken(boolean askDriver, String pin) throws Exception {
		// Sent before the dialogs are answered; the program holds the response until they are
		// closed.
		CompletableFuture<HttpResponse<String>> response = App.post("/sign/string?attached=true", "token");
		Ui.storeType("USB e-Token", false);
		// The driver is asked for only while the NSS folder has no pkcs11.cfg.
		if (askDriver) {
			Ui.message("Please select the e-Token driver file");
			Ui.file(DRIVER);
		}
		Ui.password("Enter e-Token PIN", pin);
		return response;
	}

	@Test
	void eTokenSignsWithTheTokenKey() throws Exception {
		Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
		Path tokens = Files.createDirectories(App.HOME.resolve("tokens"));
		Files.createDirectories(conf.getParent());
		Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		// --free takes the first free slot, and the label, user PIN and SO PIN are all set here.
		App.run("softhsm2-util", "--init-token", "--free", "--label", "nss", "--pin", "1234", "--so-pin", "1234");
		// SunPKCS11 config for keytool's import only, naming the same library.
		Path p11 = Files.writeString(App.HOME.resolve("import.cfg"), "name = import\nlibrary = " + DRIVER + "\n");
		File pfx = App.keyPair(App.HOME.resolve("token-key.p12"), "RSA", "secret");
		App.run("keytool", "-importkeystore", "-srckeystore", pfx.toString(), "-srcstoretype", "PKCS12", "-srcstorepass",
				"secret", "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", "1234",
				"-addprovider", "SunPKCS11", "-providerarg", p11.toString());
		X509Certificate certificate = App.certificate(pfx, "secret");
		File cfg = App.HOME.resolve("NSS").resolve("pkcs11.cfg").toFile();
		// Removed so that the first run below must ask for the driver.
		cfg.delete();

		assertEquals("Error while loading keystore, Please make sure correct PIN is entered",
				App.body(signWithToken(true, "0000"), 500));
		// A wrong PIN leaves no pkcs11.cfg behind, so the next run asks for the driver again.
		assertFalse(cfg.exists());

		CompletableFuture<HttpResponse<String>> response = signWithToken(true, "1234");
		Ui.certificate();
		App.verify(App.body(response, 200), "token".getBytes(), true, certificate);
		// The config is kept only after a PIN that works.
		assertTrue(cfg.exists());

		// pkcs11.cfg is reused: no driver is asked for
		response = signWithToken(false, "1234");
		Ui.certificate();
		App.verify(App.body(response, 200), "token".getBytes(), true, certificate);
	}
}
