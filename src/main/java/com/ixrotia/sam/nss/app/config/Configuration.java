package com.ixrotia.sam.nss.app.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configuration {
	private static Logger logger = LogManager.getLogger();

	/**
	 * Order matters: addSystemProps must run before generateSslKeys, which builds its output path
	 * from nss.temp. Run earlier, that property is unset and the path would begin with the text
	 * "null". A look-and-feel failure is only logged, but any SSL setup failure stops
	 * configuration.
	 */
	public static void configure() {

		Configuration.logOsDetails();
		Configuration.addSystemProps();

		// config UI
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			logger.warn("Error during setting up native look and feel, will use java look and feel: {}",
					e.getMessage());
		}

		// config SSL context
		try {
			generateSslKeys();
			checkSslCert();
		} catch (Exception e) {
			logger.fatal("Error during SSL configuration", e);
			// ExceptionInInitializerError is an Error, so callers that catch only Exception will
			// not stop it.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void checkSslCert() throws Exception {
		logger.info("Checking the SSL certificate in OS keystore");
		KeyStore keyStore = null;

		if (isWindows()) {
			// for windows, we use the system keystore
			keyStore = KeyStore.getInstance("windows-root");
			keyStore.load(null);
		}

		// The certificate is parsed on every platform before the non-Windows return, so bad
		// rootCert data fails configure everywhere.
		InputStream pubCertIs = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(rootCert));
		X509Certificate pubCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pubCertIs);
		BigInteger pubCertSNo = pubCert.getSerialNumber();

		// no OS keystore to check on other platforms
		if (keyStore == null) {
			return;
		}

		// A store entry counts as a match on serial number alone; issuer and key are not compared.
		Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
			if (certificate.getSerialNumber().equals(pubCertSNo)) {
				logger.info("Public key already in OS keystore, proceed..");
				return;
			}
		}
		
		// key not in keystore, prompt user to install
		logger.info("Public key not in keystore, prompting user to install..");
		// The alias is fixed, so a later install reuses "nsstrust". The windows-root store writes
		// entries through to the OS store, so no store() call follows.
		keyStore.setCertificateEntry("nsstrust", pubCert);
		logger.info("Public key installed in OS keystore");
	}

	private static boolean isWindows() {
		String osName = System.getProperty("os.name");
		// os.name reports values such as "Windows 10", hence the prefix match; a missing property
		// counts as non-Windows.
		if (osName != null && osName.startsWith("Windows")) {
			return true;
		}
		return false;
	}

	public static void logOsDetails() {
		logger.info("Operating System : {} {} {}",
				System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("sun.os.patch.level"));
		logger.info("Java Version : {}", System.getProperty("java.version"));
	}

	/**
	 * Builds NSS, NSS/logs and NSS/temp under user.home, e.g. "/home/a" gives "/home/a/NSS/logs".
	 * mkdir creates one level only, so the NSS folder must come first. The mkdir results are not
	 * checked, and the properties are set either way. An existing file at one of these paths
	 * passes the exists() test and is left in place.
	 */
	private static void addSystemProps() {
		String userHome = System.getProperty("user.home");
		String nssHome = userHome + File.separator + "NSS";
		String nssLog = nssHome + File.separator + "logs";
		String nssTemp = nssHome + File.separator + "temp";

		File nssHomeDir = new File(nssHome);
		File nssLogDir = new File(nssLog);
		File nssTempDir = new File(nssTemp);

		if (!nssHomeDir.exists()) {
			nssHomeDir.mkdir();
		}

		if (!nssLogDir.exists()) {
			nssLogDir.mkdir();
		}

		if (!nssTempDir.exists()) {
			nssTempDir.mkdir();
		}

		// generateSslKeys reads nss.temp, and other code may read these properties, so they are
		// set on every run.
		System.setProperty("nss.home", nssHome);
		System.setProperty("nss.log", nssLog);
		System.setProperty("nss.temp", nssTemp);

		logger.info("Using NSS Home: {}", nssHome);
		logger.info("Using NSS Log: {}", nssLog);
		logger.info("Using NSS Temp: {}", nssTemp);
	}

	private static final String jksKeystore = "/u3+7QAAAAIAAAABAAAAAQAHbnNzLXNzbAAAAaCIFKE+AAAFATCCBP0wDgYKKwYBBAEqAhEBAQUABIIE6V55UjU4THopAXeJX/5KF211Y/ztwMceUN1bBKTRWnlmh1A87wV3bbEgiPBisWamypNY/CtLDjTmzpGOQSf1BHmycWb2NdsWDNucYSxMQPwOab9heH6U+ZgLZ9Z+BlZxgPSuib5tnNdHT8/locPuFGNoFMdK7XrWBPGg07I2mDyr4cjP/XNDF5ZQVuyrgeFYvVqLpIaIOzpVoNT01Sri6t7Cf3mO2g97bJVY8wYc5hQH8ksjInFdu43w0gnhapmkQeoZ9oLA/eq7ju4z/empBCGroRCl593hKnYmMnHq2sO10IRrmQ1W+G598ePNYXC1khcrcvz321no+71y0fEniE8fxRt6mxGYgXvOr6dWAGFP46dI1PqYNHAkB5GOQi/gUSQTf7prdL81bidiK0qLlBBIOQokEx09j04XVdKjEo2Y7qqdnvLeH1a8rgl0SmnhbjYdu84W7zf7Kh8P7p6qP64tpYVXi/pqFLzXdrmLnc9rmNqUjUgZuwyK29pLsGmNGRZ2FixMavV3iMVs0hPVWhIjaPD6ULO7EYgwCDD1dmlcjM5TIx1sp6RNBGLOSQbWqpJ7pNJx21PA5HdmFseAH9Y510IbPpz1nQY/XD2sxP6SiSID5pjGFQeC8gcg+r/3Gtva9vzv3fS+POGM9HxEomC/r0NTzvhFTSOfNLae1bffTv1ZoQQP0WTyOF07C961BX6uiiWndrTp9Ls7Ei8Igs9OVSz+IhUxlAvn9xEDxwa4wy71UW6iiTnRjy/g3xTqtxn/Tk6yipZDy0yfYtyAxbyb/exonecO/2ZbeyERoSDMeT60jlf0ZtojFhwTT7SOA/4wEkQgB9JAddXtC/V1Qg/rF1fd9PxFxZ5/AhankUONgnL4oY5tpn588b7tn8wLrWoAy/eEBYwl1IokAyeRVuvOMC2Bb7YtNUf2AC0Ao67SQecyVZc1XbbtziS7UgQBb7lKfad+Mn4WFWSfnKl3Ta9sCnPJJteTxYHFqlxk4TfVJdwc3UDfkA9mdCrYSoa7A8ogoO5Xv65N0cQzLn+VuNR+9aSmm244rRi0jFHLTjjYZKXVvD33LU7ubXlH9YmxDdjl4OQQEQiLDkCpKnnBsfFu4LNZK5G6fNivmzx8m6ek2eTRV7t2X9zNx76pC+vBA0Wkp1Hl23CNNQPfZTmFznILVVTcmYHTvinh1CvRuE5lNEyOKfvU9ocROjtDsLagLtoNEbJdq0/X2I9OTXflO0b6NqSzmRkDbIOIFBnSt/RhaTyccfioo+1StjIeJgEArJhedxef6CBYhDaJP/Y0EV30FVWcaw7MhS8B26dEExpg4eWSxFEDJ5RiX7WlGPORLTjmRmoYoxJMB0UhTJn6N3djUT9X+6wFmGGt+uwE0t/s2s2cECuSJbYDzrBzX7mOXpjKXzNjus+kN3grvGGqcdNXrh62PEZG+RX6AqA22rKU+R3edaV9XgXw5oV2XZFIP8UwKzJEwjzsq4Ec/LXwaMqaocSfO8uIWxJm0wA+ZVFR7yfXfIn2b2cvagEgLJgIIekJoYYGUZ2/ctUmm5bl/qoHjP5hyeei+zczNS1Va+Zu1yr8ZfJJxnxqxhPzodX3H85ht1W4kh0aGRjehUxx7rsPvAjkyteoPcWSKzWh+9sQwn9fU8Xwrn+paEWphTZ4OagONdLrVP8OsAAAAAEABVguNTA5AAADizCCA4cwggJvoAMCAQICBCVby44wDQYJKoZIhvcNAQELBQAwZjELMAkGA1UEBhMCSU4xDjAMBgNVBAgTBVN0YXRlMREwDwYDVQQHEwhsb2NhbGl0eTEQMA4GA1UEChMHbnNzLXNzbDEQMA4GA1UECxMHbnNzLXNzbDEQMA4GA1UEAxMHbnNzLXNzbDAeFw0yNjA5MDkyMTMwNDhaFw0zNjA5MDYyMTMwNDhaMGYxCzAJBgNVBAYTAklOMQ4wDAYDVQQIEwVTdGF0ZTERMA8GA1UEBxMIbG9jYWxpdHkxEDAOBgNVBAoTB25zcy1zc2wxEDAOBgNVBAsTB25zcy1zc2wxEDAOBgNVBAMTB25zcy1zc2wwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCWQ5Tgj+4Y922IYp2FiUocO/2b57DWowSpWRhEl0LSiuzLde3T3GDCRMuNYvtRzlDfmZWwxD1R+9qi6VbLCuhy5S9uMZ0Pi2pcRTkQRlfmVv/4k40jZdVopmEnitJrR9KVpDXElvPG/iZkJVOL9Ycf6kRuB/m9WklhTcJuKItvfrS2hKloKD+rtVr2SjYuCl9nGFliV+1CfI5+tJHvJoG+ydGHpEAUwNdnCAYfljla9JzBO+QD9RCEVJkrmQ19tZYTiuQdvVSwn+SKT+Wefpx0D9kkTfw7xOPONC9b4gR+ZhCfQfw3w5+ShpNrexEhqR90gM5mgOHYxIU/ESqiIFgxAgMBAAGjPTA7MBoGA1UdEQQTMBGCCWxvY2FsaG9zdIcEfwAAATAdBgNVHQ4EFgQU1Xih1MaE41QlZV5JHp012TarLrIwDQYJKoZIhvcNAQELBQADggEBAEl/UulIPLdRDuRZemw3hdDxauv13N9rxSr+tubIRytj9XvtSfoqTyXOAkFZ+RzsvK1hg7hbiwp4jQewbrkOcUOwdZnrKP4BeLrq1JDrKP3uzu6yhUN+HkSgfNl2BHrgdksS+1hhqG2JGNWuVMo7bBKPtQN7mKRzznDOHoV6mUPc6Ek9l0tL9TcwyW19TI3WSkGfY8m4qewJVXvho1SpaZnvQALVVe45qwWCWnZOEQK+ZvTr79f32I0wURji/cdJmCL1AwizaRHmIf3ishM8vJrJnW0MP5o1UBEQIm3N364jD60S/RbyPEIFVt/J3djtfGLjbsbK5voKbes9VyywF5N04DVZCJBHRKj0Fw25xFQDEHVNxA==";

	/**
	 * Rewrites the nss-ssl file in nss.temp on every start, replacing any earlier copy with the
	 * embedded bytes unchanged.
	 */
	private static void generateSslKeys() throws IOException {
		byte[] data = DatatypeConverter.parseBase64Binary(jksKeystore);
		File jks = new File(System.getProperty("nss.temp") + File.separator + "nss-ssl");
		try (FileOutputStream fos = new FileOutputStream(jks)) {
			fos.write(data);
		}
	}

	/**
	 * Its serial number is what checkSslCert looks for in the Windows root store.
	 */
	private static final String rootCert = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tDQpNSUlEaHpDQ0FtK2dBd0lCQWdJRUpWdkxqakFOQmdrcWhraUc5dzBCQVFzRkFEQm1NUXN3Q1FZRFZRUUdFd0pKDQpUakVPTUF3R0ExVUVDQk1GVTNSaGRHVXhFVEFQQmdOVkJBY1RDR3h2WTJGc2FYUjVNUkF3RGdZRFZRUUtFd2R1DQpjM010YzNOc01SQXdEZ1lEVlFRTEV3ZHVjM010YzNOc01SQXdEZ1lEVlFRREV3ZHVjM010YzNOc01CNFhEVEkyDQpNRGt3T1RJeE16QTBPRm9YRFRNMk1Ea3dOakl4TXpBME9Gb3daakVMTUFrR0ExVUVCaE1DU1U0eERqQU1CZ05WDQpCQWdUQlZOMFlYUmxNUkV3RHdZRFZRUUhFd2hzYjJOaGJHbDBlVEVRTUE0R0ExVUVDaE1IYm5OekxYTnpiREVRDQpNQTRHQTFVRUN4TUhibk56TFhOemJERVFNQTRHQTFVRUF4TUhibk56TFhOemJEQ0NBU0l3RFFZSktvWklodmNODQpBUUVCQlFBRGdnRVBBRENDQVFvQ2dnRUJBSlpEbE9DUDdoajNiWWhpbllXSlNodzcvWnZuc05hakJLbFpHRVNYDQpRdEtLN010MTdkUGNZTUpFeTQxaSsxSE9VTitabGJERVBWSDcycUxwVnNzSzZITGxMMjR4blErTGFseEZPUkJHDQpWK1pXLy9pVGpTTmwxV2ltWVNlSzBtdEgwcFdrTmNTVzg4YitKbVFsVTR2MWh4L3FSRzRIK2IxYVNXRk53bTRvDQppMjkrdExhRXFXZ29QNnUxV3ZaS05pNEtYMmNZV1dKWDdVSjhqbjYwa2U4bWdiN0owWWVrUUJUQTEyY0lCaCtXDQpPVnIwbk1FNzVBUDFFSVJVbVN1WkRYMjFsaE9LNUIyOVZMQ2Y1SXBQNVo1K25IUVAyU1JOL0R2RTQ4NDBMMXZpDQpCSDVtRUo5Qi9EZkRuNUtHazJ0N0VTR3BIM1NBem1hQTRkakVoVDhSS3FJZ1dERUNBd0VBQWFNOU1Ec3dHZ1lEDQpWUjBSQkJNd0VZSUpiRzlqWVd4b2IzTjBod1IvQUFBQk1CMEdBMVVkRGdRV0JCVFZlS0hVeG9UalZDVmxYa2tlDQpuVFhaTnFzdXNqQU5CZ2txaGtpRzl3MEJBUXNGQUFPQ0FRRUFTWDlTNlVnOHQxRU81Rmw2YkRlRjBQRnE2L1hjDQozMnZGS3Y2MjVzaEhLMlAxZSsxSitpcFBKYzRDUVZuNUhPeThyV0dEdUZ1TENuaU5CN0J1dVE1eFE3QjFtZXNvDQovZ0Y0dXVyVWtPc28vZTdPN3JLRlEzNGVSS0I4MlhZRWV1QjJTeEw3V0dHb2JZa1kxYTVVeWp0c0VvKzFBM3VZDQpwSFBPY000ZWhYcVpROXpvU1QyWFMwdjFOekRKYlgxTWpkWktRWjlqeWJpcDdBbFZlK0dqVktscG1lOUFBdFZWDQo3am1yQllKYWRrNFJBcjVtOU92djEvZllqVEJSR09MOXgwbVlJdlVEQ0xOcEVlWWgvZUt5RXp5OG1zbWRiUXcvDQptalZRRVJBaWJjM2ZyaU1QclJMOUZ2SThRZ1ZXMzhuZDJPMThZdU51eHNybStncHQ2ejFYTExBWGt3PT0NCi0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0NCg";
}
