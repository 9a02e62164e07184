// Stand-in for ics-openvpn's ConfigParser: reads the remotes, the inline key blocks and the
// auth-user-pass option of an OpenVPN config into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<String[]> remotes = new ArrayList<>();
    private final Map<String, String> inline = new HashMap<>();
    private boolean authUserPass;
    private String defaultProto = "udp";

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.matches("<[a-z-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String end = "</" + tag + ">";
                while ((line = in.readLine()) != null && !line.trim().equals(end)) body.append(line).append('\n');
                if (line == null) throw new ConfigParseError("Unclosed inline block <" + tag + ">");
                // The library prefixes inline content with its inline tag, whereas this keeps only
                // the bare text.
                inline.put(tag, body.toString().trim());
                continue;
            }
            // This splits on whitespace only, whereas the library's tokenizer also handles quotes
            // and backslash escapes.
            String[] args = line.split("\\s+");
            if (args[0].equals("remote")) {
                if (args.length < 2) throw new ConfigParseError("remote needs a host");
                remotes.add(args);
            } else if (args[0].equals("proto") && args.length > 1) {
                defaultProto = args[1];
            } else if (args[0].equals("auth-user-pass")) {
                authUserPass = true;
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        if (remotes.isEmpty()) throw new ConfigParseError("No remote in the configuration");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mConnections = new Connection[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            String[] args = remotes.get(i);
            Connection c = new Connection();
            c.mServerName = args[1];
            if (args.length > 2) c.mServerPort = args[2];
            c.mUseUdp = (args.length > 3 ? args[3] : defaultProto).startsWith("udp");
            profile.mConnections[i] = c;
        }
        profile.mCaFilename = inline.get("ca");
        profile.mTLSAuthFilename = inline.get("tls-auth");
        // The library sets a username/password authentication type here instead of an empty
        // username.
        if (authUserPass) profile.mUsername = "";
        return profile;
    }
}
