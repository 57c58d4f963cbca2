/*
 * Tests the Windows Keystore choice and the root certificate setup. The Windows-MY and
 * Windows-ROOT key store types are backed here by PKCS12 files in the folder that the
 * windows.stores property names. The first test signs with a key pair written to Windows-MY.p12.
 * The second sets os.name to a Windows name and runs Configuration.configure twice. It checks that
 * Windows-ROOT then holds only the alias nsstrust, and that the second run leaves the file
 * unchanged byte for byte.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixrotia.sam.nss.app.config.Configuration;

/** The Windows certificate stores, served here by the stand-in in stubs/. */
class WindowsStoreTest {

	static Path stores;

	@BeforeAll
	static void stores() throws Exception {
		stores = Files.createDirectories(App.HOME.resolve("windows"));
		// Set before any store is loaded, since each store reads this property when it is built.
		System.setProperty("windows.stores", stores.toString());
	}

	@Test
	void windowsKeystoreSignsWithItsKey() throws Exception {
		File my = App.keyPair(stores.resolve("Windows-MY.p12"), "RSA", "changeit");
		CompletableFuture<HttpResponse<String>> response = App.post("/sign/string?attached=true", "windows");
		Ui.storeType("Windows Keystore", false);
		// This store type asks for no file or password; only the certificate table is answered.
		Ui.certificate();
		App.verify(App.body(response, 200), "windows".getBytes(), true, App.certificate(my, "changeit"));
	}

	@Test
	void startOnWindowsInstallsTheRootCertificateOnce() throws Exception {
		// Makes sure the normal first start has run before configure is called again.
		App.url();
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			Configuration.configure();
			Path root = stores.resolve("Windows-ROOT.p12");
			KeyStore store = KeyStore.getInstance("Windows-ROOT");
			store.load(null);
			assertEquals(List.of("nsstrust"), Collections.list(store.aliases()));
			byte[] installed = Files.readAllBytes(root);
			Configuration.configure();
			assertArrayEquals(installed, Files.readAllBytes(root));
		} finally {
			// Restored in finally, so later tests see the real system name.
			System.setProperty("os.name", os);
		}
	}
}
