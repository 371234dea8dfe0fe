/*
 * Static helpers that send console messages inside a colored bracketed tag, with warn and severe
 * adding a colored level label, and that turn ampersand color codes in any string into real
 * colors.
 */
package dev.quatano.utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Logger {

    private static JavaPlugin plugin;
    private static final String PREFIX = "&ePerfor&6mancez&r ";

    public static void init(JavaPlugin pl) {
        plugin = pl;
    }

    public static void info(String message) {
        // The caller's message is translated along with the tag, so any ampersand codes inside it
        // become colors too.
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8[" + PREFIX + "&8] " + message));
    }
    public static void warn(String message) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8[" + PREFIX + "&8] &eWARN: " + message));
    }
    public static void severe(String message) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8[" + PREFIX + "&8] &cERROR: " + message));
    }

    public static String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

}
