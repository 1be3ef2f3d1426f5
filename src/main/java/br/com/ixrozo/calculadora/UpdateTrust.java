/*
 * Holds the update constants fixed at build time: an embedded Base64 public key string, the update
 * site address, and the bundled version, build number and native version.
 */
package br.com.ixrozo.calculadora;

final class UpdateTrust {
    static final String PUBLIC_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxYpmRQ8WOc8FOt7hYzXP9kOB"
        + "5Dujp6FFND/LOUqvpDDrfDqrmQhRMIQzE/fqaV7oBC/wRfxCKdixLHuRjPBeLQq3xWl7"
        + "neFDgEE2YlwpUl46XXg1JQNY1/MQkUIToklA+G/RGPWWUyivESTLFahMffE23qv+Ey6/"
        + "93PnvRQgisFpXQqrfs4JHZFC6aOT7dLIoOHgZRfEcdpIljjk7qigiOIkE2VgWPy93FAF"
        + "UUio5/kz392E3OImcxoQVSTKe632gYe+VT637ZvvEItNqdI/c1oTLpxsIZF4WigdOBH1"
        + "BxyinxY/kXlH8keZPgAvtk5WHPztIu6wY8g9BcldpestMhcDKArjyA9sTHr+G/8MGu7R"
        + "6O2MsEtILYefPjmhr6DKdki7qCl495qS0VVCYU+nwNmA4QWv2jWGKoz9VFQQBBDMpmfW"
        + "ysbzr5SjA2PLP9QZ6zumWuZKiFv1WRBGDdwE2yO3PiarMo5ghfuRqNbLsaVIE8NQeKBS"
        + "hjpF9loJqPJ1AgMBAAE=";
    static final String SITE = "https://updates.example";
    static final String BUNDLED_VERSION = "3.5.0";
    static final long BUNDLED_BUILD = 350000;
    static final int NATIVE_VERSION = 13;

    /**
     * The site and key in force for this run: the system properties atrio.update.site and
     * atrio.update.key, when set, point a run at another update server and its signing key.
     */
    static String site() { return System.getProperty("atrio.update.site", SITE); }
    static String publicKey() { return System.getProperty("atrio.update.key", PUBLIC_KEY); }

    /**
     * Private constructor, so the class serves only as a holder of static constants.
     */
    private UpdateTrust() {}
}
