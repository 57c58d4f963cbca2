/*
 * Stand-in for the Windows certificate stores, for trying and testing the program off Windows; it
 * is not part of the program. A JCA provider serving the KeyStore types Windows-MY and
 * Windows-ROOT, each kept in a PKCS12 file (Windows-MY.p12, Windows-ROOT.p12, password
 * "changeit") in the folder that the system property windows.stores names. Like the Windows
 * stores it loads with no stream and no password, hands keys out for a null password and writes
 * each new certificate entry through to its file. Register it from outside, with this class on
 * the class path and -Djava.security.properties=stubs/windows.security. Only the members that the
 * program calls are served.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public class WindowsStores extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsStores() {
		super("WindowsStores", "1.0", "Stand-in for the Windows-MY and Windows-ROOT key stores");
		put("KeyStore.Windows-MY", My.class.getName());
		put("KeyStore.Windows-ROOT", Root.class.getName());
	}

	public static class My extends Store {
		public My() {
			super("Windows-MY");
		}
	}

	public static class Root extends Store {
		public Root() {
			super("Windows-ROOT");
		}
	}

	static class Store extends KeyStoreSpi {

		private static final char[] PASSWORD = "changeit".toCharArray();
		private final File file;
		private final KeyStore p12;

		Store(String name) {
			file = new File(System.getProperty("windows.stores"), name + ".p12");
			p12 = call(() -> KeyStore.getInstance("PKCS12"));
		}

		private static <T> T call(Callable<T> action) {
			try {
				return action.call();
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			call(() -> {
				try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
					p12.load(in, PASSWORD);
				}
				return null;
			});
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(p12::aliases);
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> p12.getCertificate(alias));
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return call(() -> p12.getKey(alias, PASSWORD));
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			p12.setCertificateEntry(alias, cert);
			call(() -> {
				try (OutputStream out = new FileOutputStream(file)) {
					p12.store(out, PASSWORD);
				}
				return null;
			});
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
