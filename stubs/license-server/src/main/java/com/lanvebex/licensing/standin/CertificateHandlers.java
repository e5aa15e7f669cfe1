// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IManageSSLCertificates;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The server's custom SSL certificate: installed from certificate files and the password that
 * protects the key (a PKCS#12 key store, or PEM certificates with a PKCS#8 key, plain or
 * encrypted), kept with its key, reported on Connect (hasCustomCertificate), uninstalled.
 * Return codes: 0 done, 1 certificate files refused, 2 no custom certificate to uninstall.
 */
final class CertificateHandlers {
	private CertificateHandlers() {
	}

	/** An installed certificate: its chain (the server's own first) and its private key. */
	static final class Installed {
		final X509Certificate[] chain;
		final PrivateKey key;

		Installed(X509Certificate[] chain, PrivateKey key) {
			this.chain = chain;
			this.key = key;
		}
	}

	private static final Map<LicenseServer, Installed> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());

	static void register(LicenseServer server) {
		server.changes(IManageSSLCertificates.class, CertificateHandlers::manage);
	}

	static void manage(Request r) {
		LicenseServer server = r.server;
		if (Boolean.TRUE.equals(r.get("Uninstall"))) {
			if (INSTALLED.remove(server) == null) {
				r.put("ReturnCode", 2);
				return;
			}
			server.customCertificate = false;
			server.log.add("custom SSL certificate uninstalled by " + r.session.host);
			r.put("ReturnCode", 0);
			return;
		}
		byte[][] files = (byte[][]) r.get("Certificates");
		String password = (String) r.get("Password");
		Installed installed;
		try {
			installed = read(files == null ? new byte[0][] : files, password == null ? new char[0] : password.toCharArray());
		} catch (GeneralSecurityException | java.io.IOException | RuntimeException e) {
			server.log.add("SSL certificate refused: " + e.getMessage());
			r.put("ReturnCode", 1);
			return;
		}
		INSTALLED.put(server, installed);
		server.customCertificate = true;
		X509Certificate c = installed.chain[0];
		server.log.add("custom SSL certificate installed by " + r.session.host + ": " + c.getSubjectX500Principal().getName() + ", valid until "
				+ c.getNotAfter());
		r.put("ReturnCode", 0);
		r.afterAnswer(() -> MailHandlers.notifyEvents(server));
	}

	/** @return the certificate that expires, for the mail event that watches it */
	static List<MailHandlers.Expiring> expiring(LicenseServer server) {
		List<MailHandlers.Expiring> list = new ArrayList<>();
		Installed installed = INSTALLED.get(server);
		if (installed != null) {
			X509Certificate c = installed.chain[0];
			list.add(new MailHandlers.Expiring(c.getSerialNumber().toString(16),
					c.getSubjectX500Principal().getName() + " expires on " + c.getNotAfter(), c.getNotAfter().getTime()));
		}
		return list;
	}

	/**
	 * Reads the files: PEM text (certificates, then a private key) or one PKCS#12 key store; the
	 * key must open with the password, match the first certificate, and that one be valid now.
	 */
	static Installed read(byte[][] files, char[] password) throws GeneralSecurityException, java.io.IOException {
		if (files.length == 0)
			throw new GeneralSecurityException("no certificate file");
		List<X509Certificate> chain = new ArrayList<>();
		PrivateKey key = null;
		for (byte[] file : files) {
			String text = new String(file, StandardCharsets.ISO_8859_1);
			if (text.contains("-----BEGIN ")) {
				Matcher m = PEM.matcher(text);
				while (m.find()) {
					byte[] der = Base64.getMimeDecoder().decode(m.group(2));
					switch (m.group(1)) {
					case "CERTIFICATE":
						chain.add(certificate(der));
						break;
					case "PRIVATE KEY":
						key = privateKey(new PKCS8EncodedKeySpec(der));
						break;
					case "ENCRYPTED PRIVATE KEY":
						key = decrypt(new EncryptedPrivateKeyInfo(der), password);
						break;
					default:
						throw new GeneralSecurityException("unsupported PEM block " + m.group(1));
					}
				}
			} else {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(new ByteArrayInputStream(file), password);
				for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
					String alias = aliases.nextElement();
					if (!store.isKeyEntry(alias))
						continue;
					Key k = store.getKey(alias, password);
					if (k instanceof PrivateKey) {
						key = (PrivateKey) k;
						for (Certificate c : store.getCertificateChain(alias))
							chain.add((X509Certificate) c);
						break;
					}
				}
			}
		}
		if (chain.isEmpty())
			throw new GeneralSecurityException("no certificate");
		if (key == null)
			throw new GeneralSecurityException("no private key");
		X509Certificate own = chain.get(0);
		own.checkValidity();
		if (!matches(key, own.getPublicKey()))
			throw new GeneralSecurityException("the private key does not belong to the certificate");
		return new Installed(chain.toArray(new X509Certificate[0]), key);
	}

	private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

	private static X509Certificate certificate(byte[] der) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static PrivateKey privateKey(PKCS8EncodedKeySpec spec) throws GeneralSecurityException {
		for (String algorithm : new String[] { "RSA", "EC", "DSA", "Ed25519", "EdDSA" })
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(spec);
			} catch (GeneralSecurityException e) {
				// try the next algorithm
			}
		throw new GeneralSecurityException("unreadable private key");
	}

	private static PrivateKey decrypt(EncryptedPrivateKeyInfo info, char[] password) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
		Cipher cipher = Cipher.getInstance(info.getAlgName());
		cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
		return privateKey(info.getKeySpec(cipher));
	}

	/** @return true when a signature made with the private key checks with the public key */
	private static boolean matches(PrivateKey key, PublicKey publicKey) throws GeneralSecurityException {
		String algorithm;
		switch (key.getAlgorithm()) {
		case "RSA":
			algorithm = "SHA256withRSA";
			break;
		case "EC":
			algorithm = "SHA256withECDSA";
			break;
		case "DSA":
			algorithm = "SHA256withDSA";
			break;
		default:
			algorithm = key.getAlgorithm();
		}
		byte[] data = "license server certificate check".getBytes(StandardCharsets.US_ASCII);
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(key);
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(publicKey);
		verifier.update(data);
		return verifier.verify(signature);
	}
}
