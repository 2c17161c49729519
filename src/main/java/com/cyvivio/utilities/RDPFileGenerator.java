/*
 * Builds the text of a Remote Desktop connection file for one host and user, with the password
 * encrypted by the Windows DPAPI call CryptProtectData and written as uppercase hex. The fixed
 * settings sit in one format template with four %s slots, filled in order with host, user, domain
 * and then the encoded password.
 */
package com.cyvivio.utilities;

import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.WinCrypt;

import java.nio.charset.StandardCharsets;
import java.util.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDPFileGenerator
{
    private static final Logger logger = LoggerFactory.getLogger(RDPFileGenerator.class);

    private RDPFileGenerator() {}

    public static String generate(String user, String password, String domain, String hostName)
    {
        // The placeholders are positional, so the arguments to the final String.format must stay
        // in the order host, user, domain, password.
        String rdpFileTemplate = "screen mode id:i:1\n" +
                "desktopwidth:i:1280\n" +
                "desktopheight:i:750\n" +
                "session bpp:i:24\n" +
                "winposstr:s:2,3,188,8,1062,721\n" +
                "full address:s:%s\n" +
                "compression:i:1\n" +
                "keyboardhook:i:2\n" +
                "audiomode:i:0\n" +
                "redirectdrives:i:0\n" +
                "redirectprinters:i:0\n" +
                "redirectcomports:i:0\n" +
                "redirectsmartcards:i:0\n" +
                "displayconnectionbar:i:1\n" +
                "autoreconnection enabled:i:1\n" +
                "username:s:%s\n" +
                "domain:s:%s\n" +
                "alternate shell:s:\n" +
                "shell working directory:s:\n" +
                "password %s\n" +
                "disable wallpaper:i:1\n" +
                "disable full window drag:i:1\n" +
                "disable menu anims:i:1\n" +
                "disable themes:i:0\n" +
                "disable cursor setting:i:0\n" +
                "bitmapcachepersistenable:i:1\n";
        // The password is encoded as UTF-16LE before encryption, which is two bytes per character,
        // so "ab" becomes four input bytes.
        WinCrypt.DATA_BLOB pDataIn = new WinCrypt.DATA_BLOB(password.getBytes(StandardCharsets.UTF_16LE));
        WinCrypt.DATA_BLOB pDataEncrypted = new WinCrypt.DATA_BLOB();
        // CRYPTPROTECT_UI_FORBIDDEN stops the call from showing any prompt, and "psw" is passed as
        // the description stored with the encrypted blob.
        logger.info("{}",Crypt32.INSTANCE.CryptProtectData(pDataIn, "psw", null, null, null, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, pDataEncrypted));
        StringBuilder epwsb = new StringBuilder();
        byte[] pwdBytes = pDataEncrypted.getData();
        try (Formatter formatter = new Formatter(epwsb)) {
            // Each encrypted byte becomes exactly two uppercase hex digits with any leading zero
            // kept, so byte 0x0A gives "0A" and the text is twice as long as the blob.
            for (byte b : pwdBytes) {
                formatter.format("%02X", b);
            }
        }
        // The fourth slot gets the fixed prefix plus the hex digits, so the file line reads
        // "password 51:b:" followed by the digits.
        return String.format(rdpFileTemplate, hostName, user, domain, "51:b:"+epwsb.toString());
    }
}
