package pe.alvavex.ommm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UUtil {

	/**
	 * Requires at least two whitespace-separated words, each at least 3 characters long. Example:
	 * "Ana Paz" is true, "Ana Li" is false. Null is false.
	 */
	public static boolean validateName2(String input) {

		boolean validate = true;

		if (input != null) {
			String[] array = input.trim().split("\\s+");
			System.out.println("tamanio " + array.length);
			if (array.length > 1) { // minimo debe haber 2 palabras

				for (String word : array) {
					System.out.println("word " + word);
					if (word.length() < 3)
						return false;

				}
			} else {
				validate = false;
			}
		} else {
			validate = false;
		}

		return validate;
	}

	/**
	 * Less strict than validateName2: at least two words must be longer than 2 characters, and
	 * short words are allowed among them. Example: "Ana de Paz" is true, "Ana Li" is false.
	 */
	public static boolean validateName(String input) {

		boolean validate = true;

		if (input != null) {
			String[] array = input.trim().split("\\s+");
			System.out.println("tamanio " + array.length);
			if (array.length > 1) {
				int aux = 0;
				for (String word : array) {
					System.out.println("word " + word);
					if (word.length() > 2) {
						aux++;
					}
				}
				if (aux < 2) {
					validate = false;
				}
			} else {
				validate = false;
			}
		} else {
			validate = false;
		}

		return validate;
	}

	public static boolean isValidEmailId(String email) {
		boolean valida = false;
		if (email.length() != 0) {
			final String PATTERN = "^\\D.+@.+\\.[a-z]+";
			Pattern p = Pattern.compile(PATTERN);
			Matcher m = p.matcher(email);
			if (m.matches()) {
				valida = true;
			}
		}
		return valida;
	}

	/**
	 * Returns true when the server version is newer than the fixed app version, comparing each
	 * part in turn. Example: "1.8.0" against 1.7.4 is true, and "1.7.4" is false. The server
	 * string needs at least three numeric dot-separated parts, or a parse or index exception is
	 * thrown.
	 */
	public static boolean loadVersion(String serverVersion) {
		boolean versionDesfasada = false;
		String[] arrayVersion = serverVersion.split("\\.");// haciendo un split
															// por el punto

		int versionServerX = Integer.parseInt(arrayVersion[0]);// tomando el
																// primer
																// dijito de la
																// version
		int versionServerY = Integer.parseInt(arrayVersion[1]);// tomando el
																// segundo
																// dijito de la
																// version
		int versionServerZ = Integer.parseInt(arrayVersion[2]);// tomando el
																// tercer
																// dijito de la
																// version

		// version actual de la aplicacion (fija)
		String myVersion = "1.7.4";
		String[] array2 = myVersion.split("\\.");// haciendo un split por el
													// punto

		int appVersionX = Integer.parseInt(array2[0]);// tomando el primer
														// dijito de la version
		int appVersionY = Integer.parseInt(array2[1]);// tomando el segundo
														// dijito de la version
		int appVersionZ = Integer.parseInt(array2[2]);// tomando el tercer
														// dijito de la version

		if (versionServerX > appVersionX) {
			versionDesfasada = true;
		} else if (versionServerX == appVersionX) {
			if (versionServerY > appVersionY) {
				versionDesfasada = true;
			} else if (versionServerY == appVersionY) {
				if (versionServerZ > appVersionZ) {
					versionDesfasada = true;
				}
			}
		}
		return versionDesfasada;
	}

	/**
	 * Returns null on any failure, whether a bad URL, an I/O error or undecodable data. It blocks
	 * on the network, so it must run off the UI thread.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Para reducir el tamanio de la imagen de baja a alta dimensión se
			// usa
			// 2,4,6,8,10 ...
			bmOptions.inSampleSize = 1;
			myBitmap = BitmapFactory.decodeStream(input, null, bmOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myBitmap;
	}

}
