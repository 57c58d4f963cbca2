/*
 * A Swing window in which the user chooses where the signing key lives (the Windows key store, a
 * PKCS#11 token, or a PFX/P12 file), unlocks that store and picks a certificate, producing a
 * SignerConfig. The outcome is published through a volatile state string that starts as
 * in-progress and ends as done, cancelled or error, with an error message alongside. Callers poll
 * that state from another thread and fetch the config only once it is done. setPostSelectionDtls
 * loads the chosen store and hands certificate choice to CertificateSelector, then
 * setUpSignerConfig fills the config and closes the window. A remembered store type in a static
 * field lets getInstance skip the window and run the flow directly.
 */
package com.ixrotia.sam.nss.signer.cfg;

import com.ixrotia.sam.nss.signer.api.SignerConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class StoreTypeSelector extends JFrame {

	private static final Logger logger = LogManager.getLogger();
	private static final long serialVersionUID = -9146952286127935091L;

	public static final String STORETYPE_WINDOWS_MY = "WINDOWS-MY";
	public static final String STORETYPE_PKCS11 = "PKCS11";
	public static final String STORETYPE_PKCS12 = "PKCS12";
	/**
	 * State codes are compared with equals by pollers, and only the done state lets
	 * getSignerConfig return a config.
	 */
	public static final String CONFIG_STATE_IN_PROGRESS = "I";
	public static final String CONFIG_STATE_DONE = "D";
	public static final String CONFIG_STATE_CANCELLED = "C";
	public static final String CONFIG_STATE_ERROR = "E";

	/**
	 * Insertion order is kept, so the combo box lists the labels in the order put below and starts
	 * with "Windows Keystore" selected. The values are the type names passed to
	 * KeyStore.getInstance.
	 */
	private static final Map<String, String> STORE_TYPE_MAP = new LinkedHashMap<>();

	static {
		STORE_TYPE_MAP.put("Windows Keystore", STORETYPE_WINDOWS_MY);
		STORE_TYPE_MAP.put("USB e-Token", STORETYPE_PKCS11);
		STORE_TYPE_MAP.put("Pfx / P12 File", STORETYPE_PKCS12);
	}
	
	/**
	 * Replaced on every getInstance call, so each call yields a new selector rather than reusing
	 * the previous one.
	 */
	private static StoreTypeSelector instance;
	
	/**
	 * Set when the user ticks the checkbox and presses OK. Once it is non-empty, later instances
	 * load this store type directly without showing the chooser.
	 */
	public static String remSelType;
	
	public static StoreTypeSelector getInstance() {
		// With a remembered type, the one-argument constructor runs the whole flow synchronously
		// in the calling thread. Otherwise the window is shown, and the flow starts only when OK
		// is pressed.
		if (null != remSelType && !"".equals(remSelType)) {			
			instance = new StoreTypeSelector(remSelType);
		}
		else {
			instance = new StoreTypeSelector();
		}
		return instance;
	}

	private JPanel contentPanel;
	private final JComboBox<String> storeTypeComboBox;
	private JButton okBtn;
	private JCheckBox remSelChkBx;
	private SignerConfig signerConfig;
	/**
	 * Written by event handlers on the Swing thread and read by polling threads, which is why
	 * these fields are volatile.
	 */
	private volatile String configState;
	private volatile String configError;
	private volatile boolean checkboxFlag;
	

	private StoreTypeSelector() {
		logger.debug("Initializing store type selector");
		checkboxFlag = false;
		configState = CONFIG_STATE_IN_PROGRESS;
		// prepare window for showing to end user
		contentPanel = new JPanel(new BorderLayout());
		JPanel midPanel = new JPanel();
		midPanel.setSize(new Dimension(50, 30));
		JPanel endPanel = new JPanel();
		okBtn = new JButton("Ok");
		okBtn.setMaximumSize(new Dimension(80, 20));
		remSelChkBx = new JCheckBox("Remember selected store type");
		super.setTitle("Select Store Type");
		super.setLocation(300, 300);
		super.setSize(250, 200);
		// The combo items are display labels; STORE_TYPE_MAP translates the selected label back to
		// a store type.
		storeTypeComboBox = new JComboBox<String>(STORE_TYPE_MAP.keySet().toArray(new String[STORE_TYPE_MAP.size()]));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(storeTypeComboBox, BorderLayout.NORTH);
		endPanel.setBorder(new EmptyBorder(50, 25, 50, 30));
		endPanel.add(remSelChkBx, BorderLayout.CENTER);
		endPanel.add(okBtn, BorderLayout.SOUTH);
		contentPanel.add(midPanel);
		contentPanel.add(endPanel);
		
		// Mirrors the checkbox into a volatile flag that the OK handler reads.
		remSelChkBx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (remSelChkBx.isSelected()) {
					checkboxFlag = true;
				} else {
					checkboxFlag = false;
				}

			}
		});

		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (checkboxFlag) {
					String selectedItem = (String) storeTypeComboBox
							.getSelectedItem();
					logger.info("Check box selected to retain the value : "
							+ selectedItem);
					String selectedItemStoreType = STORE_TYPE_MAP
							.get(selectedItem);
					// Kept for the life of the JVM through the static field. It is also written,
					// Base64-encoded, to nss-storeselect.txt in the directory named by system
					// property nss.temp, replacing any earlier file. A write failure is only
					// logged and does not stop configuration.
					remSelType = selectedItemStoreType;
					File selectionFile = new File(
							System.getProperty("nss.temp") + File.separator
									+ "nss-storeselect.txt");

					if (selectionFile.exists()) {
						selectionFile.delete();
					}
					
					try {
						FileOutputStream writer = new FileOutputStream(
								selectionFile);
						writer.write(Base64
								.encode(selectedItemStoreType.getBytes()));
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
						logger.error(
								"Error writing selected store type to file", e);
					}
				}

				// Runs store loading inside the click handler; setPostSelectionDtls never reads
				// the event argument.
				setPostSelectionDtls(evt);
			}
		});
		super.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				logger.warn("Store type selector dialog closed by end user");
				// The state is set before throwing, so a polling caller sees the cancellation even
				// though the exception only ends this event's handling.
				configState = CONFIG_STATE_CANCELLED;
				throw new RuntimeException(
						"Configuariton cancelled by end user");
			}
		});
		super.getContentPane().add(contentPanel);
		super.setVisible(true);
		// An icon that fails to load is ignored and does not stop the dialog.
		try {
			super.setIconImage(ImageIO.read(StoreTypeSelector.class
					.getResourceAsStream("/nsdl-icon.png")));
		} catch (Exception ex) {
		}
		super.toFront();
		// dialog box has been initialized and shown to end user
		logger.debug("Store type initialized and shown to end user");
	}
	
	/**
	 * Used for a remembered store type. No window content is built and the combo box stays null,
	 * so setPostSelectionDtls must take its remSelType branch; it does, because getInstance calls
	 * this only when that static field is non-empty. The parameter is not read; the static field
	 * is.
	 */
	private StoreTypeSelector(final String remSelType) {
		logger.debug("Initializing store type selector on basis of Checkbox selection");
		storeTypeComboBox = null;
		configState = CONFIG_STATE_IN_PROGRESS;
		setPostSelectionDtls(null);
	}

	/**
	 * The store password is used again here to extract the private key; for the Windows store it
	 * is null.
	 */
	private final void setUpSignerConfig(String storeType, KeyStore keystore,
			String alias, char[] storePass) throws KeyStoreException,
			UnrecoverableKeyException, NoSuchAlgorithmException {
		logger.debug("Selecting certificate from ");

		// All fields are filled before configState becomes done below. Because configState is
		// volatile, a thread that sees done also sees this config fully set.
		this.signerConfig = new SignerConfig();
		this.signerConfig.setStoreType(storeType);
		this.signerConfig.setKeystore(keystore);
		this.signerConfig.setAlias(alias);
		this.signerConfig.setPrivateKey((PrivateKey) keystore.getKey(alias,
				storePass));
		X509Certificate certificate = (X509Certificate) keystore
				.getCertificate(alias);
		this.signerConfig
				.setIssuerDN(certificate.getIssuerDN().toString());
		logger.info("Retrived Issuer DN {}", this.signerConfig.getIssuerDN());
		this.signerConfig.setSubjectDN(certificate.getSubjectDN()
				.toString());
		logger.info("Retrived Subject DN {}",
				this.signerConfig.getSubjectDN());
		// Uses the same hexadecimal serial form as the certificate table.
		this.signerConfig.setSerialNo(certificate.getSerialNumber()
				.toString(16));
		logger.info("Retrived Serial Number {}",
				this.signerConfig.getSerialNo());

		// configuration is set and window can be closed now
		configState = CONFIG_STATE_DONE;
		logger.info("Config state changed to {}", configState);
		// Closes the selector window; in the remembered path that window was never shown.
		super.dispose();

	}

	/**
	 * Loads the keystore of the selected (or remembered) store type and lets
	 * the user pick the signing certificate
	 */
	public void setPostSelectionDtls(final ActionEvent evt) {
		
		// A remembered type takes priority over the combo box; in the remembered path the combo
		// box is null and must not be touched.
		String selectedItemStoreType = "";
		if (null != remSelType && !"".equals(remSelType)) {
			selectedItemStoreType = remSelType;
		} else {

			String selectedItem = (String) storeTypeComboBox.getSelectedItem();

			selectedItemStoreType = STORE_TYPE_MAP.get(selectedItem);
		}

		logger.info("Ok button clicked on store type selctor with option: {}",
				selectedItemStoreType);
		try {
			if (STORETYPE_WINDOWS_MY.equals(selectedItemStoreType)) {
				KeyStore keystore = KeyStore
						.getInstance(STORETYPE_WINDOWS_MY);
				// The Windows store is loaded with no stream or password, and its key is later
				// fetched with a null password as well.
				keystore.load(null);
				String alias = CertificateSelector
						.showCertificateSelectionDialog(keystore, null);
				setUpSignerConfig(selectedItemStoreType, keystore, alias,
						null);
			} else if (STORETYPE_PKCS11.equals(selectedItemStoreType)) {
				// The PKCS#11 provider configuration is kept at nss.home/pkcs11.cfg. Once written,
				// it is reused on later runs without asking for the driver again.
				File pkcs11CfgFile = new File(System.getProperty("nss.home")
						+ File.separator + "pkcs11.cfg");
				if (!pkcs11CfgFile.exists()) {
					// pkcs11 configuration is not present, ask user for driver
					// and write new config file
					JFileChooser chooser = new JFileChooser(
							"C:\\Windows\\System32");
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setMultiSelectionEnabled(false);
					JOptionPane
							.showMessageDialog(null,
									"Please select the e-Token driver file");
					int option = chooser.showOpenDialog(null);
					// Returns after marking the state cancelled; nothing is thrown, so the general
					// catch below does not turn this into an error.
					if (option != JFileChooser.APPROVE_OPTION) {
						configState = CONFIG_STATE_CANCELLED;
						configError = "No driver for e-Token selected";
						logger.warn("No driver for e-Token selected");
						return;
					}
					logger.debug("Driver file selected {}",
							chooser.getSelectedFile());
					File driverFile = chooser.getSelectedFile();
					FileWriter writer = new FileWriter(pkcs11CfgFile);
					// Writes two lines in the SunPKCS11 configuration format: a provider name and
					// the absolute path of the chosen driver library.
					writer.write("name = eTokenAccelerator");
					writer.write(System.getProperty("line.separator"));
					writer.write("library = " + driverFile.getAbsolutePath());
					writer.close();
					logger.info("written the PKCS11 config file");
				}
				// PKCS11 config file is present
				try {
					// configure returns a new provider bound to this config file. It is registered
					// so that KeyStore.getInstance("PKCS11") can find it.
					Provider sunPkcs11Provider = Security.getProvider("SunPKCS11")
							.configure(pkcs11CfgFile.getAbsolutePath());
					Security.addProvider(sunPkcs11Provider);
				} catch (ProviderException ex) {
					// The config file is removed on failure, so the next attempt asks for the
					// driver again.
					pkcs11CfgFile.delete();
					pkcs11CfgFile.deleteOnExit();
					configState = CONFIG_STATE_ERROR;
					configError = "Error during configuration, make sure correct driver is selected";
					logger.error("Error during configuration", ex);
					return;
				}

				// PKCS11 provider registered, prompt user for e-Token pin
				logger.debug("PKCS11 provider registered, prompting for e-Token PIN");
				JPasswordField pf = new JPasswordField();
				int option = JOptionPane.showConfirmDialog(null, pf,
						"Enter e-Token PIN", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
				if (option == JOptionPane.OK_OPTION) {
					char[] etokenPass = pf.getPassword();
					logger.info(
							"Password entered by user, initializing keystore");
					try {
						KeyStore keystore = KeyStore.getInstance(STORETYPE_PKCS11);
						// A token is loaded with no stream; the PIN serves as the load password
						// and is reused to read the private key.
						keystore.load(null, etokenPass);
						String alias = CertificateSelector
								.showCertificateSelectionDialog(keystore,
										etokenPass);
						setUpSignerConfig(selectedItemStoreType, keystore,
								alias, etokenPass);
						return;
					} catch (IOException ex) {
						// An IOException from load is treated as a wrong PIN. The config file is
						// also removed, so the driver is asked for again next time.
						pkcs11CfgFile.delete();
						pkcs11CfgFile.deleteOnExit();
						logger.error(
								"Keystore exception while loading PKCS11 keysotore, wrong pin entered",
								ex);
						configState = CONFIG_STATE_ERROR;
						configError = "Error while loading keystore, Please make sure correct PIN is entered";
						return;
					} catch (KeyStoreException ex) {
						pkcs11CfgFile.delete();
						pkcs11CfgFile.deleteOnExit();
						logger.error(
								"Keystore exception while loading PKCS11 keysotore",
								ex);
						configState = CONFIG_STATE_ERROR;
						configError = "Error while loading keystore, Please ensure valid certificate is present and correct password entered";
						return;
					}
				} else {
					// cancelled by end user
					configState = CONFIG_STATE_CANCELLED;
					// Thrown inside the surrounding try, so the final catch records it as an error
					// state with this message instead of leaving the state cancelled.
					throw new RuntimeException(
							"Configuariton cancelled by end user");
				}

			} else if (STORETYPE_PKCS12.equals(selectedItemStoreType)) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(false);
				JOptionPane.showMessageDialog(null, "Please select the pfx file");
				int option = chooser.showOpenDialog(null);
				if (option == JFileChooser.APPROVE_OPTION) {
					File pfxFile = chooser.getSelectedFile();
					JPasswordField pf = new JPasswordField();
					option = JOptionPane.showConfirmDialog(null, pf,
							"Enter PFX password",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.PLAIN_MESSAGE);
					if (option == JOptionPane.OK_OPTION) {
						char[] pfxPass = pf.getPassword();
						try {
							KeyStore keystore = KeyStore
									.getInstance(STORETYPE_PKCS12);
							// The stream is closed once load finishes. A wrong password surfaces
							// from load as an IOException, which ends in the general catch below.
							try (FileInputStream fis = new FileInputStream(pfxFile)) {
								keystore.load(fis, pfxPass);
							}
							String alias = CertificateSelector
									.showCertificateSelectionDialog(keystore,
											pfxPass);
							setUpSignerConfig(selectedItemStoreType, keystore,
									alias, pfxPass);
							return;
						} catch (KeyStoreException ex) {
							logger.error(
									"Keystore exception while loading PKCS12 keysotore",
									ex);
							configState = CONFIG_STATE_ERROR;
							configError = "Error while loading keystore, Please ensure valid certificate is present and correct password entered";
							return;
						}
					} else {
						configState = CONFIG_STATE_CANCELLED;
						// Like the other cancellations in this try, this ends in the general catch
						// below and is recorded as an error state with this message.
						throw new RuntimeException(
								"Configuration cancelled by end user");
					}

				} else {
					configState = CONFIG_STATE_CANCELLED;
					throw new RuntimeException(
							"Configuration cancelled by end user");
				}
			}
		} catch (Exception ex) {
			configState = CONFIG_STATE_ERROR;
			configError = ex.getMessage();
			logger.error("Error during configuration", ex);
			return;
		}

	}

	/**
	 * Public methods to query configuration state and get {@link SignerConfig}
	 * object
	 */
	public SignerConfig getSignerConfig() {
		// Rejects reads before the done state, so callers should poll getConfigState first.
		if (!configState.equals(CONFIG_STATE_DONE)) {
			throw new RuntimeException("Not configured yet");
		} else {
			return signerConfig;
		}
	}

	public String getConfigState() {
		return configState;
	}

	public String getConfigError() {
		return configError;
	}

}
