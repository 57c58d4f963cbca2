/*
 * Tests startup and the HTTP front of the program: the folders and system properties made under
 * the temp home, the /sysprop answers, the origin permission dialog and its remembered answers,
 * the CORS header and the version validator factory. The tests share the one instance from
 * App.url(). The origin test starts a second instance to show that remembered answers are read
 * back from disk.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import com.ixrotia.sam.nss.app.version.VersionValidator;
import com.ixrotia.sam.nss.app.version.VersionValidatorFactory;

class NssApplicationTest {

	@Test
	void startMakesTheNssFoldersAndKeyStoreAndServesOnLoopback() throws Exception {
		assertTrue(App.url().startsWith("http://127.0.0.1:"));
		Path nss = App.HOME.resolve("NSS");
		assertEquals(nss.toString(), System.getProperty("nss.home"));
		assertEquals(nss.resolve("logs").toString(), System.getProperty("nss.log"));
		assertEquals(nss.resolve("temp").toString(), System.getProperty("nss.temp"));
		assertTrue(Files.isDirectory(nss.resolve("logs")));
		// The nss-ssl file under temp must exist and must not be empty once the program has
		// started.
		assertTrue(Files.size(nss.resolve("temp").resolve("nss-ssl")) > 0);
		assertEquals(200, App.send(App.request("/sysprop")).get().statusCode());
	}

	@Test
	void syspropAnswersAllOneOrUnset() throws Exception {
		// Without prop, every system property comes back in one JSON object. With prop, only that
		// one comes back, and an unset name gets a fixed text as its value.
		assertTrue(App.body(App.send(App.request("/sysprop")), 200).contains("\"java.version\":"));
		assertEquals("{\"nss.home\":\"" + System.getProperty("nss.home") + "\"}",
				App.body(App.send(App.request("/sysprop?prop=nss.home")), 200));
		assertEquals("{\"no.such\":\"System Property not set\"}", App.body(App.send(App.request("/sysprop?prop=no.such")), 200));
	}

	private static CompletableFuture<HttpResponse<String>> fromOrigin(String base, String origin) {
		return App.send(HttpRequest.newBuilder(URI.create(base + "/sysprop?prop=nss.home")).header("Origin", origin));
	}

	@Test
	void originsAreAskedAndAlwaysChoicesAreKeptAcrossStarts() throws Exception {
		String base = App.url();
		// This origin gets 200 with no dialog to answer, unlike the origins below.
		assertEquals(200, fromOrigin(base, "https://tax.acme-services.example").get().statusCode());

		// Each request goes out before its dialog is answered, because the program holds the
		// response until the user picks a button.
		CompletableFuture<HttpResponse<String>> allowed = fromOrigin(base, "https://once.example");
		Ui.origin("Allow");
		App.body(allowed, 200);
		CompletableFuture<HttpResponse<String>> denied = fromOrigin(base, "https://deny.example");
		Ui.origin("Deny");
		assertEquals("User is not authorised to use the NSS utility", App.body(denied, 401));
		CompletableFuture<HttpResponse<String>> alwaysDenied = fromOrigin(base, "https://never.example");
		Ui.origin("Always Deny");
		App.body(alwaysDenied, 401);
		CompletableFuture<HttpResponse<String>> alwaysAllowed = fromOrigin(base, "https://always.example");
		Ui.origin("Always Allow");
		App.body(alwaysAllowed, 200);
		CompletableFuture<HttpResponse<String>> closed = fromOrigin(base, "https://closed.example");
		// Closing the confirm dialog without a choice is answered like Deny, with 401.
		Ui.close("Confirm", JOptionPane.class);
		App.body(closed, 401);

		// Only the Always answers are saved, one "origin=number" line each in the order given: 3
		// for Always Deny, 1 for Always Allow. The one-time answers and the closed dialog leave no
		// line.
		assertEquals(List.of("https://never.example=3", "https://always.example=1"),
				Files.readAllLines(App.HOME.resolve("NSS").resolve("Nss-website-permit.txt")));
		// No dialog is answered below, so the new instance must decide both origins from the saved
		// file alone, or the calls would time out.
		String next = App.start();
		App.body(fromOrigin(next, "https://never.example"), 401);
		App.body(fromOrigin(next, "https://always.example"), 200);
	}

	@Test
	void crossOriginRequestGetsTheAllowOriginHeader() throws Exception {
		HttpResponse<String> response = fromOrigin(App.url(), "https://app.acme-services.example").get();
		// The answer allows every origin with "*" rather than echoing the caller's origin.
		assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}

	@Test
	void versionValidatorFactoryHandsOutTheBean() throws Exception {
		// Started first, so the Spring context exists before the static factory is asked.
		App.url();
		assertTrue(VersionValidatorFactory.getInstance() instanceof VersionValidator);
	}
}
