package com.ixrotia.sam.nss.app;

import com.ixrotia.sam.nss.app.config.Configuration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Starts the NSS standalone utility: configuration first (the web interceptor reads nss.home),
 * then the web application, with AWT left on for the Swing dialogs.
 */
@SpringBootApplication(scanBasePackages = "com.ixrotia.sam.nss")
public class NssApplication {

	public static void main(String[] args) {
		Configuration.configure();
		new SpringApplicationBuilder(NssApplication.class).headless(false).run(args);
	}
}
