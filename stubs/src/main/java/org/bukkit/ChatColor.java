// Stand-in for the Paper server and its API (see README.md).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Four colours only; Bukkit's enum has them all.
     */
    GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00a7';
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    /** Turns altColorChar followed by a colour or format code into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", Pattern.CASE_INSENSITIVE)
                .matcher(textToTranslate).replaceAll(m -> COLOR_CHAR + m.group(1).toLowerCase());
    }
}
