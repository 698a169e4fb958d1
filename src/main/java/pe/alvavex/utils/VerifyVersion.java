/*
 * Decides whether a version string reported by the server is newer than the version built into the
 * app, comparing dotted major.minor.patch numbers in order.
 */
package pe.alvavex.utils;

public class VerifyVersion {

    private final static String myVersionName = "1.7.4";

    /**
     * Compares numerically, part by part, so "1.10.0" counts as newer than "1.7.4"; an equal or
     * older server version returns false. The input needs at least three dot-separated integer
     * parts, or parsing fails.
     */
    public static boolean isOldVersion(String versionServer) {
        boolean versionDesfasada = false;

        String[] arrayVersionServer = versionServer.split("\\.");
        int versionServerX = Integer.parseInt(arrayVersionServer[0]);
        int versionServerY = Integer.parseInt(arrayVersionServer[1]);
        int versionServerZ = Integer.parseInt(arrayVersionServer[2]);

        String[] arrayMyVersion = myVersionName.split("\\.");
        int myVersionX = Integer.parseInt(arrayMyVersion[0]);
        int myVersionY = Integer.parseInt(arrayMyVersion[1]);
        int myVersionZ = Integer.parseInt(arrayMyVersion[2]);

        if (versionServerX > myVersionX) {
            versionDesfasada = true;
        } else if (versionServerX == myVersionX){
            if (versionServerY > myVersionY) {
                versionDesfasada = true;
            } else if (versionServerY == myVersionY) {
                if (versionServerZ > myVersionZ) {
                    versionDesfasada = true;
                }
            }
        }

        return versionDesfasada;
    }
}
