/*
 * Runs the program in the test JVM and talks to it over HTTP. Loading the class moves user.home to
 * a new temp folder before anything starts, so the program's NSS folder is made there. url()
 * starts one shared instance when first asked, while start() can add more instances on other
 * ports. request, send, post and body build a call, send it without waiting and check its status,
 * so a test can answer the Swing dialogs through Ui while the response is pending. keyPair and
 * certificate make and read a PKCS12 signer with keytool, and verify checks a CMS signature with
 * Bouncy Castle.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.ixrotia.sam.nss.app.NssApplication;

/**
 * Test helper: starts the program as its start class does, with user.home in a temp folder, calls
 * it over HTTP and checks its signatures.
 */
final class App {

	/**
	 * Set during class initialisation, so user.home already points at the temp folder when url()
	 * first starts the program and it reads that property.
	 */
	static final Path HOME = home();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Address of the shared instance; null until the first url() call.
	 */
	private static String url;

	private static Path home() {
		try {
			Path home = Files.createTempDirectory("nss-home");
			System.setProperty("user.home", home.toString());
			return home;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronized, so test threads that call at the same moment start the program only once.
	 */
	static synchronized String url() throws Exception {
		if (url == null) {
			url = start();
		}
		return url;
	}

	/** Starts one more instance of the program, on a free port, and returns its address. */
	static String start() throws Exception {
		int port;
		// Binding port 0 makes the OS pick a free port. The socket closes again so that the
		// program can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Uses the real main, so Configuration.configure runs again on every start.
		NssApplication.main(new String[] { "--server.port=" + port });
		return "http://127.0.0.1:" + port;
	}

	static HttpRequest.Builder request(String path) throws Exception {
		// 60 seconds leaves time to answer the dialogs that the request opens before the client
		// gives up.
		return HttpRequest.newBuilder(URI.create(url() + path)).timeout(Duration.ofSeconds(60));
	}

	static CompletableFuture<HttpResponse<String>> send(HttpRequest.Builder request) {
		// Not awaited here, so the caller can work the dialogs while the program holds the
		// request.
		return CLIENT.sendAsync(request.build(), BodyHandlers.ofString());
	}

	static CompletableFuture<HttpResponse<String>> post(String path, String text) throws Exception {
		return send(request(path).header("Content-Type", "text/plain").POST(BodyPublishers.ofString(text)));
	}

	/**
	 * Blocks until the response arrives. The body is the assertion message, so a wrong status
	 * shows the program's own reason.
	 */
	static String body(CompletableFuture<HttpResponse<String>> response, int status) throws Exception {
		HttpResponse<String> r = response.get();
		assertEquals(status, r.statusCode(), r.body());
		return r.body();
	}

	static void run(String... command) throws Exception {
		// The child shares the test's console, and a nonzero exit code fails the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** A PKCS12 file with one key pair, alias "signer", and its self-signed certificate. */
	static File keyPair(Path file, String algorithm, String password) throws Exception {
		// Self-signed, so the issuer and the subject are both "CN=Test Signer, O=Acme", valid for
		// 30 days.
		run("keytool", "-genkeypair", "-alias", "signer", "-keyalg", algorithm, "-dname", "CN=Test Signer, O=Acme",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password);
		return file.toFile();
	}

	static X509Certificate certificate(File p12, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			keyStore.load(in, password.toCharArray());
		}
		// KeyStore.getCertificate gives null when there is no "signer" entry.
		return (X509Certificate) keyStore.getCertificate("signer");
	}

	/** Checks a Base64 CMS signature of content against the certificate, attached or detached. */
	static void verify(String signature, byte[] content, boolean attached, X509Certificate certificate) throws Exception {
		// An attached signature carries the content, which must equal the input. A detached one
		// carries none, so it is parsed again with the content supplied. Only the first signer
		// info is checked.
		byte[] der = Base64.getDecoder().decode(signature);
		CMSSignedData signedData = new CMSSignedData(der);
		if (attached) {
			assertArrayEquals(content, (byte[]) signedData.getSignedContent().getContent());
		} else {
			assertNull(signedData.getSignedContent());
			signedData = new CMSSignedData(new CMSProcessableByteArray(content), der);
		}
		assertTrue(signedData.getSignerInfos().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}
}
