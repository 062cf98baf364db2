/*
 * Prefixes a payload with a fixed marker, then the identity and a semicolon.
 */
package protocol;

public class HeaderBuilder {

    public static String buildHeader(String payload, String identity) {
        return "__DF_Head__" + identity + ";" + payload;
    }
}
