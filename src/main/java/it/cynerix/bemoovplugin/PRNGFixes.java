package it.cynerix.bemoovplugin;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Correzione del generatore casuale di SecureRandom per Android 4.1 - 4.3 (API 16 - 18): il PRNG
 * di OpenSSL viene inizializzato con byte di /dev/urandom. Sulle altre versioni non fa nulla.
 */
final class PRNGFixes {

	private PRNGFixes() {
	}

	static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
			return;
		try {
			byte[] seed = new byte[1024];
			DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
			try {
				in.readFully(seed);
			} finally {
				in.close();
			}
			Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
					.getMethod("RAND_seed", byte[].class).invoke(null, seed);
		} catch (Exception e) {
			throw new SecurityException("Impossibile correggere il PRNG di OpenSSL", e);
		}
	}
}
