/*
 * Lists the signing candidates from an already loaded key store in a Swing table and returns the
 * alias the user picks. An alias is kept only if it has a certificate within its validity period
 * and its key lookup with the given password returns non-null; expired or not-yet-valid
 * certificates are logged and left out. Each kept entry adds a table row and, in the same order,
 * an entry in a parallel alias list, so the selected row index maps straight back to an alias.
 * Having no usable entry, cancelling, or choosing no row ends in a SignerException, and any other
 * failure is wrapped in one.
 */
package com.ixrotia.sam.nss.signer.cfg;

import com.ixrotia.sam.nss.signer.exception.SignerException;
import com.ixrotia.sam.nss.signer.util.SignerUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateSelector {

	private static Logger logger = LogManager.getLogger();

	public static String showCertificateSelectionDialog(KeyStore keystore,
			char[] storePass) throws SignerException {
		logger.debug("Initializing certificate selector");
		try {
			// List all certificates, check them for validity and populate cert
			// viewer table
			Enumeration<String> aliases = keystore.aliases();
			// map of alias to certificate
			Map<String, X509Certificate> certs = new HashMap<>();
			// The frame is only a visible window behind the confirm dialog and is disposed as soon
			// as that dialog returns.
			JFrame jFrame = new JFrame();
			// Filled in step with the table rows below; the final lookup by row index is correct
			// only while both keep the same order.
			List<String> aliasesList = new ArrayList<>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				logger.info("Read and alias {}", alias);
				X509Certificate cert = (X509Certificate) keystore
						.getCertificate(alias);
				// an entry without a certificate, such as a secret key, is skipped
				if (cert == null) {
					continue;
				}
				logger.info("Issuer DN for alias {} is {}", alias, cert
						.getIssuerDN().toString());
				try {
					// Throws for an expired or not-yet-valid certificate, and the catches below
					// then skip the alias without adding it to the map.
					cert.checkValidity();
					// For the Windows key store the caller passes a null password here.
					Key priv = keystore.getKey(alias, storePass);
					// Create map of aliases and certificates for view
					if (priv == null && !(priv instanceof PrivateKey)) {
						logger.warn("Alias {} doesn't contain a valid private key");
						continue;
					}
					certs.put(alias, cert);
				} catch (CertificateExpiredException e) {
					logger.warn(
							"Certificate with alias {} is exired on {}",
							cert.getNotAfter(), e);
				} catch (CertificateNotYetValidException e) {
					logger.warn(
							"Certificate with alias {} wil be valid from {}",
							cert.getNotBefore(), e);
				}
			}
			if (certs.isEmpty()) {
				logger.error("Cert map is empty, throwing exception");
				throw new SignerException(
						"No valid signing certificate present in selected keystore",
						true);

			}
			JTable certViewTable = new JTable();
			DefaultTableModel model = new DefaultTableModel() {
				private static final long serialVersionUID = -7967344992420139442L;

				@Override
				public boolean isCellEditable(int row, int column) {
					// Users can only select rows, not edit the displayed certificate details.
					return false; // make entire table non-editable
				}
			};
			model.setColumnIdentifiers(new Object[] { "Issuing Authority",
					"Serial Number", "Valid Upto", "DSC Owner" });
			certViewTable.setToolTipText("Expired certificates are not shown");
			certViewTable.setShowGrid(true);
			// Turn off auto-resizing so that we can set column sizes
			certViewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// HashMap iteration order is unspecified, so row order can change between runs;
			// aliasesList records whatever order is used here.
			for (String al : certs.keySet()) {
				X509Certificate c = certs.get(al);
				String issuingAuthority = (String) SignerUtils
						.parseIssuerDnString(c.getIssuerDN().toString()).get(
								"CN");
				// The serial is shown in hexadecimal, so a serial of 255 appears as "ff".
				String serialNum = c.getSerialNumber().toString(16);
				// Formatted as day, abbreviated month, four-digit year and 24-hour time, using the
				// default locale and time zone.
				String validUpto = new SimpleDateFormat("dd MMM yyyy HH:mm:ss")
						.format(c.getNotAfter());
				String dscOwner = (String) SignerUtils.parseIssuerDnString(
						c.getSubjectDN().toString()).get("CN");
				aliasesList.add(al);
				model.addRow(new Object[] { issuingAuthority, serialNum,
						validUpto, dscOwner });
			}
			certViewTable.setModel(model);
			certViewTable.getColumnModel().getColumn(0).setMinWidth(200);
			certViewTable.getColumnModel().getColumn(1).setMinWidth(50);
			certViewTable.getColumnModel().getColumn(2).setMinWidth(150);
			certViewTable.getColumnModel().getColumn(3).setMinWidth(200);

			JPanel contentPanel = new JPanel(new BorderLayout());
			JScrollPane scrollPane = new JScrollPane(certViewTable);
			scrollPane.setPreferredSize(new Dimension(600, 150));

			jFrame.getContentPane().add(contentPanel);
			jFrame.setTitle("Select Signing Certificate");
			jFrame.setLocation(450, 300);
			jFrame.setVisible(true);
			try {
				jFrame.setIconImage(ImageIO.read(StoreTypeSelector.class
						.getResourceAsStream("/nsdl-icon.png")));
			} catch (Exception ex) {
			}
			jFrame.toFront();
			// The scroll pane holding the table is passed as the dialog's message, so the user
			// selects inside the modal dialog and the selection is read from the table after it
			// closes.
			int option = JOptionPane.showConfirmDialog(contentPanel,
					scrollPane, "Select Signing Certificate",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			jFrame.dispose();
			// if no option selected, throw exception
			if (option != JOptionPane.OK_OPTION) {
				throw new SignerException(
						"Configuration cancelled by end user", true);
			}

			// Returns -1 when OK was pressed without a row being selected.
			int row = certViewTable.getSelectedRow();
			// no selection done
			if (row == -1) {
				JOptionPane
						.showMessageDialog(null, "No DSC selected", "Error!",
								JOptionPane.WARNING_MESSAGE);
				throw new SignerException("No DSC selected", true);
			}

			return aliasesList.get(row);

		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure leaves with its message, and its cause kept.
			throw (SignerException) new SignerException(e.getMessage()).initCause(e);
		}
	}

}
