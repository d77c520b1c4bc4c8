package net.jalnero.junos.pulse.android.mdm;

/**
 * One named credential of an MDM policy: the sign-in of a VPN profile (user name, realm, role,
 * password) or the EAP identity, password and certificates of a Wi-Fi network.
 */
public final class Credential {
    public String name;
    public String username;
    public String realm;
    public String role;
    public String password;
    public String identity;
    public String clientCert;
    public String privateKey;
}
