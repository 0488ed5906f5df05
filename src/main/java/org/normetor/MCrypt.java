package org.normetor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado AES/CBC con clave e IV fijos, usado para guardar la fecha de instalacion en el fichero
 * .lic. El relleno PKCS5 se quita al descifrar, asi que se recupera exactamente el texto original.
 */
public class MCrypt {

	private static final String CLAVE = "NormetorTurnos16";
	private static final String IV = "TurnosNormetorIV";

	private final SecretKeySpec keyspec;
	private final IvParameterSpec ivspec;

	public MCrypt() {
		keyspec = new SecretKeySpec(CLAVE.getBytes(), "AES");
		ivspec = new IvParameterSpec(IV.getBytes());
	}

	/**
	 * Cifra el texto (UTF-8) y devuelve los bytes cifrados.
	 */
	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	/**
	 * Descifra una cadena hexadecimal. Se recortan los espacios y saltos de linea, ya que el
	 * fichero .lic se lee con un '\n' al final de cada linea.
	 */
	public byte[] decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(hexToBytes(code.trim()));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String str) {
		byte[] buffer = new byte[str.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}
}
